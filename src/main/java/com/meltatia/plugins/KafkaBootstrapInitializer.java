/*
 * During Spring Boot bootstrap, and only when Kafka migration is enabled, builds a KafkaAdmin from
 * the service info and key store, derives a NewTopic for each given topic from the configuration
 * stored under that topic's name, and has the broker create or update those topics at once. The
 * admin object is shared with the close listener, which registers it in the real application
 * context once the bootstrap context closes. Topics come from the constructor; the two shorter
 * constructors default them to an empty list or wrap an array.
 */
package com.meltatia.plugins;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.netflix.archaius.api.Config;
import com.meltatia.api.Topic;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.kafka.KafkaSecurity;
import com.meltatia.ups.KafkaServiceInfo;

import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.kafka.clients.admin.NewTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.BootstrapContextClosedEvent;
import org.springframework.boot.BootstrapRegistry;
import org.springframework.boot.BootstrapRegistryInitializer;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.kafka.core.KafkaAdmin;

public class KafkaBootstrapInitializer implements BootstrapRegistryInitializer, Ordered {
	private static final Logger log = LoggerFactory.getLogger( KafkaBootstrapInitializer.class );

	/**
	 * Used only to build SASL/SSL client options when the service info carries credentials.
	 */
	private final KeyStore keyStore;
	private final ApplicationProperties props;
	private final Collection<Topic> topics;
	private final KafkaServiceInfo si;

	public KafkaBootstrapInitializer(KeyStore keyStore, ApplicationProperties props, KafkaServiceInfo si) throws Exception {
		this( keyStore, props, si, Collections.<Topic> emptyList() );
	}
	public KafkaBootstrapInitializer(KeyStore keyStore, ApplicationProperties props, KafkaServiceInfo si, Topic[] topics) throws Exception {
		this( keyStore, props, si, Arrays.asList( topics ));
	}

	public KafkaBootstrapInitializer(KeyStore keyStore, ApplicationProperties props, KafkaServiceInfo si, Collection<Topic> topics) throws Exception {
		this.keyStore = Objects.requireNonNull( keyStore );
		this.props = Objects.requireNonNull( props );
		this.si = Objects.requireNonNull( si );
		this.topics = Objects.requireNonNull( topics );
	}
	@Override
	public int getOrder() {
		return HIGHEST_PRECEDENCE;
	}
	@Override
	public void initialize(BootstrapRegistry registry) {
		// Later truncated to whole seconds for the admin operation timeout, so 90.5 seconds
		// becomes 90.
		final Duration timeout = props.APP_WAIT_FOR_HEALTHCHECKS_TIMEOUT.get();

		final Map<String, Object> opts = new HashMap<>();

		if ( props.KAFKA_MIGRATION_ENABLED.get() ) {
			// Both user name and password must be non-empty; otherwise opts stays empty and the
			// admin connects without security settings.
			if ( StringUtils.isNotEmpty( si.getUserName() ) && StringUtils.isNotEmpty( si.getPassword() )) {
				opts.putAll( KafkaSecurity.saslSsl( si, keyStore ));
			}

			final KafkaAdmin kafkaAdmin = new KafkaAdmin( opts ) {
				@Override
				protected Collection<NewTopic> newTopics() {
					final ImmutableList.Builder<NewTopic> toReturn = ImmutableList.builder();

					for ( Topic it : topics ) {
						final String name = it.name().toString();
						// Holds the properties found under the topic's name as prefix, seen with
						// that prefix removed, so "partitions" and "replication.factor" are
						// matched as bare keys below.
						final Config view = props.cfg().getPrefixedView( name );

						// A topic with no properties is skipped rather than created with broker
						// defaults.
						if ( view.isEmpty() ) {
							log.warn( "will not create topic: {}", name );
							continue;
						}

						// Left empty unless configured, so the broker's defaults apply.
						Optional<Integer> numPartitions = Optional.empty();
						Optional<Short> replicationFactor = Optional.empty();
						final Map<String, String> configs = Maps.newHashMap();

						for ( String key : view.keys() ) {
							String value = view.getRawProperty( key ).toString();
							if ( "partitions".equals( key ) ) {
								numPartitions = Optional.of( view.getInteger( key ));
							} else if ( "replication.factor".equals( key ) ) {
								// isFalse is true only for Boolean.FALSE, so a null dev-mode value
								// also leaves the replication factor to the broker default.
								if ( BooleanUtils.isFalse( props.APP_DEV_MODE.get() )) { // no replication for dev mode
									replicationFactor = Optional.of( view.getInteger( key ).shortValue() );
								}
							} else {
								// Any other key, such as a retention setting, is passed through
								// unchanged as a topic config.
								configs.put( key, value );
							}
						}

						final NewTopic newTopic = new NewTopic( name, numPartitions, replicationFactor ).configs( configs );
						log.info( "about to configure: {}",  newTopic);
						toReturn.add( newTopic );
					}

					return toReturn.build();
				}
			};
			kafkaAdmin.setAutoCreate( true );
			// Existing topics also get their configs updated to match, not just missing ones
			// created.
			kafkaAdmin.setModifyTopicConfigs( true );
			kafkaAdmin.setFatalIfBrokerNotAvailable( true );
			kafkaAdmin.setOperationTimeout( (int) timeout.toSeconds() );
			// Evaluated when the admin connects, producing "host:port" from the service info.
			kafkaAdmin.setBootstrapServersSupplier( new Supplier<String>() {
				@Override
				public String get() {
					return String.format( "%s:%d", si.getHost(), si.getPort() );
				}
			});

			final StopWatch stopWatch = StopWatch.createStarted();
			// Creates or updates the topics right here, during bootstrap, before the application
			// context exists.
			boolean success = kafkaAdmin.initialize();

			// Registered whether or not initialization succeeded, so the admin is always exposed
			// as the "kafka-admin" singleton.
			registry.addCloseListener( new ApplicationListener<BootstrapContextClosedEvent>() {
				@Override
				public void onApplicationEvent(BootstrapContextClosedEvent event) {
					final ConfigurableApplicationContext context = event.getApplicationContext();
					context.getBeanFactory().registerSingleton( "kafka-admin", kafkaAdmin );
				}
			});
			// Timing is logged only on success.
			if ( success ) {
				stopWatch.stop();
				log.info( "completed configuration of topics: {} in: {}", topics.stream().map( Topic::name ).toList(), stopWatch );
			}
		}
	}
}
