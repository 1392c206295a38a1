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
	 * The text in lower case, words split at case changes and at any other character by "_": for
	 * example "type.googleapis.com/a.SomeReply" gives "type_googleapis_com_a_some_reply".
	 */
	public static String toLowerUnderscore(String text) {
		// Only a lower-case letter or digit before an upper-case one starts a new word, so
		// "HTTPServer" gives "httpserver". A null text throws.
		return text.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("[^A-Za-z0-9]+", "_").toLowerCase();
	}

	/**
	 * Stops the executor, waiting up to the timeout for running tasks; returns the tasks that never
	 * ran.
	 */
	public static List<Runnable> shutdownExecutor(ExecutorService executor, Duration timeout) {
		executor.shutdown();
		try {
			// A timeout of zero or less does not wait at all.
			if (executor.awaitTermination(timeout.toMillis(), TimeUnit.MILLISECONDS))
				return List.of();
		} catch (InterruptedException err) {
			// Restores the interrupt flag and still forces the stop below.
			Thread.currentThread().interrupt();
		}
		// Interrupts the tasks that are still running.
		return executor.shutdownNow();
	}
}
