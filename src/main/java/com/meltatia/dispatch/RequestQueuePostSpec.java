package com.meltatia.dispatch;

import com.google.protobuf.Message;
import com.meltatia.api.Topic;
import com.meltatia.common.PlatformUtil;

import io.netty.util.AsciiString;

import java.time.Duration;
import java.util.Optional;
import java.util.UUID;

/**
 * A request to post: its body, the topic its reply comes back on and how long to wait for it; the
 * routing key and the timeout may be null (the template's default timeout then applies).
 */
public class RequestQueuePostSpec implements QueuePostSpec {
	private final Topic topic;
	private final AsciiString routingKey;
	private final String replyTo;
	private final Message body;
	private final Duration timeout;
	private final UUID messageId = PlatformUtil.randomUUID();

	public RequestQueuePostSpec(Topic topic, AsciiString routingKey, String replyTo, Message body, Duration timeout) {
		this.topic = topic;
		this.routingKey = routingKey;
		this.replyTo = replyTo;
		this.body = body;
		this.timeout = timeout;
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

	public String replyTo() {
		return replyTo;
	}

	public Message body() {
		return body;
	}

	public Optional<Duration> timeout() {
		return Optional.ofNullable(timeout);
	}
}
