/*
 * Completes pending requests from a batch of Kafka reply records. The whole batch is collected
 * into a list, and each record is submitted to a worker from the factory. There it is unpacked
 * into a response wrapper, and if the wrapper's message id is registered in the request-reply
 * mapper, that request is completed with it. A latch counted down once per record lets the batch
 * thread wait up to the timeout. The batch is then acknowledged whether the wait finished, timed
 * out or was interrupted.
 */
package com.meltatia.kafka.consumer;

import api.v1.ApiFactory;

import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.protobuf.Any;
import com.meltatia.api.facade.HeadersFacade;
import com.meltatia.api.facade.ResponseWrapperFacade;
import com.meltatia.api.mappers.ResponseFacadeMapper;
import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.common.NonBlockingCallOnly;
import com.meltatia.common.PlatformUtil;
import com.meltatia.executor.ContextWorker;
import com.meltatia.kafka.KafkaWorkUnit;
import com.meltatia.mdc.MdcUtil;
import com.meltatia.rpc.DefaultRequestReplyMapper;

import io.vavr.CheckedRunnable;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.kafka.clients.consumer.Consumer;
import org.slf4j.MDC;
import org.springframework.kafka.support.Acknowledgment;

import reactor.core.publisher.Flux;

/**
 * kafka consumer whose sole purpose is to apply respected response to
 * a particular request.
 */
public class RequestReplyConsumer extends AbstractBootstrapAware implements KafkaStreamConsumer {

	protected final DefaultRequestReplyMapper reqReplyMapper;
	protected final KafkaContextWorkerFactory workerFactory;
	protected final ApiFactory apiFactory;

	/**
	 * Seconds the batch thread waits on the latch, fixed at 30 by the constructor and read through
	 * the supplier at each use.
	 */
	protected Supplier<Integer> timeout;

	@Inject
	public RequestReplyConsumer(final DefaultRequestReplyMapper reqReplyMapper, final KafkaContextWorkerFactory workerFactory, final ApiFactory apiFactory) {
		this.reqReplyMapper = Objects.requireNonNull(reqReplyMapper);
		this.timeout = Suppliers.ofInstance(30);
		this.workerFactory = Objects.requireNonNull(workerFactory);
		this.apiFactory = Objects.requireNonNull(apiFactory);
	}

	@Override
	public void accept(Flux<KafkaWorkUnit> stream, Acknowledgment ack, Consumer<?, ?> consumer) {
		// collectList gathers the whole flux before processing so the latch size is known up
		// front; an empty batch gives a zero latch, await returns true at once and the batch is
		// still acknowledged.
		stream.collectList().subscribe(new java.util.function.Consumer<List<KafkaWorkUnit>>() {

			@Override
			public void accept(List<KafkaWorkUnit> records) {
				StopWatch stopWatch = StopWatch.createStarted();
				int count = records.size();
				// One count per record; each task counts down in its own finally, so a record that
				// fails still releases its share of the wait.
				CountDownLatch latch = new CountDownLatch(count);

				try {
					for (KafkaWorkUnit record : records) {
						// A worker is obtained per record, and that record's task is submitted to
						// it further down.
						ContextWorker worker = workerFactory.worker(record).ifPresent(record);
						CheckedRunnable runnable = new CheckedRunnable() {

							@Override
							public void run() throws Throwable {
								Thread currentThread = Thread.currentThread();
								String oldName = currentThread.getName();
								try {
									ResponseFacadeMapper mapper = apiFactory.responseMapper();
									ResponseWrapperFacade respw = mapper.unpack(record);
									Any body = respw.body();
									HeadersFacade headers = respw.headers();
									// ---------------------------------
									// manage MDC correctly
									// ---------------------------------
									String operation = PlatformUtil.toLowerUnderscore(body.getTypeUrl());
									// The operation name is the body's type URL converted by
									// PlatformUtil.toLowerUnderscore, and it tags both the MDC and
									// the thread name.
									MdcUtil.setMdc(record, operation, headers);

									logger.trace(
											"IN ::: (t-{}):(p-{}):(offset-{}):(t-{}(m-{},s-{}))",
											record.topic(),
											record.partition(),
											record.offset(),
											body.getTypeUrl(),
											headers.getMessageId(),
											respw.status().errorCode().toString().toLowerCase());

									// ---------------------------------
									// rename current thread
									// ---------------------------------
									String newName = oldName + "|" + operation;
									// The worker thread's name gets the operation appended, and
									// the finally block puts the old name back so the next task on
									// that thread does not inherit it.
									currentThread.setName(newName);

									NonBlockingCallOnly.run(new CheckedRunnable() {

										@Override
										public void run() throws Throwable {
											// A message id that is not a valid UUID makes
											// fromString throw, so no completion happens for that
											// record.
											UUID messageId = UUID.fromString(headers.getMessageId());
											// Replies whose id is not held by the mapper are
											// ignored without logging.
											boolean contains = reqReplyMapper.contains(messageId);
											if (contains) {
												logger.debug(
														"IN ::: (t-{}):(p-{}):(offset-{}):(t-{}(m-{},s-{}))",
														record.topic(),
														record.partition(),
														record.offset(),
														body.getTypeUrl(),
														headers.getMessageId(),
														respw.status().errorCode().toString().toLowerCase());
												reqReplyMapper.complete(messageId, respw);
											}
										}
									});
								}
								finally {
									// Counting down comes first in the finally so the batch thread
									// is released even if unpacking or MDC setup threw.
									latch.countDown();
									currentThread.setName(oldName);
									MdcUtil.clearMdc(record);
								}
							}
						};

						ListenableFuture<?> future = worker.submit(runnable);
						FutureCallback<Object> callback = new FutureCallback<Object>() {

							@Override
							public void onSuccess(Object ignore) {}

							@Override
							public void onFailure(Throwable t) {
								logger.error(t.getMessage(), t);
							}
						};

						// The callback runs on whichever thread completes the future and only logs
						// failures; success needs no action because completion already happened
						// inside the task.
						FluentFuture.from(future).addCallback(callback, MoreExecutors.directExecutor());
					}

					try {
						// On timeout the unfinished tasks keep running, but the batch is still
						// acknowledged below.
						boolean await = latch.await(timeout.get(), TimeUnit.SECONDS);
						if (await) {
							stopWatch.stop();
							MDC.put("batchTook", Long.toString(stopWatch.getTime()));
							logger.debug("completed batch processing in: {}", stopWatch);
						}
						else {
							// On timeout the recorded duration is the full limit in milliseconds,
							// for example 30 seconds gives 30000.
							MDC.put("batchTook", Long.toString(TimeUnit.SECONDS.toMillis(timeout.get())));
							logger.error(
									"unable to complete replies. count: {}, timeout: {}",
									count,
									timeout.get());
						}
					}
					catch (InterruptedException err) {
						logger.error(err.getMessage(), err);
						// Restores the interrupt flag cleared by await so callers up the stack can
						// see it.
						Thread.currentThread().interrupt();
					}
					finally {
						ack.acknowledge(); // ack will always & ever happen...
					}
				}
				finally {
					// Removes the batch keys from this thread's MDC so they do not leak into later
					// batches handled by the same thread.
					MDC.remove("batchId");
					MDC.remove("batchTook");
				}
			}
		});
	}
}
