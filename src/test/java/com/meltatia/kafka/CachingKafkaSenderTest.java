/*
 * Integration test against the embedded broker. It sends four records, two through a caching
 * sender and two through a template. It checks that send callbacks see the caller's MDC, that a
 * producer metric tagged with the topic's client id exists, and that sends after destroy still
 * succeed. It then checks that no thread named after the topic is left, and reads the four
 * key-value pairs back.
 */
package com.meltatia.kafka;

import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.kafka.test.utils.KafkaTestUtils;

public class CachingKafkaSenderTest extends AbstractAcceptorTest {

	@Test
	public void sendsThroughAProducerPerTopic() throws Exception {
		var boot = new SimpleBootstrap(new ApplicationProperties(ApplicationConfig.mock().factory()));
		boot.withKafka(serviceInfo.getPort());
		var sender = new CachingKafkaSender<>();
		sender.setBootstrap(boot);
		var template = new KafkaTemplate(serviceInfo);
		template.setBootstrap(boot);
		// Seeing the topic's partitions shows the broker is reachable before anything is sent.
		Assertions.assertEquals(numberOfPartitions, template.partitionsFor(topic).size());

		var mdc = new CopyOnWriteArrayList<>();
		// Each callback records the MDC value it sees when it runs.
		Callback cb = (m, e) -> mdc.add(MDC.get("op"));
		MDC.put("op", "x");
		sender.send(rec(1), cb).get();
		template.send(rec(2), cb).get();
		MDC.clear();
		Assertions.assertEquals(List.of("x", "x"), mdc);
		// meter() throws when no such meter is registered, so this line acts as the assertion.
		boot.meterRegistry().get("kafka.producer.record.send.total").tag("client.id", "app-" + topic).meter();
		// a send after close makes a fresh producer
		sender.destroy();
		template.preDestroy();
		sender.send(rec(3)).get();
		template.send(rec(4)).get();
		sender.destroy();
		template.close();
		// Any thread whose name ends with the topic counts as left over after the closes.
		Assertions.assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().endsWith(topic)));

		var consumer = new KafkaConsumer<>(KafkaTestUtils.consumerProps("g", "false", embeddedKafka), new StringDeserializer(), new StringDeserializer());
		embeddedKafka.consumeFromAnEmbeddedTopic(consumer, topic);
		var got = new HashMap<>();
		// getRecords waits up to 30 seconds for four records. Keys are unique, so the map holds
		// one entry per record.
		KafkaTestUtils.getRecords(consumer, Duration.ofSeconds(30), 4).forEach(r -> got.put(r.key(), r.value()));
		consumer.close();
		Assertions.assertEquals(Map.of("k1", "v1", "k2", "v2", "k3", "v3", "k4", "v4"), got);
	}

	ProducerRecord<byte[], byte[]> rec(int i) {
		return new ProducerRecord<>(topic, ("k" + i).getBytes(), ("v" + i).getBytes());
	}
}
