/*
 * The constructor builds the shared services once: an empty key store, a simple meter registry, a
 * mock tracer, and a retry registry made from the backoff properties. run() then hands these
 * services to Spring as named singletons. Initializers must be added before run(), because run()
 * reads that list only while it builds the application. shutdown() closes the context that run()
 * kept.
 */
package com.meltatia.boot;

import com.google.common.net.HostAndPort;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.KafkaServiceInfo;

import io.github.resilience4j.core.IntervalFunction;
import io.github.resilience4j.retry.RetryConfig;
import io.github.resilience4j.retry.RetryRegistry;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.opentracing.Tracer;
import io.opentracing.mock.MockTracer;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.Banner;
import org.springframework.boot.BootstrapRegistryInitializer;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.cloud.DynamicCloud;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.core.env.PropertySource;

import reactor.blockhound.BlockHound;
import reactor.blockhound.integration.DefaultBlockHoundIntegration;

/**
 * A Spring Boot application without web or auto-configuration: its context holds the given
 * configuration classes and the platform's beans, hands itself to every BootstrapAware bean and
 * resolves ${...} from the application config; with APP_BLOCKHOUND_ENABLED it installs BlockHound.
 */
public class SimpleBootstrap implements Bootstrap {
	private final ApplicationProperties props;
	private final Class<?>[] configs;
	private final KeyStore keyStore;
	private final DynamicCloud cloud = new DynamicCloud();
	private final MeterRegistry meterRegistry = new SimpleMeterRegistry();
	private final Tracer tracer = new MockTracer();
	private final RetryRegistry retryRegistry;
	private final List<BootstrapRegistryInitializer> initializers = new ArrayList<>();
	private ConfigurableApplicationContext context;

	public SimpleBootstrap(ApplicationProperties props, Class<?>... configs) {
		this.props = props;
		// ArrayUtils.add returns a new array with Platform last, so the caller's array stays
		// unchanged and the sources are never empty.
		this.configs = ArrayUtils.add(configs, Platform.class);
		try {
			// A KeyStore cannot be used until it is loaded; load(null, null) makes it empty and
			// usable. Its checked exceptions are rethrown unchecked.
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
		} catch (Exception err) {
			throw ExceptionUtils.asRuntimeException(err);
		}
		// Read once here, so later changes to these live properties do not reach the registry.
		// maxAttempts counts the first call. With the defaults (3 attempts, a first wait of 100
		// ms, the default multiplier of 1.5, a cap of 10 s), the waits are 100 ms and then 150 ms.
		retryRegistry = RetryRegistry.of(RetryConfig.custom()
				.maxAttempts(props.APP_BACKOFF_RETRY_NUM.get())
				.intervalFunction(IntervalFunction.ofExponentialBackoff(
						props.APP_BACKOFF_RETRY_FIRST.get(),
						IntervalFunction.DEFAULT_MULTIPLIER,
						props.APP_BACKOFF_RETRY_MAX.get()))
				.build());
	}

	@Override
	public ApplicationProperties props() {
		return props;
	}

	@Override
	public KeyStore keyStore() {
		return keyStore;
	}

	@Override
	public MeterRegistry meterRegistry() {
		return meterRegistry;
	}

	@Override
	public Tracer tracer() {
		return tracer;
	}

	@Override
	public String appId() {
		return props.CLOUD_APP_ID.get();
	}

	@Override
	public DynamicCloud cloud() {
		return cloud;
	}

	@Override
	public RetryRegistry retryRegistry() {
		return retryRegistry;
	}

	@Override
	public void withKafka(int port) {
		cloud.addServiceInfo(new KafkaServiceInfo(HostAndPort.fromParts("localhost", port)));
	}

	/**
	 * Adds an initializer (such as KafkaBootstrapInitializer) that Spring Boot calls, in order,
	 * when run() starts and before the context is made.
	 */
	public void addBootstrapRegistryInitializer(BootstrapRegistryInitializer initializer) {
		initializers.add(initializer);
	}

	@Override
	public ConfigurableApplicationContext run() {
		// Installed before the context starts, so blocking calls made while beans are created on
		// flagged threads are already reported.
		if (props.APP_BLOCKHOUND_ENABLED.get())
			BlockHound.install(new DefaultBlockHoundIntegration());
		SpringApplication app = new SpringApplication(configs);
		app.setWebApplicationType(WebApplicationType.NONE);
		app.setBannerMode(Banner.Mode.OFF);
		// Sorts the list in place by @Order or Ordered, so the call order follows that ordering
		// and not the order in which initializers were added.
		AnnotationAwareOrderComparator.sort(initializers);
		initializers.forEach(app::addBootstrapRegistryInitializer);
		// Application context initializers run before the context refresh, so the property source
		// and the singletons exist before any bean is created.
		app.addInitializers(ctx -> {
			// addFirst puts the application config ahead of system properties and environment
			// variables. getRawProperty returns null for an unknown key, so Spring falls through
			// to the next source.
			ctx.getEnvironment().getPropertySources().addFirst(new PropertySource<ApplicationConfig>("cfg", props.cfg()) {
				@Override
				public Object getProperty(String name) {
					return getSource().getRawProperty(name);
				}
			});
			// The fixed names let the configuration classes inject these objects by type or by
			// name.
			ConfigurableListableBeanFactory beans = ctx.getBeanFactory();
			beans.registerSingleton("applicationProperties", props);
			beans.registerSingleton("applicationConfig", props.cfg());
			beans.registerSingleton("keyStore", keyStore);
			beans.registerSingleton("cloud", cloud);
			beans.registerSingleton("meterRegistry", meterRegistry);
			beans.registerSingleton("tracer", tracer);
			beans.registerSingleton("retryRegistry", retryRegistry);
			// Runs before each bean's init callbacks, so a BootstrapAware bean already holds the
			// bootstrap when its afterPropertiesSet or @PostConstruct runs.
			beans.addBeanPostProcessor(new BeanPostProcessor() {
				@Override
				public Object postProcessBeforeInitialization(Object bean, String name) {
					if (bean instanceof BootstrapAware aware)
						aware.setBootstrap(SimpleBootstrap.this);
					return bean;
				}
			});
		});
		context = app.run();
		return context;
	}

	@Override
	public void shutdown() {
		// The context is still null if run() was never called; shutdown then does nothing.
		if (context != null)
			context.close();
	}

	/**
	 * Always a source of the application, so one can start with no configuration of its own.
	 */
	@Configuration(proxyBeanMethods = false)
	static class Platform {}
}
