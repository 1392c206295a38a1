package org.springframework.cloud;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.cloud.service.ServiceInfo;

/**
 * The services known at run time, by id; a service can be added while the application runs.
 */
public class DynamicCloud {
	/**
	 * A concurrent map lets services be added while other threads are looking them up.
	 */
	private final Map<String, ServiceInfo> services = new ConcurrentHashMap<>();

	public void addServiceInfo(ServiceInfo info) {
		// A second service with the same id replaces the first.
		services.put(info.getId(), info);
	}

	public ServiceInfo getServiceInfo(String id) {
		return services.get(id);
	}
}
