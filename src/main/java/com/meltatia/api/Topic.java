package com.meltatia.api;

import com.meltatia.cfg.ApplicationConfig;

import io.netty.util.AsciiString;

/**
 * A named destination of messages, which may put its settings into the config.
 */
public interface Topic {
	AsciiString name();

	/**
	 * Lets the topic put its own settings into the given config.
	 */
	void configure(ApplicationConfig cfg);
}
