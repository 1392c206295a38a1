package com.meltatia.dispatch;

import com.meltatia.api.Topic;

import io.netty.util.AsciiString;

import java.util.Optional;
import java.util.UUID;

/**
 * Where a post goes: its topic, the key that keeps related posts together (none lets the broker
 * choose), and its message id.
 */
public interface QueuePostSpec {
	Topic topic();

	Optional<AsciiString> routingKey();

	UUID messageId();
}
