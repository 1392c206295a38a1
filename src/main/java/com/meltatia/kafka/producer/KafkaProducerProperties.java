/*
 * Assembles the Kafka producer configuration map from application properties and the broker's
 * service info; SASL/SSL settings are added only when credentials are present.
 */
package com.meltatia.kafka.producer;

import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.kafka.KafkaSecurity;
import com.meltatia.ups.KafkaServiceInfo;

import java.security.KeyStore;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import static org.apache.kafka.clients.producer.ProducerConfig.ACKS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.CLIENT_ID_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.COMPRESSION_TYPE_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.MAX_BLOCK_MS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.MAX_REQUEST_SIZE_CONFIG;

public class KafkaProducerProperties extends HashMap<String, Object> {
    public KafkaProducerProperties(ApplicationProperties props, KeyStore keyStore, KafkaServiceInfo serviceInfo) {
        // For example host "broker" and port 9093 become "broker:9093".
        put(BOOTSTRAP_SERVERS_CONFIG, String.format("%s:%d", serviceInfo.getHost(), serviceInfo.getPort()));
        put(ACKS_CONFIG, props.KAFKA_ACKS.get());
        put(ENABLE_IDEMPOTENCE_CONFIG, props.KAFKA_IDEMPOTENCE_ENABLE.get());
        // The Duration is stored as milliseconds, so 5 seconds becomes 5000.
        put(MAX_BLOCK_MS_CONFIG, props.KAFKA_MAX_BLOCK.get().toMillis());
        put(COMPRESSION_TYPE_CONFIG, props.KAFKA_COMPRESSION_TYPE.get());
        put(MAX_REQUEST_SIZE_CONFIG, props.KAFKA_RECORD_MAX_REQUEST_SIZE.get());
        put(CLIENT_ID_CONFIG, props.CLOUD_APP_ID.get());
        // Both user name and password must be non-empty; the security entries are added last, so
        // they replace any earlier key of the same name.
        if ( StringUtils.isNotEmpty(serviceInfo.getUserName()) && StringUtils.isNotEmpty(serviceInfo.getPassword()) )
            putAll(KafkaSecurity.saslSsl(serviceInfo, keyStore));
    }
}
