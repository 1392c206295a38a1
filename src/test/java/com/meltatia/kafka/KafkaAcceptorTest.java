/*
 * Runs an end-to-end test of the Kafka acceptor against an embedded KRaft broker, using a fresh
 * topic with one partition per available processor. The test boots a context from AppConfig,
 * pointed at the broker's port. It writes 64 CloudEvents per partition in binary mode, then starts
 * the single listener container by hand. That container's stream consumer groups each polled batch
 * by key and hands every record to a per-record worker. Each worker task counts down a shared
 * latch, and the test passes when all records are counted within 30 seconds. Teardown stops the
 * containers, destroys the template, shuts down the bootstrap and finally destroys the broker.
 */
package com.meltatia.kafka;

import com.google.common.util.concurrent.Uninterruptibles;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.kafka.consumer.AbstractKafkaConsumerProperties;
import com.meltatia.kafka.consumer.KafkaAcceptorChannel;
import com.meltatia.kafka.consumer.KafkaConsumerProperties;
import com.meltatia.kafka.consumer.KafkaContextWorkerFactory;
import com.meltatia.kafka.consumer.KafkaStreamConsumer;
import com.meltatia.kafka.consumer.KafkaWithMetricsConsumerFactory;
import com.meltatia.kafka.consumer.ManualAcknowledgingKafkaConsumer;
import com.meltatia.kafka.producer.KafkaProducerProperties;
import com.meltatia.kafka.producer.KafkaWithMetricsProducerFactory;
import com.meltatia.ups.KafkaServiceInfo;
import com.meltatia.ups.UPSs;

import io.cloudevents.core.v1.CloudEventBuilder;
import io.cloudevents.kafka.impl.KafkaSerializerMessageWriterImpl;
import io.micrometer.core.instrument.MeterRegistry;
import io.netty.util.AsciiString;
import io.vavr.CheckedRunnable;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.DynamicCloud;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.annotation.EnableKafka;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.MicrometerConsumerListener;
import org.springframework.kafka.core.MicrometerProducerListener;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class KafkaAcceptorTest {

	private static final Logger log = LoggerFactory.getLogger(KafkaAcceptorTest.class);

	@Test
	public void works() throws Throwable {
		// A time-based suffix gives each run a new topic, so records left over from earlier runs
		// are not read.
		String topic = "topic" + System.currentTimeMillis();
		EmbeddedKafkaBroker broker = new EmbeddedKafkaKraftBroker(1, Runtime.getRuntime().availableProcessors(), topic);
		broker.afterPropertiesSet();

		int port = Integer.parseInt(System.getProperty("spring.kafka.bootstrap-servers").split(":")[1]);

		try {
			int keys = 64;
			// One latch count is needed for each record sent; for example, with 8 processors this
			// is 64 × 8 = 512.
			int count = keys * broker.getPartitionsPerTopic();
			CountDownLatch latch = new CountDownLatch(count);
			ApplicationConfig cfg = ApplicationConfig.mock();
			ApplicationProperties props = new ApplicationProperties(cfg.factory());
			cfg.setLocalProperty("test.topic", topic);
			// The latch is stored as a raw config value so that the consumer bean's tasks can
			// fetch the same object later with getRawProperty.
			cfg.setLocalProperty("latch", latch);
			// The container starts only after all sends are queued, so the consumer must begin at
			// the earliest offset to see them.
			cfg.setLocalProperty(props.KAFKA_AUTO_OFFSET_RESET.getKey(), "earliest");
			Bootstrap bootstrap = new SimpleBootstrap(props, AppConfig.class);
			bootstrap.withKafka(port);
			ConfigurableApplicationContext applicationContext = bootstrap.run();

			try {

				KafkaServiceInfo si = UPSs.findRequiredServiceInfoByName(bootstrap.cloud(), "kafka");

				KafkaProducerProperties producerProps = new KafkaProducerProperties(props, bootstrap.keyStore(), si);
				MicrometerProducerListener<byte[], byte[]> metricsProducerListener = new MicrometerProducerListener<>(bootstrap.meterRegistry());
				KafkaWithMetricsProducerFactory producerFactory = new KafkaWithMetricsProducerFactory(
						producerProps,
						metricsProducerListener);
				KafkaTemplate<byte[], byte[]> kafkaTemplate = new KafkaTemplate<>(producerFactory);

				CloudEventBuilder builder = io.cloudevents.core.builder.CloudEventBuilder.v1().withSource(new URI("https://source.example"));
				for (int i = 0; i < count; i++) {
					// Sending round-robin gives every partition exactly 64 records; for example,
					// with 4 partitions, i = 5 goes to partition 1.
					int partition = i % broker.getPartitionsPerTopic();

					io.cloudevents.core.builder.CloudEventBuilder event = builder
							.newBuilder()
							.withId(Integer.toString(i))
							.withData("text/plain", toString().getBytes(StandardCharsets.UTF_8))
							.withTime(OffsetDateTime.now())
							.withExtension("ext1", true)
							.withExtension("ext2", false)
							.withType("api.v1.Mock");

					RecordHeaders headers = new RecordHeaders();
					// Binary mode writes the event attributes into this headers object and returns
					// only the data. The same headers must therefore go into the ProducerRecord.
					KafkaSerializerMessageWriterImpl serialized = new KafkaSerializerMessageWriterImpl(headers);

					// Each record gets a random UUID key, so keys almost never repeat and each key
					// group usually holds one record.
					byte[] k = PlatformUtil.randomUUID().toString().getBytes();
					byte[] v = serialized.writeBinary(event.build());

					ProducerRecord<byte[], byte[]> producerRecord = new ProducerRecord<>(topic, partition, k, v, headers);
					// A failed send is only logged; a missing record then shows up as the latch
					// timing out.
					kafkaTemplate.send(producerRecord).whenComplete((result, ex) -> {
						if (ex != null)
							log.error(ex.getMessage(), ex);
					});
				}

				KafkaListenerEndpointRegistry registry = applicationContext.getBean(KafkaListenerEndpointRegistry.class);
				Collection<MessageListenerContainer> channels = registry.getAllListenerContainers();
				// The kafkaChannel bean should be the only registered container.
				Assertions.assertEquals(1, channels.size());
				for (MessageListenerContainer it : channels) {
					KafkaAcceptorChannel channel = (KafkaAcceptorChannel) it;
					ManualAcknowledgingKafkaConsumer manualAck = (ManualAcknowledgingKafkaConsumer) channel
							.getContainerProperties()
							.getMessageListener();
					Assertions.assertTrue(manualAck.is(KafkaStreamConsumer.class));
					Assertions.assertFalse(manualAck.is(Collection.class));

					// The container is started by hand because kafkaChannel turns off
					// auto-startup.
					channel.start();
				}

				// The wait succeeds only after every sent record has been processed by a worker
				// task.
				Assertions.assertTrue(latch.await(30, TimeUnit.SECONDS));
				for (MessageListenerContainer it : channels)
					it.stop();

				kafkaTemplate.destroy();
			} finally {
				bootstrap.shutdown();
			}
		} finally {
			broker.destroy();
		}

	}

	@EnableKafka
	@Configuration
	public static class AppConfig {

		/**
		 * This is filled from the test.topic property that the test sets before boot.
		 */
		@Value("${test.topic}")
		private String topic;

		@Bean
		public MicrometerConsumerListener<byte[], byte[]> metricsConsumerListener(MeterRegistry meterRegistry) {
			return new MicrometerConsumerListener<>(meterRegistry);
		}

		@Bean
		public AbstractKafkaConsumerProperties kafkaProps(ApplicationProperties props, KeyStore keyStore, DynamicCloud cloud) {
			KafkaServiceInfo si = UPSs.findRequiredServiceInfoByName(cloud, "kafka");
			return new KafkaConsumerProperties(props, keyStore, si);
		}

		/**
		 * Acks are manual, commits are synchronous, and the same consumer object acts as both the
		 * message listener and the rebalance listener.
		 */
		@Bean
		public ContainerProperties kafkaContainerProps(ManualAcknowledgingKafkaConsumer consumer) {
			ContainerProperties props = new ContainerProperties(topic);
			props.setAckMode(ContainerProperties.AckMode.MANUAL);
			props.setConsumerRebalanceListener(consumer);
			props.setMessageListener(consumer);
			props.setSyncCommits(true);

			return props;
		}

		@Bean
		public KafkaWithMetricsConsumerFactory factory(AbstractKafkaConsumerProperties props, MicrometerConsumerListener<byte[], byte[]> listener) {
			return new KafkaWithMetricsConsumerFactory(props, listener);
		}

		@Bean
		public KafkaContextWorkerFactory contextWorkerFactory(ApplicationProperties props, MeterRegistry meterRegistry) {
			return new KafkaContextWorkerFactory(props, meterRegistry);
		}

		@Bean
		public ManualAcknowledgingKafkaConsumer consumer(ApplicationConfig cfg, KafkaContextWorkerFactory worker) {
			return new ManualAcknowledgingKafkaConsumer(new KafkaStreamConsumer() {
				@Override
				public void accept(Flux<KafkaWorkUnit> flux, Acknowledgment ack, Consumer<?, ?> consumer) {

					// Records are grouped by their key bytes wrapped in an AsciiString. Each group
					// is then collected into a Mono of its list, which emits when the batch flux
					// completes.
					flux.groupBy(r -> Optional.ofNullable(new AsciiString(r.key())))
							.filter(KEY)

							.map(Flux::collectList)

							.subscribe(new java.util.function.Consumer<Mono<List<KafkaWorkUnit>>>() {
								@Override
								public void accept(Mono<List<KafkaWorkUnit>> mono) {
									mono.subscribe(new java.util.function.Consumer<List<KafkaWorkUnit>>() {
										@Override
										public void accept(List<KafkaWorkUnit> units) {
											log.info("mono: {}", units.size());
											// Each unit is submitted to the actor that its own
											// worker pool returns for it.
											for (KafkaWorkUnit unit : units)
												worker
														.worker(unit)
														.actor(unit)
														.submit(new CheckedRunnable() {
															@Override
															public void run() {
																// This is the latch the test stored in config,
																// fetched again each time a task runs.
																CountDownLatch latch = (CountDownLatch) cfg.getRawProperty("latch");
																// Each task sleeps 1 ms before counting down, so the
																// test finishes only after every task has run.
																Uninterruptibles.sleepUninterruptibly(1, TimeUnit.MILLISECONDS);
																latch.countDown();
																log.debug("curr count = {}", latch.getCount());
															}
														});
										}
									});

								}
							});

					// The batch is acknowledged as soon as the pipeline has been subscribed,
					// without waiting for the submitted tasks.
					ack.acknowledge();
				}
			});
		}

		@Bean
		public KafkaAcceptorChannel kafkaChannel(ApplicationProperties props, KafkaWithMetricsConsumerFactory consumerFactory, ContainerProperties cfg) {
			KafkaAcceptorChannel channel = new KafkaAcceptorChannel(props, consumerFactory, cfg) {};
			// Auto-startup is off so the test can send every record before the container starts
			// consuming.
			channel.setAutoStartup(false);
			return channel;
		}
	}
}
