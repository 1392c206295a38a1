package com.meltatia.boot;

/**
 * A bean that is handed the running bootstrap before its initialization.
 */
public interface BootstrapAware {
	/**
	 * Called before init callbacks such as afterPropertiesSet, so those callbacks may use the
	 * bootstrap.
	 */
	void setBootstrap(Bootstrap bootstrap);
}
