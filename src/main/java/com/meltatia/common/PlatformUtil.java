package com.meltatia.common;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class PlatformUtil {
	private PlatformUtil() {}

	public static UUID randomUUID() {
		return UUID.randomUUID();
	}

	/**
	 * Stops the executor, waiting up to the timeout for running tasks; returns the tasks that never
	 * ran.
	 */
	public static List<Runnable> shutdownExecutor(ExecutorService executor, Duration timeout) {
		executor.shutdown();
		try {
			if (executor.awaitTermination(timeout.toMillis(), TimeUnit.MILLISECONDS))
				return List.of();
		} catch (InterruptedException err) {
			Thread.currentThread().interrupt();
		}
		return executor.shutdownNow();
	}
}
