package com.meltatia.ups;

import com.google.common.net.HostAndPort;

/**
 * The "kafka" service: a broker address, without credentials.
 */
public class KafkaServiceInfo extends PlainServiceInfo {

	public KafkaServiceInfo(HostAndPort addr) {
		super("kafka", "kafka", addr.getHost(), addr.getPort(), null, null);
	}
}
