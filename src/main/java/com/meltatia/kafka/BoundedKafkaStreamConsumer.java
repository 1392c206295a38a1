/*
 * Wraps a KafkaStreamConsumer class so that each call is forwarded to a bean of that class fetched
 * through getBean at call time, instead of an instance kept here. Stream processing in accept is
 * timed on the bootstrap meter registry. The rebalance callbacks log the affected partitions at
 * info level before forwarding them unchanged.
 */
package com.meltatia.kafka;

import com.google.common.collect.ImmutableList;
import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.kafka.consumer.KafkaStreamConsumer;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Timer;

import java.util.Collection;
import java.util.Objects;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.TopicPartition;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ConsumerAwareRebalanceListener;
import org.springframework.kafka.support.Acknowledgment;

import reactor.core.publisher.Flux;

public class BoundedKafkaStreamConsumer<T extends KafkaStreamConsumer> extends AbstractBootstrapAware implements KafkaStreamConsumer {
	/**
	 * Class of the delegate bean; its simple name is also the "type" tag on the timer.
	 */
	private final Class<T> type;

	public BoundedKafkaStreamConsumer(Class<T> type) {
		this.type = Objects.requireNonNull(type);
	}

	@Override
	public void accept(Flux<KafkaWorkUnit> stream, Acknowledgment acknowledgment, Consumer<?, ?> consumer) {
		// The sample starts before the bean lookup, so the recorded time includes getBean as well
		// as the delegate's work.
		Timer.Sample sample = Timer.start(bootstrap.meterRegistry());
		// Stays "none" unless an Exception is caught, so successful calls and failed calls land in
		// separate timer series.
		String error = "none";

		try {
			KafkaStreamConsumer bean = getBean(type);
			bean.accept(stream, acknowledgment, consumer);
		} catch (Exception e) {
			// The exception's simple class name becomes the error tag, for example
			// "IllegalStateException". The exception is then rethrown unchanged, so callers still
			// see the failure.
			error = e.getClass().getSimpleName();
			throw e;
		} finally {
			// Runs on both the success and failure paths, so every call is recorded exactly once
			// under "kafka.stream.consumer" with the type and error tags.
			sample.stop(
					bootstrap.meterRegistry()
							.timer(
									"kafka.stream.consumer",
									ImmutableList.of(Tag.of("type", type.getSimpleName()), Tag.of("error", error))));
		}
	}

	@Override
	public void init(ConcurrentMessageListenerContainer<byte[], byte[]> container) {
		KafkaStreamConsumer bean = getBean(type);
		bean.init(container);
	}

	@Override
	public void onPartitionsRevokedBeforeCommit(Consumer<?, ?> consumer, Collection<TopicPartition> partitions) {
		// Each rebalance callback logs here, then looks up the bean again rather than reusing one,
		// so it reaches the same bean lookup that accept uses.
		logger.info("on partitionsRevokedBeforeCommit({})", partitions);
		ConsumerAwareRebalanceListener bean = getBean(type);
		bean.onPartitionsRevokedBeforeCommit(consumer, partitions);
	}

	@Override
	public void onPartitionsRevokedAfterCommit(Consumer<?, ?> consumer, Collection<TopicPartition> partitions) {
		logger.info("on partitionsRevokedAfterCommit({})", partitions);
		ConsumerAwareRebalanceListener bean = getBean(type);
		bean.onPartitionsRevokedAfterCommit(consumer, partitions);
	}

	@Override
	public void onPartitionsLost(Consumer<?, ?> consumer, Collection<TopicPartition> partitions) {
		logger.info("on onPartitionsLost({})", partitions);
		ConsumerAwareRebalanceListener bean = getBean(type);
		bean.onPartitionsLost(consumer, partitions);
	}

	@Override
	public void onPartitionsAssigned(Consumer<?, ?> consumer, Collection<TopicPartition> partitions) {
		logger.info("on partitionsAssigned({})", partitions);
		ConsumerAwareRebalanceListener bean = getBean(type);
		bean.onPartitionsAssigned(consumer, partitions);
	}

	@Override
	public void onPartitionsLost(Collection<TopicPartition> partitions) {
		logger.info("on partitionsLost({})", partitions);
		ConsumerAwareRebalanceListener bean = getBean(type);
		bean.onPartitionsLost(partitions);
	}
}
