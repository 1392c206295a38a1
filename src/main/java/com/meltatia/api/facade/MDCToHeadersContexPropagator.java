package com.meltatia.api.facade;

import org.slf4j.MDC;

/**
 * Carries the caller's MDC into the headers of a message being packed: its trace id.
 */
public class MDCToHeadersContexPropagator {

	public String traceId() {
		// Null when the calling thread has no traceId in its MDC; the trace header is then left
		// out.
		return MDC.get("traceId");
	}
}
