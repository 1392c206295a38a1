/*
 * Builds the consumer settings that the subclasses share, from application properties, the service
 * info and a key store. configure reads the timing and polling limits, turns off auto commit, sets
 * the sticky partition assignor and a default reset policy. It adds SASL over SSL settings when
 * the service info carries both a user name and a password. Both entry points call the overridable
 * configure, so subclass settings are applied whichever path fills the map.
 */
package com.meltatia.kafka.consumer;

import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapAware;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.kafka.KafkaSecurity;
import com.meltatia.ups.KafkaServiceInfo;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.StickyAssignor;
import org.springframework.beans.factory.BeanInitializationException;

/**
 * Consumer settings are filled in by the constructor that takes the properties, or when
 * setBootstrap runs. Subclasses call super first and then add the group id and overwrite the reset
 * policy, so their values win.
 */
public abstract class AbstractKafkaConsumerProperties extends HashMap<String, Object> implements BootstrapAware {
    private final KafkaServiceInfo serviceInfo;

    protected AbstractKafkaConsumerProperties(KafkaServiceInfo serviceInfo) {
        this.serviceInfo = Objects.requireNonNull( serviceInfo );
    }

    protected AbstractKafkaConsumerProperties(ApplicationProperties props, KeyStore keyStore, KafkaServiceInfo serviceInfo) {
        this( serviceInfo );
        configure( props, keyStore );
    }

    @Override
    public void setBootstrap(Bootstrap bootstrap) {
        configure( bootstrap.props(), bootstrap.keyStore() );
    }

    protected void configure(ApplicationProperties props, KeyStore keyStore) {
        // Durations are narrowed to int milliseconds. A value above Integer.MAX_VALUE
        // milliseconds, about 24.8 days, wraps when cast.
        int heartbeatMs = (int) props.KAFKA_HEARTBEAT_INTERVAL.get().toMillis();
        int sessionTimeoutMs = (int) props.KAFKA_SESSION_TIMEOUT.get().toMillis();
        int maxPollIntervalMs = (int) props.KAFKA_POLL_MAX_INTERVAL.get().toMillis();
        int maxPollRecords = props.KAFKA_POLL_MAX_RECORDS.get().intValue();
        put( ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, String.format( "%s:%d", serviceInfo.getHost(), serviceInfo.getPort() ) );
        // With auto commit off, the consumer commits no offsets on its own.
        put( ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false );
        // The reset policy falls back to earliest when none is configured. Subclasses overwrite
        // this key afterwards.
        put( "auto.offset.reset", props.KAFKA_AUTO_OFFSET_RESET.orElse( "earliest" ).get() );
        put( ConsumerConfig.HEARTBEAT_INTERVAL_MS_CONFIG, heartbeatMs );
        put( ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, sessionTimeoutMs );
        put( ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, maxPollIntervalMs );
        put( ConsumerConfig.MAX_POLL_RECORDS_CONFIG, maxPollRecords );
        // The sticky assignor tries to leave partitions with the same consumers across rebalances.
        put( ConsumerConfig.PARTITION_ASSIGNMENT_STRATEGY_CONFIG, StickyAssignor.class.getName() );
        try {
            // credentials present: enable SASL over SSL
            if ( StringUtils.isNotEmpty( serviceInfo.getUserName() ) && StringUtils.isNotEmpty( serviceInfo.getPassword() ) )
                putAll( KafkaSecurity.saslSsl( serviceInfo, keyStore ) );
        } catch ( Exception err ) {
            // Any failure while building the security settings is wrapped as
            // BeanInitializationException.
            throw new BeanInitializationException( err.getMessage(), err );
        }
    }
}
