/*
 * Logs the outcome of an asynchronous Kafka send. On success it writes a debug line with the
 * namespace, the message id, the topic, partition and offset that Kafka reported, and the
 * milliseconds since the send began. On failure it logs the exception at error level.
 */
package com.meltatia.kafka;

import java.util.Objects;
import java.util.UUID;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.support.SendResult;
import org.springframework.util.concurrent.ListenableFutureCallback;

public class LoggingCallback implements ListenableFutureCallback<SendResult<byte[], byte[]>> {
	private static final Logger log = LoggerFactory.getLogger(LoggingCallback.class);
	private final String namespace;
	private final UUID messageId;
	/**
	 * This is the send start time in epoch milliseconds, which onSuccess subtracts from the
	 * current time: a send begun at 1000 and acknowledged at 1250 logs 250ms.
	 */
	private final long now;

	public LoggingCallback(String namespace, UUID messageId, long now) {
		this.namespace = Objects.requireNonNull(namespace);
		this.messageId = Objects.requireNonNull(messageId);
		this.now = now;
	}
	@Override
	public void onSuccess(SendResult<byte[], byte[]> result) {
		RecordMetadata meta = result.getRecordMetadata();
		log.debug("({}:{}) has been accepted by kafka (topic={},partition={},offset={}) in {}ms", namespace, messageId, meta.topic(), meta.partition(), meta.offset(), System.currentTimeMillis() - now);
	}
	@Override
	public void onFailure(Throwable ex) {
		log.error(ex.getMessage(), ex);
	}
}
