/*
 * Builds a Kafka client config map for SASL_SSL with the PLAIN mechanism. The JAAS line is filled
 * from the service's user name and password. Each certificate in the key store is turned into PEM
 * text, and that text becomes the trust store. When the store yields no certificates, the trust
 * store settings are left out and the client keeps its default.
 */
package com.meltatia.kafka;

import com.meltatia.ups.PlainServiceInfo;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.config.SslConfigs;
import org.apache.kafka.common.security.plain.PlainLoginModule;

/**
 * Client settings for SASL over SSL: PLAIN login with the service's credentials, trusting the
 * certificates of the key store (or the JVM's when it holds none).
 */
public final class KafkaSecurity {
	private KafkaSecurity() {}

	public static Map<String, Object> saslSsl(PlainServiceInfo si, KeyStore keyStore) {
		Map<String, Object> cfg = new HashMap<>();
		cfg.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, "SASL_SSL");
		cfg.put(SaslConfigs.SASL_MECHANISM, "PLAIN");
		cfg.put(SaslConfigs.SASL_JAAS_CONFIG, String.format("%s required username=\"%s\" password=\"%s\";",
				PlainLoginModule.class.getName(), si.getUserName(), si.getPassword()));
		try {
			StringBuilder pem = new StringBuilder();
			// An alias that holds no certificate returns null and is skipped.
			for (String alias : Collections.list(keyStore.aliases())) {
				Certificate cert = keyStore.getCertificate(alias);
				if (cert != null)
					pem.append("-----BEGIN CERTIFICATE-----\n")
							.append(Base64.getMimeEncoder().encodeToString(cert.getEncoded()))
							.append("\n-----END CERTIFICATE-----\n");
			}
			if (pem.length() > 0) {
				cfg.put(SslConfigs.SSL_TRUSTSTORE_TYPE_CONFIG, "PEM");
				cfg.put(SslConfigs.SSL_TRUSTSTORE_CERTIFICATES_CONFIG, pem.toString());
			}
		} catch (Exception err) {
			// Key store errors are rethrown as they are, without being declared.
			ExceptionUtils.rethrow(err);
		}
		return cfg;
	}
}
