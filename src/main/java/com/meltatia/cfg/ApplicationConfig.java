package com.meltatia.cfg;

import com.netflix.archaius.DefaultPropertyFactory;
import com.netflix.archaius.api.PropertyFactory;
import com.netflix.archaius.config.DefaultSettableConfig;

/**
 * The application's live configuration: a local property set here is seen at once by every
 * property of its factory and by their listeners.
 */
public class ApplicationConfig extends DefaultSettableConfig {
	/**
	 * Built on this config, so the properties made from it follow its changes.
	 */
	private final Factory factory = new Factory();

	/**
	 * A fresh, empty config each time, shared with no other caller.
	 */
	public static ApplicationConfig mock() {
		return new ApplicationConfig();
	}

	public void setLocalProperty(String key, Object value) {
		// The new value is seen at once by properties on this config and their listeners.
		setProperty(key, value);
	}

	public PropertyFactory factory() {
		return factory;
	}

	/**
	 * The factory knows its config, so the properties made from it can hand the config on.
	 */
	class Factory extends DefaultPropertyFactory {
		Factory() {
			super(ApplicationConfig.this);
		}

		/**
		 * ApplicationProperties uses this to reach the config from its factory.
		 */
		ApplicationConfig cfg() {
			return ApplicationConfig.this;
		}
	}
}
