/*
 * Extends Spring's KafkaTemplate for byte-array records so that every send path clears the shared
 * BlockHound thread-local flag for the call and then restores its previous value. The send that
 * takes a callback also captures the caller's MDC so the callback can use it on the completing
 * thread. The publish methods turn a TransactionalRequestOutcome into CloudEvents Kafka records in
 * binary mode. A reply goes to the topic named in its replyTo header, while notifications and raw
 * events go to a given topic, all keyed by the outcome's key when there is one. Sends do not wait
 * for the broker; results are only logged by callbacks.
 */
package com.meltatia.kafka.producer;

import com.google.protobuf.Any;
import com.meltatia.api.Topic;
import com.meltatia.api.facade.NotificationWrapperFacade;
import com.meltatia.api.facade.ResponseWrapperFacade;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.dispatch.TransactionalRequestOutcome;
import com.meltatia.executor.PlatformExecutorService;

import io.cloudevents.CloudEventData;
import io.cloudevents.core.message.MessageWriter;
import io.cloudevents.core.v1.CloudEventBuilder;
import io.cloudevents.kafka.KafkaMessageFactory;
import io.cloudevents.rw.CloudEventWriter;
import io.vavr.Function0;

import java.net.URI;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.support.SendResult;
import org.springframework.messaging.Message;

import reactor.blockhound.integration.DefaultBlockHoundIntegration;

@SuppressWarnings("resource")
public abstract class DefaultKafkaSender extends KafkaTemplate<byte[], byte[]> implements KafkaPublisher {
	protected final Logger log;
	protected final ApplicationProperties props;
	/**
	 * Same thread-local as DefaultBlockHoundIntegration.FLAG; each send override sets it to false
	 * and then restores it.
	 */
	protected final ThreadLocal<Boolean> flag;
	protected final ZoneId UTC;

	public DefaultKafkaSender(ApplicationProperties props, ProducerFactory<byte[], byte[]> producerFactory) {
		super(producerFactory);

		log = LoggerFactory.getLogger(getClass());
		flag = DefaultBlockHoundIntegration.FLAG;
		UTC = ZoneId.of("UTC");

		this.props = props;
	}

	@Override
	public CompletableFuture<SendResult<byte[], byte[]>> send(final ProducerRecord<byte[], byte[]> record, final BiConsumer<SendResult<byte[], byte[]>, ? super Throwable> callback) {
		// Captured on the calling thread because the completion callback may run on another
		// thread; the copy can be null when the caller has no MDC.
		final Map<String, String> mdc = MDC.getCopyOfContextMap();

		return DefaultBlockHoundIntegration.allowBlocking(new Function0<CompletableFuture<SendResult<byte[], byte[]>>>() {
			public CompletableFuture<SendResult<byte[], byte[]>> apply() {
				// Goes through the overridden send(record) below, so the flag is also cleared for
				// the actual send.
				CompletableFuture<SendResult<byte[], byte[]>> future = send(record);
				// whenComplete returns a new future that completes with the send's result after
				// the callback has run; if the callback throws after a successful send, that
				// future completes exceptionally instead.
				return future.whenComplete(new BiConsumer<SendResult<byte[], byte[]>, Throwable>() {
					public void accept(SendResult<byte[], byte[]> result, Throwable ex) {
						// The captured copy is passed to PlatformExecutorService.propagete before
						// the caller's callback runs.
						PlatformExecutorService.propagete(mdc);
						try {
							callback.accept(result, ex);
						} finally {
							// MDC is cleared only when a copy was captured; with a null copy, the
							// completing thread's MDC is left as it was.
							if (Objects.nonNull(mdc))
								MDC.clear();
						}
					}
				});
			}
		});
	}

	/**
	 * Saves the flag, sets it to false, delegates to KafkaTemplate and restores the saved value in
	 * finally, so the value comes back even if the send throws. Every send and sendDefault
	 * override below uses the same pattern, and whatever was saved, including null, is put back.
	 */
	@Override
	public CompletableFuture<SendResult<byte[], byte[]>> send(ProducerRecord<byte[], byte[]> record) {
		Boolean toReset = flag.get();
		try {
			flag.set(false);
			return super.send(record);
		} finally {
			flag.set(toReset);
		}
	}

	@Override
	public CompletableFuture<SendResult<byte[], byte[]>> sendDefault(byte[] data) {
		Boolean toReset = flag.get();
		try {
			flag.set(false);
			return super.sendDefault(data);
		} finally {
			flag.set(toReset);
		}
	}

	@Override
	public CompletableFuture<SendResult<byte[], byte[]>> sendDefault(byte[] key, byte[] data) {
		Boolean toReset = flag.get();
		try {
			flag.set(false);
			return super.sendDefault(key, data);
		} finally {
			flag.set(toReset);
		}
	}

	@Override
	public CompletableFuture<SendResult<byte[], byte[]>> sendDefault(Integer partition, byte[] key, byte[] data) {
		Boolean toReset = flag.get();
		try {
			flag.set(false);
			return super.sendDefault(partition, key, data);
		} finally {
			flag.set(toReset);
		}
	}

	@Override
	public CompletableFuture<SendResult<byte[], byte[]>> sendDefault(Integer partition, Long timestamp, byte[] key, byte[] data) {
		Boolean toReset = flag.get();
		try {
			flag.set(false);
			return super.sendDefault(partition, timestamp, key, data);
		} finally {
			flag.set(toReset);
		}
	}

	@Override
	public CompletableFuture<SendResult<byte[], byte[]>> send(String topic, byte[] data) {
		Boolean toReset = flag.get();
		try {
			flag.set(false);
			return super.send(topic, data);
		} finally {
			flag.set(toReset);
		}
	}

	@Override
	public CompletableFuture<SendResult<byte[], byte[]>> send(String topic, byte[] key, byte[] data) {
		Boolean toReset = flag.get();
		try {
			flag.set(false);
			return super.send(topic, key, data);
		} finally {
			flag.set(toReset);
		}
	}

	@Override
	public CompletableFuture<SendResult<byte[], byte[]>> send(String topic, Integer partition, byte[] key, byte[] data) {
		Boolean toReset = flag.get();
		try {
			flag.set(false);
			return super.send(topic, partition, key, data);
		} finally {
			flag.set(toReset);
		}
	}

	@Override
	public CompletableFuture<SendResult<byte[], byte[]>> send(String topic, Integer partition, Long timestamp, byte[] key, byte[] data) {
		Boolean toReset = flag.get();
		try {
			flag.set(false);
			return super.send(topic, partition, timestamp, key, data);
		} finally {
			flag.set(toReset);
		}
	}

	@Override
	public CompletableFuture<SendResult<byte[], byte[]>> send(Message<?> message) {
		Boolean toReset = flag.get();
		try {
			flag.set(false);
			return super.send(message);
		} finally {
			flag.set(toReset);
		}
	}

	/**
	 * Sends nothing when the outcome has no reply or the reply's replyTo header is null or empty.
	 * Otherwise the record goes to the replyTo topic with no explicit partition, the current time
	 * as its timestamp and the outcome's key if present.
	 */
	public void publishReply(TransactionalRequestOutcome outcome) throws Exception {
		ResponseWrapperFacade responseWrapper = outcome.getReply();
		if (Objects.nonNull(responseWrapper)) {
			String replyTo = responseWrapper.headers().getReplyTo();
			if (StringUtils.isNotEmpty(replyTo)) {
				final String typeUrl = responseWrapper.body().getTypeUrl();
				// Used both as the record timestamp and to compute took in the success log, e.g.
				// sent at 1000 ms and acknowledged at 1042 ms gives took=42.
				final long now = System.currentTimeMillis();
				final String messageId = responseWrapper.headers().getMessageId();
				final String status = StringUtils.lowerCase(responseWrapper.status().errorCode().toString()).intern();
				log.debug("about to post {} to {} ...", typeUrl, replyTo);

				// When there is no key and no partition, the producer's partitioner chooses the
				// partition.
				byte[] key = null;
				if (Objects.nonNull(outcome.getKey())) {
					key = outcome.getKey().toByteArray();
				}
				MessageWriter<CloudEventWriter<ProducerRecord<byte[], byte[]>>, ProducerRecord<byte[], byte[]>> messageWriter = KafkaMessageFactory
						.createWriter(replyTo, null, now, key);

				// The reply wrapper is written as a binary-mode CloudEvent: its attributes become
				// record headers and its data becomes the record value.
				ProducerRecord<byte[], byte[]> producerRecord = messageWriter.writeBinary(responseWrapper);
				// Returns as soon as the send is handed off; broker errors are only logged by the
				// callback and never reach the caller of publishReply.
				send(producerRecord, new BiConsumer<SendResult<byte[], byte[]>, Throwable>() {

					public void accept(SendResult<byte[], byte[]> result, Throwable ex) {
						if (Objects.nonNull(ex)) {
							log.error(ex.getMessage(), ex);
						} else {
							RecordMetadata meta = result.getRecordMetadata();
							log.debug(
									"OUT ::: ({}:{}:s-{}) has been accepted by kafka (topic={}:partition={}:offset={},took={})",
									typeUrl,
									messageId,
									status,
									meta.topic(),
									meta.partition(),
									meta.offset(),
									(System.currentTimeMillis() - now));
						}
					}
				});
			}
		}
	}

	/**
	 * Sends one record per notification, in list order, to the given topic; an empty list logs an
	 * empty type list and sends nothing. All notifications share the request's key, so when a key
	 * exists the default partitioner puts them on the same partition.
	 */
	public void publishNotifications(Topic topic, TransactionalRequestOutcome request) throws Exception {
		List<NotificationWrapperFacade> notifications = request.getNotifications();
		List<String> types = notifications.stream().map(NotificationWrapperFacade::body).map(Any::getTypeUrl).collect(Collectors.toList());
		log.debug("about to post {} to {} ...", types, topic.name());
		for (final NotificationWrapperFacade notify : notifications) {
			final String typeUrl = notify.body().getTypeUrl();
			final long now = System.currentTimeMillis();

			// The key bytes are rebuilt for each notification and stay null when the request has
			// no key.
			byte[] key = null;
			if (Objects.nonNull(request.getKey())) {
				key = request.getKey().toByteArray();
			}

			MessageWriter<CloudEventWriter<ProducerRecord<byte[], byte[]>>, ProducerRecord<byte[], byte[]>> messageWriter = KafkaMessageFactory
					.createWriter(topic.name().toString(), null, now, key);

			ProducerRecord<byte[], byte[]> producerRecord = messageWriter.writeBinary(notify);
			send(producerRecord, new BiConsumer<SendResult<byte[], byte[]>, Throwable>() {

				public void accept(SendResult<byte[], byte[]> result, Throwable ex) {
					if (Objects.nonNull(ex)) {
						log.error(ex.getMessage(), ex);
					} else {
						RecordMetadata meta = result.getRecordMetadata();
						log.debug(
								"OUT ::: ({}) has been accepted by kafka (topic={}:partition={}:offset={},took={})",
								typeUrl,
								meta.topic(),
								meta.partition(),
								meta.offset(),
								(System.currentTimeMillis() - now));
					}
				}
			});
		}

	}

	/**
	 * Events are bare Any messages, so each is wrapped in a new CloudEvent before it is sent;
	 * ordering, key handling and logging match publishNotifications.
	 */
	public void publishEvents(Topic topic, TransactionalRequestOutcome request) {
		List<Any> eventStream = request.getEventStream();
		List<String> types = eventStream.stream().map(Any::getTypeUrl).collect(Collectors.toList());
		log.debug("about to post {} to {} ...", types, topic.name());

		for (final Any wrapper : eventStream) {
			final String typeUrl = wrapper.getTypeUrl();
			final long now = System.currentTimeMillis();

			byte[] key = null;
			if (Objects.nonNull(request.getKey())) {
				key = request.getKey().toByteArray();
			}
			// The event source is the configured CLOUD_APP_ID parsed as a URI; URI.create throws
			// IllegalArgumentException for an invalid value, which stops the loop after any
			// earlier events have already been sent.
			CloudEventBuilder eventTemplate = io.cloudevents.core.builder.CloudEventBuilder.v1().withSource(URI.create(props.CLOUD_APP_ID.get()));
			// Each event gets a fresh random id, the Any's type URL as its type and the serialized
			// Any as its data, so two identical events still carry different ids.
			CloudEventBuilder event = eventTemplate
					.newBuilder()
					.withId(PlatformUtil.randomUUID().toString())
					.withType(typeUrl)
					.withData(new CloudEventData() {
						// Serializes the wrapped message only when the writer asks for the data
						// bytes.
						public byte[] toBytes() {
							return wrapper.toByteArray();
						}
					});

			MessageWriter<CloudEventWriter<ProducerRecord<byte[], byte[]>>, ProducerRecord<byte[], byte[]>> messageWriter = KafkaMessageFactory
					.createWriter(topic.name().toString(), null, now, key);
			ProducerRecord<byte[], byte[]> producerRecord = messageWriter.writeBinary(event.build());
			send(producerRecord, new BiConsumer<SendResult<byte[], byte[]>, Throwable>() {

				public void accept(SendResult<byte[], byte[]> result, Throwable ex) {
					if (Objects.nonNull(ex)) {
						log.error(ex.getMessage(), ex);
					} else {
						RecordMetadata meta = result.getRecordMetadata();
						log.debug(
								"OUT ::: ({}) has been accepted by kafka (topic={}:partition={}:offset={},took={})",
								wrapper.getTypeUrl(),
								meta.topic(),
								meta.partition(),
								meta.offset(),
								(System.currentTimeMillis() - now));
					}
				}
			});

		}

	}

}
