package com.meltatia.kafka.sink;

import com.netflix.archaius.api.Property;
import com.meltatia.kafka.consumer.KafkaStreamConsumer;
import com.meltatia.kafka.consumer.ManualAcknowledgingKafkaConsumer;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.MessageListenerContainer;

/**
 * A stream consumer that can be switched off: turning enabled off stops the listener containers
 * that feed this sink, so its group keeps no member; turning it on again starts them. A sink that
 * is off at start holds its partitions paused until it is turned on.
 */
public abstract class AbstractSink implements KafkaStreamConsumer {
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	protected final KafkaListenerEndpointRegistry registry;
	protected final Property<Boolean> enabled;

	protected AbstractSink(KafkaListenerEndpointRegistry registry, Property<Boolean> enabled) {
		this.registry = Objects.requireNonNull(registry);
		this.enabled = Objects.requireNonNull(enabled);
		enabled.subscribe(on -> {
			for (MessageListenerContainer container : registry.getAllListenerContainers())
				if (container.getContainerProperties().getMessageListener() instanceof ManualAcknowledgingKafkaConsumer listener && listener.is(getClass())) {
					logger.info("sink {} {}", getClass().getSimpleName(), on ? "enabled" : "disabled");
					if (on) {
						// resume clears a pause set by init. start alone would leave such a
						// container running but consuming nothing.
						container.resume();
						container.start();
					} else
						container.stop();
				}
		});
	}

	/**
	 * A sink that is off when its channel is made starts it paused, so it consumes nothing until
	 * enabled turns on.
	 */
	@Override
	public void init(ConcurrentMessageListenerContainer<byte[], byte[]> container) {
		if (!enabled.get())
			container.pause();
	}
}
