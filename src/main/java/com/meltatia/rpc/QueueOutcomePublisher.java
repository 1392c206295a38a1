package com.meltatia.rpc;

import com.meltatia.api.Topic;
import com.meltatia.dispatch.TransactionalRequestOutcome;

/**
 * Publishes what handling a request gave: the reply to its reply-to topic, the notifications and
 * the events to a topic; R is what the queue gives back for an accepted post.
 */
public interface QueueOutcomePublisher<R> {
	/**
	 * No topic parameter: the reply goes to the request's own reply-to topic.
	 */
	void publishReply(TransactionalRequestOutcome outcome) throws Exception;

	void publishNotifications(Topic topic, TransactionalRequestOutcome outcome) throws Exception;

	/**
	 * Unlike the other two methods, this declares no checked exception.
	 */
	void publishEvents(Topic topic, TransactionalRequestOutcome outcome);
}
