/*
 * Contract for handing out a partition's thread pool; extending DisposableBean lets Spring call
 * destroy() on shutdown, and setBootstrap defaults to a no-op.
 */
package com.meltatia.kafka;

import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapAware;

import org.apache.kafka.common.TopicPartition;
import org.springframework.beans.factory.DisposableBean;

public interface WorkerFactory extends BootstrapAware, DisposableBean {
    KafkaWorkerThreadPool worker(TopicPartition partition);
    @Override
    default void setBootstrap(Bootstrap bootstrap) {}
}
