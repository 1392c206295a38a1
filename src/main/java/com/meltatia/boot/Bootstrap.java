package com.meltatia.boot;

import com.meltatia.cfg.ApplicationProperties;

import io.github.resilience4j.retry.RetryRegistry;
import io.micrometer.core.instrument.MeterRegistry;
import io.opentracing.Tracer;

import java.security.KeyStore;

import org.springframework.cloud.DynamicCloud;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * What an application is started with: its properties, key store, services, metrics, tracer and
 * retries, and the context that run() starts.
 */
public interface Bootstrap {
	ApplicationProperties props();

	KeyStore keyStore();

	MeterRegistry meterRegistry();

	Tracer tracer();

	String appId();

	/**
	 * The service registry that withKafka adds its service info to.
	 */
	DynamicCloud cloud();

	RetryRegistry retryRegistry();

	/**
	 * Registers the "kafka" service at localhost on the given port.
	 */
	void withKafka(int port);

	/**
	 * Starts the application context that shutdown later closes.
	 */
	ConfigurableApplicationContext run();

	void shutdown();
}
