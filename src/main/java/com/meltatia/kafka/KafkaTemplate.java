/*
 * Hands out one byte-array KafkaProducer per topic, built lazily on the first send or partition
 * lookup from the Kafka service info and application properties. setBootstrap must run before any
 * such call, because the cache loader reads the bootstrap. It also resolves a service named
 * "kafka" when no info was passed to the constructor. preDestroy, also reached through close,
 * closes every cached producer and empties the cache. The callback variant of send carries the
 * caller's MDC over to the completion thread.
 */
package com.meltatia.kafka;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapAware;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.di.PreDestroyable;
import com.meltatia.ups.PlainServiceInfo;
import com.meltatia.ups.UPSs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class KafkaTemplate implements PreDestroyable, BootstrapAware, AutoCloseable {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Keyed by topic name with no eviction, so each distinct topic keeps its own producer until
	 * preDestroy; concurrent first calls for one topic share a single load.
	 */
	private final LoadingCache<String, KafkaProducer<byte[], byte[]>> cache = CacheBuilder.newBuilder().build(new CacheLoader<String, KafkaProducer<byte[], byte[]>>() {
		@Override
		public KafkaProducer<byte[], byte[]> load(String key) throws Exception { // very expensive operation

			logger.debug("creating kafka template for {}", key);

			ApplicationProperties props = bootstrap.props();
			// For example, app id "orders" and topic "events" give the client id "orders-events".
			String clientId = String.format("%s-%s", props.CLOUD_APP_ID.get(), key);

			Map<String, Object> cfg = new HashMap<>();
			cfg.put(ProducerConfig.CLIENT_ID_CONFIG, clientId);
			cfg.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, String.format("%s:%d", serviceInfo.getHost(), serviceInfo.getPort()));
			cfg.put(ProducerConfig.ACKS_CONFIG, props.KAFKA_ACKS.get());
			cfg.put(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, props.KAFKA_IDEMPOTENCE_ENABLE.get());
			cfg.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, props.KAFKA_MAX_BLOCK.get().toMillis());
			cfg.put(ProducerConfig.COMPRESSION_TYPE_CONFIG, props.KAFKA_COMPRESSION_TYPE.get());
			// SASL_SSL settings are added only when both the user name and the password are
			// non-empty; otherwise the producer connects without them.
			if ( StringUtils.isNotEmpty(serviceInfo.getUserName()) && StringUtils.isNotEmpty(serviceInfo.getPassword()) )
				cfg.putAll( KafkaSecurity.saslSsl(serviceInfo, bootstrap.keyStore()) );

			ByteArraySerializer serializer = new ByteArraySerializer();

			return new KafkaProducer<>(cfg, serializer, serializer);
		}
	});
	private PlainServiceInfo serviceInfo;
	private Bootstrap bootstrap;

	public KafkaTemplate() {
	}

	public KafkaTemplate(PlainServiceInfo info) {
		this();
		serviceInfo = Objects.requireNonNull(info);
	}

	@Override
	public void setBootstrap(Bootstrap bootstrap) {
		this.bootstrap = bootstrap;
		// Service info passed to the constructor takes precedence over the bound "kafka" service.
		if ( serviceInfo == null )
			serviceInfo = UPSs.findRequiredServiceInfoByName(bootstrap, "kafka");
	}

	@PreDestroy
	@Override
	public void preDestroy() {
		ConcurrentMap<String, KafkaProducer<byte[], byte[]>> map = cache.asMap();
		// A failing close is logged and the entry is still removed, so one bad producer does not
		// stop the others from closing.
		for (Iterator<Entry<String, KafkaProducer<byte[], byte[]>>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
			Entry<String, KafkaProducer<byte[], byte[]>> entry = iterator.next();
			KafkaProducer<byte[], byte[]> producer = entry.getValue();
			try {
				if ( producer != null )
					producer.close();
			}
			catch (Exception err) {
				logger.error(err.getMessage(), err);
			}
			iterator.remove();
		}
		cache.cleanUp();
	}

	@Override
	public void close() throws Exception {
		preDestroy();
	}
	public Future<RecordMetadata> send(ProducerRecord<byte[], byte[]> record) {
		// getUnchecked rethrows a failure to build the producer as an unchecked exception.
		KafkaProducer<byte[], byte[]> kafkaProducer = cache.getUnchecked(record.topic());
		return kafkaProducer.send(record);
	}
	public Future<RecordMetadata> send(ProducerRecord<byte[], byte[]> record, Callback callback) {
		// Captured on the calling thread because the producer runs the completion callback on its
		// own I/O thread, where this context would otherwise be absent.
		Map<String, String> mdc = MDC.getCopyOfContextMap();
		KafkaProducer<byte[], byte[]> kafkaProducer = cache.getUnchecked(record.topic());

		return kafkaProducer.send(record, new Callback() {
			@Override
			public void onCompletion(RecordMetadata metadata, Exception exception) {
				try {
					if ( mdc != null )
						MDC.setContextMap(mdc);
					callback.onCompletion(metadata, exception);
				}
				finally {
					// Clearing afterwards keeps this context from leaking into later callbacks on
					// that thread; when no context was captured, the thread's MDC is left
					// untouched.
					if ( mdc != null )
						MDC.clear();
				}
			}
		});
	}
	public List<PartitionInfo> partitionsFor(String topic) {
		// Creates and caches a producer for this topic if none exists yet.
		KafkaProducer<byte[], byte[]> kafkaProducer = cache.getUnchecked(topic);
		return kafkaProducer.partitionsFor(topic);
	}

}
