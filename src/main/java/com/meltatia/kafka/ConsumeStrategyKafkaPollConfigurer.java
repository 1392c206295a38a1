package com.meltatia.kafka;

import com.meltatia.boot.Bootstrap;
import com.meltatia.cfg.ApplicationProperties;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;

/**
 * queue style: all instances of the application share one consumer group,
 * otherwise every instance gets its own group (application id plus instance index).
 */
public class ConsumeStrategyKafkaPollConfigurer implements KafkaPollTaskConfigurer {
	private final boolean queueStyle;

	public ConsumeStrategyKafkaPollConfigurer(boolean queueStyle) {
		this.queueStyle = queueStyle;
	}

	@Override
	public void configure(Bootstrap bootstrap, Map<String, Object> cfg) {
		ApplicationProperties props = bootstrap.props();
		final String appId = props.CLOUD_APP_ID.get();
		final String slot = props.CLOUD_APP_INSTANCE_INDEX.get();

		// With appId "svc" and slot "2", a non-queue group id is "svc/2", so each instance
		// receives every record; queue style shares "svc" and splits partitions.
		cfg.put(ConsumerConfig.GROUP_ID_CONFIG, queueStyle ? appId : appId + '/' + slot);
	}
}
