/*
 * Producer factory for byte-array records that reports producer metrics through Micrometer.
 */
package com.meltatia.kafka.producer;

import java.util.Map;

import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.MicrometerProducerListener;

public class KafkaWithMetricsProducerFactory extends DefaultKafkaProducerFactory<byte[], byte[]> {

    public KafkaWithMetricsProducerFactory(Map<String, Object> configs, MicrometerProducerListener<byte[], byte[]> metrics) {
        super(configs);
        // Byte-array serializers pass the already encoded keys and values through unchanged.
        setKeySerializer(new ByteArraySerializer());
        setValueSerializer(new ByteArraySerializer());
        // The listener is notified as producers are created and closed, so their metrics are
        // tracked.
        addListener(metrics);
    }
}
