/*
 * Declares asynchronous sending of Kafka records whose keys and values are raw byte arrays.
 */
package com.meltatia.kafka;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.springframework.kafka.support.SendResult;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;

public interface KafkaSender {
    ListenableFuture<SendResult<byte[], byte[]>> send(ProducerRecord<byte[], byte[]> record);
    /**
     * Returns nothing, so the result or failure reaches the caller only through the callback.
     */
    void send(ProducerRecord<byte[], byte[]> record, ListenableFutureCallback<SendResult<byte[], byte[]>> callback);
}
