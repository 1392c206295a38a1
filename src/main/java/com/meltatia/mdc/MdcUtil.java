package com.meltatia.mdc;

import com.meltatia.api.facade.HeadersFacade;
import com.meltatia.kafka.KafkaWorkUnit;

import java.util.Objects;

import org.slf4j.MDC;

/**
 * Puts a consumed record's place, operation, message id and trace id into the MDC, and takes them
 * out again.
 */
public final class MdcUtil {
	/**
	 * This must list every key setMdc may put, or clearMdc will leave that key on the thread.
	 */
	private static final String[] KEYS = { "topic", "partition", "offset", "operation", "messageId", "traceId" };

	private MdcUtil() {}

	public static void setMdc(KafkaWorkUnit unit, String operation, HeadersFacade headers) {
		MDC.put("topic", unit.topic());
		MDC.put("partition", Integer.toString(unit.partition()));
		MDC.put("offset", Long.toString(unit.offset()));
		MDC.put("operation", operation);
		MDC.put("messageId", headers.getMessageId());
		// traceId is put only when the headers carry one.
		if (Objects.nonNull(headers.getTraceId()))
			MDC.put("traceId", headers.getTraceId());
	}

	/**
	 * All six keys are removed, whether or not setMdc put them.
	 */
	public static void clearMdc(KafkaWorkUnit unit) {
		for (String key : KEYS)
			MDC.remove(key);
	}
}
