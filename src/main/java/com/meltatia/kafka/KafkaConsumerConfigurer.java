package com.meltatia.kafka;

import com.meltatia.boot.Bootstrap;

import java.util.Map;

import org.springframework.kafka.listener.ContainerProperties;

/**
 * interface for kafka consumer configuration
 */
public interface KafkaConsumerConfigurer {
	/**
	 * configure kafka consumer
	 */
	void configure(Bootstrap boot, Map<String, Object> cfg) throws Exception;

	/**
	 * configure kafka container
	 */
	void configure(Bootstrap boot, ContainerProperties props) throws Exception;
}
