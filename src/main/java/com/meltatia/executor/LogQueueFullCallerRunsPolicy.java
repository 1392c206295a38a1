package com.meltatia.executor;

import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs that the pool is full, then runs the task on the caller's thread.
 */
public class LogQueueFullCallerRunsPolicy extends ThreadPoolExecutor.CallerRunsPolicy {
	private static final Logger log = LoggerFactory.getLogger(LogQueueFullCallerRunsPolicy.class);

	@Override
	public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
		log.debug("pool is full ({} active), running in the caller: {}", executor.getActiveCount(), Thread.currentThread().getName());
		// CallerRunsPolicy runs the task right here on the submitting thread; once the executor is
		// shut down, the task is dropped silently.
		super.rejectedExecution(task, executor);
	}
}
