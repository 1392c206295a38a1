/*
 * Gives each application instance its own consumer group. Since no two instances share a group,
 * every instance receives all records of the topics it subscribes to.
 */
package com.meltatia.kafka.consumer;

import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.KafkaServiceInfo;

import java.security.KeyStore;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerConfig;

public class BroadcastKafkaConsumerProperties extends AbstractKafkaConsumerProperties {

    public BroadcastKafkaConsumerProperties(KafkaServiceInfo serviceInfo) {
        super( serviceInfo );
    }

    public BroadcastKafkaConsumerProperties(ApplicationProperties props, KeyStore keyStore, KafkaServiceInfo serviceInfo) {
        super( props, keyStore, serviceInfo );
    }

    @Override
    protected void configure(ApplicationProperties props, KeyStore keyStore) {
        super.configure( props, keyStore );
        String appId = props.CLOUD_APP_ID.get();
        String slot = props.CLOUD_APP_INSTANCE_INDEX.get();
        String resetPolicy = props.KAFKA_AUTO_OFFSET_RESET.get();
        // The group id joins the app id and the instance index; for example, app orders with index
        // 2 gives orders/2.
        put( ConsumerConfig.GROUP_ID_CONFIG, appId + "/" + slot );
        put( "auto.offset.reset", "latest" );// accept only new messages in nodes
        // A configured reset policy replaces latest; a null or empty one leaves latest in place.
        if ( StringUtils.isNotEmpty( resetPolicy ) )
            put( "auto.offset.reset", resetPolicy );
    }
}
