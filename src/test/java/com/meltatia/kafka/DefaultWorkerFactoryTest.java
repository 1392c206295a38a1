/*
 * Checks that the Kafka worker factory gives each partition of a topic its own worker pool, and
 * that each pool reports its size as a gauge tagged with the topic and partition. The test caps
 * the minimum and maximum worker counts at 1 and boots a context holding only the factory. It then
 * asks for workers for partitions 1 and 2 of the same topic and runs a no-op task on each. Finally
 * it expects both gauges to read 1.
 */
package com.meltatia.kafka;

import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.executor.ThreadPoolContextWorker;
import com.meltatia.kafka.consumer.KafkaContextWorkerFactory;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.search.RequiredSearch;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class DefaultWorkerFactoryTest {

	@Test
	public void works() throws Throwable {
		ApplicationConfig cfg = ApplicationConfig.mock();
		ApplicationProperties props = new ApplicationProperties(cfg.factory());
		// Setting both bounds to 1 fixes the expected pool size, so each gauge must read exactly
		// 1.
		cfg.setLocalProperty(props.KAFKA_MIN_WORKERS.getKey(), 1);
		cfg.setLocalProperty(props.KAFKA_MAX_WORKERS.getKey(), 1);
		SimpleBootstrap bootstrap = new SimpleBootstrap(props, RootContext.class);
		ConfigurableApplicationContext context = bootstrap.run();
		KafkaContextWorkerFactory workerFactory = context.getBean(KafkaContextWorkerFactory.class);

		// The arguments are topic, partition, offset, key and value; only the topic and the
		// partition differ between the two records.
		ThreadPoolContextWorker pool1 = workerFactory.worker(new KafkaRecord(new ConsumerRecord<>( "top", 1, 1024L, null, new byte[0])));
		ThreadPoolContextWorker pool2 = workerFactory.worker(new KafkaRecord(new ConsumerRecord<>( "top", 2, 1024L, null, new byte[0])));

		// A task runs on each pool before the gauges are read, and the assertions expect a size of
		// 1 after that.
		pool1.execute(() -> {});
		pool2.execute(() -> {});

		// The search fails in gauge() unless there is a meter with this exact name and all three
		// tags, so each partition must have its own tagged meter.
		RequiredSearch search1 = bootstrap.meterRegistry().get("executor.pool.size").tag("name", "kafka-worker").tag("topic", "top").tag("partition", "1");
		RequiredSearch search2 = bootstrap.meterRegistry().get("executor.pool.size").tag("name", "kafka-worker").tag("topic", "top").tag("partition", "2");

		Assertions.assertEquals(1d, search1.gauge().value());
		Assertions.assertEquals(1d, search2.gauge().value());
	}

	@Configuration
	public static class RootContext {

		@Bean
		public KafkaContextWorkerFactory workerFactory(ApplicationProperties props, MeterRegistry meterRegistry) {
			return new KafkaContextWorkerFactory(props, meterRegistry);
		}
	}
}
