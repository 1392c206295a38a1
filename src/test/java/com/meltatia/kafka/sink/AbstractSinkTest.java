/*
 * Integration test that starts one embedded Kafka broker and a Spring context wired to it, then
 * checks that switching a dynamic boolean property off and on makes a sink's consumer group give
 * up and then regain all topic partitions. The test sends a packed timestamp and waits until the
 * single group member holds ten partitions. It then sets the property to false and waits for the
 * group to have no members. Finally it sets it back to true, sends again and waits for ten
 * partitions once more. AppConfig supplies the producer, consumer, listener-container and admin
 * beans, each pointing at the service info named "kafka".
 */
package com.meltatia.kafka.sink;

import api.v1.MockApiFactory;

import com.google.common.base.Suppliers;
import com.google.common.collect.Iterables;
import com.google.protobuf.Any;
import com.google.protobuf.util.Timestamps;
import com.netflix.archaius.api.Property;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.kafka.KafkaWorkUnit;
import com.meltatia.kafka.consumer.AbstractKafkaConsumerProperties;
import com.meltatia.kafka.consumer.KafkaAcceptorChannel;
import com.meltatia.kafka.consumer.KafkaConsumerProperties;
import com.meltatia.kafka.consumer.KafkaContextWorkerFactory;
import com.meltatia.kafka.consumer.KafkaWithMetricsConsumerFactory;
import com.meltatia.kafka.consumer.ManualAcknowledgingKafkaConsumer;
import com.meltatia.kafka.producer.DefaultKafkaSender;
import com.meltatia.kafka.producer.KafkaPostTemplate;
import com.meltatia.kafka.producer.KafkaProducerProperties;
import com.meltatia.kafka.producer.KafkaWithMetricsProducerFactory;
import com.meltatia.rpc.DefaultRequestReplyMapper;
import com.meltatia.ups.KafkaServiceInfo;
import com.meltatia.ups.UPSs;

import io.micrometer.core.instrument.MeterRegistry;
import io.opentracing.Tracer;

import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.MemberDescription;
import org.apache.kafka.clients.consumer.Consumer;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.DynamicCloud;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.annotation.EnableKafka;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.MicrometerConsumerListener;
import org.springframework.kafka.core.MicrometerProducerListener;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.kafka.test.EmbeddedKafkaZKBroker;
import org.springframework.kafka.test.core.BrokerAddress;

import reactor.core.publisher.Flux;

class AbstractSinkTest {
    /**
     * The same value is the topic given to ContainerProperties, the first argument of each send,
     * and the key of the property that enables the sink.
     */
    public static final String UPS = "sink";

    @Test
    public void testPartitionRevokeOnPause() throws Throwable {
        // One broker, no controlled shutdown, ten partitions; the count of ten passed to each
        // positive assertion below must match this last argument.
        EmbeddedKafkaZKBroker broker = new EmbeddedKafkaZKBroker(1, false, 10);
        // The broker is not a Spring bean, so it is started by hand here and destroyed in the
        // outer finally.
        broker.afterPropertiesSet();
        try {
            // getOnlyElement throws if the list does not hold exactly one address, which holds for
            // a single broker.
            BrokerAddress addr = Iterables.getOnlyElement(Arrays.asList(broker.getBrokerAddresses()));

            ApplicationConfig cfg = ApplicationConfig.mock();
            ApplicationProperties props = new ApplicationProperties(cfg.factory());
            // With "earliest", the new group reads records that were sent before its consumer
            // joined, such as the first send below.
            cfg.setLocalProperty(props.KAFKA_AUTO_OFFSET_RESET.getKey(), "earliest");
            // The assertion helper checks only the first group member for all ten partitions, so a
            // group with more than one member would fail it.
            cfg.setLocalProperty(props.KAFKA_MAX_POLL_CONCURRENCY.getKey(), 1);

            Bootstrap bootstrap = new SimpleBootstrap(props, AppConfig.class);
            // The embedded broker's port is handed to the bootstrap so that the context's Kafka
            // clients connect to it.
            bootstrap.withKafka(addr.getPort());

            ConfigurableApplicationContext context = bootstrap.run();
            try {
                DefaultKafkaSender sender = context.getBean(DefaultKafkaSender.class);
                ContainerProperties containerProperties = context.getBean(ContainerProperties.class);
                AdminClient kafkaAdmin = context.getBean(AdminClient.class);

                Date initial = new Date();
                // The bounded get blocks until the broker confirms the send and fails the test
                // after one minute.
                sender.send(UPS, Any.pack(Timestamps.fromDate(initial)).toByteArray())
                        .get(1, TimeUnit.MINUTES);
                assertPartitionsAssigned(kafkaAdmin, containerProperties, 10);

                // disabling the sink should release all partitions
                cfg.setLocalProperty(UPS, false);

                // Polls until the group still exists but has no members left.
                assertPartitionsAssigned(kafkaAdmin, containerProperties, 0);

                // Setting the property back to true should make the sink rejoin the group.
                cfg.setLocalProperty(UPS, true);

                sender.send(UPS, Any.pack(Timestamps.fromDate(new Date())).toByteArray())
                        .get(1, TimeUnit.MINUTES);

                assertPartitionsAssigned(kafkaAdmin, containerProperties, 10);
            } finally {
                // The context is shut down before the broker is destroyed, so its clients close
                // while the broker can still be reached.
                bootstrap.shutdown();
            }
        } finally {
            broker.destroy();
        }
    }

    /**
     * Retries the assertion block with Awaitility's default timeout of ten seconds until it
     * passes; exceptions thrown inside the block, such as a timed-out describe call, also count as
     * failed attempts.
     */
    private static void assertPartitionsAssigned(AdminClient kafkaAdmin, ContainerProperties containerProperties, int expected) {
        Awaitility.await().untilAsserted(() -> {
            // The group id is read from the same ContainerProperties bean that the listener
            // container uses; requireNonNull fails fast if it was never set.
            Map<String, ConsumerGroupDescription> res = kafkaAdmin.describeConsumerGroups(List.of(Objects.requireNonNull(containerProperties.getGroupId()))).all().get(1, TimeUnit.MINUTES);

            // An expected count of zero means the group must still be described but must have no
            // members; any other count checks the first member's assignment size.
            if (expected == 0) {
                Assertions.assertFalse(res.values().isEmpty());
                Assertions.assertTrue(res.values().iterator().next().members().isEmpty());
            } else {
                Assertions.assertFalse(res.values().isEmpty());
                Assertions.assertFalse(res.values().iterator().next().members().isEmpty());
                MemberDescription member = res.values().iterator().next().members().iterator().next();
                Assertions.assertEquals(expected, member.assignment().topicPartitions().size());
            }
        });
    }

    /**
     * Test sink that logs each batch and acknowledges it without reading the flux, so that in
     * MANUAL ack mode the offsets are committed and the same records are not handed over again.
     */
    public static class Sink extends AbstractSink {
        protected Sink(KafkaListenerEndpointRegistry registry, Property<Boolean> enabled) {
            super(registry, enabled);
        }

        @Override
        public void accept(Flux<KafkaWorkUnit> flux, Acknowledgment acknowledgment, Consumer<?, ?> consumer) {
            logger.info("IN");
            acknowledgment.acknowledge();
        }
    }

    @Configuration
    @EnableKafka
    public static class AppConfig {
        @Bean
        public MicrometerConsumerListener<byte[], byte[]> metricsConsumerListener(MeterRegistry meterRegistry) {
            return new MicrometerConsumerListener<byte[], byte[]>(meterRegistry);
        }

        @Bean
        public Sink sink(ApplicationProperties props, KafkaListenerEndpointRegistry registry) {
            // Reads the enabling flag as a dynamic property that defaults to true, so the values
            // set later through cfg.setLocalProperty reach the sink while it runs.
            Property<Boolean> enabled = props.factory().get(AbstractSinkTest.UPS, Boolean.class).orElse(true);
            return new Sink(registry, enabled);
        }

        @Bean
        public AbstractKafkaConsumerProperties kafkaConsumerProps(ApplicationProperties props, KeyStore keyStore, DynamicCloud cloud) {
            KafkaServiceInfo si = UPSs.findRequiredServiceInfoByName(cloud, "kafka");
            return new KafkaConsumerProperties(props, keyStore, si);
        }

        @Bean
        public KafkaContextWorkerFactory contextWorkerFactory(ApplicationProperties props, MeterRegistry meterRegistry) {
            return new KafkaContextWorkerFactory(props, meterRegistry);
        }

        @Bean
        public DefaultRequestReplyMapper requestReplyMapper(ApplicationProperties props, MeterRegistry meterRegistry) {
            return new DefaultRequestReplyMapper(props, meterRegistry);
        }

        @Bean
        public ContainerProperties containerProperties(Sink sink) {
            // The listener container subscribes to the topic named by UPS.
            ContainerProperties props = new ContainerProperties(UPS);
            ManualAcknowledgingKafkaConsumer manualAcknowledgingKafkaConsumer = new ManualAcknowledgingKafkaConsumer(sink);
            // In MANUAL mode, offsets are committed only when Sink calls acknowledge.
            props.setAckMode(ContainerProperties.AckMode.MANUAL);
            props.setMessageListener(manualAcknowledgingKafkaConsumer);
            // A timestamp in the id gives each run a fresh group, for example
            // "junit-1700000000000-sink", so no members or committed offsets from an earlier run
            // can affect the assertions.
            props.setGroupId("junit-%s-sink".formatted(System.currentTimeMillis()));
            // Commits block until the broker confirms them.
            props.setSyncCommits(true);
            return props;
        }

        @Bean
        public KafkaWithMetricsConsumerFactory factory(AbstractKafkaConsumerProperties props, MicrometerConsumerListener<byte[], byte[]> listener) {
            return new KafkaWithMetricsConsumerFactory(props, listener);
        }

        @Bean
        public KafkaWithMetricsProducerFactory producerFactory(ApplicationProperties props, KeyStore keyStore, MeterRegistry meterRegistry, DynamicCloud cloud) {
            KafkaServiceInfo si = UPSs.findRequiredServiceInfoByName(cloud, "kafka");
            KafkaProducerProperties producerProps = new KafkaProducerProperties(props, keyStore, si);
            MicrometerProducerListener<byte[], byte[]> metricsProducerListener = new MicrometerProducerListener<byte[], byte[]>(meterRegistry);
            return new KafkaWithMetricsProducerFactory(producerProps, metricsProducerListener);
        }

        @Bean
        public DefaultKafkaSender kafkaTemplate(
                ApplicationProperties props,
                Tracer tracer,
                DefaultRequestReplyMapper mapper,
                KafkaWithMetricsProducerFactory producerFactory) throws Exception {
            // Suppliers.ofInstance returns the same thirty-second Duration on every call.
            return new KafkaPostTemplate(props, tracer, new MockApiFactory(props), mapper, producerFactory, Suppliers.ofInstance(Duration.ofSeconds(30)));
        }

        @Bean
        public KafkaAcceptorChannel kafkaChannelWithRetry(
                ApplicationProperties props,
                KafkaWithMetricsConsumerFactory consumerFactory,
                ContainerProperties containerProperties) {
            // The empty braces create an anonymous subclass with no overrides, built from the same
            // consumer factory and ContainerProperties as the rest of the test.
            KafkaAcceptorChannel channel = new KafkaAcceptorChannel(props, consumerFactory, containerProperties) {};
            // Auto-startup starts the container along with the context, so the consumer joins the
            // group without an explicit start call.
            channel.setAutoStartup(true);
            return channel;
        }

        @Bean
        public AdminClient kafkaAdmin(DynamicCloud cloud) {
            KafkaServiceInfo si = UPSs.findRequiredServiceInfoByName(cloud, "kafka");
            Map<String, Object> configs = new HashMap<>();
            // Builds the bootstrap address in "host:port" form from the same "kafka" service info
            // that the producer and consumer factories use.
            configs.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, String.format("%s:%d", si.getHost(), si.getPort()));
            return AdminClient.create(configs);
        }

    }
}
