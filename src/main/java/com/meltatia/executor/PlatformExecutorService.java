package com.meltatia.executor;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.slf4j.MDC;

/**
 * A pool of the platform whose tasks run with the MDC of the caller that handed them in.
 */
public interface PlatformExecutorService extends Executor, AutoCloseable {

	/**
	 * Makes the given MDC the current thread's; a null one leaves the MDC as it is.
	 */
	static void propagete(Map<String, String> mdc) {
		// setContextMap replaces the whole map, so keys the thread already had are gone
		// afterwards.
		if (Objects.nonNull(mdc))
			MDC.setContextMap(mdc);
	}

	@Override
	void close();
}
