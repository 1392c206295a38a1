/*
 * Publishes three kinds of messages to Kafka: requests that await a reply, notifications and
 * events. Each is written as a CloudEvent in binary mode into a ProducerRecord for the spec's
 * topic, keyed by the spec's optional routing key. Every send starts a tracing span, hands the
 * record to the inherited send, and finishes the span in a LoggingCallback when the broker accepts
 * or rejects it. A request first registers a reply future with the shared request-reply mapper, so
 * a failed send fails that future. Notifications and events return the send future itself and copy
 * any MDC trace id into a header.
 */
package com.meltatia.kafka.producer;

import api.v1.ApiFactory;

import com.google.common.util.concurrent.SettableFuture;
import com.google.protobuf.Any;
import com.meltatia.annotations.NotInTransactionGuard;
import com.meltatia.api.facade.MDCToHeadersContexPropagator;
import com.meltatia.api.facade.RequestWrapperFacade;
import com.meltatia.api.facade.ResponseWrapperFacade;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.dispatch.EventQueuePostSpec;
import com.meltatia.dispatch.NotifyQueuePostSpec;
import com.meltatia.dispatch.QueuePostSpec;
import com.meltatia.dispatch.RequestQueuePostSpec;
import com.meltatia.rpc.DefaultRequestReplyMapper;
import com.meltatia.rpc.DefaultWrappedQueuePost;
import com.meltatia.rpc.QueuePostTemplate;
import com.meltatia.rpc.WrappedQueuePost;

import io.cloudevents.CloudEventData;
import io.cloudevents.core.message.MessageWriter;
import io.cloudevents.core.v1.CloudEventBuilder;
import io.cloudevents.kafka.KafkaMessageFactory;
import io.cloudevents.rw.CloudEventWriter;
import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;

import jakarta.inject.Inject;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.MDC;
import org.springframework.kafka.support.SendResult;

import static java.time.ZoneOffset.UTC;

public class KafkaPostTemplate extends DefaultKafkaSender implements QueuePostTemplate<SendResult<byte[], byte[]>> {
    private final Tracer tracer;
    private final ApiFactory apiFactory;
    /**
     * Holds the pending reply futures that sendReq acquires by message id.
     */
    private final DefaultRequestReplyMapper mapper;
    /**
     * Read on each request, both as the timeout packed into the request and as the reply wait when
     * the spec sets none.
     */
    private final Supplier<Duration> defaultTimeout;

    @Inject
    public KafkaPostTemplate(
            ApplicationProperties props,
            Tracer tracer,
            ApiFactory apiFactory,
            DefaultRequestReplyMapper mapper,
            KafkaWithMetricsProducerFactory producerFactory,
            Supplier<Duration> timeout) {
        super(props, producerFactory);
        this.tracer = Objects.requireNonNull(tracer);
        this.apiFactory = Objects.requireNonNull(apiFactory);
        this.mapper = Objects.requireNonNull(mapper);
        this.defaultTimeout = Objects.requireNonNull(timeout);
    }

    /**
     * Returns before any reply arrives; the wrapped future is completed elsewhere through the
     * mapper, and a send failure fails it here.
     */
    @Override
    @NotInTransactionGuard
    public WrappedQueuePost sendReq(RequestQueuePostSpec spec) {
        RequestWrapperFacade reqw = apiFactory.requestMapper().pack(spec, new MDCToHeadersContexPropagator(), defaultTimeout.get());
        // The spec's own timeout wins; with none set and a supplier giving 30s, the mapper waits
        // 30s for the reply.
        Duration operationTimeout = spec.timeout().orElse(defaultTimeout.get());
        long now = System.currentTimeMillis();
        String qualifier = spec.topic().name().toString();
        UUID messageId = spec.messageId();
        String typeUrl = reqw.body().getTypeUrl();
        // A null key is left to the Kafka partitioner; otherwise the routing key's bytes are used.
        byte[] key = null;
        if ( spec.routingKey().isPresent() )
            key = spec.routingKey().get().toByteArray();
        // A null partition lets the producer pick one, and the timestamp is the capture time used
        // for latency logging.
        MessageWriter<CloudEventWriter<ProducerRecord<byte[], byte[]>>, ProducerRecord<byte[], byte[]>> messageWriter = KafkaMessageFactory
                .createWriter(qualifier, null, now, key);
        ProducerRecord<byte[], byte[]> record = messageWriter.writeBinary(reqw);
        // Started before the send so that the callbacks below can finish it.
        Span post = span(spec, record);

        // Acquired before sending so that a reply or failure arriving quickly always finds a
        // registered future.
        final SettableFuture<ResponseWrapperFacade> future = mapper.acquire(messageId, operationTimeout);
        final LoggingCallback callback = new LoggingCallback(typeUrl, messageId, now) {
            @Override
            public void onSuccess(SendResult<byte[], byte[]> result) {
                super.onSuccess(result);
                post.finish();
            }

            @Override
            public void onFailure(Throwable ex) {
                super.onFailure(ex);
                // Only failure touches the future; on success it stays pending until a reply is
                // mapped to this message id.
                future.setException(ex);
                post.finish();
            }
        };

        send(record, new BiConsumer<SendResult<byte[], byte[]>, Throwable>() {

            @Override
            public void accept(SendResult<byte[], byte[]> result, Throwable ex) {
                if ( Objects.nonNull(ex) )
                    callback.onFailure(ex);
                else
                    callback.onSuccess(result);
            }
        });
        // Pairs the reply future with the packed request that was sent.
        return new DefaultWrappedQueuePost(future, reqw);
    }

    /**
     * Fire-and-forget: the caller gets the broker acknowledgement future, with no reply tracking.
     */
    @Override
    @NotInTransactionGuard
    public CompletableFuture<SendResult<byte[], byte[]>> sendNotify(NotifyQueuePostSpec spec) {
        long now = System.currentTimeMillis();
        String qualifier = spec.topic().name().toString();
        String typeUrl = spec.body().getTypeUrl();
        UUID messageId = spec.messageId();
        byte[] key = null;
        if ( spec.routingKey().isPresent() )
            key = spec.routingKey().get().toByteArray();
        MessageWriter<CloudEventWriter<ProducerRecord<byte[], byte[]>>, ProducerRecord<byte[], byte[]>> messageWriter = KafkaMessageFactory
                .createWriter(qualifier, null, now, key);
        ProducerRecord<byte[], byte[]> record = messageWriter.writeBinary(spec);
        // The header is added only when a trace id is in the logging context of the calling
        // thread.
        String traceId = MDC.get("traceId");
        if ( Objects.nonNull(traceId) )
            record.headers().add("traceId", traceId.getBytes());

        Span post = span(spec, record);
        LoggingCallback callback = new LoggingCallback(typeUrl, messageId, now) {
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
        };
        return send(record, new BiConsumer<SendResult<byte[], byte[]>, Throwable>() {

            @Override
            public void accept(SendResult<byte[], byte[]> result, Throwable ex) {
                if ( Objects.nonNull(ex) )
                    callback.onFailure(ex);
                else
                    callback.onSuccess(result);
            }
        });
    }

    @Override
    @NotInTransactionGuard
    public CompletableFuture<SendResult<byte[], byte[]>> sendEvent(EventQueuePostSpec spec) {
        // Packed once, so the type URL, the payload bytes and the logged namespace all come from
        // the same Any.
        Any any = spec.pack();
        long now = System.currentTimeMillis();
        String qualifier = spec.topic().name().toString();
        String typeUrl = any.getTypeUrl();
        // Used only for logging; the CloudEvent id below is a separate random UUID.
        UUID messageId = PlatformUtil.randomUUID();
        byte[] key = null;
        if ( spec.routingKey().isPresent() )
            key = spec.routingKey().get().toByteArray();

        // Every event's source is the application id from the configuration, which must parse as a
        // URI or URI.create throws.
        CloudEventBuilder eventTemplate = io.cloudevents.core.builder.CloudEventBuilder.v1().withSource(URI.create(props.CLOUD_APP_ID.get()));
        io.cloudevents.core.builder.CloudEventBuilder event = eventTemplate
                .newBuilder()
                .withId(PlatformUtil.randomUUID().toString())
                .withData(new CloudEventData() {

                    // Serializes lazily, when the writer asks for the event data.
                    @Override
                    public byte[] toBytes() {
                        return any.toByteArray();
                    }
                })
                .withTime(OffsetDateTime.ofInstant(Instant.ofEpochMilli(now), UTC))
                .withType(typeUrl);

        MessageWriter<CloudEventWriter<ProducerRecord<byte[], byte[]>>, ProducerRecord<byte[], byte[]>> messageWriter = KafkaMessageFactory
                .createWriter(qualifier, null, now, key);
        ProducerRecord<byte[], byte[]> record = messageWriter.writeBinary(event.build());
        String traceId = MDC.get("traceId");
        if ( Objects.nonNull(traceId) )
            record.headers().add("traceId", traceId.getBytes());

        Span post = span(spec, record);
        LoggingCallback callback = new LoggingCallback(typeUrl, messageId, now) {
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
        };
        return send(record, new BiConsumer<SendResult<byte[], byte[]>, Throwable>() {

            @Override
            public void accept(SendResult<byte[], byte[]> result, Throwable ex) {
                if ( Objects.nonNull(ex) )
                    callback.onFailure(ex);
                else
                    callback.onSuccess(result);
            }
        });
    }

    /**
     * Creates the "kafka-post" span for a send. When a span is already active, its context is
     * written into the record headers and the new span becomes its child; otherwise the new span
     * is a root and no trace headers are added.
     */
    private Span span(QueuePostSpec spec, ProducerRecord<byte[], byte[]> record) {
        Span span = tracer.activeSpan();
        Tracer.SpanBuilder post = tracer.buildSpan("kafka-post");
        if ( Objects.nonNull(span) ) {
            tracer.inject(span.context(), Format.Builtin.TEXT_MAP, new KafkaSpanContextWriter(record));
            return post.asChildOf(span).start();
        }
        else {
            return post.start();
        }
    }
}
