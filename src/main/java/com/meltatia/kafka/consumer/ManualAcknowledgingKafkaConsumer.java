/*
 * Adapts Spring Kafka batch listener callbacks to a Flux-based stream consumer that it wraps. Each
 * delivered batch is turned into KafkaRecord work units and handed to the delegate as a Flux,
 * along with an acknowledgment wrapper that times the batch. The `accept` and `init` calls pass
 * straight through to the delegate.
 */
package com.meltatia.kafka.consumer;

import com.google.common.collect.Lists;
import com.meltatia.kafka.KafkaRecord;
import com.meltatia.kafka.KafkaWorkUnit;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.listener.BatchAcknowledgingConsumerAwareMessageListener;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.support.Acknowledgment;

import reactor.core.publisher.Flux;

public class ManualAcknowledgingKafkaConsumer
		implements BatchAcknowledgingConsumerAwareMessageListener<byte[], byte[]>, KafkaStreamConsumer {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final KafkaStreamConsumer streamConsumer;

	public ManualAcknowledgingKafkaConsumer(KafkaStreamConsumer streamConsumer) {
		this.streamConsumer = Objects.requireNonNull(streamConsumer);
	}

	@Override
	public void onMessage(List<ConsumerRecord<byte[], byte[]>> data, Acknowledgment ack, Consumer<?, ?> consumer) {
		// The list is built in full before the Flux exists, so its size is fixed and can still be
		// logged once the batch is acknowledged.
		List<KafkaRecord> records = Lists.newLinkedList();
		for (ConsumerRecord<byte[], byte[]> record : data) {
			records.add(new KafkaRecord(record));
		}

		// Timing starts after the records are wrapped, so it measures the delegate's processing up
		// to the acknowledge call.
		final StopWatch stopWatch = StopWatch.createStarted();
		Flux<KafkaWorkUnit> flux = Flux.fromIterable(records);

		streamConsumer.accept(flux, new Acknowledgment() {
			@Override
			public void acknowledge() {
				// StopWatch.stop throws if the watch is not running, so a second acknowledge on
				// the same batch fails here before reaching the container.
				stopWatch.stop();
				ack.acknowledge();
				logger.debug("accepted batch of {} items in: {}", records.size(), stopWatch);
			}

			@Override
			public void nack(Duration sleep) {
				// Nacks go to the container unchanged and are neither timed nor logged.
				ack.nack(sleep);
			}

			@Override
			public void nack(int index, Duration sleep) {
				ack.nack(index, sleep);
			}
		}, consumer);
	}

	@Override
	public void accept(Flux<KafkaWorkUnit> flux, Acknowledgment acknowledgment, Consumer<?, ?> consumer) {
		// Streams passed in here skip the record wrapping and timing done in onMessage.
		streamConsumer.accept(flux, acknowledgment, consumer);
	}

	@Override
	public void init(ConcurrentMessageListenerContainer<byte[], byte[]> container) {
		streamConsumer.init(container);
	}

	/**
	 * Checks the delegate's runtime class, so it is true for that class and for any of its
	 * supertypes.
	 */
	public boolean is(Class<?> type) {
		return type.isAssignableFrom(streamConsumer.getClass());
	}
}
