/*
 * Checks end to end that a record which fails several times in the sink is still processed and
 * committed, not dropped. The test starts an embedded KRaft broker and boots a context from
 * AppConfig with fast backoff and the sink switched off. It sends one record whose payload is the
 * retry limit, then switches the sink on. Sink fails on each call until its counter reaches that
 * limit, so the retry metrics must show exactly one call that succeeded after retries and nothing
 * else. The summed committed offset of the consumer group then shows that the single record was
 * acknowledged.
 */
package com.meltatia.kafka.sink;

import api.v1.MockApiFactory;

import com.google.common.base.Suppliers;
import com.google.common.primitives.Ints;
import com.netflix.archaius.api.Property;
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

import io.github.resilience4j.core.functions.CheckedFunction;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryRegistry;
import io.micrometer.core.instrument.MeterRegistry;
import io.opentracing.Tracer;

import java.security.KeyStore;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.DynamicCloud;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.annotation.EnableKafka;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.MicrometerConsumerListener;
import org.springframework.kafka.core.MicrometerProducerListener;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

import reactor.core.publisher.Flux;

// --------------------------------------------------------------------------------------------
// verifies that we are not dropping messages - that our job is as much as possible RELIABLE
// --------------------------------------------------------------------------------------------
public class AbstractUnrecoverableAsyncSinkTest {
    /**
     * Random letters as long as the class name. The same value serves as the topic the record is
     * sent to, the topic the container listens on, the retry name read back from the registry and
     * the config key of the sink's on/off switch, so each run starts from an unused topic and key.
     */
    public static final String UPS = RandomStringUtils.randomAlphabetic(AbstractUnrecoverableAsyncSinkTest.class.getSimpleName().length());

    @Test
    public void test() throws Throwable {
        // bootstrap kafka broker
        var broker = new EmbeddedKafkaKraftBroker(1, Runtime.getRuntime().availableProcessors());
        broker.afterPropertiesSet(); // init broker
        // The embedded broker publishes its address in this system property as host:port; the part
        // after the colon is the port handed to the bootstrap.
        int port = Integer.parseInt(System.getProperty("spring.kafka.bootstrap-servers").split(":")[1]);
        try {
            var cfg = ApplicationConfig.mock();
            var props = new ApplicationProperties(cfg.factory());
            // Used both as the backoff retry count and, encoded as four bytes, as the record
            // payload that tells Sink on which call to stop failing.
            int maxRetries = 5;
            // earliest lets the new consumer group read the record even if it joins after the
            // record is written, since the group has no committed offset to start from.
            cfg.setLocalProperty(props.KAFKA_AUTO_OFFSET_RESET.getKey(), "earliest");
            cfg.setLocalProperty(props.KAFKA_MAX_POLL_CONCURRENCY.getKey(), 1);

            // speedup retries
            cfg.setLocalProperty(props.APP_BACKOFF_RETRY_FIRST.getKey(), Duration.ofMillis(1));
            // Backoff starts at 1 ms and is capped at 1 s, so the four failures in Sink finish
            // well inside Awaitility's default ten-second wait.
            cfg.setLocalProperty(props.APP_BACKOFF_RETRY_MAX.getKey(), Duration.ofSeconds(1));
            cfg.setLocalProperty(props.APP_BACKOFF_RETRY_NUM.getKey(), maxRetries);
            cfg.setLocalProperty(UPS, false); // the sink starts off

            var bootstrap = new SimpleBootstrap(props, AppConfig.class);
            bootstrap.withKafka(port);
            var applicationContext = bootstrap.run();
            try {
                var sender = applicationContext.getBean(DefaultKafkaSender.class);
                var containerProperties = applicationContext.getBean(ContainerProperties.class); // sink
                var kafkaAdmin = applicationContext.getBean(AdminClient.class);
                // One record on topic UPS carrying the 4-byte big-endian form of 5.
                sender.send(UPS, Ints.toByteArray(maxRetries));
                // Off at start, the sink holds its partitions paused and takes nothing until it is turned on.
                Awaitility.await().until(() -> kafkaAdmin.describeConsumerGroups(List.of(containerProperties.getGroupId())).all().get().values().iterator().next()
                        .members().stream().anyMatch(member -> !member.assignment().topicPartitions().isEmpty()));
                // during makes Awaitility require the condition for the whole two seconds, so any
                // retried success while the sink is off fails the test.
                Awaitility.await().during(Duration.ofSeconds(2)).until(() -> bootstrap.retryRegistry().retry(UPS).getMetrics().getNumberOfSuccessfulCallsWithRetryAttempt() == 0);
                // The sink bean holds a Property from this same config factory, so changing the
                // local value here switches it on without restarting the context.
                cfg.setLocalProperty(UPS, true);

                Retry.Metrics metrics = bootstrap.retryRegistry().retry(UPS).getMetrics();
                Awaitility.await().until(() -> metrics.getNumberOfSuccessfulCallsWithRetryAttempt() >= 1);
                // Waiting for at least one and then asserting exactly one also catches a second
                // processing of the record that has already happened by this point.
                Assertions.assertEquals(1, metrics.getNumberOfSuccessfulCallsWithRetryAttempt());
                // Zero in every other bucket means the record was neither accepted on its first
                // try nor given up after the retries ran out.
                Assertions.assertEquals(0, metrics.getNumberOfSuccessfulCallsWithoutRetryAttempt());
                Assertions.assertEquals(0, metrics.getNumberOfFailedCallsWithoutRetryAttempt());
                Assertions.assertEquals(0, metrics.getNumberOfFailedCallsWithRetryAttempt());

                // number of messages in source topic was 1 == number of messages consumed from that topic
                var result = kafkaAdmin.listConsumerGroupOffsets(containerProperties.getGroupId());
                Map<TopicPartition, OffsetAndMetadata> offsets = result.partitionsToOffsetAndMetadata().get();
                // The record landed on one of the broker's partitions, whose committed offset is
                // 1, the position after offset 0; other partitions received no record and add
                // nothing, so the sum is 1. An empty map would make get() throw.
                Long offset = offsets.values().stream().map(OffsetAndMetadata::offset).reduce(Long::sum).get();
                Assertions.assertEquals(1L, offset);
            } finally {
                // The context is shut down before the broker, and the outer finally destroys the
                // broker even if the test or the shutdown fails.
                bootstrap.shutdown();
            }
        } finally {
            broker.destroy();
        }
    }

    /**
     * Test sink registered with UPS as its name and the enabled property; accept hands the whole
     * polled batch to applyRecordsAsync together with the acknowledgment, which is passed on and
     * not used here.
     */
    public static class Sink
            extends AbstractUnrecoverableAsyncSink {
        public Sink(ApplicationProperties props,
                MeterRegistry meterRegistry,
                RetryRegistry retryRegistry,
                KafkaListenerEndpointRegistry registry,
                Property<Boolean> enabled) {
            super(props, meterRegistry, retryRegistry, registry, UPS, enabled);
        }

        @Override
        public void accept(Flux<KafkaWorkUnit> flux,
                Acknowledgment acknowledgment,
                Consumer<?, ?> kafkaConsumer) {
            List<KafkaWorkUnit> list = flux.collectList().block(); // sync, from kafka consumer thread
            applyRecordsAsync(list, new CheckedFunction<KafkaWorkUnit, Object>() {
                // Counter belongs to this function instance, which is created once per accept
                // call, so it persists across retries of the same record and is shared by every
                // record in the batch.
                private int counter = 1;

                @Override
                public Object apply(KafkaWorkUnit unit) throws Throwable {
                    int maxRetries = Ints.fromByteArray(unit.value().read());
                    Sink.this.logger.info("iteration: {}, maxRetries: {}", counter, maxRetries);
                    // With maxRetries 5, the calls that see counter 1, 2, 3 and 4 each bump it and
                    // throw; the fifth call sees 5 and returns, giving four failures and then one
                    // success.
                    if (counter >= maxRetries) { // exit sink
                        return unit.toString();
                    }
                    // wrapAndThrow always throws, so the loop body runs once per call; the counter
                    // is bumped before the throw so the next retry sees the higher value.
                    for (;;) { // emulate http or db call
                        counter++;
                        ExceptionUtils.wrapAndThrow(new RuntimeException("remote call failed on iteration: " + counter));
                    }
                }
            }, acknowledgment);
        }
    }

    @Configuration
    @EnableKafka
    public static class AppConfig {
        @Bean
        public MicrometerConsumerListener<byte[], byte[]> metricsConsumerListener(MeterRegistry meterRegistry) {
            return new MicrometerConsumerListener<>(meterRegistry);
        }

        @Bean
        public Sink sink(ApplicationProperties props,
                MeterRegistry meterRegistry,
                RetryRegistry retryRegistry,
                KafkaListenerEndpointRegistry registry) {
            // The property defaults to true when the key is unset, but the test sets it to false
            // before the context starts, so the sink is built switched off.
            Property<Boolean> prop = props.factory().get(UPS, Boolean.class).orElse(true);
            return new Sink(props, meterRegistry, retryRegistry, registry, prop);
        }

        @Bean
        public AbstractKafkaConsumerProperties kafkaConsumerProps(ApplicationProperties props,
                DynamicCloud cloud,
                KeyStore keyStore) {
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
        public ContainerProperties containerProperties(Sink consumer) {
            // The container listens on topic UPS and passes records to the sink through
            // ManualAcknowledgingKafkaConsumer.
            var props = new ContainerProperties(UPS);
            ManualAcknowledgingKafkaConsumer manualAcknowledgingKafkaConsumer = new ManualAcknowledgingKafkaConsumer(consumer);
            // MANUAL ack mode leaves commits to the Acknowledgment the sink is given; synchronous
            // commits make each commit wait for the broker's reply.
            props.setAckMode(ContainerProperties.AckMode.MANUAL);
            props.setMessageListener(manualAcknowledgingKafkaConsumer);
            // A timestamped group id gives each run a fresh group with no earlier offsets, which
            // the offset sum in the test relies on.
            props.setGroupId(String.format("junit-%s-sink", System.currentTimeMillis()));
            props.setSyncCommits(true);
            return props;
        }

        @Bean
        public KafkaWithMetricsConsumerFactory factory(AbstractKafkaConsumerProperties props,
                MicrometerConsumerListener<byte[], byte[]> listener) {
            return new KafkaWithMetricsConsumerFactory(props, listener);
        }

        @Bean
        public KafkaWithMetricsProducerFactory producerFactory(ApplicationProperties props,
                KeyStore keyStore,
                MeterRegistry meterRegistry,
                DynamicCloud cloud) {
            KafkaServiceInfo si = UPSs.findRequiredServiceInfoByName(cloud, "kafka");
            var producerProps = new KafkaProducerProperties(props, keyStore, si);
            var metricsProducerListener = new MicrometerProducerListener<byte[], byte[]>(meterRegistry);
            return new KafkaWithMetricsProducerFactory(producerProps, metricsProducerListener);
        }

        @Bean
        public DefaultKafkaSender kafkaTemplate(ApplicationProperties props,
                Tracer tracer,
                DefaultRequestReplyMapper mapper,
                KafkaWithMetricsProducerFactory producerFactory) throws Exception {
            return new KafkaPostTemplate(props, tracer, new MockApiFactory(props), mapper, producerFactory, Suppliers.ofInstance(Duration.ofSeconds(30)));
        }

        @Bean
        public KafkaAcceptorChannel kafkaChannel(ApplicationProperties props,
                KafkaWithMetricsConsumerFactory consumerFactory,
                ContainerProperties cfg) {
            // The empty braces make an anonymous subclass; auto-startup lets the context start the
            // listener container itself, so the test never starts it.
            KafkaAcceptorChannel channel = new KafkaAcceptorChannel(props, consumerFactory, cfg) {};
            channel.setAutoStartup(true);
            return channel;
        }

        @Bean
        public AdminClient kafkaAdmin(DynamicCloud cloud) {
            KafkaServiceInfo si = UPSs.findRequiredServiceInfoByName(cloud, "kafka");
            Map<String, Object> configs = new HashMap<>();
            // Host and port come from the same kafka service info that the consumer and producer
            // properties use, so the admin client inspects the same broker.
            configs.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, String.format("%s:%d", si.getHost(), si.getPort()));
            return AdminClient.create(configs);
        }
    }
}
