package com.meltatia.kafka;

import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ContainerProperties;

/**
 * Base for listener containers over raw byte keys and values. Subclasses supply the consumer
 * factory and container settings.
 */
public abstract class KafkaAcceptorChannel extends ConcurrentMessageListenerContainer<byte[], byte[]> {

    protected KafkaAcceptorChannel(ConsumerFactory<byte[], byte[]> consumerFactory, ContainerProperties containerProperties) {
        super( consumerFactory, containerProperties );
    }
}
