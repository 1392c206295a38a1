package com.meltatia.kafka;

import java.util.concurrent.ExecutorService;

/**
 * schedules kafka work units, optionally serially per partition key.
 *
 */
public interface KafkaWorker {
    ExecutorService executor();

    KafkaWorker forKey(KafkaWorkUnit unit);

    void schedule(WorkerThrowableAction command);

    /**
     * worker bound to the unit's partition key if it has one, otherwise this worker.
     */
    default KafkaWorker ifPresent(KafkaWorkUnit unit) {
        // Units with a partition key go to the serial worker for that key, so they run in order;
        // units without one run concurrently on the pool.
        if ( unit.partitionKey().isPresent() ) return actor( unit );
        return this;
    }

    default KafkaWorker actor(KafkaWorkUnit unit) {
        return forKey( unit );
    }
}
