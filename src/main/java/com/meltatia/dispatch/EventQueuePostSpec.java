package com.meltatia.dispatch;

import com.google.protobuf.Any;
import com.google.protobuf.Message;
import com.meltatia.api.Topic;

import io.netty.util.AsciiString;

import java.util.Optional;

/**
 * An event to post to a topic, keyed by the routing key when there is one.
 */
public record EventQueuePostSpec(Topic topic, Message event, Optional<AsciiString> routingKey) implements QueuePostSpec {

	/**
	 * An event whose routing key may be null.
	 */
	public EventQueuePostSpec(Topic topic, Message event, AsciiString routingKey) {
		// A null key becomes an empty Optional, never a null one.
		this(topic, event, Optional.ofNullable(routingKey));
	}

	public Any pack() {
		// Packs anew on each call; the type URL takes the default "type.googleapis.com/" prefix.
		return Any.pack(event);
	}
}
