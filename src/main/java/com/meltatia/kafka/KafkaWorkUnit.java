package com.meltatia.kafka;

import com.google.common.io.ByteSource;

import java.util.Optional;

import org.apache.kafka.common.TopicPartition;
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

	TopicPartition topicPartition();

	/**
	 * The key that orders this unit's work, empty for a record without a key.
	 */
	Optional<PartitionKey> partitionKey();
}
