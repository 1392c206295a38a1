/*
 * Consumes a batch of Kafka reply records. The reactive stream is collected into one list, and
 * each record is unpacked on a worker from KafkaContextWorkerFactory. A reply whose message id is
 * pending in DefaultRequestReplyMapper completes the request waiting for it. A CountDownLatch
 * sized to the batch lets the calling thread wait up to the configured number of seconds for the
 * tasks, then it logs either per-record timings or which futures were done and which were not. The
 * batch is acknowledged once that wait ends, whatever the outcome.
 */
package com.meltatia.kafka.consumer;

import api.v1.ApiFactory;
import api.v1.Headers;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.protobuf.Any;
import com.meltatia.api.facade.ResponseWrapperFacade;
import com.meltatia.api.mappers.ResponseFacadeMapper;
import com.meltatia.common.PlatformUtil;
import com.meltatia.executor.ContextWorker;
import com.meltatia.kafka.KafkaWorkUnit;
import com.meltatia.mdc.MdcUtil;
import com.meltatia.rpc.DefaultRequestReplyMapper;

import io.vavr.CheckedFunction0;
import io.vavr.Tuple;
import io.vavr.Tuple3;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.kafka.clients.consumer.Consumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.kafka.support.Acknowledgment;

import reactor.blockhound.integration.DefaultBlockHoundIntegration;
import reactor.core.publisher.Flux;

public class RequestReplyKafkaConsumer implements KafkaStreamConsumer {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Thread-local flag shared with DefaultBlockHoundIntegration; each task sets it to true while
	 * it runs and puts the previous value back afterwards.
	 */
	private final ThreadLocal<Boolean> nonBlocking;
	private final DefaultRequestReplyMapper reqReplyMapper;
	private final KafkaContextWorkerFactory workerFactory;
	private final ApiFactory apiFactory;

	/**
	 * Number of seconds to wait for a whole batch, read through the supplier on each use; the
	 * constructor replaces this default of 30 with the injected supplier.
	 */
	private Supplier<Integer> timeout = Suppliers.ofInstance(30);

	@Inject
	public RequestReplyKafkaConsumer(DefaultRequestReplyMapper reqReplyMapper, KafkaContextWorkerFactory workerFactory, ApiFactory apiFactory,
			Supplier<Integer> timeout) {
		this.nonBlocking = DefaultBlockHoundIntegration.FLAG;
		// Every dependency, including the timeout supplier, must be non-null, or construction
		// fails with NullPointerException.
		this.reqReplyMapper = Objects.requireNonNull(reqReplyMapper);
		this.workerFactory = Objects.requireNonNull(workerFactory);
		this.apiFactory = Objects.requireNonNull(apiFactory);
		this.timeout = Objects.requireNonNull(timeout);
	}

	@Override
	public void accept(Flux<KafkaWorkUnit> stream, Acknowledgment ack, Consumer<?, ?> consumer) {
		// The whole stream is gathered before any work starts, so the latch and task list can be
		// sized exactly; an empty batch gives a latch of zero, the await returns true at once and
		// a batch of 0 is logged and acknowledged.
		stream.collectList().subscribe(new java.util.function.Consumer<List<KafkaWorkUnit>>() {
			public void accept(List<KafkaWorkUnit> records) {
				final StopWatch stopWatch = StopWatch.createStarted();
				final CountDownLatch latch = new CountDownLatch(records.size());
				final List<Tuple3<FluentFuture<Any>, AtomicReference<UUID>, StopWatch>> tasks = new ArrayList<>(records.size());

				try {
					for (KafkaWorkUnit record : records) {
						final ContextWorker worker = workerFactory.worker(record).ifPresent(record);
						final StopWatch each = StopWatch.createStarted();
						final AtomicReference<UUID> messageId = new AtomicReference<>();
						final FluentFuture<Any> fluent = FluentFuture.from(worker.submit(new CheckedFunction0<Any>() {
							public Any apply() throws Throwable {
								Thread currentThread = Thread.currentThread();
								String oldName = currentThread.getName();
								Boolean toReset = nonBlocking.get();
								try {
									ResponseFacadeMapper mapper = apiFactory.responseMapper();
									ResponseWrapperFacade responseWrapper = mapper.unpack(record);
									Any body = responseWrapper.body();
									Headers headers = responseWrapper.headers();
									String operation = PlatformUtil.toLowerUnderscore(body.getTypeUrl());
									// The error code is lowered and interned, e.g. NOT_FOUND
									// becomes not_found, and is used only in the debug line.
									String status = responseWrapper.status().errorCode().toString().toLowerCase().intern();
									MdcUtil.setMdc(record, operation, headers);

									// The worker thread is renamed to its old name plus the
									// operation, e.g. worker-1|some_type; the finally block puts
									// the old name back.
									String newName = oldName + "|" + operation;
									currentThread.setName(newName);

									nonBlocking.set(true);
									// A message id header that is not a valid UUID throws here and
									// fails this task's future; the finally block still counts
									// down the latch.
									messageId.set(UUID.fromString(headers.getMessageId()));

									// Only replies for requests registered in the mapper complete
									// a pending call; other replies are unpacked and returned with
									// no further effect.
									if (reqReplyMapper.contains(messageId.get())) {
										logger.debug(
												"IN ::: (t-{}):(p-{}):(offset-{}):(t-{}(m-{},s-{})) {}",
												record.topic(),
												record.partition(),
												record.offset(),
												body.getTypeUrl(),
												headers.getMessageId(),
												status,
												record.headersAsMap());
										reqReplyMapper.complete(messageId.get(), responseWrapper);
									}

									return body;
								} finally {
									nonBlocking.set(toReset);
									// Counting down in finally means a failed task does not hold
									// the batch until the timeout; the latch can reach zero just
									// before the future itself completes.
									latch.countDown();
									currentThread.setName(oldName);
									MdcUtil.clearMdc(record);
								}
							}
						}));
						tasks.add(Tuple.of(fluent, messageId, each));
						// The success callback stops the per-record watch on the completing
						// thread; it synchronizes on the watch because the batch thread reads it
						// concurrently.
						fluent.addCallback(new FutureCallback<Any>() {
							public void onSuccess(Any result) {
								synchronized (each) {
									each.stop();
								}
							}

							public void onFailure(Throwable t) {
								logger.error(t.getMessage(), t);
							}
						}, MoreExecutors.directExecutor());
					}

					try {
						// False means at least one task had not counted down within the timeout.
						boolean await = latch.await(timeout.get(), TimeUnit.SECONDS);
						if (await) {
							List<String> log = Lists.newArrayListWithExpectedSize(tasks.size());
							for (Tuple3<FluentFuture<Any>, AtomicReference<UUID>, StopWatch> task : tasks) {
								// A task that threw surfaces here as an ExecutionException; the
								// outer catch logs it and skips the summary, but the batch is
								// still acknowledged.
								Any any = Uninterruptibles.getUninterruptibly(task._1());
								UUID messageId = task._2().get();
								StopWatch each = task._3();
								synchronized (each) {
									// A done future's callback may not have run yet, so records
									// whose watch is still running are left out of the summary.
									if (each.isStopped()) {
										log.add(ImmutableMap.of("type", any.getTypeUrl(), "messageId", messageId, "took", each).toString());
									}
								}
							}
							stopWatch.stop();
							MDC.put("batchTook", Long.toString(stopWatch.getTime()));
							logger.info("completed batch processing of {} in: {} {}", records.size(), stopWatch, log);
						} else {
							ArrayList<FluentFuture<Any>> complete = new ArrayList<>(tasks.size());
							ArrayList<FluentFuture<Any>> incomplete = new ArrayList<>(tasks.size());

							for (Tuple3<FluentFuture<Any>, AtomicReference<UUID>, StopWatch> task : tasks) {
								FluentFuture<Any> fluent = task._1();
								if (fluent.isDone()) {
									complete.add(fluent);
								} else {
									incomplete.add(fluent);
								}
							}
							// On timeout, the batch time reported is the full timeout in
							// milliseconds, e.g. 30 seconds becomes 30000.
							MDC.put("batchTook", Long.toString(TimeUnit.SECONDS.toMillis(timeout.get())));
							logger.error(
									"unable to complete replies. count: {}, timeout: {}, complete: {}, incomplete: {}",
									records.size(),
									timeout.get(),
									complete,
									incomplete);
						}
					} catch (InterruptedException err) {
						logger.warn(err.getMessage(), err);
						// Restores the interrupt status so code further up this thread can still
						// see it.
						Thread.currentThread().interrupt();
					} catch (Exception err) {
						logger.error(err.getMessage(), err);
					} finally {
						// Acknowledges the batch in every outcome (completed, timed out or
						// failed); tasks still unfinished at the timeout keep running on their
						// workers.
						ack.acknowledge();
					}
				} finally {
					MDC.remove("batchId");
					MDC.remove("batchTook");
				}
			}
		});
	}
}
