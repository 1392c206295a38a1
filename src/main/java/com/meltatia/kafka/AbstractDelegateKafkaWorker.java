/*
 * Forwards every KafkaWorker call to a wrapped worker, so a subclass overrides only the calls it
 * changes; construction rejects a null delegate.
 */
package com.meltatia.kafka;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

public abstract class AbstractDelegateKafkaWorker implements KafkaWorker {

	protected KafkaWorker delegate;

	public AbstractDelegateKafkaWorker(KafkaWorker delegate) {
		this.delegate = Objects.requireNonNull( delegate );
	}

	@Override
	public ExecutorService executor() {
		return delegate.executor();
	}

	@Override
	public KafkaWorker forKey(KafkaWorkUnit unit) {
		return delegate.forKey( unit );
	}

	@Override
	public void schedule(WorkerThrowableAction command) {
		delegate.schedule( command );
	}

}
