package com.meltatia.rpc;

import com.google.protobuf.Message;
import com.meltatia.api.Topic;
import com.meltatia.dispatch.EventQueuePostSpec;
import com.meltatia.dispatch.NotifyQueuePostSpec;
import com.meltatia.dispatch.RequestQueuePostSpec;

import io.netty.util.AsciiString;

import java.util.concurrent.CompletableFuture;

/**
 * Posts requests, whose replies the caller can wait for, notifications and events; R is what the
 * queue gives back for an accepted post.
 */
public interface QueuePostTemplate<R> {
	/**
	 * Only requests give back a reply future. Notifications and events give back just the queue's
	 * acceptance.
	 */
	WrappedQueuePost sendReq(RequestQueuePostSpec spec);

	CompletableFuture<R> sendNotify(NotifyQueuePostSpec spec);

	CompletableFuture<R> sendEvent(EventQueuePostSpec spec);

	/**
	 * Same as building an EventQueuePostSpec from these three and sending it.
	 */
	default CompletableFuture<R> sendEvent(Topic topic, Message event, AsciiString routingKey) {
		return sendEvent(new EventQueuePostSpec(topic, event, routingKey));
	}
}
