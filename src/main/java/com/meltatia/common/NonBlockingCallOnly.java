package com.meltatia.common;

import io.vavr.CheckedRunnable;

import reactor.blockhound.integration.DefaultBlockHoundIntegration;

/**
 * Runs a call with its thread marked non-blocking, so BlockHound reports a blocking call in it.
 */
public final class NonBlockingCallOnly {
	private NonBlockingCallOnly() {}

	public static void run(CheckedRunnable call) throws Throwable {
		// The previous flag is restored afterwards, so nested calls and pooled threads keep their
		// own state.
		Boolean toReset = DefaultBlockHoundIntegration.FLAG.get();
		try {
			DefaultBlockHoundIntegration.FLAG.set(true);
			call.run();
		} finally {
			DefaultBlockHoundIntegration.FLAG.set(toReset);
		}
	}
}
