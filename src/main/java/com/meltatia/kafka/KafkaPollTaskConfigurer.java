/*
 * Contract for filling a mutable Kafka config map from the bootstrap.
 */
package com.meltatia.kafka;

import com.meltatia.boot.Bootstrap;

import java.util.Map;

public interface KafkaPollTaskConfigurer {
	void configure(Bootstrap bootstrap, Map<String, Object> cfg) throws Exception;

}
