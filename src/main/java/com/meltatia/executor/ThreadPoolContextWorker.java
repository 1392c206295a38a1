package com.meltatia.executor;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.MoreExecutors;
import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.common.PlatformUtil;
import com.meltatia.kafka.KafkaWorkUnit;
import com.meltatia.kafka.PartitionKey;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * A worker over one pool; the actors of its keys share that pool, each running its own tasks one at
 * a time, in order. An idle key's actor is dropped after an hour and made again on its next use.
 */
public class ThreadPoolContextWorker extends AbstractBootstrapAware implements ContextWorker {
	private final ExecutorService executor;
	private final Supplier<Duration> gracefulTimeout;
	private final LoadingCache<PartitionKey, ContextWorker> actors;

	public ThreadPoolContextWorker(ExecutorService executor, Supplier<Duration> gracefulTimeout) {
		this.executor = Objects.requireNonNull(executor);
		this.gracefulTimeout = Objects.requireNonNull(gracefulTimeout);
		this.actors = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).build(new CacheLoader<PartitionKey, ContextWorker>() {
			@Override
			public ContextWorker load(PartitionKey key) {
				// Each key gets a sequential executor over the shared pool. Its tasks run one at a
				// time in submission order, while tasks of different keys may run in parallel.
				Executor serial = MoreExecutors.newSequentialExecutor(executor);
				return new ContextWorker() {
					@Override
					public void execute(Runnable task) {
						serial.execute(task);
					}

					@Override
					public ContextWorker actor(KafkaWorkUnit unit) {
						// An actor is its own actor, so work handed on from inside it stays in the
						// same serial queue.
						return this;
					}
				};
			}
		});
	}

	@Override
	public void execute(Runnable task) {
		executor.execute(task);
	}

	@Override
	public ContextWorker actor(KafkaWorkUnit unit) {
		// The unit must have a partition key. For a record with a null key, get() throws
		// NoSuchElementException.
		return actors.getUnchecked(unit.partitionKey().get());
	}

	/**
	 * Stops the pool, giving running tasks the graceful shutdown timeout to end.
	 */
	public void destroy() {
		List<Runnable> never = PlatformUtil.shutdownExecutor(executor, gracefulTimeout.get());
		logger.debug("stopped worker, {} task(s) were never executed", never.size());
		// Actors are dropped only after the pool has stopped. A later actor call builds a new one
		// over the same executor.
		actors.invalidateAll();
	}
}
