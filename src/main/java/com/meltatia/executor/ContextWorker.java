package com.meltatia.executor;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.meltatia.kafka.KafkaWorkUnit;

import io.vavr.CheckedFunction0;
import io.vavr.CheckedRunnable;

import java.util.concurrent.Executor;

/**
 * Runs work for units: side by side, or through actor(unit) one at a time, in order, for the
 * unit's key.
 */
public interface ContextWorker extends Executor {

	/**
	 * The worker that runs the tasks of the unit's partition key one at a time, in order.
	 */
	ContextWorker actor(KafkaWorkUnit unit);

	/**
	 * The unit's actor when the unit has a key, else this worker.
	 */
	default ContextWorker ifPresent(KafkaWorkUnit unit) {
		// Units without a partition key may run side by side; keyed units run one at a time, in
		// order, per key.
		return unit.partitionKey().isPresent() ? actor(unit) : this;
	}

	default ListenableFuture<?> submit(CheckedRunnable task) {
		// Adapts the runnable to a task with a null result, so its failures still reach the
		// future.
		return submit(() -> {
			task.run();
			return null;
		});
	}

	default <T> ListenableFuture<T> submit(CheckedFunction0<T> task) {
		// unchecked() rethrows checked exceptions as they are, so the future fails with the task's
		// own exception.
		ListenableFutureTask<T> future = ListenableFutureTask.create(task.unchecked()::apply);
		// An executor that rejects the task throws here, before any future is returned.
		execute(future);
		return future;
	}
}
