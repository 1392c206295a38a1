/*
 * Hands out one thread-pool worker per Kafka topic partition, so work from the same partition
 * shares one pool and other partitions get their own. A loading cache builds each pool lazily, the
 * first time worker() sees that partition. Pools are sized from application properties and bound
 * to the meter registry, tagged with topic and partition. destroy() shuts down every cached worker
 * and empties the cache.
 */
package com.meltatia.kafka.consumer;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.executor.ContextWorkerFactory;
import com.meltatia.executor.LogQueueFullCallerRunsPolicy;
import com.meltatia.executor.ThreadPoolContextWorker;
import com.meltatia.kafka.KafkaWorkUnit;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.TopicPartition;
import org.springframework.beans.factory.InitializingBean;

public class KafkaContextWorkerFactory extends AbstractBootstrapAware implements ContextWorkerFactory<KafkaWorkUnit>, InitializingBean {
	private final ApplicationProperties props;
	private final MeterRegistry meterRegistry;
	/**
	 * The cache has no size or time limit, so a worker lives until destroy(). The loader reads
	 * props, meterRegistry and bootstrap from the enclosing instance when it runs, not at
	 * construction.
	 */
	private final LoadingCache<TopicPartition, ThreadPoolContextWorker> workers = CacheBuilder.newBuilder().build(new CacheLoader<TopicPartition, ThreadPoolContextWorker>() {

		@Override
		public ThreadPoolContextWorker load(TopicPartition partition) throws Exception {
			ThreadFactoryBuilder tfb = new ThreadFactoryBuilder();
			tfb.setDaemon(false);
			// Partition 3's first thread is named kafka-worker-3-0. The topic is not part of the
			// name.
			tfb.setNameFormat("kafka-worker-" + partition.partition() + "-%d");

			int min = props.KAFKA_MIN_WORKERS.get();
			int max = props.KAFKA_MAX_WORKERS.get();
			Duration ttl = props.APP_PLATFORM_MAX_IDLE.get();
			ImmutableList<Tag> tags = ImmutableList.of(
					Tag.of("topic", partition.topic()),
					Tag.of("partition", String.valueOf(partition.partition())));
			// A SynchronousQueue holds no tasks, so a task is accepted only when a thread is free
			// or fewer than max threads exist. Beyond that, LogQueueFullCallerRunsPolicy handles
			// it. Threads above min end after idling for the configured duration, cut to whole
			// seconds.
			ExecutorService pool = new ThreadPoolExecutor(min, max, ttl.toSeconds(), TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), tfb.build(), new LogQueueFullCallerRunsPolicy());
			ExecutorServiceMetrics metrics = new ExecutorServiceMetrics(pool, "kafka-worker", tags);
			metrics.bindTo(meterRegistry);

			ThreadPoolContextWorker worker = new ThreadPoolContextWorker(pool, props.APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT);
			worker.setBootstrap(bootstrap);
			return worker;
		}
	});

	public KafkaContextWorkerFactory(ApplicationProperties props, MeterRegistry meterRegistry) {
		this.props = Objects.requireNonNull(props);
		this.meterRegistry = Objects.requireNonNull(meterRegistry);
	}

	/**
	 * Nothing to prepare: each pool is made on its first use.
	 */
	@Override
	public void afterPropertiesSet() {}

	@Override
	public ThreadPoolContextWorker worker(KafkaWorkUnit unit) {
		return workers.getUnchecked(unit.topicPartition());
	}
	public void destroy() throws Exception {
		for (ThreadPoolContextWorker pool : workers.asMap().values())
			pool.destroy();
		// After this, a later worker() call for a partition builds a new pool.
		workers.invalidateAll();
	}
}
