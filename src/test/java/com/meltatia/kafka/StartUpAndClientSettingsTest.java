/*
 * Runs against the embedded broker, topic and service info supplied by AbstractAcceptorTest. It
 * checks topic creation by KafkaBootstrapInitializer with migration on and off, and
 * BoundedKafkaStreamConsumer forwarding to its target bean with a timer per outcome. It also
 * checks the client property maps for single-group, broadcast and producer use, the round trip of
 * trace headers through a Kafka record, and how partition keys compare. Each test builds its own
 * SimpleBootstrap from the shared props and shuts it down itself.
 */
package com.meltatia.kafka;

import com.google.common.net.HostAndPort;
import com.meltatia.api.Topic;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.kafka.consumer.BroadcastKafkaConsumerProperties;
import com.meltatia.kafka.consumer.KafkaAcceptorChannel;
import com.meltatia.kafka.consumer.KafkaConsumerProperties;
import com.meltatia.kafka.consumer.KafkaStreamConsumer;
import com.meltatia.kafka.consumer.KafkaWithMetricsConsumerFactory;
import com.meltatia.kafka.consumer.ManualAcknowledgingKafkaConsumer;
import com.meltatia.kafka.producer.KafkaSpanContextWriter;
import com.meltatia.plugins.KafkaBootstrapInitializer;
import com.meltatia.ups.KafkaServiceInfo;

import io.netty.util.AsciiString;
import io.opentracing.propagation.Format.Builtin;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigResource;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.kafka.core.MicrometerConsumerListener;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.kafka.test.utils.KafkaTestUtils;

import reactor.core.publisher.Flux;

class StartUpAndClientSettingsTest extends AbstractAcceptorTest {
	/**
	 * JUnit's default per-method lifecycle gives each test a fresh mock config, so local
	 * properties set in one test do not leak into another.
	 */
	ApplicationConfig cfg = ApplicationConfig.mock();
	ApplicationProperties props = new ApplicationProperties(cfg.factory());

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void setsUpTopics(boolean on) throws Exception {
		// one broker: replication 3 passes only in dev mode
		Map.of("KAFKA_MIGRATION_ENABLED", on, "APP_DEV_MODE", true, topic + ".partitions", 6, topic + ".cleanup.policy", "compact",
				topic + "N.replication.factor", 3).forEach(cfg::setLocalProperty);
		var boot = new SimpleBootstrap(props);
		boot.addBootstrapRegistryInitializer(new KafkaBootstrapInitializer(boot.keyStore(), props, serviceInfo, new Topic[] { t(topic), t(topic + "N"), t(topic + "S") }));
		var ctx = boot.run();
		try (var admin = AdminClient.create(Map.of("bootstrap.servers", embeddedKafka.getBrokersAsString()))) {
			var res = new ConfigResource(ConfigResource.Type.TOPIC, topic);
			var names = admin.listTopics().names().get();
			// With migration on, the kafka-admin bean must exist, the N topic must be created, and
			// the main topic must get 6 partitions and the compact policy. With it off, the
			// expected values are no bean, no N topic, 4 partitions and the delete policy. The S
			// topic is expected to be absent either way.
			Assertions.assertEquals(List.of(on, on, false, on ? 6 : 4, on ? "compact" : "delete"), List.of(ctx.containsBean("kafka-admin"), names.contains(topic + "N"),
					names.contains(topic + "S"), admin.describeTopics(List.of(topic)).allTopicNames().get().get(topic).partitions().size(),
					admin.describeConfigs(List.of(res)).all().get().get(res).get("cleanup.policy").value()));
		} finally {
			// Shutdown runs in finally so a failed assertion still stops the booted context.
			boot.shutdown();
		}
	}

	/**
	 * Minimal Topic whose configure does nothing, so only its name feeds topic setup.
	 */
	static Topic t(String name) {
		return new Topic() {
			@Override
			public AsciiString name() {
				return AsciiString.of(name);
			}

			@Override
			public void configure(ApplicationConfig cfg) {}
		};
	}

	@Test
	void streamConsumerDelegatesAndTimes() throws Exception {
		// Target and Bounded are registered as beans; Bounded, built with Target.class, is
		// expected to pass init, partition assignment and accept on to the Target bean.
		var boot = new SimpleBootstrap(props, Target.class, Bounded.class);
		var ctx = boot.run();
		try (var producer = new KafkaProducer<Integer, String>(KafkaTestUtils.producerProps(embeddedKafka))) {
			var bounded = ctx.getBean(Bounded.class);
			var cp = new ContainerProperties(topic);
			// MANUAL ack mode makes the offset commit wait for Target's acknowledge call.
			cp.setAckMode(ContainerProperties.AckMode.MANUAL);
			cp.setMessageListener(new ManualAcknowledgingKafkaConsumer(bounded));
			cp.setConsumerRebalanceListener(bounded);
			var channel = new KafkaAcceptorChannel(props, new KafkaWithMetricsConsumerFactory(new KafkaConsumerProperties(props, boot.keyStore(), serviceInfo),
					new MicrometerConsumerListener<>(boot.meterRegistry())), cp) {};
			channel.start();
			producer.send(new ProducerRecord<>(topic, "v")).get();
			Assertions.assertTrue(ctx.getBean(Target.class).calls.await(30, TimeUnit.SECONDS)); // init, assigned, accept
			channel.stop();
			// Target calls acknowledge on the null ack, and the NullPointerException must reach
			// the caller through Bounded. The timer loop below then expects exactly one sample
			// tagged "none" for the real record and one tagged with this exception.
			Assertions.assertThrows(NullPointerException.class, () -> bounded.accept(null, null, null));
			for (var e : List.of("none", "NullPointerException"))
				Assertions.assertEquals(1, boot.meterRegistry().get("kafka.stream.consumer").tags("type", "Target", "error", e).timer().count());
		} finally {
			boot.shutdown();
		}
	}

	static class Bounded extends BoundedKafkaStreamConsumer<Target> {
		Bounded() {
			super(Target.class);
		}
	}

	/**
	 * Each of the three callbacks counts the latch down once, so reaching zero proves all three
	 * were reached.
	 */
	static class Target implements KafkaStreamConsumer {
		CountDownLatch calls = new CountDownLatch(3);

		@Override
		public void accept(Flux<KafkaWorkUnit> r, Acknowledgment ack, Consumer<?, ?> c) {
			ack.acknowledge();
			calls.countDown();
		}

		@Override
		public void init(ConcurrentMessageListenerContainer<byte[], byte[]> c) {
			calls.countDown();
		}

		@Override
		public void onPartitionsAssigned(Consumer<?, ?> c, Collection<TopicPartition> p) {
			calls.countDown();
		}
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void clientSettings(boolean set) throws Exception {
		// Instance index 2 shows up in the broadcast group id as "app/2".
		cfg.setLocalProperty("CLOUD_APP_INSTANCE_INDEX", "2");
		if (set)
			cfg.setLocalProperty("KAFKA_AUTO_OFFSET_RESET", "none");
		var boot = new SimpleBootstrap(props);
		var ks = boot.keyStore();
		// A password is given only when set is true; the loop at the end then expects SASL_SSL on
		// all three maps, and no security protocol otherwise.
		var si = new KafkaServiceInfo(HostAndPort.fromParts("localhost", 9092), "u", set ? "p" : null);
		Map<String, Object> one = new KafkaConsumerProperties(props, ks, si), each = new BroadcastKafkaConsumerProperties(props, ks, si),
				out = new com.meltatia.kafka.producer.KafkaProducerProperties(props, ks, si), c = new HashMap<>(), p = new HashMap<>();
		// The older producer properties class in this package takes its settings from the
		// bootstrap and must build the same map as the one in the producer package.
		var older = new KafkaProducerProperties(si);
		older.setBootstrap(boot);
		new ConsumeStrategyKafkaConsumerConfigurer(set).configure(boot, c); // queue style: one group
		new ConsumeStrategyKafkaPollConfigurer(set).configure(boot, p);
		// Worked case: set=true gives both consume-strategy configurers the shared group "app";
		// set=false gives the per-instance "app/2".
		var g = set ? "app" : "app/2";
		// Offset reset is "none" when configured; otherwise the single-group consumer expects
		// "earliest" and the broadcast consumer "latest". The producer is expected to use
		// max.block.ms 60000.
		Assertions.assertEquals(List.of("app", "app/2", g, g, set ? "none" : "earliest", set ? "none" : "latest", "localhost:9092", 60000L),
				List.of(one.get("group.id"), each.get("group.id"), c.get("group.id"), p.get("group.id"), one.get("auto.offset.reset"),
						each.get("auto.offset.reset"), out.get("bootstrap.servers"), out.get("max.block.ms")));
		Assertions.assertEquals(out, older);
		for (var m : List.of(one, each, out))
			Assertions.assertEquals(set ? "SASL_SSL" : null, m.get("security.protocol"));
	}

	@Test
	void traceHeaders() {
		var tracer = new SimpleBootstrap(props).tracer();
		var span = tracer.buildSpan("send").start().context();
		var sent = new ProducerRecord<byte[], byte[]>("t", null);
		tracer.inject(span, Builtin.TEXT_MAP, new KafkaSpanContextWriter(sent));
		var got = new ConsumerRecord<byte[], byte[]>("t", 0, 0, null, null);
		// add returns the headers themselves, so got receives a null-valued "x" header plus the
		// trace headers; the next line copies the trace headers a second time.
		sent.headers().add("x", null).forEach(got.headers()::add);
		sent.headers().forEach(got.headers()::add); // forwarded, trace headers added again
		var ctx = tracer.extract(Builtin.TEXT_MAP, new KafkaSpanContextExtractor(new KafkaRecord(got)));
		// Extraction must still yield the injected trace and span ids despite the duplicates and
		// the null header.
		Assertions.assertEquals(span.toTraceId() + span.toSpanId(), ctx.toTraceId() + ctx.toSpanId());
	}

	@Test
	void partitionKeys() {
		// The key bytes "10" read back as a partition key equal to PartitionKey.of(10).
		var read = new KafkaRecord(new ConsumerRecord<>("t", 0, 0, "10".getBytes(), null)).partitionKey().get();
		// The expected TreeSet order "[10, 100, 9]" is text order, not numeric: "10" < "100" <
		// "9".
		Assertions.assertEquals(List.of(read, read.hashCode(), "[10, 100, 9]"), List.of(PartitionKey.of(10), PartitionKey.of(10L).hashCode(),
				new TreeSet<>(List.of(PartitionKey.of(9), read, PartitionKey.of(100))).toString()));
	}
}
