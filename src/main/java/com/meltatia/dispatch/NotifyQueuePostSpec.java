/*
 * The superclass builds the event under a fresh random message id. This class adds the destination
 * topic and an optional routing key.
 */
package com.meltatia.dispatch;

import com.google.protobuf.Message;
import com.meltatia.api.Topic;
import com.meltatia.api.facade.NotificationWrapperFacade;

import io.netty.util.AsciiString;

import java.net.URI;
import java.util.Optional;
import java.util.UUID;

/**
 * A notification to post to a topic, keyed by the routing key when there is one.
 */
public class NotifyQueuePostSpec extends NotificationWrapperFacade implements QueuePostSpec {
	private final Topic topic;
	private final AsciiString routingKey;

	public NotifyQueuePostSpec(Topic topic, AsciiString routingKey, URI source, Message body) {
		super(source, body);
		this.topic = topic;
		this.routingKey = routingKey;
	}

	public Topic topic() {
		return topic;
	}

	/**
	 * A null routing key is stored as given and wrapped only on read.
	 */
	public Optional<AsciiString> routingKey() {
		return Optional.ofNullable(routingKey);
	}

	/**
	 * Parses the event id back into a UUID; the constructor always sets that id from
	 * randomUUID().toString(), so the parse succeeds.
	 */
	public UUID messageId() {
		return UUID.fromString(getId());
	}
}
