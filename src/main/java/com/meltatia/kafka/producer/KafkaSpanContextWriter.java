/*
 * Write-only carrier that lets the tracer inject span context into a Kafka record's headers.
 */
package com.meltatia.kafka.producer;

import io.opentracing.propagation.TextMap;

import java.util.Iterator;
import java.util.Map;

import org.apache.kafka.clients.producer.ProducerRecord;

public class KafkaSpanContextWriter implements TextMap {

    public void put(String k, String v) {
        // Headers are appended, so injecting twice adds duplicate keys rather than replacing them.
        record.headers().add(k, v.getBytes());
    }

    public Iterator<Map.Entry<String, String>> iterator() {
        // Only injection is supported, since it uses put alone.
        throw new UnsupportedOperationException();
    }

    public KafkaSpanContextWriter(ProducerRecord<byte[], byte[]> record) {
        this.record = record;
    }

    private final ProducerRecord<byte[], byte[]> record;
}
