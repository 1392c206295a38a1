/*
 * Checks that a sequential processing sink whose handler always fails leaves its consumer-group
 * offsets uncommitted when retry is on, and commits them when retry is off. Each test starts a
 * one-node embedded Kafka broker, sets backoff and polling properties on a mock config, boots a
 * Spring context from AppConfig and sends one packed Timestamp to its own topic. The context holds
 * two Sink beans, each wrapped in a manual-acknowledging listener on its own topic and group. The
 * test waits on the failure metrics of the retry named after Sink, then asks an AdminClient for
 * the group's committed offsets. Teardown runs in nested finally blocks: context first, then
 * broker.
 */
package com.meltatia.kafka.sink;

import api.v1.MockApiFactory;
import api.v1.ObfuscatePrinter;

import com.google.common.base.Suppliers;
import com.google.common.collect.Iterables;
import com.google.protobuf.Any;
import com.google.protobuf.Timestamp;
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

import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryRegistry;
import io.micrometer.core.instrument.MeterRegistry;
import io.opentracing.Tracer;

import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.ListConsumerGroupOffsetsResult;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Qualifier;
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
import org.springframework.kafka.test.EmbeddedKafkaZKBroker;

public class AbstractSequentialProcessingSinkTest {
	/**
	 * Random letters serve as topic names, one per test. The lengths differ by one (36 and 37
	 * letters, from the class simple name), so the two topics can never collide, even by chance.
	 */
	public static final String UPS_1 = RandomStringUtils.randomAlphabetic( AbstractSequentialProcessingSinkTest.class.getSimpleName().length() );
	public static final String UPS_2 = RandomStringUtils.randomAlphabetic( AbstractSequentialProcessingSinkTest.class.getSimpleName().length() + 1 );

	/**
	 * The retry count is 1 and the nack poll interval is 100 ms. The test waits for one failed
	 * call with retry and checks that no offset is committed, then waits for a second one and
	 * checks again.
	 */
	@Test
	public void testRetryEnabled() throws Throwable {
		// One broker without controlled shutdown, with as many partitions as the machine has
		// processors. afterPropertiesSet starts it, so it must run before the address is read.
		EmbeddedKafkaZKBroker broker = new EmbeddedKafkaZKBroker( 1, false, Runtime.getRuntime().availableProcessors() );
		broker.afterPropertiesSet();

		try {
			// getOnlyElement throws unless exactly one address comes back, which holds for the
			// single broker built above.
			int brokerPort = Iterables.getOnlyElement( Arrays.asList( broker.getBrokerAddresses() ) ).getPort();

			ApplicationConfig cfg = ApplicationConfig.mock();
			ApplicationProperties props = new ApplicationProperties( cfg.factory() );

			// The new group has no committed position, so "earliest" lets the consumer read the
			// record even if it was sent before the group got its partitions.
			cfg.setLocalProperty( props.KAFKA_AUTO_OFFSET_RESET.getKey(), "earliest" );
			cfg.setLocalProperty( props.KAFKA_MAX_POLL_CONCURRENCY.getKey(), 1 );
			// A first backoff of 1 ms with a 1 minute cap keeps the wait for retries short.
			cfg.setLocalProperty( props.APP_BACKOFF_RETRY_FIRST.getKey(), Duration.ofMillis( 1 ) );
			cfg.setLocalProperty( props.APP_BACKOFF_RETRY_MAX.getKey(), Duration.ofMinutes( 1 ) );
			cfg.setLocalProperty( props.APP_BACKOFF_RETRY_NUM.getKey(), 1 );
			cfg.setLocalProperty( props.KAFKA_SPRING_BACK_OFF_ENABLED.getKey(), false );
			cfg.setLocalProperty( props.KAFKA_NACK_POLL_INTERVAL.getKey(), Duration.ofMillis( 100 ) );

			Bootstrap bootstrap = new SimpleBootstrap( props, AppConfig.class );

			// Called before run(), the point where the context and its beans are created.
			bootstrap.withKafka( brokerPort );

			ConfigurableApplicationContext applicationContext = bootstrap.run();

			try {
				DefaultKafkaSender sender = applicationContext.getBean( DefaultKafkaSender.class );
				ContainerProperties containerProperties = applicationContext.getBean( "containerPropertiesWithRetry", ContainerProperties.class );
				AdminClient kafkaAdmin = applicationContext.getBean( AdminClient.class );

				// The payload is a Timestamp packed in Any, which is the type Sink.accept unpacks;
				// any other type would make unpack throw before the failing loop.
				sender.send( UPS_1, Any.pack( Timestamps.fromDate( new Date() ) ).toByteArray() );

				// Metrics are read from the retry registered under "Sink", the simple class name.
				Retry.Metrics metrics = bootstrap.retryRegistry().retry( Sink.class.getSimpleName() ).getMetrics();

				// Awaitility polls the callable until it returns true, and fails the test after
				// its default timeout of ten seconds.
				Awaitility.await().until( new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						return metrics.getNumberOfFailedCallsWithRetryAttempt() >= 1;
					}
				} );

				// The group id includes the current time, so committed offsets can only come from
				// this run. An empty map means nothing has been acknowledged.
				ListConsumerGroupOffsetsResult result = kafkaAdmin.listConsumerGroupOffsets( containerProperties.getGroupId() );
				Map<TopicPartition, OffsetAndMetadata> offsets = result.partitionsToOffsetAndMetadata().get();

				Assertions.assertTrue( offsets.isEmpty() );

				Awaitility.await().until( new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						return metrics.getNumberOfFailedCallsWithRetryAttempt() >= 2;
					}
				} );

				// Queried again after the second failed call with retry; the record must still be
				// unacknowledged.
				offsets = kafkaAdmin.listConsumerGroupOffsets( containerProperties.getGroupId() ).partitionsToOffsetAndMetadata().get();

				Assertions.assertTrue( offsets.isEmpty() );
			}
			finally {
				// The context shuts down inside the outer try, so it stops while the broker is
				// still running.
				bootstrap.shutdown();
			}
		}
		finally {
			broker.destroy();
		}
	}
	/**
	 * Same flow with the retry-disabled sink on topic UPS_2, a retry count of 10 and no nack
	 * interval. Here a single failed call with retry must be followed by committed offsets.
	 */
	@Test
	public void testRetryDisabled() throws Throwable {
		EmbeddedKafkaBroker broker = new EmbeddedKafkaKraftBroker( 1, Runtime.getRuntime().availableProcessors() );
		broker.afterPropertiesSet();
		int port = Integer.parseInt( System.getProperty( "spring.kafka.bootstrap-servers" ).split( ":" )[1] );

		try {
			ApplicationConfig cfg = ApplicationConfig.mock();
			ApplicationProperties props = new ApplicationProperties( cfg.factory() );
			cfg.setLocalProperty( props.KAFKA_AUTO_OFFSET_RESET.getKey(), "earliest" );
			cfg.setLocalProperty( props.KAFKA_MAX_POLL_CONCURRENCY.getKey(), 1 );
			cfg.setLocalProperty( props.APP_BACKOFF_RETRY_FIRST.getKey(), Duration.ofMillis( 1 ) );
			cfg.setLocalProperty( props.APP_BACKOFF_RETRY_MAX.getKey(), Duration.ofMinutes( 1 ) );
			cfg.setLocalProperty( props.APP_BACKOFF_RETRY_NUM.getKey(), 10 );
			cfg.setLocalProperty( props.KAFKA_SPRING_BACK_OFF_ENABLED.getKey(), false );

			Bootstrap bootstrap = new SimpleBootstrap( props, AppConfig.class );

			bootstrap.withKafka( port );

			ConfigurableApplicationContext applicationContext = bootstrap.run();

			try {
				DefaultKafkaSender sender = applicationContext.getBean( DefaultKafkaSender.class );
				ContainerProperties containerProperties = applicationContext.getBean( "containerPropertiesWithoutRetry", ContainerProperties.class );
				AdminClient kafkaAdmin = applicationContext.getBean( AdminClient.class );

				// Sent to UPS_2, so only the channel built from containerPropertiesWithoutRetry
				// receives it; the other channel listens on UPS_1.
				sender.send( UPS_2, Any.pack( Timestamps.fromDate( new Date() ) ).toByteArray() );

				Retry.Metrics metrics = bootstrap.retryRegistry().retry( Sink.class.getSimpleName() ).getMetrics();

				Awaitility.await().until( new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						return metrics.getNumberOfFailedCallsWithRetryAttempt() >= 1;
					}
				} );

				ListConsumerGroupOffsetsResult result = kafkaAdmin.listConsumerGroupOffsets( containerProperties.getGroupId() );
				Map<TopicPartition, OffsetAndMetadata> offsets = result.partitionsToOffsetAndMetadata().get();

				// Non-empty offsets mean the group committed a position despite the handler's
				// failure.
				Assertions.assertFalse( offsets.isEmpty() );
			}
			finally {
				bootstrap.shutdown();
			}
		}
		finally {
			broker.destroy();
		}
	}

	/**
	 * Each accept call unpacks and logs the Timestamp, then throws, which drives the retry
	 * behaviour the tests measure.
	 */
	public static class Sink extends AbstractSequentialProcessingSink {
		/**
		 * The counter is per bean and persists across calls. It starts at 1 and is incremented
		 * before each throw, so the first call logs iteration 1 and throws with 2, and the next
		 * logs 2 and throws with 3.
		 */
		private int counter = 1;

		public Sink(
				ApplicationProperties props,
				MeterRegistry meterRegistry,
				RetryRegistry retryRegistry,
				KafkaListenerEndpointRegistry registry,
				Property<Boolean> enabled,
				Property<Boolean> retryEnabled) {
			super( props, meterRegistry, retryRegistry, registry, enabled, retryEnabled );
		}
		public void accept(KafkaWorkUnit record, Any event) throws Exception {
			Timestamp unpack = event.unpack( Timestamp.class );

			logger.info( "iteration: {}, date: {}", counter, ObfuscatePrinter.shortDebugString( unpack.toBuilder() ) );

			// every attempt fails, so the record is never processed successfully
			while ( true ) {
				++counter;
				// wrapAndThrow rethrows a RuntimeException unchanged, so the loop body runs once
				// per call and the loop never actually repeats.
				ExceptionUtils.wrapAndThrow( new RuntimeException( "remote call failed on iteration: " + counter ) );
			}
		}
	}

	@Configuration
	@EnableKafka
	public static class AppConfig {
		@Bean
		public MicrometerConsumerListener<byte[], byte[]> metricsConsumerListener(MeterRegistry meterRegistry) {
			return new MicrometerConsumerListener<byte[], byte[]>( meterRegistry );
		}
		@Bean
		public Sink sinkRetryEnabled(
				ApplicationProperties props,
				MeterRegistry meterRegistry,
				RetryRegistry retryRegistry,
				KafkaListenerEndpointRegistry registry) {
			// Both flags are read under the random key UPS_1, which nothing in the tests sets, so
			// the defaults apply: enabled and retry are both true.
			Property<Boolean> enabled = props.factory().get( UPS_1, Boolean.class ).orElse( true );
			Property<Boolean> retryEnabled = props.factory().get( UPS_1, Boolean.class ).orElse( true );

			return new Sink( props, meterRegistry, retryRegistry, registry, enabled, retryEnabled );
		}
		@Bean
		public Sink sinkRetryDisabled(
				ApplicationProperties props,
				MeterRegistry meterRegistry,
				RetryRegistry retryRegistry,
				KafkaListenerEndpointRegistry registry) {
			Property<Boolean> enabled = props.factory().get( UPS_1, Boolean.class ).orElse( true );
			// Same key, but the retry default is false, which makes this the retry-disabled sink.
			Property<Boolean> retryEnabled = props.factory().get( UPS_1, Boolean.class ).orElse( false );

			return new Sink( props, meterRegistry, retryRegistry, registry, enabled, retryEnabled );
		}
		@Bean
		public AbstractKafkaConsumerProperties kafkaConsumerProps(ApplicationProperties props, KeyStore keyStore, DynamicCloud cloud, MeterRegistry meterRegistry) {
			// The broker location comes from the cloud service info named "kafka"; the consumer,
			// producer and admin beans each look it up the same way.
			KafkaServiceInfo si = UPSs.findRequiredServiceInfoByName( cloud, "kafka" );
			return new KafkaConsumerProperties( props, keyStore, si );
		}

		@Bean
		public KafkaContextWorkerFactory contextWorkerFactory(ApplicationProperties props, MeterRegistry meterRegistry) {
			return new KafkaContextWorkerFactory( props, meterRegistry );
		}

		@Bean
		public DefaultRequestReplyMapper requestReplyMapper(ApplicationProperties props, MeterRegistry meterRegistry) {
			return new DefaultRequestReplyMapper( props, meterRegistry );
		}

		@Bean
		public ContainerProperties containerPropertiesWithRetry(@Qualifier ("sinkRetryEnabled") Sink sinkRetryEnabled) {
			ContainerProperties props = new ContainerProperties( UPS_1 );
			ManualAcknowledgingKafkaConsumer manualAcknowledgingKafkaConsumer = new ManualAcknowledgingKafkaConsumer( sinkRetryEnabled );

			// MANUAL ack mode commits an offset only when the listener acknowledges, and
			// synchronous commits make each commit finish before the container continues. So the
			// offsets the test lists reflect what this sink acknowledged.
			props.setAckMode( ContainerProperties.AckMode.MANUAL );
			props.setMessageListener( manualAcknowledgingKafkaConsumer );
			// The millisecond timestamp gives each run a fresh group with no earlier commits.
			props.setGroupId( String.format( "junit-%s-sink", System.currentTimeMillis() ) );
			props.setSyncCommits( true );

			return props;
		}

		@Bean
		public ContainerProperties containerPropertiesWithoutRetry(@Qualifier ("sinkRetryDisabled") Sink sinkRetryDisabled) {
			// Listens on UPS_2 with its own group, so the two tests' offsets are checked
			// independently.
			ContainerProperties props = new ContainerProperties( UPS_2 );
			ManualAcknowledgingKafkaConsumer manualAcknowledgingKafkaConsumer = new ManualAcknowledgingKafkaConsumer( sinkRetryDisabled );

			props.setAckMode( ContainerProperties.AckMode.MANUAL );
			props.setMessageListener( manualAcknowledgingKafkaConsumer );
			props.setGroupId( String.format( "junit-%s-sink", System.currentTimeMillis() ) );
			props.setSyncCommits( true );

			return props;
		}

		@Bean
		public KafkaWithMetricsConsumerFactory factory(AbstractKafkaConsumerProperties props, MicrometerConsumerListener<byte[], byte[]> listener) {
			return new KafkaWithMetricsConsumerFactory( props, listener );
		}

		@Bean
		public KafkaWithMetricsProducerFactory producerFactory(ApplicationProperties props, KeyStore keyStore, DynamicCloud cloud, MeterRegistry meterRegistry) {
			KafkaServiceInfo si = UPSs.findRequiredServiceInfoByName( cloud, "kafka" );
			KafkaProducerProperties producerProps = new KafkaProducerProperties( props, keyStore, si );
			MicrometerProducerListener<byte[], byte[]> metricsProducerListener = new MicrometerProducerListener<>( meterRegistry );

			return new KafkaWithMetricsProducerFactory( producerProps, metricsProducerListener );
		}

		@Bean
		public DefaultKafkaSender kafkaTemplate(
				ApplicationProperties props,
				Tracer tracer,
				DefaultRequestReplyMapper mapper,
				KafkaWithMetricsProducerFactory producerFactory) throws Exception {
			// The sender is built from the producer factory, the request/reply mapper and a mock
			// API factory, with a fixed 30-second duration supplier.
			return new KafkaPostTemplate(
					props,
					tracer,
					new MockApiFactory( props ),
					mapper,
					producerFactory,
					Suppliers.ofInstance( Duration.ofSeconds( 30 ) ) );
		}

		@Bean
		public KafkaAcceptorChannel kafkaChannelWithRetry(
				ApplicationProperties props,
				KafkaWithMetricsConsumerFactory consumerFactory,
				@Qualifier ("containerPropertiesWithRetry") ContainerProperties containerPropertiesWithRetry) {
			// The empty braces create an anonymous subclass. Auto-startup makes its container
			// start with the context, so the tests only need to send and wait.
			KafkaAcceptorChannel channel = new KafkaAcceptorChannel( props, consumerFactory, containerPropertiesWithRetry ) {};
			channel.setAutoStartup( true );

			return channel;
		}

		@Bean
		public KafkaAcceptorChannel kafkaChannelWithoutRetry(
				ApplicationProperties props,
				KafkaWithMetricsConsumerFactory consumerFactory,
				@Qualifier ("containerPropertiesWithoutRetry") ContainerProperties containerPropertiesWithoutRetry) {
			KafkaAcceptorChannel channel = new KafkaAcceptorChannel( props, consumerFactory, containerPropertiesWithoutRetry ) {};
			channel.setAutoStartup( true );

			return channel;
		}

		@Bean
		public AdminClient kafkaAdmin(DynamicCloud cloud) {
			KafkaServiceInfo si = UPSs.findRequiredServiceInfoByName( cloud, "kafka" );
			Map<String, Object> configs = new HashMap<>();
			// Bootstrap servers are formatted as host:port from the service info; for example,
			// host localhost and port 9092 give "localhost:9092".
			configs.put( AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, String.format( "%s:%d", si.getHost(), si.getPort() ) );

			return AdminClient.create( configs );
		}
	}
}
