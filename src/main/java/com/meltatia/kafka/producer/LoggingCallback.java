/*
 * Logs the outcome of a Kafka send: debug on broker acceptance with the placement and elapsed
 * time, error on failure.
 */
package com.meltatia.kafka.producer;

import com.google.common.util.concurrent.FutureCallback;

import java.util.Objects;
import java.util.UUID;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.support.SendResult;

public class LoggingCallback implements FutureCallback<SendResult<byte[], byte[]>> {
    private static final Logger log = LoggerFactory.getLogger(LoggingCallback.class);

    private final String namespace;
    private final UUID messageId;
    /**
     * Epoch milliseconds taken when the send started; the latency is measured from this value.
     */
    private final long now;

    public LoggingCallback(String namespace, UUID messageId, long now) {
        this.namespace = Objects.requireNonNull(namespace);
        this.messageId = Objects.requireNonNull(messageId);
        this.now = now;
    }

    @Override
    public void onSuccess(SendResult<byte[], byte[]> result) {
        // For example, with now at 1000 and acceptance at 1250, the log reads "in 250ms".
        RecordMetadata meta = result.getRecordMetadata();
        log.debug(
                "({}:{}) has been accepted by kafka (topic={},partition={},offset={}) in {}ms",
                namespace,
                messageId,
                meta.topic(),
                meta.partition(),
                meta.offset(),
                System.currentTimeMillis() - now);
    }

    @Override
    public void onFailure(Throwable ex) {
        // Uses the exception message as the log text and includes the stack trace.
        log.error(ex.getMessage(), ex);
    }
}
