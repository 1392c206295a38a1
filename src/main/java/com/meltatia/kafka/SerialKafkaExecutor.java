/*
 * Queues the tasks for one key and hands them to the shared executor one at a time. schedule()
 * adds a task and starts the chain only if nothing is active; each task's finally block calls
 * scheduleNext(), which submits the next queued task. mutex guards both queue and active. forKey()
 * is unsupported because this executor is already bound to a key.
 */
package com.meltatia.kafka;

import com.meltatia.boot.AbstractBootstrapAware;

import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.MDC;

/**
 * executes tasks one by one sequentially.
 *
 */
public class SerialKafkaExecutor extends AbstractBootstrapAware implements KafkaWorker {

    private final Object mutex = new Object();
    private final Queue<Runnable> queue = new LinkedList<>();
    private final Object key;
    private final ExecutorService executor;
    /**
     * Non-null while a task for this key is submitted or running; null means the chain is idle.
     */
    private Runnable active;

    /**
     * ctor.
     */
    public SerialKafkaExecutor(Object key, ExecutorService executor) {
        this.key = Objects.requireNonNull( key );
        this.executor = Objects.requireNonNull( executor );
    }

    @Override
    public ExecutorService
    executor() {
        return executor;
    }
    @Override
    public KafkaWorker
    forKey(KafkaWorkUnit unit) {
        throw new UnsupportedOperationException( "not supported: " + unit.partitionKey() );
    }
    @Override
    public void
    schedule(final WorkerThrowableAction command) {
        command.setBootstrap( bootstrap );
        synchronized ( mutex ) {
            // Taken at scheduling time, so the logged delay covers waiting both in this queue and
            // in the pool.
            final long now = System.currentTimeMillis();
            final Map<String, String> mdc = MDC.getCopyOfContextMap();
            Runnable runnable = new Runnable() {

                @Override
                public void
                run() {
                    Thread currentThread = Thread.currentThread();
                    String oldName = currentThread.getName();
                    // For example, "kafka-worker-3-0|42" while a task for key 42 runs.
                    String newName = oldName + "|" + key;
                    currentThread.setName( newName );

                    try {
                        if ( mdc != null ) {
                            for ( Map.Entry<String, String> it : mdc.entrySet() )
                                MDC.put( it.getKey(), it.getValue() );
                        }
                        long delta = System.currentTimeMillis() - now;
                        if ( delta > 0 )
                            logger.debug(
                                    "task({}) was queued for {} ms before exec for key: {}",
                                    Math.abs( hashCode() ),
                                    delta,
                                    key);
                        logger.trace( "before apply: {}", command.unit );
                        command.run();
                    }
                    catch ( Throwable err ) {
                        logger.error( err.getMessage(), err );
                        ExceptionUtils.wrapAndThrow( err );
                    }
                    finally {
                        currentThread.setName( oldName );
                        if ( mdc != null ) for ( String it : mdc.keySet() )
                            MDC.remove( it );
                        // Runs in finally so a failing task still advances the chain; without it,
                        // later tasks for this key would never run.
                        scheduleNext();
                    }
                }
            };

            queue.add( runnable );
            // If a task is active, its finally block picks up this one.
            if ( active == null ) scheduleNext();
        }
    }

    private void scheduleNext() {
        synchronized ( mutex ) {
            // Polling an empty queue sets active back to null, so the next schedule() restarts the
            // chain.
            if ( (active = queue.poll()) != null ) {
                logger.debug( "submitting task by key: {}, queue size: {}, executor: {}", key, queue.size(), executor );
                // With the caller-runs policy the task may run inline here; the intrinsic lock is
                // reentrant, so the nested scheduleNext() from its finally block does not
                // deadlock.
                executor.execute( active );
            }
        }
    }
}
