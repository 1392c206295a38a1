package com.meltatia.ups;

import org.springframework.cloud.service.UriBasedServiceInfo;

/**
 * A service bound by host, port and optional credentials.
 */
public class PlainServiceInfo extends UriBasedServiceInfo {

	public PlainServiceInfo(String id, String scheme, String host, int port, String username, String password) {
		// No path is given, so the URI holds only scheme, credentials, host and port.
		super(id, scheme, host, port, username, password, null);
	}
}
