/*
 * Builds one thread pool per Kafka topic partition on first request and caches it, so later calls
 * for the same partition get the same KafkaWorkerThreadPool. Pool sizes, queue capacity and idle
 * keep-alive are read from the bootstrap properties when a pool is built, so bootstrap must be set
 * before the first worker() call. destroy() shuts down each cached pool's executor with the
 * graceful timeout and then empties the cache.
 */
package com.meltatia.kafka;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.common.PlatformUtil;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.TopicPartition;

/**
 * component based on {@link ThreadPoolExecutor} used for back-pressure based kafka message processing.
 *
 */
public class DefaultWorkerFactory extends AbstractBootstrapAware implements WorkerFactory {

    /**
     * The cache has no expiry or size bound, so a pool lives until destroy() invalidates it.
     */
    private final LoadingCache<TopicPartition, KafkaWorkerThreadPool> workers = CacheBuilder.newBuilder().build(
    new CacheLoader<TopicPartition, KafkaWorkerThreadPool>() {

        @Override
        public KafkaWorkerThreadPool
        load(TopicPartition partition) throws Exception {
            ThreadFactoryBuilder tfb = new ThreadFactoryBuilder();
            tfb.setDaemon(false);
            // Threads are named by partition number only, for example partition 3 gives
            // "kafka-worker-3-0", "kafka-worker-3-1"; the topic shows up only as a metrics tag.
            tfb.setNameFormat("kafka-worker-" + partition.partition() + "-%d");
            int min = bootstrap.props().KAFKA_MIN_WORKERS.get();
            int max = bootstrap.props().KAFKA_MAX_WORKERS.get();
            int maxQueueSize = bootstrap.props().KAFKA_MAX_WORKERS_QUEUE.get();
            long keepThreadAliveTime = bootstrap.props().APP_PLATFORM_MAX_IDLE.get().toMillis();
            String schedulerName = "kafka-worker-" + partition.partition();
            // When all max threads are busy and the queue is full, the submitting thread runs the
            // task itself, which slows the consumer down and gives the back-pressure.
            ThreadPoolExecutor.CallerRunsPolicy policy = new ThreadPoolExecutor.CallerRunsPolicy();
            ThreadFactory threadFactory = tfb.build();
            // The pool grows past min only once the queue is full: with min 2, max 8 and queue
            // 100, two tasks get threads, the next 100 wait, up to six more threads start, and
            // only then does the caller run tasks.
            ExecutorService pool = new ThreadPoolExecutor(
                    min,
                    max,
                    keepThreadAliveTime,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(maxQueueSize),
                    threadFactory,
                    policy);
            ExecutorServiceMetrics metrics = new ExecutorServiceMetrics(pool, schedulerName, List.of(Tag.of("topic", partition.topic())));

            // Metrics are bound only when a registry exists; otherwise the pool runs unmeasured.
            if ( bootstrap.meterRegistry() != null ) metrics.bindTo(bootstrap.meterRegistry());

            KafkaWorkerThreadPool worker = new KafkaWorkerThreadPool(pool);
            worker.setBootstrap(bootstrap);
            return worker;
        }
    });

    /**
     * ctor.
     */
    public DefaultWorkerFactory() {}


    @Override
    public KafkaWorkerThreadPool
    worker(TopicPartition partition) {
        // getUnchecked wraps any exception thrown by the loader in an unchecked Guava exception.
        return workers.getUnchecked(partition);
    }
    @Override
    public void
    destroy() {
        for ( KafkaWorkerThreadPool pool : workers.asMap().values() ) {
            long now = System.currentTimeMillis();
            // The timeout is applied to each pool in turn, so total shutdown time can reach the
            // timeout times the number of pools.
            Duration timeout = bootstrap.props().APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT.get();
            List<Runnable> never = PlatformUtil.shutdownExecutor(pool.executor(), timeout);
            logger.debug("stopped kafka-worker in {} ms. {} task(s) were never executed ...",
                    System.currentTimeMillis() - now,
                    never.size());
        }
        // After this, a call to worker() would build a fresh pool.
        workers.invalidateAll();
    }
}
