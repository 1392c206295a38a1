/*
 * Creates producers that send raw byte arrays as both key and value, and registers the given
 * Micrometer listener so producer metrics are recorded.
 */
package com.meltatia.kafka;

import java.util.Map;

import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.MicrometerProducerListener;

public class KafkaWithMetricsProducerFactory extends DefaultKafkaProducerFactory<byte[], byte[]> {

    public KafkaWithMetricsProducerFactory(Map<String, Object> configs, MicrometerProducerListener<byte[], byte[]> metrics) {
        super( configs );
        setKeySerializer( new ByteArraySerializer() );
        setValueSerializer( new ByteArraySerializer() );
        addListener( metrics );
    }
}
