/*
 * Creates every platform property once from a PropertyFactory. Each Property reads the config
 * live, so a change made through ApplicationConfig shows on the next get() without rebuilding this
 * object. The factory must be an ApplicationConfig.Factory, which is how cfg() reaches the config
 * behind it.
 */
package com.meltatia.cfg;

import com.netflix.archaius.api.Property;
import com.netflix.archaius.api.PropertyFactory;

import java.time.Duration;

/**
 * The typed properties of the platform, each keyed by its own name and live on the config.
 */
public class ApplicationProperties {
	private final PropertyFactory factory;
	private final ApplicationConfig cfg;

	public final Property<Duration> APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT;
	public final Property<Duration> APP_PLATFORM_MAX_IDLE;
	public final Property<Duration> APP_BACKOFF_RETRY_FIRST;
	public final Property<Duration> APP_BACKOFF_RETRY_MAX;
	public final Property<Duration> APP_TIMER_INTERVAL;
	public final Property<Duration> APP_WAIT_FOR_HEALTHCHECKS_TIMEOUT;
	public final Property<Duration> KAFKA_HEARTBEAT_INTERVAL;
	public final Property<Duration> KAFKA_MAX_BLOCK;
	public final Property<Duration> KAFKA_NACK_POLL_INTERVAL;
	public final Property<Duration> KAFKA_POLL_MAX_INTERVAL;
	public final Property<Duration> KAFKA_SESSION_TIMEOUT;

	public final Property<String> CLOUD_APP_ID;
	public final Property<String> CLOUD_APP_INSTANCE_INDEX;
	public final Property<String> KAFKA_ACKS;
	public final Property<String> KAFKA_AUTO_OFFSET_RESET;
	public final Property<String> KAFKA_COMPRESSION_TYPE;

	public final Property<Integer> KAFKA_MIN_WORKERS;
	public final Property<Integer> KAFKA_MAX_WORKERS;
	public final Property<Integer> KAFKA_MAX_WORKERS_QUEUE;
	public final Property<Integer> APP_BACKOFF_RETRY_NUM;
	public final Property<Integer> KAFKA_MAX_POLL_CONCURRENCY;
	public final Property<Integer> KAFKA_POLL_MAX_RECORDS;
	public final Property<Integer> KAFKA_RECORD_MAX_REQUEST_SIZE;

	public final Property<Boolean> APP_BLOCKHOUND_ENABLED;
	public final Property<Boolean> APP_DEV_MODE;
	public final Property<Boolean> KAFKA_IDEMPOTENCE_ENABLE;
	public final Property<Boolean> KAFKA_MIGRATION_ENABLED;
	public final Property<Boolean> KAFKA_SINK_DEAD_LETTER_ENABLED;
	public final Property<Boolean> KAFKA_SPRING_BACK_OFF_ENABLED;

	public ApplicationProperties(PropertyFactory factory) {
		this.factory = factory;
		// A factory of any other kind makes this cast throw ClassCastException.
		this.cfg = ((ApplicationConfig.Factory) factory).cfg();

		APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT = duration("APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT", Duration.ofSeconds(30));
		APP_PLATFORM_MAX_IDLE = duration("APP_PLATFORM_MAX_IDLE", Duration.ofMinutes(1));
		// The first backoff wait; each later wait grows by the multiplier up to
		// APP_BACKOFF_RETRY_MAX (see SimpleBootstrap).
		APP_BACKOFF_RETRY_FIRST = duration("APP_BACKOFF_RETRY_FIRST", Duration.ofMillis(100));
		APP_BACKOFF_RETRY_MAX = duration("APP_BACKOFF_RETRY_MAX", Duration.ofSeconds(10));
		APP_TIMER_INTERVAL = duration("APP_TIMER_INTERVAL", Duration.ofSeconds(30));
		APP_WAIT_FOR_HEALTHCHECKS_TIMEOUT = duration("APP_WAIT_FOR_HEALTHCHECKS_TIMEOUT", Duration.ofSeconds(30));
		KAFKA_HEARTBEAT_INTERVAL = duration("KAFKA_HEARTBEAT_INTERVAL", Duration.ofSeconds(3));
		KAFKA_MAX_BLOCK = duration("KAFKA_MAX_BLOCK", Duration.ofMinutes(1));
		KAFKA_NACK_POLL_INTERVAL = duration("KAFKA_NACK_POLL_INTERVAL", Duration.ofSeconds(10));
		KAFKA_POLL_MAX_INTERVAL = duration("KAFKA_POLL_MAX_INTERVAL", Duration.ofMinutes(5));
		KAFKA_SESSION_TIMEOUT = duration("KAFKA_SESSION_TIMEOUT", Duration.ofSeconds(45));

		// RequestFacadeMapper passes this to URI.create as the source of a request, so the value
		// must parse as a URI; the default "app" parses as a relative one.
		CLOUD_APP_ID = factory.get("CLOUD_APP_ID", String.class).orElse("app");
		CLOUD_APP_INSTANCE_INDEX = factory.get("CLOUD_APP_INSTANCE_INDEX", String.class).orElse("0");
		KAFKA_ACKS = factory.get("KAFKA_ACKS", String.class).orElse("all");
		// Has no default, so get() returns null while the key is unset.
		KAFKA_AUTO_OFFSET_RESET = factory.get("KAFKA_AUTO_OFFSET_RESET", String.class);
		KAFKA_COMPRESSION_TYPE = factory.get("KAFKA_COMPRESSION_TYPE", String.class).orElse("none");

		KAFKA_MIN_WORKERS = factory.get("KAFKA_MIN_WORKERS", Integer.class).orElse(1);
		KAFKA_MAX_WORKERS = factory.get("KAFKA_MAX_WORKERS", Integer.class).orElse(16);
		KAFKA_MAX_WORKERS_QUEUE = factory.get("KAFKA_MAX_WORKERS_QUEUE", Integer.class).orElse(1024);
		// Used as maxAttempts, so it counts the first call: the default of 3 means one call and up
		// to two retries.
		APP_BACKOFF_RETRY_NUM = factory.get("APP_BACKOFF_RETRY_NUM", Integer.class).orElse(3);
		KAFKA_MAX_POLL_CONCURRENCY = factory.get("KAFKA_MAX_POLL_CONCURRENCY", Integer.class).orElse(1);
		KAFKA_POLL_MAX_RECORDS = factory.get("KAFKA_POLL_MAX_RECORDS", Integer.class).orElse(500);
		// 1048576 bytes is 1 MiB.
		KAFKA_RECORD_MAX_REQUEST_SIZE = factory.get("KAFKA_RECORD_MAX_REQUEST_SIZE", Integer.class).orElse(1048576);

		// Checked once, at the start of SimpleBootstrap.run(), so changing it afterwards installs
		// nothing.
		APP_BLOCKHOUND_ENABLED = factory.get("APP_BLOCKHOUND_ENABLED", Boolean.class).orElse(false);
		APP_DEV_MODE = factory.get("APP_DEV_MODE", Boolean.class).orElse(false);
		KAFKA_IDEMPOTENCE_ENABLE = factory.get("KAFKA_IDEMPOTENCE_ENABLE", Boolean.class).orElse(true);
		KAFKA_MIGRATION_ENABLED = factory.get("KAFKA_MIGRATION_ENABLED", Boolean.class).orElse(false);
		KAFKA_SINK_DEAD_LETTER_ENABLED = factory.get("KAFKA_SINK_DEAD_LETTER_ENABLED", Boolean.class).orElse(true);
		KAFKA_SPRING_BACK_OFF_ENABLED = factory.get("KAFKA_SPRING_BACK_OFF_ENABLED", Boolean.class).orElse(true);
	}

	/**
	 * Shared helper for the duration properties: each one falls back to the given default while
	 * its key is unset.
	 */
	private Property<Duration> duration(String key, Duration orElse) {
		return factory.get(key, Duration.class).orElse(orElse);
	}

	public PropertyFactory factory() {
		return factory;
	}

	public ApplicationConfig cfg() {
		return cfg;
	}
}
