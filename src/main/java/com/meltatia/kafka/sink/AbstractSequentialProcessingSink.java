package com.meltatia.kafka.sink;

import com.google.protobuf.Any;
import com.netflix.archaius.api.Property;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.kafka.KafkaWorkUnit;

import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryRegistry;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.Consumer;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.support.Acknowledgment;

import reactor.core.publisher.Flux;

/**
 * Takes a batch's records one by one, in order, on the consumer thread, each value read as an Any
 * and each call through the Retry named after the sink's simple class name. A record that still
 * fails is, with retry enabled, nacked with the rest of the batch for KAFKA_NACK_POLL_INTERVAL, so
 * it comes back and nothing from it on is committed; with retry disabled it is skipped.
 */
public abstract class AbstractSequentialProcessingSink extends AbstractSink {
	protected final ApplicationProperties props;
	protected final Retry retry;
	private final Supplier<Boolean> retryEnabled;

	protected AbstractSequentialProcessingSink(
			ApplicationProperties props,
			MeterRegistry meterRegistry,
			RetryRegistry retryRegistry,
			KafkaListenerEndpointRegistry registry,
			Property<Boolean> enabled,
			Supplier<Boolean> retryEnabled) {
		super(registry, enabled);
		this.props = Objects.requireNonNull(props);
		this.retry = retryRegistry.retry(getClass().getSimpleName());
		this.retryEnabled = Objects.requireNonNull(retryEnabled);
	}

	public abstract void accept(KafkaWorkUnit unit, Any event) throws Exception;

	@Override
	public void accept(Flux<KafkaWorkUnit> records, Acknowledgment ack, Consumer<?, ?> consumer) {
		// This blocks the consumer thread until the Flux completes. An empty batch is just
		// acknowledged.
		List<KafkaWorkUnit> units = records.collectList().block();
		for (int i = 0; i < units.size(); i++) {
			KafkaWorkUnit unit = units.get(i);
			try {
				// A value that is not a valid Any fails here, outside the Retry, so it is never
				// retried.
				Any event = Any.parseFrom(unit.value().read());
				// Every call goes through the Retry even when retry is disabled; the flag only
				// chooses between nack and skip below.
				Retry.decorateCheckedRunnable(retry, () -> accept(unit, event)).run();
			} catch (Throwable err) {
				if (retryEnabled.get()) {
					logger.warn("record {}-{}@{} failed, batch nacked from it", unit.topic(), unit.partition(), unit.offset(), err);
					// For example, a failure at index 3 commits records 0 to 2 and redelivers
					// index 3 onward after the interval.
					ack.nack(i, props.KAFKA_NACK_POLL_INTERVAL.get());
					return;
				}
				logger.error("record {}-{}@{} failed, skipped", unit.topic(), unit.partition(), unit.offset(), err);
			}
		}
		ack.acknowledge();
	}
}
