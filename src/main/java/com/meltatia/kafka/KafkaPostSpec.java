/*
 * Defines the Kafka flavour of QueuePostSpec and its builder. Each builder setter delegates to
 * QueuePostSpec.AbstractBuilder and narrows the return type to Builder, so calls can be chained.
 * build checks the required fields and returns an anonymous spec. That spec's accessors read the
 * builder's fields at the moment they are called; they do not hold copies taken at build time.
 */
package com.meltatia.kafka;

import com.google.protobuf.Message;
import com.meltatia.dispatch.QueuePostSpec;

import io.netty.util.AsciiString;
import io.opentracing.Span;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.kafka.support.SendResult;
import org.springframework.util.concurrent.ListenableFutureCallback;

public interface KafkaPostSpec extends QueuePostSpec<SendResult<byte[], byte[]>> {

    /**
     * The timeout is fixed when the builder is made, because this builder offers no setter for it.
     */
    static Builder newBuilder(Duration duration) { return new Builder( duration ); }

    /**
     * Only newBuilder can create a Builder, since its constructor is private.
     */
    final static class Builder extends QueuePostSpec.AbstractBuilder<Message, SendResult<byte[], byte[]>> {

        private Builder(Duration timeout) { super( timeout ); }

        @Override
        public Builder setTopic(String topic) { return (Builder) super.setTopic( topic ); }

        @Override
        public Builder setRoutingKey(AsciiString routingKey) { return (Builder) super.setRoutingKey( routingKey ); }

        @Override
        public Builder setReplyTo(String replyTo) { return (Builder) super.setReplyTo( replyTo ); }

        @Override
        public Builder setMessageId(UUID messageId) { return (Builder) super.setMessageId( messageId ); }

        @Override
        public Builder setPayload(Message payload) { return (Builder) super.setPayload( payload ); }

        @Override
        public Builder setParentSpan(Span span) { return (Builder) super.setParentSpan( span ); }

        @Override
        public Builder setCallback(ListenableFutureCallback<SendResult<byte[], byte[]>> callback) {
            return (Builder) super.setCallback( callback );
        }

        @Override
        public KafkaPostSpec build() {
            // topic, payload and parentSpan are required, and a missing one throws
            // NullPointerException with the given message. Routing key, reply-to, message id and
            // callback may be left unset.
            Objects.requireNonNull( topic, "request topic is missing" );
            Objects.requireNonNull( payload, "request is missing" );
            Objects.requireNonNull( parentSpan, "parent span is not defined" );
            // The returned spec keeps a reference to this builder, so setter calls made after
            // build change what the spec reports.
            return new KafkaPostSpec() {
                @Override
                public Duration timeout() { return Builder.this.timeout; }

                @Override
                public String topic() { return Builder.this.topic; }

                @Override
                public Optional<AsciiString> routingKey() { return Optional.ofNullable( Builder.this.routingKey ); }

                @Override
                public Optional<String> replyTo() { return Optional.ofNullable( Builder.this.replyTo ); }

                @Override
                public UUID messageId() { return Builder.this.messageId.orElse( UUID.randomUUID() ); }

                @Override
                public Message payload() { return Builder.this.payload; }

                @Override
                public Span parentSpan() { return Builder.this.parentSpan; }

                @Override
                public Optional<ListenableFutureCallback<SendResult<byte[], byte[]>>> callback() {
                    return Optional.ofNullable( Builder.this.callback );
                }
            };
        }
    }
}
