/*
 * Blocks the consumer thread until every record of the batch has been handled on its actor, then
 * picks the commit. If all records return true, the whole batch is acknowledged; if any returns
 * false, the sink commits a per-partition offset map itself. process turns each record into true
 * or false. An exception escapes it only when the dead-letter send fails, and that fails the whole
 * batch, which is then neither acknowledged nor committed.
 */
package com.meltatia.kafka.sink;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.Any;
import com.netflix.archaius.api.Property;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.executor.ContextWorkerFactory;
import com.meltatia.kafka.KafkaTopic;
import com.meltatia.kafka.KafkaWorkUnit;
import com.meltatia.kafka.producer.KafkaPostTemplate;

import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryRegistry;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.support.Acknowledgment;

import reactor.core.publisher.Flux;

/**
 * Runs a batch's records on the worker factory's per-key actors (through the Retry named after the
 * sink's simple class name while retry is enabled). A record that fails is sent on unchanged to the
 * dead-letter topic while KAFKA_SINK_DEAD_LETTER_ENABLED is on, else skipped. The batch is
 * acknowledged once its records are done; with a skipped record, only the records before it in
 * their partition are committed, so that partition moves past it only with a later batch.
 */
public abstract class AbstractSkippableSink extends AbstractSink {
	protected final ApplicationProperties props;
	protected final Retry retry;
	private final ContextWorkerFactory<KafkaWorkUnit> workerFactory;
	private final KafkaPostTemplate postTemplate;
	private final KafkaTopic deadLetterTopic;
	private final Supplier<Boolean> retryEnabled;

	protected AbstractSkippableSink(
			ApplicationProperties props,
			MeterRegistry meterRegistry,
			RetryRegistry retryRegistry,
			KafkaListenerEndpointRegistry registry,
			ContextWorkerFactory<KafkaWorkUnit> workerFactory,
			Property<Boolean> enabled,
			KafkaPostTemplate postTemplate,
			KafkaTopic deadLetterTopic,
			Supplier<Boolean> retryEnabled) {
		super(registry, enabled);
		this.props = Objects.requireNonNull(props);
		this.retry = retryRegistry.retry(getClass().getSimpleName());
		this.workerFactory = Objects.requireNonNull(workerFactory);
		this.postTemplate = Objects.requireNonNull(postTemplate);
		this.deadLetterTopic = Objects.requireNonNull(deadLetterTopic);
		this.retryEnabled = Objects.requireNonNull(retryEnabled);
	}

	public abstract void accept(KafkaWorkUnit unit, Any event) throws Exception;

	@Override
	public void accept(Flux<KafkaWorkUnit> records, Acknowledgment ack, Consumer<?, ?> consumer) {
		List<KafkaWorkUnit> units = records.collectList().block();
		// One future per unit, in the order of units, so result i belongs to units.get(i).
		List<ListenableFuture<Boolean>> done = new ArrayList<>();
		for (KafkaWorkUnit unit : units)
			done.add(workerFactory.worker(unit).ifPresent(unit).submit(() -> process(unit)));
		List<Boolean> processed = null;
		try {
			// allAsList keeps input order and fails if any future fails; that failure is rethrown
			// as it is.
			processed = Futures.allAsList(done).get();
		} catch (Exception err) {
			ExceptionUtils.rethrow(err);
		}
		if (!processed.contains(false)) {
			ack.acknowledge();
			return;
		}
		Map<TopicPartition, OffsetAndMetadata> commits = new HashMap<>();
		Set<TopicPartition> skipped = new HashSet<>();
		// Relies on each partition's records coming in offset order, as a poll gives them.
		// Example: partition p0 has offsets 10 true, 11 false and 12 true, and p1 has offset 5
		// true. This commits p0 at 11 and p1 at 6. Offset 12 is left out because p0 already has a
		// skip.
		for (int i = 0; i < units.size(); i++) {
			TopicPartition partition = units.get(i).topicPartition();
			if (!processed.get(i))
				skipped.add(partition);
			else if (!skipped.contains(partition))
				commits.put(partition, new OffsetAndMetadata(units.get(i).offset() + 1));
		}
		// The acknowledgment is not used on this path. The map is empty when every partition's
		// first record failed.
		consumer.commitSync(commits);
	}

	/**
	 * False when the record failed and was skipped.
	 */
	private boolean process(KafkaWorkUnit unit) throws Exception {
		try {
			// A value that does not parse as an Any lands in the same catch as a handler failure,
			// so it is dead-lettered or skipped too.
			Any event = Any.parseFrom(unit.value().read());
			// Read for each record, so a change takes effect within a batch.
			if (retryEnabled.get())
				Retry.decorateCheckedRunnable(retry, () -> accept(unit, event)).run();
			else
				accept(unit, event);
		} catch (Throwable err) {
			if (!props.KAFKA_SINK_DEAD_LETTER_ENABLED.get()) {
				logger.error("record {}-{}@{} failed, skipped", unit.topic(), unit.partition(), unit.offset(), err);
				return false;
			}
			logger.warn("record {}-{}@{} failed, sent to {}", unit.topic(), unit.partition(), unit.offset(), deadLetterTopic.name(), err);
			// Sends the original key, the value bytes read again and the headers, with no
			// partition. get() blocks this actor until the broker answers, and a send failure
			// escapes process.
			postTemplate.send(new ProducerRecord<>(deadLetterTopic.name().toString(), null, unit.key(), unit.value().read(), unit.headers())).get();
		}
		// A dead-lettered record counts as handled, so its offset can be committed.
		return true;
	}
}
