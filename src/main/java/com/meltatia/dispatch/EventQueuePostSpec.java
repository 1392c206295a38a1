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
public record EventQueuePostSpec(Topic topic, Message event, Optional<AsciiString> routingKey, UUID messageId) implements QueuePostSpec {

	/**
	 * An event under a fresh message id; the routing key may be null.
	 */
	public EventQueuePostSpec(Topic topic, Message event, AsciiString routingKey) {
		this(topic, event, Optional.ofNullable(routingKey), PlatformUtil.randomUUID());
	}

	public Any pack() {
		return Any.pack(event);
	}
}
