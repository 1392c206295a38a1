/*
 * Sets up consumers that all join one group named after the application, so the topic's partitions
 * are shared out among the application's instances.
 */
package com.meltatia.kafka.consumer;

import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.KafkaServiceInfo;

import java.security.KeyStore;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerConfig;

public class KafkaConsumerProperties extends AbstractKafkaConsumerProperties {
    public KafkaConsumerProperties(KafkaServiceInfo serviceInfo) {
        super( serviceInfo );
    }

    public KafkaConsumerProperties(ApplicationProperties props, KeyStore keyStore, KafkaServiceInfo serviceInfo) {
        super( props, keyStore, serviceInfo );
    }

    @Override
    protected void configure(ApplicationProperties props, KeyStore keyStore) {
        super.configure( props, keyStore );
        String appId = props.CLOUD_APP_ID.get();
        String resetPolicy = props.KAFKA_AUTO_OFFSET_RESET.get();
        put( ConsumerConfig.GROUP_ID_CONFIG, appId );
        // earliest is the default here; a configured reset policy replaces it, and a null or empty
        // one leaves earliest in place.
        put( "auto.offset.reset", "earliest" );
        if ( StringUtils.isNotEmpty( resetPolicy ) )
            put( "auto.offset.reset", resetPolicy );
    }
}
