/*
 * Declares the record-level sends a Kafka publisher provides and builds reply publishing on top of
 * them. publishReply turns a request outcome into a record on the reply-to topic named in the
 * reply's headers. The record is keyed by the outcome's key when there is one and sent with a
 * callback that only logs. An outcome with no reply, or with an empty reply-to, publishes nothing.
 */
package com.meltatia.kafka;

import api.v1.ResponseWrapperFacade;

import com.meltatia.dispatch.TransactionalRequestOutcome;
import com.meltatia.rpc.QueuePublisher;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.support.SendResult;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;

public interface KafkaPublisher extends QueuePublisher<SendResult<byte[], byte[]>> {

    ListenableFuture<SendResult<byte[], byte[]>> send(ProducerRecord<byte[], byte[]> record);
    void send(ProducerRecord<byte[], byte[]> record, ListenableFutureCallback<SendResult<byte[], byte[]>> callback);

    @Override
    default void publishReply(TransactionalRequestOutcome outcome) {
        // This single reading is both the record timestamp and the start time for the elapsed time
        // logged on success.
        long at = System.currentTimeMillis();
        // The logger is named after the implementing class, not after this interface.
        Logger logger = LoggerFactory.getLogger( getClass() );
        ResponseWrapperFacade respw = outcome.getReply();
        if ( Objects.nonNull( respw ) ) {
            String replyTo = respw.headers().getReplyTo();
            if ( StringUtils.isNotEmpty( replyTo ) ) {
                logger.debug( "about to post {} to {} ...", respw.body().getTypeUrl(), replyTo );
                byte[] key = null;
                // The whole reply wrapper, headers included, is serialized as the record value.
                byte[] value = respw.toByteArray();
                if ( Objects.nonNull( outcome.getKey() ) )
                    key = outcome.getKey().toByteArray();
                // The partition is left null, so the producer chooses it.
                ProducerRecord<byte[], byte[]> producerRecord = new ProducerRecord<>( replyTo, null, at, key, value );
                send( producerRecord, new ListenableFutureCallback<SendResult<byte[], byte[]>>() {

                    @Override
                    public void onSuccess(SendResult<byte[], byte[]> result) {
                        RecordMetadata meta = result.getRecordMetadata();
                        // Logs the reply type, its message id and its lower-cased error code, then
                        // where Kafka stored the record, then the milliseconds elapsed since at.
                        logger.debug(
                                "OUT ::: ({}:{}:s-{}) has been accepted by kafka (topic={}:partition={}:offset={},took={})", respw.body().getTypeUrl(),
                                respw.headers().getMessageId(), StringUtils.lowerCase( respw.status().errorCode().toString() ), meta.topic(), meta.partition(),
                                meta.offset(), System.currentTimeMillis() - at );

                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        // A failed send is only logged, and the reply is not resent.
                        logger.error( ex.getMessage(), ex );
                    }
                } );
            }
        }
    }
}
