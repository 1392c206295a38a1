package com.meltatia.executor;

/**
 * Hands out the worker for a unit of work.
 */
public interface ContextWorkerFactory<U> {
	ContextWorker worker(U unit);
}
