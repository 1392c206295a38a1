package com.meltatia.api.facade;

import api.v1.Headers;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import io.cloudevents.CloudEvent;
import io.cloudevents.CloudEventData;
import io.cloudevents.SpecVersion;
import io.cloudevents.core.builder.CloudEventBuilder;

import java.net.URI;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Objects;
import java.util.Set;

/**
 * A platform message as a CloudEvent: the id is the message id, the type the body's type URL and
 * the data the packed body (an Any); the reply-to topic and the trace id go as extensions.
 */
public abstract class CloudEventFacade implements CloudEvent {
	/**
	 * CloudEvents extension names allow only lower-case letters and digits, hence no separators.
	 */
	public static final String REPLY_TO = "replyto";
	public static final String TRACE_ID = "traceid";

	protected final CloudEvent event;
	protected final Any body;

	protected CloudEventFacade(CloudEvent event) throws InvalidProtocolBufferException {
		this.event = Objects.requireNonNull(event);
		// Throws when the data is not a parsable Any; an event with no data fails with a
		// NullPointerException.
		this.body = Any.parseFrom(event.getData().toBytes());
	}

	protected CloudEventFacade(CloudEventBuilder event, Any body) {
		// The type is always the body's type URL, so a type set on the builder beforehand is
		// replaced.
		this.event = event.withType(body.getTypeUrl()).withData(body.toByteArray()).build();
		this.body = body;
	}

	/**
	 * A new event of the given id and source, sent now, with the headers' reply-to and trace id
	 * when they have them.
	 */
	protected static CloudEventBuilder builder(String id, URI source, String replyTo, String traceId) {
		// The time is taken when the builder is made, in UTC, not when the event is sent.
		CloudEventBuilder event = CloudEventBuilder.v1().withId(id).withSource(source).withTime(OffsetDateTime.now(ZoneOffset.UTC));
		// Null values are left out, so headers() later reads those extensions back as null.
		if (Objects.nonNull(replyTo))
			event.withExtension(REPLY_TO, replyTo);
		if (Objects.nonNull(traceId))
			event.withExtension(TRACE_ID, traceId);
		return event;
	}

	protected static Any pack(Message body) {
		// An Any is kept as is; Any.pack on an Any would nest it a second time.
		return body instanceof Any any ? any : Any.pack(body);
	}

	public Any body() {
		return body;
	}

	public Headers headers() {
		// A new Headers on each call, read from the wrapped event's id and extensions.
		return new Headers(getId(), extension(REPLY_TO), extension(TRACE_ID));
	}

	protected String extension(String name) {
		// Extensions come back as objects; a missing one stays null rather than becoming the text
		// "null".
		return Objects.toString(getExtension(name), null);
	}

	@Override
	public CloudEventData getData() {
		return event.getData();
	}

	@Override
	public SpecVersion getSpecVersion() {
		return event.getSpecVersion();
	}

	@Override
	public String getId() {
		return event.getId();
	}

	@Override
	public String getType() {
		return event.getType();
	}

	@Override
	public URI getSource() {
		return event.getSource();
	}

	@Override
	public String getDataContentType() {
		return event.getDataContentType();
	}

	@Override
	public URI getDataSchema() {
		return event.getDataSchema();
	}

	@Override
	public String getSubject() {
		return event.getSubject();
	}

	@Override
	public OffsetDateTime getTime() {
		return event.getTime();
	}

	@Override
	public Object getAttribute(String name) {
		return event.getAttribute(name);
	}

	@Override
	public Object getExtension(String name) {
		return event.getExtension(name);
	}

	@Override
	public Set<String> getExtensionNames() {
		return event.getExtensionNames();
	}
}
