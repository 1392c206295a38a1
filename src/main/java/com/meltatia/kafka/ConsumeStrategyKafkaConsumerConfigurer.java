package com.meltatia.kafka;

import com.meltatia.boot.Bootstrap;
import com.meltatia.cfg.ApplicationProperties;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.springframework.kafka.listener.ContainerProperties;

/**
 * Chooses the consumer group id: a shared group, or one group per instance.
 */
public class ConsumeStrategyKafkaConsumerConfigurer implements KafkaConsumerConfigurer {
	private final boolean queueStyle;

	public ConsumeStrategyKafkaConsumerConfigurer(boolean queueStyle) {
		this.queueStyle = queueStyle;
	}

	@Override
	public void configure(Bootstrap bootstrap, Map<String, Object> cfg) {
		ApplicationProperties props = bootstrap.props();
		String appId = props.CLOUD_APP_ID.get();
		// Example: app "orders" at instance index "2" gets group "orders/2" in non-queue mode, and
		// "orders" in queue mode.
		String slot = props.CLOUD_APP_INSTANCE_INDEX.get();
		cfg.put(ConsumerConfig.GROUP_ID_CONFIG, queueStyle
				? appId // queue style. all consumers with same id - work as queue
				: appId + "/" + slot); // each instance has its own group and receives every partition
	}

	@Override
	public void configure(Bootstrap bootstrap, ContainerProperties props) throws Exception {}
}
