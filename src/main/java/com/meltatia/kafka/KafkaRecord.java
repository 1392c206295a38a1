/*
 * Wraps one consumed record whose key and value are byte arrays and answers every work-unit
 * question by reading the wrapped record on each call, so the unit holds no state of its own
 * beyond that record.
 */
package com.meltatia.kafka;

import com.google.common.io.ByteSource;

import java.util.Objects;
import java.util.Optional;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Headers;

/**
 * A work unit over a consumed record.
 */
public class KafkaRecord implements KafkaWorkUnit {
	private final ConsumerRecord<byte[], byte[]> record;

	public KafkaRecord(ConsumerRecord<byte[], byte[]> record) {
		this.record = Objects.requireNonNull(record);
	}

	@Override
	public String topic() {
		return record.topic();
	}

	@Override
	public int partition() {
		return record.partition();
	}

	@Override
	public long offset() {
		return record.offset();
	}

	@Override
	public byte[] key() {
		return record.key();
	}

	@Override
	public ByteSource value() {
		return ByteSource.wrap(record.value());
	}

	@Override
	public Headers headers() {
		return record.headers();
	}

	@Override
	public TopicPartition topicPartition() {
		// Builds a new TopicPartition on each call, so compare results with equals rather than by
		// identity.
		return new TopicPartition(record.topic(), record.partition());
	}

	@Override
	public Optional<PartitionKey> partitionKey() {
		// A record whose key is null gets no partition key; any other record's key is built from
		// this unit.
		return record.key() == null ? Optional.empty() : Optional.of(new PartitionKey(this));
	}

	@Override
	public String toString() {
		// Prints topic, partition and offset, for example orders-3@42.
		return String.format("%s-%d@%d", record.topic(), record.partition(), record.offset());
	}
}
