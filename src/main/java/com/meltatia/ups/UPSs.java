/*
 * Resolves a service by id from the bootstrap's DynamicCloud and throws NoSuchElementException
 * when none is registered under that id.
 */
package com.meltatia.ups;

import com.meltatia.boot.Bootstrap;

import java.util.NoSuchElementException;

import org.springframework.cloud.DynamicCloud;
import org.springframework.cloud.service.ServiceInfo;

/**
 * Looks up user-provided services by name.
 */
public final class UPSs {
	private UPSs() {}

	public static <T extends ServiceInfo> T findRequiredServiceInfoByName(Bootstrap bootstrap, String name) {
		return findRequiredServiceInfoByName(bootstrap.cloud(), name);
	}

	@SuppressWarnings("unchecked")
	public static <T extends ServiceInfo> T findRequiredServiceInfoByName(DynamicCloud cloud, String name) {
		ServiceInfo info = cloud.getServiceInfo(name);
		if (info == null)
			throw new NoSuchElementException("no service: " + name);
		// The cast is unchecked, so a wrong T shows up only where the caller uses the result, as a
		// ClassCastException.
		return (T) info;
	}
}
