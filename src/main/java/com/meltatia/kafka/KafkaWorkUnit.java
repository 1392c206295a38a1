package com.meltatia.kafka;

import com.google.common.io.ByteSource;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;

/**
 * One consumed record as the workers see it.
 */
public interface KafkaWorkUnit {
	String topic();

	int partition();

	long offset();

	/**
	 * The raw key, or null for a record without one.
	 */
	byte[] key();

	ByteSource value();

	Headers headers();

	/**
	 * The headers as text, the last value of each name.
	 */
	default Map<String, String> headersAsMap() {
		Map<String, String> map = new LinkedHashMap<>();
		// A repeated name overwrites the earlier value but keeps the first one's place in the
		// order. A null header value stays null.
		for (Header header : headers())
			map.put(header.key(), header.value() == null ? null : new String(header.value(), StandardCharsets.UTF_8));
		return map;
	}

	TopicPartition topicPartition();

	/**
	 * The key that orders this unit's work, empty for a record without a key.
	 */
	Optional<PartitionKey> partitionKey();
}
