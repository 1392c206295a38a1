package com.meltatia.dispatch;

import com.google.protobuf.Message;
import com.meltatia.api.Topic;
import com.meltatia.common.PlatformUtil;

import io.netty.util.AsciiString;

import java.time.Duration;
import java.util.Optional;
import java.util.UUID;

/**
 * A request to post: its body, the topic its reply comes back on and how long to wait for it (with
 * no timeout, the template's default applies).
 */
public record RequestQueuePostSpec(Topic topic, Optional<AsciiString> routingKey, String replyTo, Message body, Optional<Duration> timeout, UUID messageId)
		implements QueuePostSpec {

	/**
	 * A request under a fresh message id; the routing key and the timeout may be null.
	 */
	public RequestQueuePostSpec(Topic topic, AsciiString routingKey, String replyTo, Message body, Duration timeout) {
		// Each call makes a new message id, so two specs built for the same request are two
		// distinct messages.
		this(topic, Optional.ofNullable(routingKey), replyTo, body, Optional.ofNullable(timeout), PlatformUtil.randomUUID());
	}
}
