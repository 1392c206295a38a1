/*
 * Tests KafkaPostTemplate against one embedded broker shared by all tests. The broker, bootstrap,
 * reply mapper and template are built once, started in a set order in start() and torn down in
 * stop(). One test sends a request, replies to it by hand, and expects the reply to complete the
 * post through either reply consumer. Another expects a request with no reply to time out. A third
 * sends notifications and events under an MDC trace id and BlockHound, then reads them back to
 * check keys, the trace header, ce_type and bodies.
 */
package com.meltatia.kafka.producer;

import api.v1.Headers;
import api.v1.MockApiFactory;

import com.google.protobuf.Any;
import com.google.protobuf.Int32Value;
import com.google.protobuf.StringValue;
import com.meltatia.api.Topic;
import com.meltatia.api.facade.NotificationWrapperFacade;
import com.meltatia.api.facade.ResponseWrapperFacade;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.NonBlockingCallOnly;
import com.meltatia.dispatch.NotifyQueuePostSpec;
import com.meltatia.dispatch.RequestQueuePostSpec;
import com.meltatia.dispatch.TransactionalRequestOutcome;
import com.meltatia.kafka.KafkaTopic;
import com.meltatia.kafka.consumer.KafkaAcceptorChannel;
import com.meltatia.kafka.consumer.KafkaConsumerProperties;
import com.meltatia.kafka.consumer.KafkaContextWorkerFactory;
import com.meltatia.kafka.consumer.KafkaWithMetricsConsumerFactory;
import com.meltatia.kafka.consumer.ManualAcknowledgingKafkaConsumer;
import com.meltatia.kafka.consumer.RequestReplyConsumer;
import com.meltatia.kafka.consumer.RequestReplyKafkaConsumer;
import com.meltatia.rpc.DefaultRequestReplyMapper;
import com.meltatia.rpc.WrappedQueuePost;
import com.meltatia.ups.KafkaServiceInfo;
import com.meltatia.ups.UPSs;

import io.cloudevents.CloudEvent;
import io.cloudevents.kafka.KafkaMessageFactory;
import io.netty.util.AsciiString;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.slf4j.MDC;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.MicrometerConsumerListener;
import org.springframework.kafka.core.MicrometerProducerListener;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

class KafkaPostTemplateTest {
	/**
	 * One broker with two partitions per topic; it is created at class load but only started in
	 * start().
	 */
	static EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 2, "requests", "requests-true", "requests-false", "replies", "events");
	static ApplicationProperties props = new ApplicationProperties(ApplicationConfig.mock().factory());
	static SimpleBootstrap bootstrap = new SimpleBootstrap(props);
	static DefaultRequestReplyMapper replies = new DefaultRequestReplyMapper(props, bootstrap.meterRegistry());
	static KafkaServiceInfo kafka;
	static KafkaPostTemplate template;

	@BeforeAll
	static void start() {
		broker.afterPropertiesSet();
		// BlockHound is switched on before the bootstrap runs; the last assertion of the events
		// test checks that it is active.
		props.cfg().setLocalProperty(props.APP_BLOCKHOUND_ENABLED.getKey(), true);
		// The port is taken from the single "host:port" broker string.
		bootstrap.withKafka(Integer.parseInt(broker.getBrokersAsString().split(":")[1]));
		bootstrap.run();
		replies.afterPropertiesSet();
		kafka = UPSs.findRequiredServiceInfoByName(bootstrap.cloud(), "kafka");
		var producers = new KafkaWithMetricsProducerFactory(new KafkaProducerProperties(props, bootstrap.keyStore(), kafka), new MicrometerProducerListener<>(bootstrap.meterRegistry()));
		template = new KafkaPostTemplate(props, bootstrap.tracer(), new MockApiFactory(props), replies, producers, props.APP_TIMER_INTERVAL);
	}

	@AfterAll
	static void stop() {
		template.destroy();
		bootstrap.shutdown();
		broker.destroy();
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void replyCompletesItsRequest(boolean older) throws Exception {
		var workers = new KafkaContextWorkerFactory(props, bootstrap.meterRegistry());
		workers.afterPropertiesSet();
		var containerProps = new ContainerProperties("replies");
		// A separate group per parameter value, so each run consumes replies on its own.
		containerProps.setGroupId("replies-" + older);
		containerProps.setAckMode(ContainerProperties.AckMode.MANUAL);
		// older selects RequestReplyConsumer, otherwise RequestReplyKafkaConsumer; both must
		// complete the same round trip.
		containerProps.setMessageListener(new ManualAcknowledgingKafkaConsumer(older
				? new RequestReplyConsumer(replies, workers, new MockApiFactory(props))
				: new RequestReplyKafkaConsumer(replies, workers, new MockApiFactory(props), () -> 30)));
		var consumers = new KafkaWithMetricsConsumerFactory(new KafkaConsumerProperties(props, bootstrap.keyStore(), kafka), new MicrometerConsumerListener<>(bootstrap.meterRegistry()));
		var channel = new KafkaAcceptorChannel(props, consumers, containerProps) {};
		// A one-byte record that is not a valid reply is put on the replies topic before the
		// channel starts.
		template.send("replies", new byte[1]).get();
		channel.start();
		try {
			WrappedQueuePost post = template.sendReq(new RequestQueuePostSpec(topic("requests-" + older), null, "replies", StringValue.of("ping"), null));
			// A plain consumer plays the server and reads the outgoing request straight off its
			// topic.
			CloudEvent request = KafkaMessageFactory.createReader(KafkaTestUtils.getSingleRecord(consumer("requests-" + older), "requests-" + older)).toEvent();
			// The reply carries the request's id and replyto extension, which the mapper uses to
			// find the waiting post.
			var headers = new Headers(request.getId(), (String) request.getExtension("replyto"), null);
			var reply = new ResponseWrapperFacade(headers, URI.create("server"), StringValue.of("pong"), "OK");
			template.publishReply(new TransactionalRequestOutcome(reply, null, List.of(), List.of()));

			ResponseWrapperFacade response = post.get(30, TimeUnit.SECONDS);
			Assertions.assertEquals("pong", response.body().unpack(StringValue.class).getValue());
			Assertions.assertEquals("OK", response.status().errorCode());
			Assertions.assertEquals("replies", response.headers().getReplyTo());
		} finally {
			channel.stop();
		}
	}

	@Test
	void requestWithoutReplyTimesOut() {
		// Nothing consumes "requests", so the 300 ms timeout fails the post with a
		// TimeoutException, wrapped in ExecutionException, well before the 30-second wait.
		WrappedQueuePost post = template.sendReq(new RequestQueuePostSpec(topic("requests"), null, "replies", StringValue.of("ping"), Duration.ofMillis(300)));
		Assertions.assertInstanceOf(TimeoutException.class, Assertions.assertThrows(ExecutionException.class, () -> post.get(30, TimeUnit.SECONDS)).getCause());
	}

	@Test
	void notificationsAndEventsArriveWithTypeKeyAndBody() throws Throwable {
		var events = topic("events");
		// Records sent while this trace id is in the MDC are expected to carry a "traceId" header
		// of "t1"; records sent after the clear on the next lines carry none.
		MDC.put("traceId", "t1");
		template.sendNotify(new NotifyQueuePostSpec(events, AsciiString.of("k1"), URI.create("app"), StringValue.of("n1"))).get();
		// events go out on a thread that BlockHound watches, making more random ids than the JDK buffers
		NonBlockingCallOnly.run(() -> {
			for (int i = 0; i < 9; i++)
				template.sendEvent(events, Int32Value.of(2), AsciiString.of("k2"));
		});
		MDC.clear();
		// Key k3, one notification and 17 identical events, all sent after the MDC is cleared.
		var outcome = new TransactionalRequestOutcome(null, AsciiString.of("k3"), List.of(new NotificationWrapperFacade(URI.create("app"), StringValue.of("n3"))), Collections.nCopies(17, Any.pack(Int32Value.of(4))));
		template.publishNotifications(events, outcome);
		NonBlockingCallOnly.run(() -> template.publishEvents(events, outcome));
		// Sleeping inside NonBlockingCallOnly must throw, which confirms the blocking-call checks
		// are active.
		Assertions.assertThrows(Error.class, () -> NonBlockingCallOnly.run(() -> Thread.sleep(1)));

		Set<String> seen = new HashSet<>();
		// 28 records are expected: 1 notify, 9 events, 1 notification and 17 events.
		for (var record : KafkaTestUtils.getRecords(consumer("events"), Duration.ofSeconds(30), 28)) {
			Any body = Any.parseFrom(record.value());
			// The ce_type header must equal the type URL of the packed body.
			Assertions.assertEquals(body.getTypeUrl(), new String(record.headers().lastHeader("ce_type").value()));
			var traceId = record.headers().lastHeader("traceId");
			// The set folds the repeated events, so exactly four distinct lines remain.
			seen.add(new String(record.key()) + " " + (traceId == null ? null : new String(traceId.value())) + " " + body);
		}
		Assertions.assertEquals(Set.of("k1 t1 " + Any.pack(StringValue.of("n1")), "k2 t1 " + Any.pack(Int32Value.of(2)),
				"k3 null " + Any.pack(StringValue.of("n3")), "k3 null " + Any.pack(Int32Value.of(4))), seen);
	}

	static Topic topic(String name) {
		return new KafkaTopic() {
			@Override
			public AsciiString name() {
				return AsciiString.of(name);
			}

			@Override
			public void configure(ApplicationConfig cfg) {}
		};
	}

	static Consumer<byte[], byte[]> consumer(String topic) {
		// Each call builds a new consumer whose group is the topic name, with auto-commit set to
		// "false".
		var consumer = new DefaultKafkaConsumerFactory<>(KafkaTestUtils.consumerProps(topic, "false", broker), new ByteArrayDeserializer(), new ByteArrayDeserializer()).createConsumer();
		broker.consumeFromAnEmbeddedTopic(consumer, topic);
		return consumer;
	}
}
