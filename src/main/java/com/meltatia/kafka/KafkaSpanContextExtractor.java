package com.meltatia.kafka;

import com.google.common.collect.ImmutableMap;

import io.opentracing.propagation.TextMap;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.common.header.Header;

/**
 * Read-only view of record headers for span extraction; values are decoded as UTF-8.
 */
public class KafkaSpanContextExtractor implements TextMap {

	private final KafkaWorkUnit record;

	public KafkaSpanContextExtractor(KafkaWorkUnit record) {
		this.record = Objects.requireNonNull(record);
	}

	@Override
	public Iterator<Map.Entry<String, String>> iterator() {
		ImmutableMap.Builder<String, String> b = ImmutableMap.builder();
		for (Header header : record.headers()) {
			if (header.value() == null)
				continue;
			String k = header.key();
			String v = new String(header.value(), StandardCharsets.UTF_8);
			// Where two headers share a key, as when trace headers are added again to a forwarded
			// record, the last one wins.
			b.put(k, v);
		}
		return b.buildKeepingLast().entrySet().iterator();
	}

	/**
	 * Extraction never writes, so put ignores its input.
	 */
	@Override
	public void put(String key, String value) {}
}
