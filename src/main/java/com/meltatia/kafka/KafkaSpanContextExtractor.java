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
			String k = header.key();
			String v = new String(header.value(), StandardCharsets.UTF_8);
			// ImmutableMap.Builder throws on build if two headers share a key, so duplicate header
			// keys make extraction fail.
			b.put(k, v);
		}
		return b.build().entrySet().iterator();
	}

	/**
	 * Extraction never writes, so put ignores its input.
	 */
	@Override
	public void put(String key, String value) {}
}
