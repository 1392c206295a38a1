/*
 * Sending contract for raw byte-array Kafka records, returning futures of the send result.
 */
package com.meltatia.kafka.producer;

import com.meltatia.rpc.QueueOutcomePublisher;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.springframework.kafka.support.SendResult;

public interface KafkaPublisher extends QueueOutcomePublisher<SendResult<byte[], byte[]>> {

    CompletableFuture<SendResult<byte[], byte[]>> send(ProducerRecord<byte[], byte[]> record);

    /**
     * The callback gets the result or the throwable once the send completes.
     */
    CompletableFuture<SendResult<byte[], byte[]>> send(ProducerRecord<byte[], byte[]> record, BiConsumer<SendResult<byte[], byte[]>, ? super Throwable> callback);
}
