/*
 * Builds outbound Kafka posts from protobuf messages and hands them to the inherited Kafka sender,
 * tracing each one. The request-reply overloads all narrow to one that fills a KafkaPostSpec and
 * passes it to send(spec). The one-way overloads narrow to sendOneWay(spec), which packs the
 * payload into Any, builds the record and sends it with a callback. setBootstrap must run before
 * any send, because every path reads the tracer from bootstrap. Each send starts a span named
 * after the payload type. The one-way path also injects that span's context into the record
 * headers and opens a child kafka-post span, which its callback finishes.
 */
package com.meltatia.kafka;

import com.google.protobuf.Any;
import com.google.protobuf.Message;
import com.meltatia.annotations.NotInTransactionGuard;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapAware;
import com.meltatia.common.PlatformUtil;
import com.meltatia.dispatch.QueuePostSpec;
import com.meltatia.rpc.QueuePostTemplate;
import com.meltatia.rpc.WrappedQueuePost;

import io.netty.util.AsciiString;
import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMap;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.MDC;
import org.springframework.kafka.support.SendResult;
import org.springframework.util.concurrent.ListenableFutureCallback;

public abstract class AbstractKafkaPostTemplate extends DefaultKafkaSender implements BootstrapAware, QueuePostTemplate<SendResult<byte[], byte[]>> {
    protected Bootstrap bootstrap;

    /**
     * The supplier is asked for a value each time a post is built, so a supplier whose answer
     * changes affects later posts without rebuilding this template.
     */
    protected final Supplier<Duration> defaultTimeout;

    /**
     * The producer factory goes to DefaultKafkaSender, which is a KafkaTemplate. A null timeout
     * supplier fails here with NullPointerException.
     */
    protected AbstractKafkaPostTemplate(KafkaWithMetricsProducerFactory producerFactory, Supplier<Duration> timeout) {
        super( producerFactory );
        defaultTimeout = Objects.requireNonNull( timeout );
    }

    @Override
    public void setBootstrap(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }
    @Override
    public WrappedQueuePost send(String destination, String replyTo, Message payload, AsciiString routingKey) {
        return send( destination, replyTo, payload, routingKey, defaultTimeout );
    }
    @Override
    public WrappedQueuePost send(String destination, String replyTo, Message payload, AsciiString routingKey, Supplier<Duration> timeout) {
        // The span operation name comes from the protobuf class's simple name, passed through
        // PlatformUtil.toLowerUnderscore.
        String operation = PlatformUtil.toLowerUnderscore( payload.getClass().getSimpleName() );
        // The span is started here and handed on as the post's parent span. This method does not
        // finish it.
        Span span = bootstrap.tracer().buildSpan( operation ).start();
        return send( destination, span, replyTo, payload, routingKey, timeout );
    }
    @Override
    public WrappedQueuePost send(String destination, Span span, String replyTo, Message payload, AsciiString routingKey, Supplier<Duration> timeout) {
        // The timeout is resolved once, when the builder is created, and not when the post is
        // sent.
        KafkaPostSpec.Builder spec = KafkaPostSpec.newBuilder( timeout.get() );
        // Each request-reply post gets a fresh random message id.
        spec.setMessageId( UUID.randomUUID() );
        spec.setTopic( destination );
        spec.setReplyTo( replyTo );
        spec.setPayload( payload );
        spec.setParentSpan( span );

        // A null or empty routing key sets nothing, so the spec carries no routing key. A
        // non-empty one is also tagged on the span and put into the logging MDC.
        if ( StringUtils.isNotEmpty( routingKey ) ) {
            spec.setRoutingKey( routingKey );
            span.setTag( "routingKey", routingKey.toString() );
            MDC.put( "routingKey", routingKey.toString() );
        }
        return send( spec.build() );
    }

    @Override
    public void sendOneWay(String destination, Message payload, AsciiString routingKey) {
        // The callback passed here does nothing in either outcome, so the caller of this overload
        // never sees the result of the post.
        sendOneWay( destination, payload, routingKey, new ListenableFutureCallback<SendResult<byte[], byte[]>>() {
            @Override
            public void onFailure(Throwable ex) {}

            @Override
            public void onSuccess(SendResult<byte[], byte[]> result) {}
        } );
    }
    @Override
    public void sendOneWay(String destination, Message payload, AsciiString routingKey, ListenableFutureCallback<SendResult<byte[], byte[]>> callback) {
        String operation = PlatformUtil.toLowerUnderscore( payload.getClass().getSimpleName() );
        Span span = bootstrap.tracer().buildSpan( operation ).start();
        // One-way posts use the default timeout and set no message id or reply-to.
        KafkaPostSpec.Builder spec = KafkaPostSpec.newBuilder( defaultTimeout.get() );
        spec.setTopic( destination );
        spec.setPayload( payload );
        spec.setParentSpan( span );
        // A null callback leaves the spec's callback empty, so only the logging callback reacts to
        // the outcome.
        if ( Objects.nonNull( callback ) )
            spec.setCallback( callback );
        if ( StringUtils.isNotEmpty( routingKey ) )
            spec.setRoutingKey( routingKey );
        sendOneWay( spec.build() );
    }

    @Override
    @NotInTransactionGuard
    public void sendOneWay(QueuePostSpec<SendResult<byte[], byte[]>> spec) {
        // Wrapping the payload in Any puts its type URL in the record value next to the message
        // bytes. The same type URL labels the logging callback.
        Any any = Any.pack( spec.payload() );
        // Without a routing key the record has no key. The partition is passed as null, so the
        // producer chooses it.
        byte[] key = null;
        byte[] value = any.toByteArray();
        if ( spec.routingKey().isPresent() )
            key = spec.routingKey().get().toByteArray();
        // One millisecond timestamp serves as the record timestamp and is also given to
        // LoggingCallback.
        Long timestamp = System.currentTimeMillis();
        ProducerRecord<byte[], byte[]> record = new ProducerRecord<byte[], byte[]>( spec.topic(), null, timestamp, key, value );
        // A traceId found in the calling thread's MDC is copied into a header. Its bytes use the
        // platform default charset, while the tracing headers written in span are UTF-8.
        String traceId = MDC.get( "traceId" );
        if ( Objects.nonNull( traceId ) )
            record.headers().add( "traceId", traceId.getBytes() );
        // This step must come before send, because it writes the parent context into the headers
        // that go out with the record.
        Span post = span( spec, record );
        // In both outcomes LoggingCallback runs first, then the kafka-post span is finished, and
        // only after that the spec's callback, if there is one, gets the result or the error.
        send( record, new LoggingCallback( any.getTypeUrl(), UUID.randomUUID(), timestamp ) {
            @Override
            public void onSuccess(SendResult<byte[], byte[]> result) {
                super.onSuccess( result );
                post.finish();
                Optional<org.springframework.util.concurrent.ListenableFutureCallback<SendResult<byte[], byte[]>>> opt = spec.callback();
                if ( opt.isPresent() ) {
                    org.springframework.util.concurrent.ListenableFutureCallback<SendResult<byte[], byte[]>> callback = opt.get();
                    callback.onSuccess( result );
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                super.onFailure( ex );
                post.finish();
                Optional<org.springframework.util.concurrent.ListenableFutureCallback<SendResult<byte[], byte[]>>> opt = spec.callback();
                if ( opt.isPresent() ) {
                    org.springframework.util.concurrent.ListenableFutureCallback<SendResult<byte[], byte[]>> callback = opt.get();
                    callback.onFailure( ex );
                }
            }
        } );
    }

    /**
     * Writes the parent span's context into the record headers through a TEXT_MAP carrier and
     * returns a new kafka-post span started as its child. The caller must finish that span.
     */
    protected Span span(QueuePostSpec<?> spec, ProducerRecord<byte[], byte[]> record) {
        Tracer tracer = bootstrap.tracer();
        tracer.inject( spec.parentSpan().context(), Format.Builtin.TEXT_MAP, new TextMap() {

            @Override
            public void put(String k, String v) {
                // Each injected entry becomes a record header, with its value encoded as UTF-8.
                record.headers().add( k, v.getBytes( StandardCharsets.UTF_8 ) );
            }

            @Override
            public Iterator<Map.Entry<String, String>> iterator() {
                // injection only writes, reading is never used
                while ( true ) {}
            }
        } );
        return tracer.buildSpan( "kafka-post" ).asChildOf( spec.parentSpan() ).start();
    }
}
