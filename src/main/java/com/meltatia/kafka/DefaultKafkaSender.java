/*
 * Wraps KafkaTemplate sends so that callbacks run with the sender's logging context. The callback
 * variant copies the MDC map on the calling thread and sends through the single-argument send.
 * Whichever thread completes the future restores that copy with MdcUtil.propagete before calling
 * the given callback.
 */
package com.meltatia.kafka;

import com.meltatia.mdc.MdcUtil;

import java.util.Map;
import java.util.Objects;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.MDC;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.support.SendResult;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;

public class DefaultKafkaSender extends KafkaTemplate<byte[], byte[]> implements KafkaPublisher {

    public DefaultKafkaSender(ProducerFactory<byte[], byte[]> producerFactory) {
        super( producerFactory );
    }

    @Override
    public ListenableFuture<SendResult<byte[], byte[]>> send(ProducerRecord<byte[], byte[]> record) {
        return super.send( record );
    }

    @Override
    public void send(ProducerRecord<byte[], byte[]> record, ListenableFutureCallback<SendResult<byte[], byte[]>> callback) {
        // The copy is taken before sending because the future's callback may run on another
        // thread, where this thread's MDC is absent. SLF4J returns null here when there is no
        // context map.
        Map<String, String> mdc = MDC.getCopyOfContextMap();
        ListenableFuture<SendResult<byte[], byte[]>> future = send( record );
        future.addCallback( new ListenableFutureCallback<SendResult<byte[], byte[]>>() {
            @Override
            public void onSuccess(SendResult<byte[], byte[]> result) {
                MdcUtil.propagete( mdc );
                try {
                    callback.onSuccess( result );
                } finally {
                    // The MDC is cleared after the callback, even when the callback throws, so
                    // this context does not stay on the completing thread.
                    MDC.clear();
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                MdcUtil.propagete( mdc );
                try {
                    callback.onFailure( ex );
                } finally {
                    if ( Objects.nonNull( mdc ) )
                        MDC.clear();
                }
            }
        } );
    }
}
