package com.meltatia.ups;

import com.google.common.net.HostAndPort;

/**
 * The "kafka" service: a broker address, with or without credentials.
 */
public class KafkaServiceInfo extends PlainServiceInfo {

	public KafkaServiceInfo(HostAndPort addr) {
		// Without credentials, both user name and password are null.
		this(addr, null, null);
	}

	public KafkaServiceInfo(HostAndPort addr, String userName, String password) {
		// addr must carry a port, because HostAndPort.getPort throws when it has none.
		super("kafka", "kafka", addr.getHost(), addr.getPort(), userName, password);
	}
}
