/*
 * Spring fills both fields after construction: the context through ApplicationContextAware, and
 * the bootstrap through SimpleBootstrap's post processor.
 */
package com.meltatia.boot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Keeps the bootstrap and the context it runs, so subclasses can look beans up.
 */
public abstract class AbstractBootstrapAware implements BootstrapAware, ApplicationContextAware {
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	protected Bootstrap bootstrap;
	private ApplicationContext context;

	@Override
	public void setBootstrap(Bootstrap bootstrap) {
		this.bootstrap = bootstrap;
	}

	@Override
	public void setApplicationContext(ApplicationContext context) {
		this.context = context;
	}

	/**
	 * Works only after setApplicationContext has run; before that the context is null and this
	 * throws NullPointerException.
	 */
	public <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}
}
