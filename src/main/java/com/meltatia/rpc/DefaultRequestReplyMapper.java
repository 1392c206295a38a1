/*
 * Pairs outgoing requests with replies through a concurrent map from message id to a settable
 * future. acquire registers the future and schedules its timeout on one daemon timer thread.
 * Whichever of complete or the timeout finishes the future first wins. A listener then removes the
 * entry and cancels the timer task. afterPropertiesSet must run before acquire, since the timer is
 * made there.
 */
package com.meltatia.rpc;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meltatia.api.facade.ResponseWrapperFacade;
import com.meltatia.cfg.ApplicationProperties;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * The requests waiting for their replies, by message id: a reply completes its request's future;
 * one that does not come within the request's timeout fails it with a TimeoutException.
 */
public class DefaultRequestReplyMapper implements InitializingBean, DisposableBean {
	private final Map<UUID, SettableFuture<ResponseWrapperFacade>> pending = new ConcurrentHashMap<>();
	private final MeterRegistry meterRegistry;
	private ScheduledExecutorService timer;

	public DefaultRequestReplyMapper(ApplicationProperties props, MeterRegistry meterRegistry) {
		this.meterRegistry = Objects.requireNonNull(meterRegistry);
	}

	@Override
	public void afterPropertiesSet() {
		timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("request-reply-timer-%d").setDaemon(true).build());
		meterRegistry.gaugeMapSize("rpc.pending.replies", Tags.empty(), pending);
	}

	public SettableFuture<ResponseWrapperFacade> acquire(UUID messageId, Duration timeout) {
		SettableFuture<ResponseWrapperFacade> future = SettableFuture.create();
		// A second acquire with the same id replaces the earlier entry. The earlier future then
		// ends only by its own timeout, and its listener's two-argument remove leaves the newer
		// entry in place.
		pending.put(messageId, future);
		ScheduledFuture<?> expiry = timer.schedule(
				() -> future.setException(new TimeoutException(String.format("no reply to %s within %s", messageId, timeout))),
				timeout.toMillis(),
				TimeUnit.MILLISECONDS);
		// Runs directly on whichever thread finishes the future.
		future.addListener(() -> {
			pending.remove(messageId, future);
			expiry.cancel(false);
		}, MoreExecutors.directExecutor());
		return future;
	}

	public boolean contains(UUID messageId) {
		return pending.containsKey(messageId);
	}

	public void complete(UUID messageId, ResponseWrapperFacade reply) {
		// Removing before setting means a late or repeated reply finds nothing and is dropped.
		SettableFuture<ResponseWrapperFacade> future = pending.remove(messageId);
		if (Objects.nonNull(future))
			future.set(reply);
	}

	@Override
	public void destroy() {
		// Queued timeouts are discarded, so futures still waiting at this point never time out.
		timer.shutdownNow();
	}
}
