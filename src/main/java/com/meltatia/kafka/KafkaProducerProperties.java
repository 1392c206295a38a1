/*
 * Holds the Kafka producer settings as a map that fills itself when setBootstrap runs, and stays
 * empty until then. The broker address comes from the service info, the tuning values from
 * application properties and the client id from the app id. SASL over SSL settings are merged in
 * only when the service info has both a user name and a password.
 */
package com.meltatia.kafka;

import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapAware;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.KafkaServiceInfo;

import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.clients.producer.ProducerConfig;

public class KafkaProducerProperties extends HashMap<String, Object> implements BootstrapAware {

    private final KafkaServiceInfo serviceInfo;

    public KafkaProducerProperties(KafkaServiceInfo serviceInfo) {
        this.serviceInfo = Objects.requireNonNull( serviceInfo );
    }

    @Override
    public void setBootstrap(Bootstrap bootstrap) {
        ApplicationProperties props = bootstrap.props();
        // The broker address is formatted as host:port; for example, host kafka-1 and port 9093
        // give kafka-1:9093.
        put( ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, String.format( "%s:%d", serviceInfo.getHost(), serviceInfo.getPort() ) );
        put( ProducerConfig.ACKS_CONFIG, props.KAFKA_ACKS.get() );
        put( ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, props.KAFKA_IDEMPOTENCE_ENABLE.get() );
        // The max block time is converted from a Duration to milliseconds, the unit this producer
        // setting uses.
        put( ProducerConfig.MAX_BLOCK_MS_CONFIG, props.KAFKA_MAX_BLOCK.get().toMillis() );
        put( ProducerConfig.COMPRESSION_TYPE_CONFIG, props.KAFKA_COMPRESSION_TYPE.get() );
        put( ProducerConfig.MAX_REQUEST_SIZE_CONFIG, props.KAFKA_RECORD_MAX_REQUEST_SIZE.get() );
        put( ProducerConfig.CLIENT_ID_CONFIG, bootstrap.appId() );
        // credentials present: enable SASL over SSL
        if ( StringUtils.isNotEmpty( serviceInfo.getUserName() ) && StringUtils.isNotEmpty( serviceInfo.getPassword() ) ) {
            try {
                putAll( KafkaSecurity.saslSsl( serviceInfo, bootstrap.keyStore() ) );
            } catch ( Exception err ) {
                // A checked failure from building the security settings is rethrown as it is,
                // without being declared.
                ExceptionUtils.rethrow( err );
            }
        }
    }
}
