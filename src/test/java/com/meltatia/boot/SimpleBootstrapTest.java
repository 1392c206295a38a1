package com.meltatia.boot;

import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.KafkaServiceInfo;
import com.meltatia.ups.UPSs;

import io.github.resilience4j.retry.RetryRegistry;
import io.opentracing.Tracer;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.DynamicCloud;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class SimpleBootstrapTest {

	@Test
	public void givesPlatformBeansAndLiveConfig() {
		ApplicationConfig cfg = ApplicationConfig.mock();
		ApplicationProperties props = new ApplicationProperties(cfg.factory());
		cfg.setLocalProperty("test.name", "orders");
		cfg.setLocalProperty(props.APP_BACKOFF_RETRY_NUM.getKey(), 5);
		SimpleBootstrap bootstrap = new SimpleBootstrap(props, AppConfig.class);
		bootstrap.withKafka(19092);
		ConfigurableApplicationContext context = bootstrap.run();
		try {
			Holder holder = context.getBean(Holder.class);
			Assertions.assertEquals("orders", holder.name);
			Assertions.assertSame(bootstrap, holder.bootstrap);
			Assertions.assertSame(bootstrap.tracer(), holder.tracer);
			Assertions.assertEquals(5, holder.retries.retry("any").getRetryConfig().getMaxAttempts());
			KafkaServiceInfo si = UPSs.findRequiredServiceInfoByName(holder.cloud, "kafka");
			Assertions.assertEquals(19092, si.getPort());

			// A change after start reaches the property and its listeners; text is decoded.
			AtomicReference<Duration> seen = new AtomicReference<>();
			props.KAFKA_MAX_BLOCK.onChange(seen::set);
			cfg.setLocalProperty(props.KAFKA_MAX_BLOCK.getKey(), "PT2S");
			Assertions.assertEquals(Duration.ofSeconds(2), props.KAFKA_MAX_BLOCK.get());
			Assertions.assertEquals(Duration.ofSeconds(2), seen.get());
		} finally {
			bootstrap.shutdown();
		}
	}

	static class Holder extends AbstractBootstrapAware {
		String name;
		Tracer tracer;
		RetryRegistry retries;
		DynamicCloud cloud;
	}

	@Configuration
	public static class AppConfig {
		@Bean
		public Holder holder(@Value("${test.name}") String name, Tracer tracer, RetryRegistry retries, DynamicCloud cloud) {
			Holder holder = new Holder();
			holder.name = name;
			holder.tracer = tracer;
			holder.retries = retries;
			holder.cloud = cloud;
			return holder;
		}
	}
}
