/*
 * Sends protobuf events and notifications to Kafka as byte-array records. Each record is stamped
 * with the current time, keyed by the spec's routing key when present, and given the MDC traceId
 * as a header. Before sending, span() starts a kafka-post tracing span, as a child of the active
 * span when one exists, and writes the active span's context into the record headers. The callback
 * passed to send logs the outcome and finishes the span on success or failure. The bootstrap must
 * be set before any send, because span() takes the tracer from it.
 */
package com.meltatia.kafka.producer;

import com.google.protobuf.Any;
import com.meltatia.annotations.NotInTransactionGuard;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapAware;
import com.meltatia.dispatch.EventQueuePostSpec;
import com.meltatia.dispatch.NotifyQueuePostSpec;
import com.meltatia.dispatch.QueuePostSpec;
import com.meltatia.kafka.LoggingCallback;
import com.meltatia.rpc.QueuePostTemplate;

import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMap;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.MDC;
import org.springframework.kafka.support.SendResult;
import org.springframework.util.concurrent.ListenableFuture;

public abstract class AbstractKafkaPostTemplate extends DefaultKafkaSender implements BootstrapAware, QueuePostTemplate<SendResult<byte[], byte[]>> {
	protected Bootstrap bootstrap;
	protected final Supplier<Duration> defaultTimeout;

	@Override
	public void setBootstrap(Bootstrap bootstrap) {
		this.bootstrap = bootstrap;
	}

	/**
	 * @param producerFactory
	 *            kafka producer factory to use
	 * @param timeout
	 *            supplier of the default timeout
	 */
	protected AbstractKafkaPostTemplate(KafkaWithMetricsProducerFactory producerFactory, Supplier<Duration> timeout) {
		super(producerFactory);
		defaultTimeout = Objects.requireNonNull(timeout);
	}

	@NotInTransactionGuard
	public ListenableFuture<SendResult<byte[], byte[]>> sendEvent(EventQueuePostSpec spec) {
		Any any = spec.pack();
		// A null key, and the null partition passed below, leave partition choice to the producer.
		byte[] key = null;
		byte[] value = any.toByteArray();
		if (spec.routingKey().isPresent())
			key = spec.routingKey().get().toByteArray();
		Long timestamp = System.currentTimeMillis();
		// The record and the callback get the same timestamp, so the logged latency is measured
		// from the moment the record was built.
		ProducerRecord<byte[], byte[]> record = new ProducerRecord<>(spec.topic(), null, timestamp, key, value);
		String traceId = MDC.get("traceId");
		if (Objects.nonNull(traceId))
			record.headers().add("traceId", traceId.getBytes());

		Span post = span(spec, record);
		// Each event gets a fresh random id for the log line, whereas sendNotify uses the spec's
		// own message id.
		return send(record, new LoggingCallback(any.getTypeUrl(), UUID.randomUUID(), timestamp) {
			@Override
			public void onSuccess(SendResult<byte[], byte[]> result) {
				super.onSuccess(result);
				post.finish();
			}

			@Override
			public void onFailure(Throwable ex) {
				super.onFailure(ex);
				post.finish();
			}
		});
	}
	@NotInTransactionGuard
	public ListenableFuture<SendResult<byte[], byte[]>> sendNotify(NotifyQueuePostSpec spec) {
		byte[] key = null;
		byte[] value = spec.toByteArray();
		if (spec.routingKey().isPresent())
			key = spec.routingKey().get().toByteArray();
		Long timestamp = System.currentTimeMillis();
		ProducerRecord<byte[], byte[]> record = new ProducerRecord<>(spec.topic(), null, timestamp, key, value);
		String traceId = MDC.get("traceId");
		if (Objects.nonNull(traceId))
			record.headers().add("traceId", traceId.getBytes());

		Span post = span(spec, record);
		return send(record, new LoggingCallback(spec.body().getTypeUrl(), spec.messageId(), timestamp) {
			@Override
			public void onSuccess(SendResult<byte[], byte[]> result) {
				super.onSuccess(result);
				post.finish();
			}

			@Override
			public void onFailure(Throwable ex) {
				super.onFailure(ex);
				post.finish();
			}
		});
	}
	protected Span span(QueuePostSpec spec, ProducerRecord<byte[], byte[]> record) {
		Tracer tracer = bootstrap.tracer();
		// The active span's context is injected, not the new kafka-post span's, so a consumer
		// extracting these headers links to the caller's span. With no active span, nothing is
		// injected and a root span is started.
		Span span = tracer.activeSpan();
		Tracer.SpanBuilder post = tracer.buildSpan("kafka-post");
		if (Objects.nonNull(span)) {
			// TEXT_MAP injection writes through put, once per propagated field. Each field becomes
			// a UTF-8 header, added next to any existing header with the same key.
			tracer.inject(span.context(), Format.Builtin.TEXT_MAP, new TextMap() {
				@Override
				public void put(String k, String v) {
					record.headers().add(k, v.getBytes(StandardCharsets.UTF_8));
				}

				@Override
				public Iterator<Map.Entry<String, String>> iterator() {
					// injection only writes through put
					while (true) {}
				}
			});
			return post.asChildOf(span).start();
		}
		return post.start();
	}
}
