/*
 * Contract for a listener that receives a batch of work units as a Flux, together with the
 * acknowledgment and the raw consumer, and that also hears partition rebalances.
 */
package com.meltatia.kafka.consumer;

import com.meltatia.kafka.KafkaWorkUnit;

import io.netty.util.AsciiString;

import java.util.Optional;
import java.util.function.Predicate;

import org.apache.kafka.clients.consumer.Consumer;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ConsumerAwareRebalanceListener;
import org.springframework.kafka.support.Acknowledgment;

import reactor.core.publisher.Flux;
import reactor.core.publisher.GroupedFlux;

public interface KafkaStreamConsumer extends ConsumerAwareRebalanceListener {

    void accept(Flux<KafkaWorkUnit> records, Acknowledgment ack, Consumer<?, ?> consumer);

    /**
     * Receives the container that feeds this consumer, once, when the container is made.
     */
    default void init(ConcurrentMessageListenerContainer<byte[], byte[]> container) {}

    /**
     * Matches groups whose optional key is present. A Flux grouped by optional routing key can be
     * filtered with it so that only keyed groups remain.
     */
    static final Predicate<GroupedFlux<Optional<AsciiString>, KafkaWorkUnit>> KEY = new Predicate<GroupedFlux<Optional<AsciiString>, KafkaWorkUnit>>() {
        @Override
        public boolean test(GroupedFlux<Optional<AsciiString>, KafkaWorkUnit> group) { return group.key().isPresent(); }
    };
}
