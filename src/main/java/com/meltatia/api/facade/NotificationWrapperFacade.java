package com.meltatia.api.facade;

import com.google.protobuf.Message;
import com.meltatia.common.PlatformUtil;

import java.net.URI;

/**
 * A notification: a body under a fresh message id.
 */
public class NotificationWrapperFacade extends CloudEventFacade {

	public NotificationWrapperFacade(URI source, Message body) {
		// Each notification gets a new random id and carries no reply-to or trace id extension.
		super(builder(PlatformUtil.randomUUID().toString(), source, null, null), pack(body));
	}
}
