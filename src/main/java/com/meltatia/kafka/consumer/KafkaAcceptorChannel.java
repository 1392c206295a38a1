/*
 * Runs a Kafka listener container for byte-array records, with concurrency and error handling
 * taken from application properties.
 */
package com.meltatia.kafka.consumer;

import com.meltatia.cfg.ApplicationProperties;

import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.DefaultErrorHandler;
import org.springframework.util.backoff.FixedBackOff;

public abstract class KafkaAcceptorChannel extends ConcurrentMessageListenerContainer<byte[], byte[]> {

    /**
     * This constructor leaves concurrency and error handling at the container's defaults.
     */
    protected KafkaAcceptorChannel(ConsumerFactory<byte[], byte[]> consumerFactory, ContainerProperties containerProperties) {
        super( consumerFactory, containerProperties );
    }

    /**
     * Polls with KAFKA_MAX_POLL_CONCURRENCY consumers and hands itself to a stream consumer
     * listener.
     */
    protected KafkaAcceptorChannel(ApplicationProperties props, ConsumerFactory<byte[], byte[]> consumerFactory, ContainerProperties containerProperties) {
        this( consumerFactory, containerProperties );
        // This is the number of consumer threads the container starts.
        setConcurrency( props.KAFKA_MAX_POLL_CONCURRENCY.get() );
        // With KAFKA_SPRING_BACK_OFF_ENABLED off, a failed batch gets no back-off or retry here.
        if ( !props.KAFKA_SPRING_BACK_OFF_ENABLED.get() )
            setCommonErrorHandler( new DefaultErrorHandler( new FixedBackOff( 0L, 0L ) ) );
        // The listener gets this container from inside the constructor, so init runs before any
        // subclass constructor body does.
        if ( containerProperties.getMessageListener() instanceof KafkaStreamConsumer consumer )
            consumer.init( this );
    }
}
