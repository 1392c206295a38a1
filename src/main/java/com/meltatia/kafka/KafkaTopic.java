package com.meltatia.kafka;

import com.meltatia.api.Topic;

/**
 * A topic of the Kafka broker.
 */
public interface KafkaTopic extends Topic {}
