/*
 * Spring must call setBeanName and afterPropertiesSet before execute or close is used, because the
 * pool and its metrics are created only in afterPropertiesSet, under the bean name.
 */
package com.meltatia.executor;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.MDC;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;

/**
 * A pool named after its bean, its metrics in the meter registry; close waits for its tasks up to
 * the graceful shutdown timeout.
 */
public class DefaultPlatformExecutorService implements PlatformExecutorService, BeanNameAware, InitializingBean {
	private final ApplicationProperties props;
	private final MeterRegistry meterRegistry;
	private String beanName;
	private ExecutorService executor;

	public DefaultPlatformExecutorService(ApplicationProperties props, MeterRegistry meterRegistry) {
		this.props = Objects.requireNonNull(props);
		this.meterRegistry = Objects.requireNonNull(meterRegistry);
	}

	@Override
	public void setBeanName(String name) {
		this.beanName = name;
	}

	@Override
	public void afterPropertiesSet() {
		// Threads take the bean name: a bean "worker" gives worker-0, worker-1 and so on. The
		// cached pool reuses idle threads and adds new ones without a limit.
		ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat(beanName + "-%d").build());
		executor = ExecutorServiceMetrics.monitor(meterRegistry, pool, beanName);
	}

	@Override
	public void execute(Runnable task) {
		// Pool threads do not inherit the caller's MDC, so it is copied here on the submitting
		// thread and passed to propagete on the pool thread.
		Map<String, String> mdc = MDC.getCopyOfContextMap();
		executor.execute(() -> {
			PlatformExecutorService.propagete(mdc);
			try {
				task.run();
			} finally {
				// Threads are reused, so clearing stops the next task on this thread from seeing
				// this task's MDC.
				MDC.clear();
			}
		});
	}

	@Override
	public void close() {
		// Waits up to the graceful timeout (30 seconds by default), then interrupts what still
		// runs. The tasks that never ran are returned and left unused here.
		PlatformUtil.shutdownExecutor(executor, props.APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT.get());
	}
}
