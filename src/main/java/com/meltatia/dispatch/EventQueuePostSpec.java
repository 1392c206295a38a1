package com.meltatia.dispatch;

import com.google.protobuf.Any;
import com.google.protobuf.Message;
import com.meltatia.api.Topic;
import com.meltatia.common.PlatformUtil;

import io.netty.util.AsciiString;

import java.util.Optional;
import java.util.UUID;

/**
 * An event to post to a topic, keyed by the routing key when there is one.
 */
public class EventQueuePostSpec implements QueuePostSpec {
	private final Topic topic;
	private final Message event;
	private final AsciiString routingKey;
	private final UUID messageId = PlatformUtil.randomUUID();

	public EventQueuePostSpec(Topic topic, Message event, AsciiString routingKey) {
		this.topic = topic;
		this.event = event;
		this.routingKey = routingKey;
	}

	@Override
	public Topic topic() {
		return topic;
	}

	@Override
	public Optional<AsciiString> routingKey() {
		return Optional.ofNullable(routingKey);
	}

	@Override
	public UUID messageId() {
		return messageId;
	}

	public Any pack() {
		return Any.pack(event);
	}
}
