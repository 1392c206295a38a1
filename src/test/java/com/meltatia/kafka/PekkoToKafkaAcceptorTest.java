/*
 * End-to-end test that produces keyed records to an embedded KRaft broker and consumes them
 * through the application's Kafka acceptor channel with manual acknowledgment. Each record is then
 * routed to a Pekko child actor named after its key. Each consumed batch reaches
 * KafkaToPekkoDispatcher as a BatchCommand. The dispatcher spawns or reuses a OneByOne child per
 * key; the child runs the unit on the KafkaContextWorkerFactory worker, pipes the offset back, and
 * the dispatcher sums offsets and counts replies. Shared atomics and latches reach the Spring
 * beans as raw config properties, so they must be set before the bootstrap runs.
 */
package com.meltatia.kafka;

import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.kafka.consumer.AbstractKafkaConsumerProperties;
import com.meltatia.kafka.consumer.KafkaAcceptorChannel;
import com.meltatia.kafka.consumer.KafkaConsumerProperties;
import com.meltatia.kafka.consumer.KafkaContextWorkerFactory;
import com.meltatia.kafka.consumer.KafkaWithMetricsConsumerFactory;
import com.meltatia.kafka.consumer.ManualAcknowledgingKafkaConsumer;
import com.meltatia.kafka.producer.KafkaProducerProperties;
import com.meltatia.kafka.producer.KafkaWithMetricsProducerFactory;
import com.meltatia.ups.KafkaServiceInfo;
import com.meltatia.ups.UPSs;

import io.micrometer.core.instrument.MeterRegistry;
import io.netty.util.AsciiString;

import java.security.KeyStore;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.pekko.actor.typed.ActorRef;
import org.apache.pekko.actor.typed.ActorSystem;
import org.apache.pekko.actor.typed.Behavior;
import org.apache.pekko.actor.typed.javadsl.AbstractBehavior;
import org.apache.pekko.actor.typed.javadsl.ActorContext;
import org.apache.pekko.actor.typed.javadsl.Behaviors;
import org.apache.pekko.actor.typed.javadsl.Receive;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.DynamicCloud;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.MicrometerConsumerListener;
import org.springframework.kafka.core.MicrometerProducerListener;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

import reactor.core.publisher.Flux;

public class PekkoToKafkaAcceptorTest {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Test
	public void works() throws Throwable {
		// The timestamp suffix gives every run a topic of its own.
		String topic = "topic" + System.currentTimeMillis();
		// The topic is created with one partition per available processor, and the record count
		// below scales with that number.
		EmbeddedKafkaBroker broker = new EmbeddedKafkaKraftBroker(1, Runtime.getRuntime().availableProcessors(), topic);
		broker.afterPropertiesSet();
		// Keeps the part after the colon of the broker address, so a value of host:9092 yields
		// 9092; with one broker the property holds a single pair.
		int port = Integer.parseInt(System.getProperty("spring.kafka.bootstrap-servers").split(":")[1]);
		try {
			int actorsCount = 1024;
			List<String> actorKeys = Lists.newArrayList();
			for (int i = 0; i < actorsCount; i++) {
				// The random suffix is as long as the simple class name. The whole key string
				// later becomes a child actor name.
				actorKeys.add("actors:" + RandomStringUtils.randomAlphanumeric(getClass().getSimpleName().length()));
			}
			// Each key is sent once per partition; with 8 partitions that is 8192 records, and the
			// latch needs one reply per record.
			int count = actorsCount * broker.getPartitionsPerTopic();
			CountDownLatch latch = new CountDownLatch(count);
			// created and reused are counted by the dispatcher, and consumerSum collects the
			// offsets carried by replies.
			AtomicLong created = new AtomicLong(), reused = new AtomicLong(), consumerSum = new AtomicLong();
			// Released only by the acknowledgment wrapper built in the consumer bean.
			CountDownLatch completed = new CountDownLatch(1);

			ApplicationConfig cfg = ApplicationConfig.mock();
			ApplicationProperties props = new ApplicationProperties(cfg.factory());
			Bootstrap bootstrap = new SimpleBootstrap(props, AppConfig.class);
			// This worker instance, not the Spring bean, is the one the actors submit to, so it
			// must be initialised here before any batch arrives.
			KafkaContextWorkerFactory worker = new KafkaContextWorkerFactory(props, bootstrap.meterRegistry());
			worker.afterPropertiesSet();
			ActorSystem<Command> system = ActorSystem.create(
					Behaviors.setup(ctx -> new KafkaToPekkoDispatcher(ctx, worker, latch, created, reused)),
					"default");
			// Earliest reset lets the consumer read records produced before it was assigned
			// partitions; otherwise some replies could be missing and the latch would not reach
			// zero.
			cfg.setLocalProperty(props.KAFKA_AUTO_OFFSET_RESET.getKey(), "earliest");
			cfg.setLocalProperty("test.topic", topic);
			// Raw objects are stored so the consumer lambda can fetch them per batch; all of these
			// must be set before run starts the listener.
			cfg.setLocalProperty("actor-system", system);
			cfg.setLocalProperty("completed", completed);
			cfg.setLocalProperty("consumerSum", consumerSum);
			bootstrap.withKafka(port);
			bootstrap.run();
			try {
				AtomicLong producerSum = new AtomicLong();
				// Uses the same "kafka" service info that the consumer properties bean reads.
				KafkaServiceInfo si = UPSs.findRequiredServiceInfoByName(bootstrap.cloud(), "kafka");
				KafkaProducerProperties producerProps = new KafkaProducerProperties(props, bootstrap.keyStore(), si);
				MicrometerProducerListener<byte[], byte[]> metricsProducerListener = new MicrometerProducerListener<>(
						bootstrap.meterRegistry());
				KafkaWithMetricsProducerFactory producerFactory = new KafkaWithMetricsProducerFactory(
						producerProps,
						metricsProducerListener);
				KafkaTemplate<byte[], byte[]> kafkaTemplate = new KafkaTemplate<>(producerFactory);
				for (int i = 0; i < count; i++) {
					// i % actorsCount cycles through the keys, so each key is sent count /
					// actorsCount times. The value is the hex text of the key's murmur3 hash.
					byte[] key = actorKeys.get(i % actorsCount).getBytes();
					byte[] value = Hashing.murmur3_128().hashBytes(key).toString().getBytes();
					// Sends are asynchronous; a failed send is only logged, leaving producerSum
					// short so the offset assertion fails.
					kafkaTemplate
							.send(new ProducerRecord<byte[], byte[]>(topic, null, key, value)).whenComplete((result, ex) -> {
								if (ex != null)
									logger.error(ex.getMessage(), ex);
								else
									producerSum.addAndGet(result.getRecordMetadata().offset());

							});
				}
				// Waits for the acknowledgment that follows the last of count replies.
				Assertions.assertTrue(completed.await(1, TimeUnit.MINUTES));
				Assertions.assertEquals(actorsCount, created.get());
				// Every record after the first for a key reuses that key's child; with 8
				// partitions, 8192 - 1024 = 7168.
				Assertions.assertEquals(actorsCount * broker.getPartitionsPerTopic() - created.get(), reused.get());
				// Each replied record adds its own offset once, so the sums match only when each
				// record was produced and consumed exactly once.
				Assertions.assertEquals(producerSum.get(), consumerSum.get());
				worker.destroy();
			} finally {
				try {
					// The bootstrap stops before the actor system terminates, and the broker is
					// destroyed last of all.
					bootstrap.shutdown();
				} finally {
					system.terminate();
				}
			}
		} finally {
			broker.destroy();
		}
	}

	/**
	 * Spring configuration loaded by SimpleBootstrap; it wires consumer properties, the consumer
	 * factory, container properties and the acceptor channel.
	 */
	@Configuration
	public static class AppConfig {
		/**
		 * Resolved from the test.topic local property set before run.
		 */
		@Value("${test.topic}")
		private String topic;

		@Bean
		public MicrometerConsumerListener<byte[], byte[]> consumerMetricsListener(MeterRegistry meterRegistry) {
			return new MicrometerConsumerListener<>(meterRegistry);
		}

		@Bean
		public AbstractKafkaConsumerProperties kafkaProps(ApplicationProperties props,
				KeyStore keyStore,
				DynamicCloud cloud) {
			KafkaServiceInfo si = UPSs.findRequiredServiceInfoByName(cloud, "kafka");
			return new KafkaConsumerProperties(props, keyStore, si);
		}

		@Bean
		public ContainerProperties kafkaContainerProps(ManualAcknowledgingKafkaConsumer consumer) {
			ContainerProperties props = new ContainerProperties(topic);
			// In MANUAL mode offsets are committed only when acknowledge is called, which here
			// happens from the dispatcher.
			props.setAckMode(ContainerProperties.AckMode.MANUAL);
			props.setMessageListener(consumer);
			return props;
		}

		@Bean
		public KafkaWithMetricsConsumerFactory factory(AbstractKafkaConsumerProperties props,
				MicrometerConsumerListener<byte[], byte[]> listener) {
			return new KafkaWithMetricsConsumerFactory(props, listener);
		}

		@Bean
		public KafkaContextWorkerFactory contextWorkerFactory(ApplicationProperties props, MeterRegistry meterRegistry) {
			return new KafkaContextWorkerFactory(props, meterRegistry);
		}

		@Bean
		@SuppressWarnings("unchecked")
		public ManualAcknowledgingKafkaConsumer consumer(ApplicationConfig cfg, KafkaContextWorkerFactory worker) {
			// Runs once per consumed batch: the batch is collected into a list first, and only
			// then is the BatchCommand sent.
			return new ManualAcknowledgingKafkaConsumer((flux, ack, consumer) -> flux.collectList().subscribe(list -> {
				ActorSystem<Command> system = (ActorSystem<Command>) cfg.getRawProperty("actor-system");
				CountDownLatch completed = (CountDownLatch) cfg.getRawProperty("completed");
				AtomicLong consumerSum = (AtomicLong) cfg.getRawProperty("consumerSum");
				// The Acknowledgment handed over is a wrapper that acknowledges and also releases
				// the completed latch the test waits on.
				system.tell(new BatchCommand(consumerSum, flux, () -> {
					ack.acknowledge();
					completed.countDown();
				}));
			}));
		}

		@Bean
		public KafkaAcceptorChannel kafkaChannel(ApplicationProperties props,
				KafkaWithMetricsConsumerFactory consumerFactory,
				ContainerProperties cfg) {
			KafkaAcceptorChannel channel = new KafkaAcceptorChannel(props, consumerFactory, cfg) {};
			// With auto start-up the container begins consuming as soon as the context is running.
			channel.setAutoStartup(true);
			return channel;
		}

	}

	/**
	 * Common message type accepted by both the dispatcher and its children.
	 */
	private static interface Command {}

	/**
	 * One consumed batch; offsets is the shared consumerSum and ack is the wrapper from the
	 * consumer bean.
	 */
	private static class BatchCommand implements Command {
		public AtomicLong offsets;
		public Flux<KafkaWorkUnit> flux;
		public Acknowledgment ack;

		public BatchCommand(AtomicLong offsets, Flux<KafkaWorkUnit> flux, Acknowledgment ack) {
			this.offsets = offsets;
			this.flux = flux;
			this.ack = ack;
		}
	}

	/**
	 * Per-record message from dispatcher to child; replyTo is the dispatcher, which receives the
	 * ReplyCommand.
	 */
	private static class KafkaInbound implements Command {
		public final CountDownLatch latch;
		public final KafkaWorkUnit unit;
		public final KafkaContextWorkerFactory worker;
		public final BatchCommand batch;
		public final ActorRef<Command> replyTo;

		public KafkaInbound(CountDownLatch latch,
				KafkaWorkUnit unit,
				KafkaContextWorkerFactory worker,
				BatchCommand batch,
				ActorRef<Command> replyTo) {
			this.latch = latch;
			this.unit = unit;
			this.batch = batch;
			this.replyTo = replyTo;
			this.worker = worker;
		}
	}

	/**
	 * Self-message a child gets when its future finishes; offset is the future's value, and the
	 * throwable is not kept.
	 */
	private static class PipeCommand implements Command {
		public final Long offset;
		public final CountDownLatch latch;
		public final BatchCommand batch;
		public final ActorRef<Command> replyTo;

		public PipeCommand(Long offset, CountDownLatch latch, BatchCommand batch, ActorRef<Command> replyTo) {
			this.latch = latch;
			this.offset = offset;
			this.batch = batch;
			this.replyTo = replyTo;
		}
	}

	/**
	 * Child-to-dispatcher reply carrying one record's offset.
	 */
	private static class ReplyCommand implements Command {
		public Long offset;
		public final CountDownLatch latch;
		public final BatchCommand batch;

		public ReplyCommand(Long offset, CountDownLatch latch, BatchCommand batch) {
			this.offset = offset;
			this.latch = latch;
			this.batch = batch;
		}
	}

	/**
	 * Root behaviour of the actor system: fans batches out to per-key children and tallies their
	 * replies.
	 */
	private static class KafkaToPekkoDispatcher extends AbstractBehavior<Command> {

		private final KafkaContextWorkerFactory worker;
		private final CountDownLatch latch;
		private final AtomicLong created, reused;

		public KafkaToPekkoDispatcher(ActorContext<Command> context,
				KafkaContextWorkerFactory worker,
				CountDownLatch latch,
				AtomicLong created,
				AtomicLong reused) {
			super(context);
			this.worker = worker;
			this.latch = latch;
			this.created = created;
			this.reused = reused;
		}

		@Override
		public Receive<Command> createReceive() {
			return newReceiveBuilder()
					.onMessage(BatchCommand.class, batch -> {
						// materialise flux as list
						batch.flux.collectList().subscribe(units -> {
							for (KafkaWorkUnit unit : units) {
								Optional<AsciiString> opt = Objects.isNull(unit.key())
										? Optional.empty()
										: Optional.of(new AsciiString(unit.key()));
								if (opt.isPresent()) {
									// one child actor per key, reused when it already exists
									AsciiString pk = opt.get();
									// Children are named by the key string, so the name lookup
									// decides between creating and reusing a child.
									Optional<ActorRef<Void>> childOpt = getContext().getChild(pk.toString());
									if (childOpt.isPresent()) {
										reused.incrementAndGet();
										ActorRef<Void> ref = childOpt.get();
										// getChild returns an ActorRef<Void>; the upcast lets a
										// Command be sent, which works because every child is a
										// OneByOne.
										ref.unsafeUpcast().tell(new KafkaInbound(latch, unit, worker, batch, getContext().getSelf()));
									} else {
										created.incrementAndGet();
										// First record seen for this key: the child is spawned
										// under the key's name and receives the record right away.
										ActorRef<Command> ref = getContext().spawn(Behaviors.setup(OneByOne::new), pk.toString());
										ref.tell(new KafkaInbound(latch, unit, worker, batch, getContext().getSelf()));
									}
								}
							}
						});
						return Behaviors.same();
					})
					.onMessage(ReplyCommand.class, reply -> {
						// accumulate the offset and acknowledge once every unit has replied
						CountDownLatch l = reply.latch;
						BatchCommand batch = reply.batch;
						AtomicLong offsets = batch.offsets;
						Acknowledgment ack = batch.ack;
						offsets.addAndGet(reply.offset);
						l.countDown();
						if (l.getCount() == 0) {
							ack.acknowledge();
						}
						return Behaviors.same();
					})
					.build();
		}

	}

	/**
	 * Child behaviour, one per key, which hands each record to the worker and relays its offset.
	 */
	public static class OneByOne extends AbstractBehavior<Command> {

		public OneByOne(ActorContext<Command> context) {
			super(context);
		}

		@Override
		public Receive<Command> createReceive() {
			return newReceiveBuilder()
					.onMessage(KafkaInbound.class, inbound -> handleInbound(inbound))
					.onMessage(PipeCommand.class, pipe -> handlePipe(pipe))
					.build();
		}

		private Behavior<Command> handleInbound(KafkaInbound inbound) {
			// Completed by the worker task. pipeToSelf turns the completion into a PipeCommand in
			// this actor's mailbox, so the reply is sent from the actor rather than from the
			// worker thread.
			CompletableFuture<Long> f = new CompletableFuture<>();

			getContext().pipeToSelf(
					f,
					(arg, throwable) -> new PipeCommand(
							arg,
							inbound.latch,
							inbound.batch,
							inbound.replyTo));

			KafkaContextWorkerFactory worker = inbound.worker;
			KafkaWorkUnit unit = inbound.unit;
			// The worker chosen for the unit runs the task, which completes the future with the
			// unit's own offset.
			worker.worker(unit).actor(unit).submit(() -> f.complete(inbound.unit.offset()));

			return Behaviors.same();
		}

		private Behavior<Command> handlePipe(PipeCommand pipe) {
			// Relays the offset, latch and batch to the dispatcher for counting.
			pipe.replyTo.tell(new ReplyCommand(pipe.offset, pipe.latch, pipe.batch));
			return Behaviors.same();
		}

	}
}
