/*
 * Holds the three header values of a platform message, fixed at construction; replyTo and traceId
 * may be null, since CloudEventFacade.headers() passes missing extensions through as null.
 */
package api.v1;

import com.meltatia.api.facade.HeadersFacade;

/**
 * The headers of a platform message.
 */
public class Headers implements HeadersFacade {
	private final String messageId;
	private final String replyTo;
	private final String traceId;

	public Headers(String messageId, String replyTo, String traceId) {
		this.messageId = messageId;
		this.replyTo = replyTo;
		this.traceId = traceId;
	}

	@Override
	public String getMessageId() {
		return messageId;
	}

	@Override
	public String getReplyTo() {
		return replyTo;
	}

	@Override
	public String getTraceId() {
		return traceId;
	}
}
