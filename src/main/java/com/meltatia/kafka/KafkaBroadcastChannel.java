/*
 * A Kafka acceptor channel in which every application instance receives every partition of its
 * topics. Each instance gets its own consumer group, the app id plus the instance index, through
 * the non-queue ConsumeStrategyKafkaConsumerConfigurer. Offset reset falls back to latest when no
 * policy property is set, and offset commits are made asynchronously.
 */
package com.meltatia.kafka;

import com.meltatia.boot.Bootstrap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.OffsetResetStrategy;
import org.springframework.kafka.listener.ContainerProperties;

public class KafkaBroadcastChannel extends KafkaAcceptorChannel {

	public KafkaBroadcastChannel(Class<? extends KafkaStreamConsumer> type, String... topics) {
		// A consumer class is wrapped in BoundedKafkaStreamConsumer, so records reach a bean of
		// that class and processing is timed.
		this(new BoundedKafkaStreamConsumer<>(type), Arrays.asList(topics));
	}

	public KafkaBroadcastChannel(KafkaStreamConsumer listener, String... topics) {
		super(listener, topics);
	}

	public KafkaBroadcastChannel(KafkaStreamConsumer listener, Collection<String> topics) {
		super(listener, topics);
	}

	public KafkaBroadcastChannel(KafkaStreamConsumer listener, String topic) {
		super(listener, topic);
	}

	@Override
	public void configure(Bootstrap boot, Map<String, Object> cfg) throws Exception {
		ConsumeStrategyKafkaConsumerConfigurer configurer = new ConsumeStrategyKafkaConsumerConfigurer(false);
		configurer.configure(boot, cfg);

		String policy = boot.props().KAFKA_AUTO_OFFSET_RESET.get();
		// An empty or null property yields "latest", so a newly started instance group skips
		// records written before it joined.
		if ( StringUtils.isNotEmpty(policy) )
			cfg.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, policy);
		else cfg.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, OffsetResetStrategy.LATEST.toString().toLowerCase());
	}

	@Override
	public void configure(Bootstrap boot, ContainerProperties props) throws Exception {
		super.configure(boot, props);
		// Applied after the parent's container settings, so it overrides any sync-commit value
		// they set.
		props.setSyncCommits(false);
	}
}
