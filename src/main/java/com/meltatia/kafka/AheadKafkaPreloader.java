/*
 * Keeps one KafkaPartitionBuffer per assigned partition and sends each polled batch, split by
 * partition, to that partition's buffer. commitSync asks every buffer where its contiguous run of
 * acknowledged offsets ends, commits those offsets synchronously, then drains each buffer up to
 * what was committed. As a rebalance listener it creates buffers on assignment, and on revocation
 * it shuts them down and makes a final commit. dispose revokes everything, and a gauge reports the
 * pending total across buffers.
 */
package com.meltatia.kafka;

import static java.lang.String.format;

import com.codahale.metrics.Gauge;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapAware;
import com.meltatia.common.ThrowableAction1;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.kafka.clients.consumer.CommitFailedException;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.internals.NoOpConsumerRebalanceListener;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;

public class AheadKafkaPreloader extends NoOpConsumerRebalanceListener implements ThrowableAction1<ConsumerRecords<byte[], byte[]>>, Disposable {

	private final Logger logger = LoggerFactory.getLogger( getClass() );
	/**
	 * Entries are added in onPartitionsAssigned and removed in onPartitionsRevoked, so the keys
	 * follow the current assignment.
	 */
	private final Map<TopicPartition, KafkaPartitionBuffer> buffers = new HashMap<>();

	private final String qname;
	private final Bootstrap bootstrap;
	private final KafkaConsumer<byte[], byte[]> consumer;
	private final WorkerFactory factory;
	private final KafkaStreamConsumer stream;

	public AheadKafkaPreloader(
			Bootstrap bootstrap,
			KafkaConsumer<byte[], byte[]> consumer,
			WorkerFactory factory,
			KafkaStreamConsumer stream,
			Collection<String> topics) throws Exception {

		this.bootstrap = Objects.requireNonNull( bootstrap );
		this.consumer = Objects.requireNonNull( consumer );
		this.factory = Objects.requireNonNull( factory );
		this.stream = Objects.requireNonNull( stream );
		// The random UUID keeps the gauge name unique, so several preloaders on the same topics
		// can register with one metric registry, which rejects duplicate names.
		qname = format( "offset-monitor-%s-%s", String.join( "-", topics ), UUID.randomUUID().toString() );

		this.factory.setBootstrap( bootstrap );
		if ( stream instanceof BootstrapAware )
			( (BootstrapAware) stream ).setBootstrap( bootstrap );

		bootstrap.metricRegistry().register(qname, new Gauge<Integer>() {
			@Override
			public Integer getValue() {
				return size();
			}
		});
	}
	@Override
	public void dispose() {
		try {
			// The keys are copied because onPartitionsRevoked removes entries from buffers while
			// it walks the collection.
			ImmutableList<TopicPartition> copyOf = ImmutableList.copyOf( buffers.keySet() );
			consumer.pause( copyOf );
			onPartitionsRevoked( copyOf );
		}
		finally {
			// This runs even when revocation throws, so the gauge is removed in every case.
			bootstrap.metricRegistry().remove( qname );
		}
	}
	@Override
	public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
		for ( TopicPartition tp : partitions ) {
			// An existing buffer is kept, so a partition assigned again keeps its pending and
			// acknowledged offsets.
			if ( buffers.containsKey( tp ) )
				continue;
			KafkaPartitionBuffer buffer = new KafkaPartitionBuffer( stream, tp, factory );
			buffer.setBootstrap( bootstrap );
			buffers.put( tp, buffer );
		}
	}
	@Override
	public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
		ImmutableMap.Builder<TopicPartition, OffsetAndMetadata> toCommit = ImmutableMap.builder();
		for ( TopicPartition tp : partitions ) {
			// The buffer is removed before committing, so the drain step in the private commitSync
			// finds no buffer for these partitions and skips them.
			KafkaPartitionBuffer buffer = buffers.remove( tp );
			Optional<Long> opt = Optional.empty();
			if ( buffer != null ) {
				try {
					opt = buffer.shutdown();
				}
				catch ( Exception err ) {
					// A failed shutdown is logged and leaves opt empty, so that partition gets no
					// final commit while the others still do.
					logger.error( err.getMessage(), err );
				}
				if ( opt.isPresent() ) {
					String slot = bootstrap.props().CLOUD_APP_INSTANCE_INDEX.get();
					toCommit.put(tp, new OffsetAndMetadata(opt.get(), format( "revoke/%s-at-%d", slot, System.currentTimeMillis() ) ));
				}
			}
		}

		// force final commit
		commitSync( toCommit.build() );
	}
	@Override
	public void apply(ConsumerRecords<byte[], byte[]> records) throws Exception {
		for ( TopicPartition tp : records.partitions() ) {
			KafkaPartitionBuffer buffer = buffers.get( tp );
			List<ConsumerRecord<byte[], byte[]>> l = records.records( tp );
			// Each partition in the batch must already have a buffer from onPartitionsAssigned.
			buffer.apply( l );
		}
	}

	public Set<TopicPartition> partitions() {
		return ImmutableSet.copyOf( buffers.keySet() );
	}
	public int size() {
		int total = 0;
		for ( KafkaPartitionBuffer set : buffers.values() )
			total += set.size();
		return total;
	}
	public void commitSync() {
		ImmutableMap.Builder<TopicPartition, OffsetAndMetadata> toCommit = ImmutableMap.builder();
		for ( Map.Entry<TopicPartition, KafkaPartitionBuffer> entry : buffers.entrySet() ) {
			KafkaPartitionBuffer buffer = entry.getValue();
			// This is empty when nothing past the buffer's base offset has been acknowledged, and
			// that partition is then left out of the commit.
			Optional<Long> opt = buffer.offsetToCommit();
			if ( opt.isPresent() ) {
				String slot = bootstrap.props().CLOUD_APP_INSTANCE_INDEX.get();
				toCommit.put(entry.getKey(), new OffsetAndMetadata(opt.get(), format( "commit/%s-at-%d", slot, System.currentTimeMillis() ) ));
			}
		}

		commitSync( toCommit.build() );
	}

	private void commitSync(ImmutableMap<TopicPartition, OffsetAndMetadata> toCommit) {
		if ( !toCommit.isEmpty() ) {
			try {
				StopWatch stopWatch = StopWatch.createStarted();
				consumer.commitSync( toCommit );
				logger.debug( "commitSync finished: took {}", stopWatch );

				// Each buffer drops its acknowledged offsets below the committed value, and moves
				// its base there, only after the commit succeeds.
				for ( Map.Entry<TopicPartition, OffsetAndMetadata> entry : toCommit.entrySet() ) {
					OffsetAndMetadata offsetMeta = entry.getValue();
					KafkaPartitionBuffer buffer = buffers.get( entry.getKey() );
					if ( buffer != null )
						buffer.drain( offsetMeta );
				}
			}
			catch (WakeupException err) {
				// A wakeup interrupts the blocking commit, so the offsets are recomputed from the
				// buffers and committed again before the exception propagates.
				commitSync(); // commit what is pending before rethrowing
				throw err;
			}
			catch ( CommitFailedException err ) {
				// A rejected commit is only logged, and the buffers are not drained, so the same
				// offsets are offered again on the next commit.
				logger.debug( "commit failure occured", err );
			}
		}
	}
}
