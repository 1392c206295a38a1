package com.meltatia.kafka;

import akka.actor.typed.ActorRef;
import akka.actor.typed.ActorSystem;
import akka.actor.typed.Behavior;
import akka.actor.typed.javadsl.AbstractBehavior;
import akka.actor.typed.javadsl.ActorContext;
import akka.actor.typed.javadsl.Behaviors;
import akka.actor.typed.javadsl.Receive;
import akka.japi.function.Function;
import akka.japi.function.Function2;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;
import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.MockCloud;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.kafka.consumer.AbstractKafkaConsumerProperties;
import com.meltatia.kafka.consumer.KafkaAcceptorChannel;
import com.meltatia.kafka.consumer.KafkaConsumerProperties;
import com.meltatia.kafka.consumer.KafkaContextWorkerFactory;
import com.meltatia.kafka.consumer.KafkaStreamConsumer;
import com.meltatia.kafka.consumer.KafkaWithMetricsConsumerFactory;
import com.meltatia.kafka.consumer.ManualAcknowledgingKafkaConsumer;
import com.meltatia.kafka.producer.KafkaProducerProperties;
import com.meltatia.kafka.producer.KafkaWithMetricsProducerFactory;
import com.meltatia.ups.KafkaServiceInfo;
import com.meltatia.ups.UPSs;

import io.netty.util.AsciiString;
import io.vavr.CheckedRunnable;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.MicrometerConsumerListener;
import org.springframework.kafka.core.MicrometerProducerListener;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.kafka.support.SendResult;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.util.concurrent.ListenableFutureCallback;

import reactor.core.publisher.Flux;

@Slf4j
public class AkkaToKafkaAcceptorTest {
	@Test
	public void works() throws Throwable {
		// A timestamped name gives each run a topic of its own, so records from an earlier run
		// cannot reach these counters.
		String topic = "topic" + System.currentTimeMillis();
		// One broker with one partition per available processor. The number of partitions also
		// sets how many times each key is sent, through count below.
		EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, false, Runtime.getRuntime().availableProcessors(), topic);
		broker.afterPropertiesSet();
		try {
			int brokerPort = Iterables.getOnlyElement(Arrays.asList(broker.getBrokerAddresses())).getPort();
			int actorsCount = 1024;
			List<String> actorKeys = Lists.newArrayList();
			for (int i = 0; i < actorsCount; i++) {
				// The random part has the same length as the simple class name. The "actors:"
				// prefix stays, because the key string later becomes the child actor name.
				actorKeys.add("actors:" + RandomStringUtils.randomAlphanumeric(getClass().getSimpleName().length()));
			}
			// Each key is sent once per partition. For example, with 1024 keys and 8 partitions,
			// the test sends 8192 records and the latch waits for 8192 replies.
			int count = actorsCount * broker.getPartitionsPerTopic();
			CountDownLatch latch = new CountDownLatch(count);
			// created counts first-seen keys and reused counts repeats. The asserts below rely on
			// created + reused == count.
			AtomicLong created = new AtomicLong();
			AtomicLong reused = new AtomicLong();
			AtomicLong consumerSum = new AtomicLong();
			// This latch is counted down from the batch acknowledgment, not once per record.
			CountDownLatch completed = new CountDownLatch(1);

			ApplicationConfig cfg = MockCloud.newMock().build();
			Bootstrap bootstrap = new SimpleBootstrap(new ApplicationProperties(cfg), AppConfig.class);
			KafkaContextWorkerFactory worker = new KafkaContextWorkerFactory();
			worker.setBootstrap(bootstrap);

			ActorSystem<Command> system = ActorSystem.create(Behaviors.setup((ActorContext<Command> ctx) -> {
				return new KafkaToAkkaDispatcher(ctx, worker, latch, created, reused);
			}), "default");

			// Local properties pass live objects to the Spring context, and AppConfig reads them
			// back through getRawProperty. They must be set before bootstrap.run() starts the
			// consumer.
			cfg.setLocalProperty("test.topic", topic);
			cfg.setLocalProperty("actor-system", system);
			cfg.setLocalProperty("completed", completed);
			cfg.setLocalProperty("consumerSum", consumerSum);
			bootstrap.withKafka(brokerPort);
			bootstrap.run();
			try {

				AtomicLong producerSum = new AtomicLong();
				KafkaServiceInfo si = UPSs.findRequiredServiceInfoByName(bootstrap, "kafka");
				KafkaProducerProperties producerProps = new KafkaProducerProperties(si);
				producerProps.setBootstrap(bootstrap);
				MicrometerProducerListener<byte[], byte[]> metrMicrometerProducerListener = new MicrometerProducerListener<byte[], byte[]>(bootstrap.meterRegistry());
				KafkaWithMetricsProducerFactory producerFactory = new KafkaWithMetricsProducerFactory(producerProps, metrMicrometerProducerListener);
				KafkaTemplate<byte[], byte[]> kafkaTemplate = new KafkaTemplate<>(producerFactory);

				for (int i = 0; i < count; i++) {
					// i % actorsCount cycles through every key the same number of times.
					byte[] key = actorKeys.get(i % actorsCount).getBytes();
					// The value is derived from the key only, so equal keys always carry equal
					// values.
					byte[] value = Hashing.murmur3_128().hashBytes(key).toString().getBytes();
					// The partition is null, so the producer picks it from the key. Every record
					// with the same key lands in the same partition.
					kafkaTemplate.send(new ProducerRecord<>(topic, null, key, value)).addCallback(new ListenableFutureCallback<>() {
						@Override
						public void onSuccess(SendResult<byte[], byte[]> result) {
							// Summing offsets on each side gives a cheap check that every produced
							// record was consumed exactly once.
							producerSum.addAndGet(result.getRecordMetadata().offset());
						}

						@Override
						public void onFailure(Throwable ex) {
							log.error(ex.getMessage(), ex);
						}
					});
				}
				// This waits up to one minute for the first acknowledgment. If that never comes,
				// the assertion fails instead of hanging.
				Assertions.assertTrue(completed.await(1, TimeUnit.MINUTES));
				Assertions.assertEquals(actorsCount, created.get());
				// Every record after the first for a key must reuse the existing child. With 1024
				// keys and 8 partitions, reused must be 8192 - 1024.
				Assertions.assertEquals(actorsCount * broker.getPartitionsPerTopic() - created.get(), reused.get());
				Assertions.assertEquals(producerSum.get(), consumerSum.get());
			}
			finally {
				// The nested finally blocks terminate the actor system even when the bootstrap
				// shutdown throws. The broker is destroyed last.
				try {
					bootstrap.shutdown();
				}
				finally {
					system.terminate();
				}
			}
		}
		finally {
			broker.destroy();
		}
	}

	@Configuration
	public static class AppConfig extends AbstractBootstrapAware {
		@Value("${test.topic}")
		private String topic;

		@Bean
		public MicrometerConsumerListener<byte[], byte[]> consumerMetricsListener() {
			return new MicrometerConsumerListener<byte[], byte[]>(bootstrap.meterRegistry());
		}

		@Bean
		public AbstractKafkaConsumerProperties kafkaProps() {
			KafkaServiceInfo si = UPSs.findRequiredServiceInfoByName(bootstrap, "kafka");
			return new KafkaConsumerProperties(si);
		}

		@Bean
		public ContainerProperties kafkaContainerProps(ManualAcknowledgingKafkaConsumer consumer) {
			ContainerProperties props = new ContainerProperties(topic);
			// MANUAL ack mode means offsets are committed only when the Acknowledgment handed to
			// the listener is called.
			props.setAckMode(ContainerProperties.AckMode.MANUAL);
			props.setMessageListener(consumer);
			return props;
		}

		@Bean
		public KafkaWithMetricsConsumerFactory factory(AbstractKafkaConsumerProperties props, MicrometerConsumerListener<byte[], byte[]> listener) {
			return new KafkaWithMetricsConsumerFactory(props, listener);
		}

		@Bean
		public KafkaContextWorkerFactory contextWorkerFactory() {
			return new KafkaContextWorkerFactory();
		}

		@Bean
		public ManualAcknowledgingKafkaConsumer consumer(KafkaContextWorkerFactory worker) {
			return new ManualAcknowledgingKafkaConsumer(new KafkaStreamConsumer() {
				@Override
				public void accept(Flux<KafkaWorkUnit> flux, Acknowledgment ack, Consumer<?, ?> consumer) {
					flux.collectList().subscribe(new java.util.function.Consumer<List<KafkaWorkUnit>>() {
						@Override
						public void accept(List<KafkaWorkUnit> list) {
							// The actor system and counters are fetched when each batch arrives.
							// The test sets them before the bootstrap runs.
							ActorSystem<Command> system = (ActorSystem<Command>) bootstrap.cfg().getRawProperty("actor-system");
							CountDownLatch completed = (CountDownLatch) bootstrap.cfg().getRawProperty("completed");
							AtomicLong consumerSum = (AtomicLong) bootstrap.cfg().getRawProperty("consumerSum");
							// The wrapped acknowledgment also releases the test's completed latch.
							// The dispatcher calls it once every expected reply has arrived.
							system.tell(new BatchCommand(consumerSum, flux, new Acknowledgment() {
								@Override
								public void acknowledge() {
									ack.acknowledge();
									completed.countDown();
								}
							}));
						}
					});
				}
			});
		}

		@Bean
		public KafkaAcceptorChannel kafkaChannel(KafkaWithMetricsConsumerFactory consumerFactory, ContainerProperties props) {
			// The empty braces create an anonymous subclass of KafkaAcceptorChannel.
			KafkaAcceptorChannel channel = new KafkaAcceptorChannel(consumerFactory, props) { };
			channel.setAutoStartup(true);
			return channel;
		}
	}

	private interface Command {

	}

	@AllArgsConstructor
	private static class BatchCommand implements Command {
		/**
		 * This counter collects the consumed offsets and is compared with producerSum at the end.
		 */
		public AtomicLong offsets;
		public Flux<KafkaWorkUnit> flux;
		public Acknowledgment ack;
	}

	private static class KafkaInbound implements Command {
		public final CountDownLatch latch;
		public final KafkaWorkUnit unit;
		public final KafkaContextWorkerFactory worker;
		public final BatchCommand batch;
		public final ActorRef<Command> replyTo;

		public KafkaInbound(CountDownLatch latch, KafkaWorkUnit unit, KafkaContextWorkerFactory worker, BatchCommand batch, ActorRef<Command> replyTo) {
			this.latch = latch;
			this.unit = unit;
			this.batch = batch;
			this.replyTo = replyTo;
			this.worker = worker;
		}
	}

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
	 * Routes each record to a child actor named after the record key. It also collects the replies
	 * and acknowledges once all expected records are done.
	 */
	private static class KafkaToAkkaDispatcher extends AbstractBehavior<Command> {
		private final KafkaContextWorkerFactory worker;
		private final CountDownLatch latch;
		private final AtomicLong created;
		private final AtomicLong reused;

		public KafkaToAkkaDispatcher(ActorContext<Command> context, KafkaContextWorkerFactory worker, CountDownLatch latch, AtomicLong created, AtomicLong reused) {
			super(context);
			this.worker = worker;
			this.latch = latch;
			this.created = created;
			this.reused = reused;
		}

		@Override
		public Receive<Command> createReceive() {
			return newReceiveBuilder().onMessage(BatchCommand.class, new Function<BatchCommand, Behavior<Command>>() {
				@Override
				public Behavior<Command> apply(BatchCommand batch) throws Exception {
					batch.flux.collectList().subscribe(new java.util.function.Consumer<List<KafkaWorkUnit>>() {
						@Override
						public void accept(List<KafkaWorkUnit> units) {
							for (KafkaWorkUnit unit: units) {
								// A record with a null key is skipped entirely. It gets no reply
								// and never counts the latch down.
								Optional<AsciiString> opt = Objects.isNull(unit.key()) ? Optional.empty() : Optional.of(new AsciiString(unit.key()));
								if (opt.isPresent()) {
									// one child actor per record key, reused for later records with the same key
									AsciiString pk = opt.get();
									// Children are looked up by name, so the key string must
									// remain a valid, unique actor name.
									Optional<ActorRef<Void>> childOpt = getContext().getChild(pk.toString());
									if (childOpt.isPresent()) {
										reused.incrementAndGet();
										ActorRef<Void> ref = childOpt.get();
										// getChild returns an untyped ref. Upcasting to Command
										// works here because every child is spawned below as
										// OneByOne.
										ref.unsafeUpcast().tell(new KafkaInbound(latch, unit, worker, batch, getContext().getSelf()));
									}
									else {
										created.incrementAndGet();
										// The child name is the key, so a later record with that
										// key finds this actor through getChild.
										ActorRef<Command> ref = getContext().spawn(Behaviors.setup((ActorContext<Command> ctx) -> new OneByOne(ctx)), pk.toString());
										ref.tell(new KafkaInbound(latch, unit, worker, batch, getContext().getSelf()));
									}
								}
							}
						}
					});
					return Behaviors.same();
				}
			}).onMessage(ReplyCommand.class, new Function<ReplyCommand, Behavior<Command>>() {
				@Override
				public Behavior<Command> apply(ReplyCommand reply) throws Exception {
					CountDownLatch l = reply.latch;
					BatchCommand batch = reply.batch;
					AtomicLong offsets = batch.offsets;
					Acknowledgment ack = batch.ack;

					// The offset is added before the latch counts down. By the time the count
					// reaches zero, consumerSum holds every offset.
					offsets.addAndGet(reply.offset);
					l.countDown();
					// The latch counts records across all batches. Acknowledgment happens only on
					// the reply that brings it to zero.
					if (l.getCount() == 0) {
						ack.acknowledge();
					}
					return Behaviors.same();
				}
			}).build();
		}
	}

	/**
	 * Handles records for one key. The actual work runs on the worker, and the result returns to
	 * this actor as a message.
	 */
	public static class OneByOne extends AbstractBehavior<Command> {

		public OneByOne(ActorContext<Command> context) {
			super(context);
		}

		@Override
		public Receive<Command> createReceive() {
			return newReceiveBuilder()
			        .onMessage(KafkaInbound.class, (KafkaInbound inbound) -> handleInbound(inbound))
			        .onMessage(PipeCommand.class, (PipeCommand pipe) -> handlePipe(pipe))
			        .build();
		}

		private Behavior<Command> handleInbound(KafkaInbound inbound) {
			CompletableFuture<Long> f = new CompletableFuture<>();
			// pipeToSelf turns completion of the future into a PipeCommand handled on this actor's
			// own thread. On failure, arg is null and the offset passed on is null.
			getContext().pipeToSelf(f, new Function2<Long, Throwable, Command>() {
				@Override
				public Command apply(Long arg, Throwable throwable) throws Exception {
					return new PipeCommand(arg, inbound.latch, inbound.batch, inbound.replyTo);
				}
			});
			// The worker is chosen from the unit. Completion only reports the record offset back
			// through the future.
			inbound.worker.worker(inbound.unit).actor(inbound.unit).submit(new CheckedRunnable() {
				@Override
				public void run() throws Exception {
					f.complete(inbound.unit.offset());
				}
			});
			return Behaviors.same();
		}

		private Behavior<Command> handlePipe(PipeCommand pipe) {
			// The reply goes back to the dispatcher that sent the inbound, carrying the batch so
			// it can ack later.
			pipe.replyTo.tell(new ReplyCommand(pipe.offset, pipe.latch, pipe.batch));
			return Behaviors.same();
		}
	}
}
