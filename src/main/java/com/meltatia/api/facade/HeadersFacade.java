package com.meltatia.api.facade;

/**
 * The headers of a platform message: its message id, the topic a reply goes to and the trace id;
 * the last two may be null.
 */
public interface HeadersFacade {
	/**
	 * Also used as the CloudEvent id of the message built from these headers.
	 */
	String getMessageId();

	String getReplyTo();

	String getTraceId();
}
