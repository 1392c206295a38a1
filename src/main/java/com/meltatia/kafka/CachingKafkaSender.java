/*
 * Sends byte-array Kafka records through one KafkaProducer per topic, created lazily on the first
 * send to that topic and kept in a Guava loading cache. Broker address and credentials come from a
 * KafkaServiceInfo passed to the constructor, or from a lookup under the name "kafka" when the
 * bootstrap is set. The bootstrap must therefore be set before the first send. Each created
 * producer gets client metrics bound to the meter registry, and destroy closes the producers and
 * then those metrics.
 */
package com.meltatia.kafka;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.boot.Bootstrap;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.KafkaServiceInfo;
import com.meltatia.ups.UPSs;

import io.micrometer.core.instrument.binder.kafka.KafkaClientMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.slf4j.MDC;
import org.springframework.beans.factory.DisposableBean;

public class CachingKafkaSender<K, V> extends AbstractBootstrapAware implements DisposableBean {
	/**
	 * Keyed by topic name with no eviction configured, so each producer lives until destroy
	 * removes it.
	 */
	private final LoadingCache<String, KafkaProducer<byte[], byte[]>> cache;
	private KafkaServiceInfo serviceInfo;
	/**
	 * Synchronized because cache loads for different topics may run on different sending threads.
	 */
	private final List<KafkaClientMetrics> producerMetrics = Collections.synchronizedList(new ArrayList<>());

	public CachingKafkaSender() {
		this.cache = CacheBuilder.newBuilder().build(new CacheLoader<String, KafkaProducer<byte[], byte[]>>() {
			@Override
			public KafkaProducer<byte[], byte[]> load(String key) throws Exception {
				logger.debug("creating kafka template for {}", key);
				ApplicationProperties props = bootstrap.props();
				// For example, app id "app" and topic "orders" give client id "app-orders", so
				// each topic's producer is distinguishable in broker and metric names.
				String clientId = String.format("%s-%s", props.CLOUD_APP_ID.get(), key);

				Map<String, Object> cfg = new HashMap<>();
				cfg.put("client.id", clientId);
				cfg.put("bootstrap.servers", String.format("%s:%d", serviceInfo.getHost(), serviceInfo.getPort()));
				cfg.put("acks", props.KAFKA_ACKS.get());
				cfg.put("enable.idempotence", props.KAFKA_IDEMPOTENCE_ENABLE.get());
				cfg.put("max.block.ms", props.KAFKA_MAX_BLOCK.get().toMillis());
				cfg.put("compression.type", props.KAFKA_COMPRESSION_TYPE.get());
				cfg.put("max.request.size", props.KAFKA_RECORD_MAX_REQUEST_SIZE.get());

				// SASL_SSL settings are added only when both user name and password are non-empty.
				// Otherwise no security settings are put into the config.
				if ( StringUtils.isNotEmpty(serviceInfo.getUserName()) && StringUtils.isNotEmpty(serviceInfo.getPassword()) )
					cfg.putAll(KafkaSecurity.saslSsl(serviceInfo, bootstrap.keyStore()));

				ByteArraySerializer serializer = new ByteArraySerializer();
				KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(cfg, serializer, serializer);
				KafkaClientMetrics metrics = new KafkaClientMetrics(producer);
				metrics.bindTo(bootstrap.meterRegistry());
				producerMetrics.add(metrics);
				return producer;
			}
		});
	}

	public CachingKafkaSender(KafkaServiceInfo info) {
		this();
		// Set after the no-arg constructor has built the cache, and before setBootstrap runs, so
		// the later service lookup is skipped.
		this.serviceInfo = Objects.requireNonNull(info);
	}

	@Override
	public void setBootstrap(Bootstrap bootstrap) {
		super.setBootstrap(bootstrap);
		if ( serviceInfo == null )
			serviceInfo = UPSs.findRequiredServiceInfoByName(bootstrap, "kafka");
	}

	public Future<RecordMetadata> send(ProducerRecord<byte[], byte[]> record) {
		// The first send to a topic builds its producer. Any failure while loading surfaces as an
		// unchecked exception from getUnchecked.
		return cache.getUnchecked(record.topic()).send(record);
	}

	public Future<RecordMetadata> send(ProducerRecord<byte[], byte[]> record, Callback callback) {
		// The callback runs on the producer's I/O thread, so the caller's MDC is copied here and
		// installed only for the duration of the callback.
		final Map<String, String> mdc = MDC.getCopyOfContextMap();
		return cache.getUnchecked(record.topic()).send(record, new Callback() {
			@Override
			public void onCompletion(RecordMetadata metadata, Exception exception) {
				try {
					// When the caller had no MDC context, the callback thread's MDC is neither set
					// nor cleared.
					if ( mdc != null )
						MDC.setContextMap(mdc);
					callback.onCompletion(metadata, exception);
				} finally {
					if ( mdc != null )
						MDC.clear();
				}
			}
		});
	}

	@Override
	public void destroy() {
		// Removing through the asMap iterator also removes the entry from the cache, so a send
		// after destroy would load a fresh producer.
		ConcurrentMap<String, KafkaProducer<byte[], byte[]>> m = cache.asMap();
		Iterator<Map.Entry<String, KafkaProducer<byte[], byte[]>>> it = m.entrySet().iterator();

		while ( it.hasNext() ) {
			Map.Entry<String, KafkaProducer<byte[], byte[]>> entry = it.next();
			KafkaProducer<byte[], byte[]> producer = entry.getValue();
			try {
				if ( producer != null )
					producer.close();
			} catch (Exception err) {
				// A failure closing one producer is logged and does not stop the remaining
				// producers from being closed.
				logger.error(err.getMessage(), err);
			}
			it.remove();
		}
		cache.cleanUp();
		// Metrics are closed only after every producer has been closed and removed.
		producerMetrics.forEach(p -> p.close());
	}
}
