package com.meltatia.kafka.consumer;

import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.kafka.KafkaWorkUnit;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.kafka.clients.consumer.Consumer;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.support.Acknowledgment;

import reactor.core.publisher.Flux;

public class KafkaAcceptorChannelTest {

	@Test
	public void pollsWithConfiguredConcurrencyAndInitsItsStreamConsumer() {
		ApplicationConfig cfg = ApplicationConfig.mock();
		ApplicationProperties props = new ApplicationProperties(cfg.factory());
		cfg.setLocalProperty(props.KAFKA_MAX_POLL_CONCURRENCY.getKey(), 3);
		AtomicReference<Object> container = new AtomicReference<>();
		ContainerProperties containerProps = new ContainerProperties("topic");
		containerProps.setMessageListener(new ManualAcknowledgingKafkaConsumer(new KafkaStreamConsumer() {
			@Override
			public void accept(Flux<KafkaWorkUnit> records, Acknowledgment ack, Consumer<?, ?> consumer) {}

			@Override
			public void init(ConcurrentMessageListenerContainer<byte[], byte[]> it) {
				container.set(it);
			}
		}));

		KafkaAcceptorChannel channel = new KafkaAcceptorChannel(props, new DefaultKafkaConsumerFactory<>(Map.of()), containerProps) {};

		Assertions.assertSame(channel, container.get());
		Assertions.assertEquals(3, channel.getConcurrency());
	}
}
