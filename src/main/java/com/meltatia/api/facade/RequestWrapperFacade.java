package com.meltatia.api.facade;

import com.google.protobuf.Message;

import java.net.URI;
import java.time.Duration;

/**
 * A request: its body, its headers (the message id, the topic its reply goes to, the trace id) and,
 * as the extension "timeout", how long the sender waits for that reply.
 */
public class RequestWrapperFacade extends CloudEventFacade {
	public static final String TIMEOUT = "timeout";

	public RequestWrapperFacade(HeadersFacade headers, URI source, Duration timeout, Message body) {
		// timeout must not be null; it is written in ISO-8601 form, so 30 seconds becomes "PT30S".
		super(builder(headers.getMessageId(), source, headers.getReplyTo(), headers.getTraceId()).withExtension(TIMEOUT, timeout.toString()), pack(body));
	}
}
