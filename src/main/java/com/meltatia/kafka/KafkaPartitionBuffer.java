/*
 * Tracks one partition's in-flight records. Each batch is wrapped as work units whose completion
 * callback records the acknowledged offset, and is handed to the stream consumer with a
 * per-partition worker pool. offset is the base that commits are computed from, and offsets holds
 * the acknowledged offsets. offsetToCommit finds where the contiguous run of acknowledged offsets
 * ends, and drain moves the base there after a commit. mutex guards all of this state because
 * acknowledgements arrive from worker threads.
 */
package com.meltatia.kafka;

import static java.lang.String.format;

import com.codahale.metrics.Gauge;
import com.google.common.collect.ImmutableList;
import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.boot.Bootstrap;
import com.meltatia.common.ThrowableAction1;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

import reactor.core.publisher.Flux;

public class KafkaPartitionBuffer extends AbstractBootstrapAware implements ThrowableAction1<List<ConsumerRecord<byte[], byte[]>>> {

	private final Object mutex = new Object();
	private final MutableInt size = new MutableInt();
	private final KafkaWorkerThreadPool worker;
	private final TopicPartition partition;
	private final SortedSet<Long> offsets = new TreeSet<>();
	private final KafkaStreamConsumer stream;

	/**
	 * This stays null until the first record arrives, and the gauge reports null until then.
	 */
	private Long offset;
	private String qname;

	public KafkaPartitionBuffer(KafkaStreamConsumer stream, TopicPartition partition, WorkerFactory factory) {
		worker = new KafkaWorkerThreadPool( partition, factory );
		this.stream = Objects.requireNonNull( stream );
		this.partition = Objects.requireNonNull( partition );
	}

	@Override
	public void setBootstrap(Bootstrap bootstrap) {
		super.setBootstrap( bootstrap );
		worker.setBootstrap( bootstrap );

		// setBootstrap must run before shutdown, which removes the gauge by this name.
		qname = format( "%s-%d-%s-current-offset", partition.topic(), partition.partition(), UUID.randomUUID().toString() );
		bootstrap.metricRegistry().register(qname, new Gauge<Long>() {
			@Override
			public Long getValue() {
				synchronized ( mutex ) {
					return offset;
				}
			}
		});
	}
	@Override
	public void apply(List<ConsumerRecord<byte[], byte[]>> records) throws Exception {
		ImmutableList<KafkaWorkUnit> toAccept  = ImmutableList.of();
		synchronized ( mutex ) {
			ImmutableList.Builder<KafkaWorkUnit> l = ImmutableList.builder();
			for ( ConsumerRecord<byte[], byte[]> record : records ) {
				l.add( new KafkaRecord( record, new Runnable() {
					@Override
					public void run() {
						// This runs on the thread that completes the unit, so it takes the same
						// lock as apply and offsetToCommit.
						synchronized (mutex) {
							offsets.add( record.offset() );
							size.decrement();
							logger.debug( "({}) got ack for {}, qsize={}", partition, record.offset(), size );
						}
					}
				} ) );

				if ( offset == null ) {
					offset = record.offset();
					logger.debug( "setting intial offset of {} to {}", partition, offset );
				}
				// Keeping the lowest offset seen means a record with an earlier offset lowers the
				// base.
				offset = Math.min( offset, record.offset() );
			}
			toAccept = l.build();
			size.add( toAccept.size() );
		}

		if ( !toAccept.isEmpty() ) {
			// The batch is submitted outside the lock, so acknowledgement callbacks, which take
			// the mutex, are not blocked while stream.accept runs.
			Flux<KafkaWorkUnit> flux = Flux.just( toAccept.toArray( new KafkaWorkUnit[records.size()] ) );
			StopWatch stopWatch = StopWatch.createStarted();
			stream.accept( worker, flux );
			stopWatch.stop();
			logger.debug( "submitted new chunk[{}]: took {}", records.size(), stopWatch  );
		}
	}
	public Optional<Long> offsetToCommit() {
		synchronized ( mutex ) {
			if ( !offsets.isEmpty() && offset != null ) {
				// advance past the contiguous run of acknowledged offsets
				for (Long latest = offset;; latest = latest + 1L) {
					if ( !offsets.contains( latest ) ) {
						if ( latest > offset ) {
							logger.debug( "latest offset to commit {}", latest );
							return Optional.of( latest );
						}
						break;
					}
				}

				logger.debug( "offset({}) hasn't change {}", offset, offsets );
			}
			return Optional.empty();
		}
	}
	public void drain(OffsetAndMetadata meta) {
		synchronized ( mutex ) {
			logger.debug( "shifting offset of ({}) to {}", partition, meta.offset() );
			offset = meta.offset();

			// headSet is a live view, so clearing it removes acknowledged offsets below the new
			// base; with base 7, {5, 6, 8} becomes {8}.
			SortedSet<Long> removed = offsets.headSet( offset );
			if ( removed != null && !removed.isEmpty() ) {
				logger.debug( "removing {} from pending list ...", removed );
				removed.clear();
			}
		}
	}
	public int size() {
		synchronized ( mutex ) {
			return size.intValue();
		}
	}

	public Optional<Long> shutdown() {
		worker.destroy();
		Optional<Long> opt = Optional.empty();
		// This lock is the instance monitor, not mutex, which offsetToCommit takes itself; the
		// final offset is read after the pool is destroyed.
		synchronized ( this ) {
			opt = offsetToCommit();
		}
		bootstrap.metricRegistry().remove( qname );
		return opt;
	}

}
