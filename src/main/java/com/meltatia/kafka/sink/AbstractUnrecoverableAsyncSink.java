package com.meltatia.kafka.sink;

import com.netflix.archaius.api.Property;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.executor.DefaultPlatformExecutorService;
import com.meltatia.kafka.KafkaWorkUnit;

import io.github.resilience4j.core.functions.CheckedFunction;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryRegistry;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.support.Acknowledgment;

/**
 * Applies a function to a batch's records side by side on its own pool, off the consumer thread,
 * each call through the Retry called name. The batch is acknowledged when all have succeeded; when
 * one still fails nothing is dropped: the batch is nacked for KAFKA_NACK_POLL_INTERVAL and comes
 * back.
 */
public abstract class AbstractUnrecoverableAsyncSink extends AbstractSink implements DisposableBean {
	/**
	 * The pool is created here and is owned by this sink, which closes it in destroy.
	 */
	protected final ApplicationProperties props;
	protected final Retry retry;
	private final DefaultPlatformExecutorService executor;

	protected AbstractUnrecoverableAsyncSink(
			ApplicationProperties props,
			MeterRegistry meterRegistry,
			RetryRegistry retryRegistry,
			KafkaListenerEndpointRegistry registry,
			String name,
			Property<Boolean> enabled) {
		super(registry, enabled);
		this.props = Objects.requireNonNull(props);
		this.retry = retryRegistry.retry(name);
		// The pool is created with new, so Spring will not run its lifecycle callbacks. The name
		// and initialisation are therefore applied by hand, and the pool takes the Retry's name.
		this.executor = new DefaultPlatformExecutorService(props, meterRegistry);
		executor.setBeanName(name);
		executor.afterPropertiesSet();
	}

	protected void applyRecordsAsync(List<KafkaWorkUnit> records, CheckedFunction<KafkaWorkUnit, Object> function, Acknowledgment ack) {
		// Each record is retried on its own. A record fails only after its retries run out.
		CheckedFunction<KafkaWorkUnit, Object> call = Retry.decorateCheckedFunction(retry, function);
		// unchecked() lets a checked exception from the function escape supplyAsync, so that
		// record's future completes exceptionally. An empty list gives an empty array, and allOf
		// of that completes at once.
		CompletableFuture<?>[] done = records.stream()
				.map(unit -> CompletableFuture.supplyAsync(() -> call.unchecked().apply(unit), executor))
				.toArray(CompletableFuture[]::new);
		try {
			// This blocks the calling thread. allOf completes only after every record has
			// finished, and fails if any one failed. For example, if 1 of 3 records fails, the
			// other 2 still ran and will run again when the batch returns.
			CompletableFuture.allOf(done).join();
			ack.acknowledge();
		} catch (CompletionException err) {
			logger.error("batch of {} failed, nacked", records.size(), err.getCause());
			// Index 0 means no record of the batch is committed. The whole batch is redelivered
			// after the poll interval.
			ack.nack(0, props.KAFKA_NACK_POLL_INTERVAL.get());
		}
	}

	@Override
	public void destroy() {
		executor.close();
	}
}
