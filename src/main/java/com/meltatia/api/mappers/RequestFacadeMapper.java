package com.meltatia.api.mappers;

import api.v1.Headers;

import com.meltatia.api.facade.MDCToHeadersContexPropagator;
import com.meltatia.api.facade.RequestWrapperFacade;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.dispatch.RequestQueuePostSpec;

import java.net.URI;
import java.time.Duration;

/**
 * Packs a request: the spec's message id, reply-to topic and body, the caller's trace id, and the
 * timeout; the source is this application (CLOUD_APP_ID).
 */
public class RequestFacadeMapper {
	private final ApplicationProperties props;

	public RequestFacadeMapper(ApplicationProperties props) {
		this.props = props;
	}

	public RequestWrapperFacade pack(RequestQueuePostSpec spec, MDCToHeadersContexPropagator propagator, Duration timeout) {
		// The trace id is read from the MDC of the thread that calls pack, not from the spec.
		Headers headers = new Headers(spec.messageId().toString(), spec.replyTo(), propagator.traceId());
		// CLOUD_APP_ID is read on each call and must parse as a URI, or URI.create throws
		// IllegalArgumentException; the default "app" is a relative URI.
		return new RequestWrapperFacade(headers, URI.create(props.CLOUD_APP_ID.get()), timeout, spec.body());
	}
}
