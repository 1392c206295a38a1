/*
 * Integration test that starts an embedded single-node KRaft Kafka broker and boots an application
 * context with two listener containers. One listens on a randomly named events topic through a
 * skippable sink wired to a "deadletter" topic; the other listens on that deadletter topic through
 * a sequential sink. Both sinks pass every record to processRecord, which records per-key results
 * in a static map shared with the test thread and throws for the simulated error values 42 and 43.
 * The test posts events in phases and, after each phase, polls committed consumer-group offsets
 * through an AdminClient. It then checks the map and clears it before the next phase, so the
 * phases must run in order because the offset totals keep growing.
 */
package com.meltatia.kafka.sink;

import api.v1.MockApiFactory;

import com.google.common.base.Suppliers;
import com.google.protobuf.Any;
import com.google.protobuf.Int32Value;
import com.netflix.archaius.api.Property;
import com.meltatia.api.Topic;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.kafka.KafkaTopic;
import com.meltatia.kafka.KafkaWorkUnit;
import com.meltatia.kafka.consumer.AbstractKafkaConsumerProperties;
import com.meltatia.kafka.consumer.KafkaAcceptorChannel;
import com.meltatia.kafka.consumer.KafkaConsumerProperties;
import com.meltatia.kafka.consumer.KafkaContextWorkerFactory;
import com.meltatia.kafka.consumer.KafkaWithMetricsConsumerFactory;
import com.meltatia.kafka.consumer.ManualAcknowledgingKafkaConsumer;
import com.meltatia.kafka.producer.KafkaPostTemplate;
import com.meltatia.kafka.producer.KafkaProducerProperties;
import com.meltatia.kafka.producer.KafkaWithMetricsProducerFactory;
import com.meltatia.rpc.DefaultRequestReplyMapper;
import com.meltatia.ups.KafkaServiceInfo;
import com.meltatia.ups.UPSs;

import io.github.resilience4j.retry.RetryRegistry;
import io.micrometer.core.instrument.MeterRegistry;
import io.netty.util.AsciiString;
import io.opentracing.Tracer;

import jakarta.inject.Named;

import java.security.KeyStore;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ListConsumerGroupOffsetsResult;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.awaitility.Awaitility;
import org.jctools.maps.NonBlockingHashMap;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.DynamicCloud;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.annotation.EnableKafka;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.MicrometerConsumerListener;
import org.springframework.kafka.core.MicrometerProducerListener;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

class AbstractSkippableSinkTest {

    private static final Logger log = LoggerFactory.getLogger(AbstractSkippableSinkTest.class);

    /**
     * Random alphabetic name as long as the simple class name (25 letters), so each run consumes
     * from a fresh topic that no earlier run has written to.
     */
    public static final String EVENTS_TOPIC = RandomStringUtils.randomAlphabetic(AbstractSkippableSinkTest.class.getSimpleName().length());
    /**
     * Topic handed to the post template for sending; its configure step deliberately does nothing.
     */
    public static final Topic TOPIC = new Topic() {
        @Override
        public AsciiString name() {
            return AsciiString.of(EVENTS_TOPIC);
        }

        @Override
        public void configure(ApplicationConfig cfg) {

        }
    };
    /**
     * processRecord fails this value only when it arrives on the events topic, so it is expected
     * to succeed once it is replayed from the deadletter topic.
     */
    public static final int ONE_TIME_ERROR_SIMULATION = 42;
    /**
     * processRecord fails this value on every topic, including the deadletter topic.
     */
    public static final int PERMANENT_ERROR_SIMULATION = 43;
    public static final String DEADLETTER_TOPIC_NAME = "deadletter";
    public static final String EVENT_PROPERTIES = "eventProperties";
    public static final String DEAD_LETTER_PROPERTIES = "deadLetterProperties";

    /**
     * Static so the Spring-created sinks and the test thread share one map; listener threads write
     * to it while the test thread reads and clears it.
     */
    private static ConcurrentMap<String, Integer> RESULTS = new NonBlockingHashMap<>();

    @Test
    public void test() throws Throwable {
        // One broker, with as many partitions per topic as there are available processors.
        EmbeddedKafkaBroker broker = new EmbeddedKafkaKraftBroker(1, Runtime.getRuntime().availableProcessors());
        broker.afterPropertiesSet();
        // Reads the port from the bootstrap-servers system property; taking the element after the
        // first ':' assumes a single host:port entry, which holds with one broker.
        int port = Integer.parseInt(System.getProperty("spring.kafka.bootstrap-servers").split(":")[1]);
        try {
            ApplicationConfig cfg = ApplicationConfig.mock();
            ApplicationProperties props = new ApplicationProperties(cfg.factory());
            // New consumer groups start at the earliest offset, so events posted before a
            // container gets its partitions are still read.
            cfg.setLocalProperty(props.KAFKA_AUTO_OFFSET_RESET.getKey(), "earliest");
            cfg.setLocalProperty(props.APP_BACKOFF_RETRY_MAX.getKey(), Duration.ofMillis(1L)); // avoid delays

            Bootstrap bootstrap = new SimpleBootstrap(props, AppConfig.class);
            bootstrap.withKafka(port);
            ConfigurableApplicationContext applicationContext = bootstrap.run();

            try {
                KafkaPostTemplate postTemplate = applicationContext.getBean(KafkaPostTemplate.class);
                // Five events, keyed 1,1,2,3,3 with values 1,2,1,1,2. Key "1" stores 1, then 2 - 1
                // = 1 through the compute step in processRecord. Key "3" does the same, so every
                // key ends at 1.
                postTemplate.sendEvent(TOPIC, Int32Value.of(1), AsciiString.of("1")).get();
                postTemplate.sendEvent(TOPIC, Int32Value.of(2), AsciiString.of("1")).get();
                postTemplate.sendEvent(TOPIC, Int32Value.of(1), AsciiString.of("2")).get();
                postTemplate.sendEvent(TOPIC, Int32Value.of(1), AsciiString.of("3")).get();
                postTemplate.sendEvent(TOPIC, Int32Value.of(2), AsciiString.of("3")).get();

                ContainerProperties eventTopic =
                        applicationContext.getBean(EVENT_PROPERTIES, ContainerProperties.class);
                ContainerProperties deadletterTopic =
                        applicationContext.getBean(DEAD_LETTER_PROPERTIES, ContainerProperties.class);
                AdminClient kafkaAdmin = applicationContext.getBean(AdminClient.class);

                // A committed offset is the next offset to read, so the sum over all partitions of
                // the group equals the count of records acknowledged on them.
                Awaitility.await().untilAsserted(() -> {
                    Long offset = 0L;
                    try {
                        // An unknown group, or one with no committed partitions (Optional.get on
                        // an empty reduce), throws. offset then stays 0, the assertion fails, and
                        // Awaitility polls again.
                        ListConsumerGroupOffsetsResult result = kafkaAdmin.listConsumerGroupOffsets(eventTopic.getGroupId());
                        Map<TopicPartition, OffsetAndMetadata> offsets = result.partitionsToOffsetAndMetadata().get();
                        offset = offsets.values().stream().map(OffsetAndMetadata::offset).reduce(Long::sum).get();
                    } catch (Exception e) {
                        // offsets not committed yet, keep waiting
                    }
                    Assertions.assertEquals(5L, offset);
                });

                // ok msgs processed
                Assertions.assertEquals(3, RESULTS.size());
                Assertions.assertEquals(1, RESULTS.get("1"));
                Assertions.assertEquals(1, RESULTS.get("2"));
                Assertions.assertEquals(1, RESULTS.get("3"));
                RESULTS.clear();

                // temporary error (it will be reprocessed from the deadletter topic)
                postTemplate.sendEvent(TOPIC, Int32Value.of(ONE_TIME_ERROR_SIMULATION), AsciiString.of("1")).get();
                Awaitility.await()
                        .untilAsserted(() -> Assertions.assertEquals(1, RESULTS.size()));
                // Events group total moves from 5 to 6, and the deadletter group must have
                // committed exactly one record.
                Awaitility.await().until(() -> getTotalOffsets(kafkaAdmin, eventTopic.getGroupId(), EVENTS_TOPIC) == 6L);
                Awaitility.await().until(() -> getTotalOffsets(kafkaAdmin, deadletterTopic.getGroupId(), DEADLETTER_TOPIC_NAME) == 1L);
                RESULTS.clear();

                // temporary error to skipped msg.
                postTemplate.sendEvent(TOPIC, Int32Value.of(1), AsciiString.of("2"))
                        .get();
                // Only the key "2" entry is expected; the events group total then reaches 7.
                Awaitility.await().untilAsserted(() -> Assertions.assertEquals(1, RESULTS.size()));
                Awaitility.await().until(() -> getTotalOffsets(kafkaAdmin, eventTopic.getGroupId(), EVENTS_TOPIC) == 7L);
                RESULTS.clear();

                // one-time and permanent errors both end up in the deadletter topic
                postTemplate.sendEvent(TOPIC, Int32Value.of(ONE_TIME_ERROR_SIMULATION), AsciiString.of("2"))
                        .get();
                postTemplate.sendEvent(TOPIC, Int32Value.of(PERMANENT_ERROR_SIMULATION), AsciiString.of("1"))
                        .get();
                Awaitility.await().untilAsserted(() -> Assertions.assertEquals(2, RESULTS.size()));
                Awaitility.await().until(() -> getTotalOffsets(kafkaAdmin, deadletterTopic.getGroupId(), DEADLETTER_TOPIC_NAME) == 2L);
                RESULTS.clear();

                // dead letter disabled: failed msgs are not forwarded to the deadletter topic.
                cfg.setLocalProperty(props.KAFKA_SINK_DEAD_LETTER_ENABLED.getKey(), false);
                // The permanently failing record must not raise the deadletter group's total above
                // 2, while the ok record for key "2" is the only map entry.
                postTemplate.sendEvent(TOPIC, Int32Value.of(PERMANENT_ERROR_SIMULATION), AsciiString.of("1"))
                        .get();
                postTemplate.sendEvent(TOPIC, Int32Value.of(1), AsciiString.of("2"))
                        .get();
                Awaitility.await().untilAsserted(() -> Assertions.assertEquals(1, RESULTS.size()));
                Awaitility.await().until(() -> getTotalOffsets(kafkaAdmin, deadletterTopic.getGroupId(), DEADLETTER_TOPIC_NAME) == 2L);
                Awaitility.await().until(() -> getTotalOffsets(kafkaAdmin, eventTopic.getGroupId(), EVENTS_TOPIC) == 10L);
                RESULTS.clear();
            } finally {
                bootstrap.shutdown();
            }
        } finally {
            broker.destroy();
        }
    }

    /**
     * Sums committed offsets of one group, limited to the partitions of the given topic, since a
     * group's listing can span topics.
     */
    private static Long getTotalOffsets(AdminClient kafkaAdmin, String groupId, String topic) {
        try {
            // Blocks on the admin future; a missing group, an empty partition list (Optional.get
            // on an empty reduce) or any failed call lands in the catch.
            return kafkaAdmin.listConsumerGroupOffsets(groupId).partitionsToOffsetAndMetadata()
                    .get()
                    .entrySet()
                    .stream()
                    .filter(e -> e.getKey().topic()
                            .equals(topic))
                    .map(Map.Entry::getValue)
                    .map(OffsetAndMetadata::offset)
                    .reduce(Long::sum)
                    .get();
        } catch (Exception ignored) {
        }
        // -1 never equals any expected total, so Awaitility.until conditions keep polling while
        // offsets are unavailable.
        return -1L;
    }

    /**
     * Deadletter topic passed to the skippable sink; processRecord also compares against its name
     * to tell deadletter deliveries from event deliveries.
     */
    public static final KafkaTopic DEADLETTER_KAFKA_TOPIC = new KafkaTopic() {
        @Override
        public AsciiString name() {
            return AsciiString.of(DEADLETTER_TOPIC_NAME);
        }

        @Override
        public void configure(ApplicationConfig cfg) {

        }
    };

    /**
     * Shared body of both sinks. It unpacks an Int32Value, applies the error simulations keyed on
     * the value, and folds the value into RESULTS under the record key. It returns null only when
     * nothing was thrown.
     */
    public static Object processRecord(KafkaWorkUnit unit, Any any) {
        try {
            // Throws InvalidProtocolBufferException when the payload is not an Int32Value; the
            // catch below rethrows it.
            Int32Value res = any.unpack(Int32Value.class);
            log.info("IN rk: {}, msg: {} topic: {} offset: {}",
                    new String(unit.key()),
                    res.getValue(),
                    unit.topicPartition().topic(),
                    unit.topicPartition().partition());
            if (res.getValue() == PERMANENT_ERROR_SIMULATION) {
                // permanent error: fails on every topic, recorded only when seen in the deadletter topic
                if (unit.topicPartition().topic().equals(DEADLETTER_KAFKA_TOPIC.name().toString())) {
                    RESULTS.put(new String(unit.key()), res.getValue());
                }
                throw new RuntimeException();
            }
            if (res.getValue() == ONE_TIME_ERROR_SIMULATION) {
                // one-time error: fails outside the deadletter topic only
                if (!unit.topicPartition().topic().equals(DEADLETTER_KAFKA_TOPIC.name().toString())) {
                    // Failing here is what sends the record down the sink's error path on the
                    // events topic.
                    throw new RuntimeException();
                }
                // The put is followed by the compute below with an equal value, so a replayed 42
                // ends as 42 + 42 = 84.
                RESULTS.put(new String(unit.key()), res.getValue());
            }
            // The first value for a key is stored as is. A repeat of the same value adds to it (1
            // then 1 gives 2). A different value stores the difference, so 1 followed by 2 gives
            // 1.
            RESULTS.compute(new String(unit.key()), (key, prev) -> {
                // ensure that retries are ok
                if (prev == null || res.getValue() == prev) {
                    return prev == null ? res.getValue() : prev + res.getValue();
                }
                return res.getValue() - prev;
            });
        } catch (Throwable e) {
            // Rethrows the original throwable, checked or not, without wrapping, so the sink sees
            // the exception processRecord raised.
            ExceptionUtils.rethrow(e);
        }
        return null;
    }

    /**
     * Events-topic sink. It hands AbstractSkippableSink the deadletter topic and a supplier that
     * always yields false, whereas the deadletter sink bean is given one that yields true.
     */
    public static class Sink extends AbstractSkippableSink {

        public Sink(ApplicationProperties props,
                MeterRegistry meterRegistry,
                RetryRegistry retryRegistry,
                KafkaListenerEndpointRegistry registry,
                KafkaContextWorkerFactory workerFactory,
                Property<Boolean> enabled,
                KafkaPostTemplate kafkaPostTemplate) {
            super(props,
                    meterRegistry,
                    retryRegistry,
                    registry,
                    workerFactory,
                    enabled,
                    kafkaPostTemplate,
                    DEADLETTER_KAFKA_TOPIC,
                    new Supplier<>() {
                        @Override
                        public Boolean get() {return false;}
                    });
        }

        @Override
        public void accept(KafkaWorkUnit unit, Any any) {
            processRecord(unit, any);
        }
    }

    /**
     * Deadletter-topic sink. It runs the same processRecord logic, but no further deadletter topic
     * is configured for it.
     */
    public static class DeadLetterSink extends AbstractSequentialProcessingSink {

        protected DeadLetterSink(ApplicationProperties props,
                MeterRegistry meterRegistry,
                RetryRegistry retryRegistry,
                KafkaListenerEndpointRegistry registry,
                Property<Boolean> enabled,
                Supplier<Boolean> retryEnabled) {
            super(props, meterRegistry, retryRegistry, registry, enabled, retryEnabled);
        }

        @Override
        public void accept(KafkaWorkUnit record, Any event) throws Exception {
            processRecord(record, event);
        }
    }

    @Configuration
    @EnableKafka
    public static class AppConfig {

        /**
         * Consumer listener that the consumer factory below uses to report client metrics to the
         * meter registry.
         */
        @Bean
        public MicrometerConsumerListener<byte[], byte[]> metricsConsumerListener(MeterRegistry meterRegistry) {
            return new MicrometerConsumerListener<>(meterRegistry);
        }

        @Bean
        public Sink sink(ApplicationProperties props,
                MeterRegistry meterRegistry,
                RetryRegistry retryRegistry,
                KafkaContextWorkerFactory worker,
                KafkaListenerEndpointRegistry registry,
                KafkaPostTemplate kafkaTemplate) {
            // The enabled flag is a config property named after the events topic and defaults to
            // true when unset.
            Property<Boolean> prop = props.factory().get(EVENTS_TOPIC, Boolean.class).orElse(true);
            return new Sink(props, meterRegistry, retryRegistry, registry, worker, prop, kafkaTemplate);
        }

        @Bean
        public DeadLetterSink deadLetterSink(ApplicationProperties props,
                MeterRegistry meterRegistry,
                RetryRegistry retryRegistry,
                KafkaContextWorkerFactory worker,
                KafkaListenerEndpointRegistry registry,
                KafkaPostTemplate kafkaTemplate) {
            // Same pattern for the deadletter sink, keyed by the deadletter topic name.
            Property<Boolean> prop = props.factory().get(DEADLETTER_KAFKA_TOPIC.name().toString(), Boolean.class).orElse(true);
            return new DeadLetterSink(props, meterRegistry, retryRegistry, registry, prop, () -> true);
        }

        @Bean
        public AbstractKafkaConsumerProperties kafkaConsumerProps(ApplicationProperties props,
                KeyStore keyStore,
                DynamicCloud cloud) {
            // The "kafka" service info from the cloud environment supplies broker settings here,
            // in the producer factory and in the admin client.
            KafkaServiceInfo si = UPSs.findRequiredServiceInfoByName(cloud, "kafka");
            return new KafkaConsumerProperties(props, keyStore, si);
        }

        @Bean
        public KafkaContextWorkerFactory
                contextWorkerFactory(ApplicationProperties props, MeterRegistry meterRegistry) {
            return new KafkaContextWorkerFactory(props, meterRegistry);
        }

        @Bean
        public DefaultRequestReplyMapper
                requestReplyMapper(ApplicationProperties props, MeterRegistry meterRegistry) {
            return new DefaultRequestReplyMapper(props, meterRegistry);
        }

        @Bean(name = "eventProperties")
        public ContainerProperties containerProperties(Sink consumer) {
            ContainerProperties props = new ContainerProperties(EVENTS_TOPIC);
            ManualAcknowledgingKafkaConsumer manualAcknowledgingKafkaConsumer =
                    new ManualAcknowledgingKafkaConsumer(consumer);
            // With MANUAL ack mode, an offset is committed only after the consumer acknowledges
            // the record, so the offset totals polled by the test reflect acknowledged records.
            props.setAckMode(ContainerProperties.AckMode.MANUAL);
            props.setMessageListener(manualAcknowledgingKafkaConsumer);
            // Timestamped group id, so each run starts with no committed offsets and the expected
            // totals count from zero.
            props.setGroupId(String.format("junit-%s-sink", System.currentTimeMillis()));
            // Commits wait for the broker, so once a record is acknowledged its offset is visible
            // to AdminClient lookups.
            props.setSyncCommits(true);
            return props;
        }

        /**
         * Mirror of the events container for the deadletter topic, under DEAD_LETTER_PROPERTIES
         * and with its own timestamped group.
         */
        @Bean(name = "deadLetterProperties")
        public ContainerProperties deadLetterContainerProperties(DeadLetterSink consumer) {
            ContainerProperties props = new ContainerProperties(DEADLETTER_TOPIC_NAME);
            ManualAcknowledgingKafkaConsumer manualAcknowledgingKafkaConsumer =
                    new ManualAcknowledgingKafkaConsumer(consumer);
            props.setAckMode(ContainerProperties.AckMode.MANUAL);
            props.setMessageListener(manualAcknowledgingKafkaConsumer);
            props.setGroupId(String.format("junit-deadletter-%s-sink", System.currentTimeMillis()));
            props.setSyncCommits(true);
            return props;
        }

        @Bean
        public KafkaWithMetricsConsumerFactory
                factory(AbstractKafkaConsumerProperties props, MicrometerConsumerListener<byte[], byte[]> listener) {
            return new KafkaWithMetricsConsumerFactory(props, listener);
        }

        /**
         * Producer factory built from the same "kafka" service info and key store as the
         * consumers, with a Micrometer listener for producer metrics.
         */
        @Bean
        public KafkaWithMetricsProducerFactory producerFactory(ApplicationProperties props,
                DynamicCloud cloud,
                KeyStore keyStore,
                MeterRegistry meterRegistry) {
            KafkaServiceInfo si = UPSs.findRequiredServiceInfoByName(cloud, "kafka");
            KafkaProducerProperties producerProps = new KafkaProducerProperties(props, keyStore, si);
            MicrometerProducerListener<byte[], byte[]> metricsProducerListener =
                    new MicrometerProducerListener<byte[], byte[]>(meterRegistry);
            return new KafkaWithMetricsProducerFactory(producerProps, metricsProducerListener);
        }

        @Bean
        public KafkaPostTemplate kafkaTemplate(ApplicationProperties props,
                Tracer tracer,
                DefaultRequestReplyMapper mapper,
                KafkaWithMetricsProducerFactory producerFactory) throws Exception {
            // Post template the test uses to send every event, built on the metrics producer
            // factory and the request-reply mapper bean.
            return new KafkaPostTemplate(props,
                    tracer,
                    new MockApiFactory(props),
                    mapper,
                    producerFactory,
                    Suppliers.ofInstance(Duration.ofSeconds(30)));
        }

        @Bean
        public KafkaAcceptorChannel eventChannel(ApplicationProperties props,
                KafkaWithMetricsConsumerFactory consumerFactory,
                @Named(EVENT_PROPERTIES) ContainerProperties cfg) {
            // The empty braces create an anonymous subclass. Auto-startup makes the container
            // begin consuming as soon as the context runs, with no explicit start call.
            KafkaAcceptorChannel channel = new KafkaAcceptorChannel(props, consumerFactory, cfg) {};
            channel.setAutoStartup(true);
            return channel;
        }

        @Bean
        public KafkaAcceptorChannel deadLetterChannel(ApplicationProperties props,
                KafkaWithMetricsConsumerFactory consumerFactory,
                @Named(DEAD_LETTER_PROPERTIES) ContainerProperties cfg) {
            // Second container, consuming the deadletter topic with its own group.
            KafkaAcceptorChannel channel = new KafkaAcceptorChannel(props, consumerFactory, cfg) {};
            channel.setAutoStartup(true);
            return channel;
        }

        /**
         * Admin client used only by the test to read committed consumer-group offsets, connecting
         * to the host and port from the "kafka" service info.
         */
        @Bean
        public AdminClient kafkaAdmin(DynamicCloud cloud) {
            KafkaServiceInfo si = UPSs.findRequiredServiceInfoByName(cloud, "kafka");

            Map<String, Object> configs = new HashMap<>();
            configs.put("bootstrap.servers", String.format("%s:%d", si.getHost(), si.getPort()));
            return AdminClient.create(configs);
        }

    }
}
