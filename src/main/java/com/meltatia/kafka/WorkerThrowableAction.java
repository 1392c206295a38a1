/*
 * Base for a Kafka work action that may throw checked exceptions; it holds the non-null work unit,
 * which the executors log before running and toString() reports.
 */
package com.meltatia.kafka;

import com.meltatia.boot.AbstractBootstrapAware;

import io.vavr.CheckedRunnable;

import java.util.Objects;

/**
 * see {@link SerialKafkaExecutor#schedule(WorkerThrowableAction)}
 *
 */
public abstract class WorkerThrowableAction extends AbstractBootstrapAware implements CheckedRunnable {
    protected final KafkaWorkUnit unit;

    /**
     * ctor.
     */
    public WorkerThrowableAction(KafkaWorkUnit unit) {
        this.unit = Objects.requireNonNull( unit );
    }

    @Override
    public String
    toString() {
        return unit.toString();
    }
}
