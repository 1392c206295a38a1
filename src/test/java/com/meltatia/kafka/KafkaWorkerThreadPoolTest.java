/*
 * Checks the per-partition worker pool from DefaultWorkerFactory. Tasks with the same record key
 * must run one at a time in submission order, while a task with another key and a keyless task
 * must be able to run at once. The caller's MDC must reach every task. Destroying the factory must
 * shut the executor down, yet the factory must still hand out a working worker for the same
 * partition afterwards.
 */
package com.meltatia.kafka;

import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

import static com.google.common.util.concurrent.Uninterruptibles.awaitUninterruptibly;

public class KafkaWorkerThreadPoolTest {

	@Test
	public void runsAKeyInOrderOthersSideBySide() {
		var cfg = ApplicationConfig.mock();
		cfg.setLocalProperty("KAFKA_MIN_WORKERS", 4);
		var factory = new DefaultWorkerFactory();
		factory.setBootstrap(new SimpleBootstrap(new ApplicationProperties(cfg.factory())));
		var tp = new TopicPartition("t", 0);
		// The worker is wrapped in an empty anonymous subclass of AbstractDelegateKafkaWorker; its
		// executor() is checked after destroy below.
		KafkaWorker pool = new AbstractDelegateKafkaWorker(factory.worker(tp)) {};

		// key b and no key pass the latch only side by side
		var both = new CountDownLatch(2);
		var go = new CountDownLatch(1);
		var met = new CountDownLatch(2);
		// MDC is set before any scheduling and cleared before go is released, so a task can only
		// see "x" if scheduling carried the caller's MDC over.
		MDC.put("op", "x");
		Runnable meet = () -> {
			both.countDown();
			// Each meeting task counts down both and then waits up to 9 seconds for the other, so
			// met reaches zero only if the key-b and keyless tasks ran at the same time and both
			// saw the MDC.
			if (awaitUninterruptibly(both, 9, TimeUnit.SECONDS) && "x".equals(MDC.get("op"))) met.countDown();
		};
		run(pool, "b".getBytes(), meet);
		run(pool, null, meet);
		var seen = new CopyOnWriteArrayList<>();
		// Task 0 parks on go; if same-key tasks ran in parallel, tasks 1 to 49 would be added
		// first and the list would not equal 0..49.
		for (int i = 0; i < 50; i++) {
			int n = i;
			run(pool, "a".getBytes(), () -> {
				if (n == 0) awaitUninterruptibly(go);
				// -1 marks a task that lost the MDC, which would break the equality check.
				seen.add("x".equals(MDC.get("op")) ? n : -1);
			});
		}
		MDC.clear();
		go.countDown();
		Awaitility.await().until(() -> seen.size() == 50 && met.getCount() == 0);
		Assertions.assertEquals(IntStream.range(0, 50).boxed().toList(), seen);

		factory.destroy();
		Assertions.assertTrue(pool.executor().isShutdown());
		var again = new CountDownLatch(1);
		// A second worker for the same partition, taken after destroy, must still run its task.
		run(factory.worker(tp), "a".getBytes(), again::countDown);
		Assertions.assertTrue(awaitUninterruptibly(again, 9, TimeUnit.SECONDS));
		factory.destroy();
	}

	static void run(KafkaWorker pool, byte[] key, Runnable r) {
		// Only the key varies between calls; topic, partition and offset stay fixed and the value
		// is null.
		var unit = new KafkaRecord(new ConsumerRecord<>("t", 0, 0, key, null));
		pool.ifPresent(unit).schedule(new WorkerThrowableAction(unit) {
			@Override
			public void run() {
				r.run();
			}
		});
	}
}
