package com.meltatia.api.facade;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import io.cloudevents.CloudEvent;

import java.net.URI;

/**
 * A reply to a request: the request's message id, reply-to topic and trace id, a body and the
 * status of the request's handling (the extension "status").
 */
public class ResponseWrapperFacade extends CloudEventFacade {
	public static final String STATUS = "status";

	public ResponseWrapperFacade(CloudEvent event) throws InvalidProtocolBufferException {
		super(event);
	}

	/**
	 * The reply reuses the request's message id, reply-to topic and trace id; errorCode becomes
	 * the "status" extension.
	 */
	public ResponseWrapperFacade(HeadersFacade request, URI source, Message body, String errorCode) {
		super(builder(request.getMessageId(), source, request.getReplyTo(), request.getTraceId()).withExtension(STATUS, errorCode), pack(body));
	}

	public Status status() {
		// errorCode is null when the event has no status extension.
		return new Status(extension(STATUS));
	}

	public record Status(String errorCode) {}
}
