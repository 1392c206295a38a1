/*
 * Creates consumers that read keys and values as raw byte arrays, configured from a consumer
 * property map, and registers the given Micrometer listener so consumer metrics are recorded.
 */
package com.meltatia.kafka.consumer;

import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.MicrometerConsumerListener;

public class KafkaWithMetricsConsumerFactory extends DefaultKafkaConsumerFactory<byte[], byte[]> {

    public KafkaWithMetricsConsumerFactory(AbstractKafkaConsumerProperties configs, MicrometerConsumerListener<byte[], byte[]> listener) {
        super( configs );
        setKeyDeserializer( new ByteArrayDeserializer() );
        setValueDeserializer( new ByteArrayDeserializer() );
        addListener( listener );
    }
}
