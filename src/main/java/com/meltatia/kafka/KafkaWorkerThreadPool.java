/*
 * Wraps one partition's executor and serves two paths: schedule() submits an action straight to
 * the pool with no ordering, while forKey() returns a SerialKafkaExecutor bound to the unit's
 * partition key so actions sharing that key run one after another on the same pool. The caller's
 * MDC context is carried onto the pool thread for the duration of the action.
 */
package com.meltatia.kafka;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.meltatia.boot.AbstractBootstrapAware;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.MDC;

/**
 * each service method will be executed serially with respect to partition-key !
 *
 */
public class KafkaWorkerThreadPool extends AbstractBootstrapAware implements KafkaWorker {

    /**
     * Keyed serial executors are dropped after one hour without access; the next unit with that
     * key gets a new one.
     */
    private final LoadingCache<PartitionKey, SerialKafkaExecutor> executors;
    private final ExecutorService executor;

    /**
     * ctor.
     *
     * @param executor
     *            see com.meltatia.kafka.DefaultWorkerFactory#load(TopicPartition)
     */
    public KafkaWorkerThreadPool(ExecutorService executor) {
        this.executor = Objects.requireNonNull( executor );
        // The loader reads the bootstrap field when a key is first loaded, so it sees whatever
        // setBootstrap set after construction.
        executors = CacheBuilder.newBuilder().expireAfterAccess( 1, TimeUnit.HOURS ).build( new CacheLoader<PartitionKey, SerialKafkaExecutor>() {

            @Override
            public SerialKafkaExecutor
            load(PartitionKey key) throws Exception {
                SerialKafkaExecutor serial = new SerialKafkaExecutor( key, executor );
                serial.setBootstrap( bootstrap );
                return serial;
            }
        } );
    }

    @Override
    public ExecutorService
    executor() {
        return executor;
    }
    @Override
    public KafkaWorker
    forKey(KafkaWorkUnit unit) {
        // The unit must carry a partition key; callers are expected to check presence first, as
        // KafkaWorker.ifPresent does.
        PartitionKey partitionKey = unit.partitionKey().get();
        return executors.getUnchecked( partitionKey );
    }
    @Override
    public void
    schedule(final WorkerThrowableAction command) {
        command.setBootstrap( bootstrap );
        // MDC is thread-local, so the copy is taken on the scheduling thread and replayed on the
        // pool thread.
        final Map<String, String> mdc = MDC.getCopyOfContextMap();
        if ( mdc != null ) {
            executor.execute( new Runnable() {

                @Override
                public void
                run() {
                    for ( Map.Entry<String, String> it : mdc.entrySet() )
                        MDC.put( it.getKey(), it.getValue() );

                    try {
                        command.run();
                    }
                    catch ( Throwable err ) {
                        logger.error( err.getMessage(), err );
                        // Under the caller-runs policy this rethrow can surface in the submitting
                        // thread rather than a pool thread.
                        ExceptionUtils.wrapAndThrow( err );
                    }
                    finally {
                        // Only the copied keys are removed, so the pool thread does not leak this
                        // caller's context into the next task.
                        for ( String it : mdc.keySet() )
                            MDC.remove( it );
                    }
                }
            } );
        }
        else {
            executor.execute( new Runnable() {

                @Override
                public void
                run() {
                    try {
                        logger.debug( "before apply: {}", command.unit );
                        command.run();
                    }
                    catch ( Throwable e ) {
                        logger.error( e.getMessage(), e );
                        ExceptionUtils.wrapAndThrow( e );
                    }
                }
            } );
        }
    }
}
