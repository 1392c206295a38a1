/*
 * Base for JUnit 5 tests needing a live Kafka broker: each test starts a fresh one-broker embedded
 * Kafka with ZooKeeper, exposes it as a localhost KafkaServiceInfo, and destroys it afterwards.
 */
package com.meltatia.kafka;

import com.google.common.net.HostAndPort;
import com.meltatia.ups.KafkaServiceInfo;

import java.util.Arrays;

import org.apache.commons.lang3.RandomStringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.test.EmbeddedKafkaZKBroker;
import org.springframework.kafka.test.core.BrokerAddress;

public abstract class AbstractAcceptorTest {
    public int numberOfPartitions = 4;
    /**
     * Random topic name as long as the subclass's simple name, e.g. seven characters for a class
     * named FooTest.
     */
    public String topic = RandomStringUtils.randomAlphanumeric( getClass().getSimpleName().length() );
    public Logger logger = LoggerFactory.getLogger( getClass() );
    public KafkaServiceInfo serviceInfo;

    /**
     * Declared after numberOfPartitions and topic, so both are already set when this initializer
     * builds the broker.
     */
    EmbeddedKafkaZKBroker embeddedKafka = new EmbeddedKafkaZKBroker( 1, true, numberOfPartitions, topic );

    @BeforeEach
    public void before() throws Throwable {
        embeddedKafka.afterPropertiesSet();

        // Only one broker is configured, so the first address is the broker; its port is kept with
        // localhost as host.
        BrokerAddress brokerAddress = Arrays.asList( embeddedKafka.getBrokerAddresses() ).iterator().next();
        HostAndPort addr = HostAndPort.fromParts( "localhost", brokerAddress.getPort() );

        serviceInfo = new KafkaServiceInfo( addr );

    }

    @AfterEach
    public void tearDown() {
        embeddedKafka.destroy();
    }
}
