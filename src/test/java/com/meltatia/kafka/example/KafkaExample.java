/*
 * Runs as a standalone program rather than a test. It starts an embedded KRaft broker, points the
 * booted app's Kafka settings at it, and builds producer and consumer factories, a request-reply
 * mapper and a post template. Two events go to the given topic and are printed by a stream
 * consumer. A request then goes to the derived requests topic, where the same handler answers with
 * the text upper-cased. A RequestReplyKafkaConsumer on the replies topic completes the pending
 * post, and its body is printed. All channels, factories, the bootstrap and the broker are torn
 * down in finally.
 */
package com.meltatia.kafka.example;

import api.v1.Headers;
import api.v1.MockApiFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.google.protobuf.Any;
import com.google.protobuf.StringValue;
import com.meltatia.api.facade.CloudEventFacade;
import com.meltatia.api.facade.ResponseWrapperFacade;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.dispatch.RequestQueuePostSpec;
import com.meltatia.dispatch.TransactionalRequestOutcome;
import com.meltatia.kafka.KafkaTopic;
import com.meltatia.kafka.KafkaWorkUnit;
import com.meltatia.kafka.consumer.KafkaAcceptorChannel;
import com.meltatia.kafka.consumer.KafkaConsumerProperties;
import com.meltatia.kafka.consumer.KafkaContextWorkerFactory;
import com.meltatia.kafka.consumer.KafkaStreamConsumer;
import com.meltatia.kafka.consumer.KafkaWithMetricsConsumerFactory;
import com.meltatia.kafka.consumer.ManualAcknowledgingKafkaConsumer;
import com.meltatia.kafka.consumer.RequestReplyKafkaConsumer;
import com.meltatia.kafka.producer.KafkaPostTemplate;
import com.meltatia.kafka.producer.KafkaProducerProperties;
import com.meltatia.kafka.producer.KafkaWithMetricsProducerFactory;
import com.meltatia.rpc.DefaultRequestReplyMapper;
import com.meltatia.ups.KafkaServiceInfo;
import com.meltatia.ups.UPSs;

import io.cloudevents.kafka.KafkaMessageFactory;
import io.netty.util.AsciiString;
import io.vavr.CheckedConsumer;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.MicrometerConsumerListener;
import org.springframework.kafka.core.MicrometerProducerListener;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/** Posts two events and a request; a stream consumer prints the events and answers the request. */
public class KafkaExample {
	/**
	 * Counts down once per printed event; the request is sent only after both arrive.
	 */
	static final CountDownLatch events = new CountDownLatch(2);
	/**
	 * Set in main before any channel starts; handle compares record topics against it to tell
	 * requests from events.
	 */
	static String requests;
	/**
	 * Static so handle can publish replies through the same template that sent the request.
	 */
	static KafkaPostTemplate template;

	public static void main(String[] args) throws Exception {
		// Without arguments the defaults are topic "example", events "hello" and "world", and
		// request "make me loud".
		String[] a = args.length == 0 ? new String[] { "example", "hello", "world", "make me loud" } : args;
		if (a.length != 4 || StringUtils.isAnyBlank(a)) {
			System.err.println("usage: KafkaExample [topic event1 event2 request], none of them empty");
			System.exit(2);
		}
		// Disabling Spring Boot's logging system and raising the root logger to ERROR leaves
		// mostly the program's own printed lines on the console.
		System.setProperty("org.springframework.boot.logging.LoggingSystem", "none");
		((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.ERROR);
		String topic = a[0], replies = topic + "-replies";
		requests = topic + "-requests";
		// One broker and one partition, with the event, requests and replies topics created up
		// front.
		var broker = new EmbeddedKafkaKraftBroker(1, 1, topic, requests, replies);
		broker.afterPropertiesSet();
		var props = new ApplicationProperties(ApplicationConfig.mock().factory());
		var boot = new SimpleBootstrap(props);
		boot.withKafka(Integer.parseInt(broker.getBrokersAsString().split(":")[1]));
		boot.run();
		var meters = boot.meterRegistry();
		var mapper = new DefaultRequestReplyMapper(props, meters);
		mapper.afterPropertiesSet();
		var workers = new KafkaContextWorkerFactory(props, meters);
		workers.setBootstrap(boot);
		KafkaServiceInfo kafka = UPSs.findRequiredServiceInfoByName(boot, "kafka");
		var producers = new KafkaWithMetricsProducerFactory(new KafkaProducerProperties(props, boot.keyStore(), kafka), new MicrometerProducerListener<>(meters));
		var consumers = new KafkaWithMetricsConsumerFactory(new KafkaConsumerProperties(props, boot.keyStore(), kafka), new MicrometerConsumerListener<>(meters));
		var api = new MockApiFactory(props);
		template = new KafkaPostTemplate(props, boot.tracer(), api, mapper, producers, props.APP_TIMER_INTERVAL);
		// Checked exceptions from handle are rethrown unchecked inside the flux; the batch is
		// acknowledged only when the flux completes.
		KafkaStreamConsumer handler = (flux, ack, consumer) -> flux.doOnNext(CheckedConsumer.of(KafkaExample::handle).unchecked()).doOnComplete(ack::acknowledge).subscribe();
		// The first channel reads both events and requests with the stream handler. The second
		// reads replies with RequestReplyKafkaConsumer, which hands them to the mapper so the
		// pending post can complete.
		var channels = List.of(channel(props, consumers, handler, topic, requests), channel(props, consumers, new RequestReplyKafkaConsumer(mapper, workers, api, () -> 30), replies));
		try {
			template.sendEvent(topic(topic), StringValue.of(a[1]), AsciiString.of("event-1"));
			template.sendEvent(topic(topic), StringValue.of(a[2]), AsciiString.of("event-2"));
			if (!events.await(30, TimeUnit.SECONDS))
				throw new TimeoutException("no events");
			// The request names replies as its reply topic; the key and timeout are left null.
			var post = template.sendReq(new RequestQueuePostSpec(topic(requests), null, replies, StringValue.of(a[3]), null));
			System.out.println("reply topic=" + replies + " body=" + post.get(30, TimeUnit.SECONDS).body().unpack(StringValue.class).getValue());
		} finally {
			// Channels stop before the template, workers and mapper are destroyed, and the broker
			// goes last so the clients close while it is still up.
			channels.forEach(KafkaAcceptorChannel::stop);
			template.destroy();
			workers.destroy();
			mapper.destroy();
			boot.shutdown();
			broker.destroy();
		}
	}

	// Prints an event; answers a request on the topic it names
	static void handle(KafkaWorkUnit unit) throws Exception {
		// Each record is read as a CloudEvent whose data is a packed Any holding a StringValue.
		var event = KafkaMessageFactory.createReader(unit.headers(), unit.value().read()).toEvent();
		String text = Any.parseFrom(event.getData().toBytes()).unpack(StringValue.class).getValue();
		if (unit.topic().equals(requests)) {
			// The reply reuses the request's event id and its reply-to extension so the mapper can
			// match it to the waiting post.
			var headers = new Headers(event.getId(), (String) event.getExtension(CloudEventFacade.REPLY_TO), null);
			var reply = new ResponseWrapperFacade(headers, URI.create("example"), StringValue.of(text.toUpperCase()), "OK");
			template.publishReply(new TransactionalRequestOutcome(reply, null, List.of(), List.of()));
		} else {
			// The printed key is the one given at sending, "event-1" or "event-2".
			System.out.println("event topic=" + unit.topic() + " key=" + new String(unit.key()) + " body=" + text);
			events.countDown();
		}
	}

	static KafkaAcceptorChannel channel(ApplicationProperties props, ConsumerFactory<byte[], byte[]> consumers, KafkaStreamConsumer consumer, String... topics) {
		var container = new ContainerProperties(topics);
		// The first topic doubles as the group id, so the two channels consume in separate groups.
		container.setGroupId(topics[0]);
		container.setAckMode(ContainerProperties.AckMode.MANUAL);
		container.setMessageListener(new ManualAcknowledgingKafkaConsumer(consumer));
		var channel = new KafkaAcceptorChannel(props, consumers, container) {};
		channel.start();
		return channel;
	}

	static KafkaTopic topic(String name) {
		// A local record implementing KafkaTopic; its generated name() accessor provides the topic
		// name.
		record Named(AsciiString name) implements KafkaTopic {
			@Override
			public void configure(ApplicationConfig cfg) {}
		}
		return new Named(AsciiString.of(name));
	}
}
