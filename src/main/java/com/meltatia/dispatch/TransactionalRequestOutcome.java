package com.meltatia.dispatch;

import com.google.protobuf.Any;
import com.meltatia.api.facade.NotificationWrapperFacade;
import com.meltatia.api.facade.ResponseWrapperFacade;

import io.netty.util.AsciiString;

import java.util.List;

/**
 * What handling a request gives: the reply (may be null), the key its records go under (may be
 * null), and the notifications and events to publish.
 */
public class TransactionalRequestOutcome {
	private final ResponseWrapperFacade reply;
	private final AsciiString key;
	private final List<NotificationWrapperFacade> notifications;
	private final List<Any> eventStream;

	/**
	 * Nothing is checked or copied: the lists are kept as passed, so a caller that changes them
	 * later also changes this outcome.
	 */
	public TransactionalRequestOutcome(ResponseWrapperFacade reply, AsciiString key, List<NotificationWrapperFacade> notifications, List<Any> eventStream) {
		this.reply = reply;
		this.key = key;
		this.notifications = notifications;
		this.eventStream = eventStream;
	}

	public ResponseWrapperFacade getReply() {
		return reply;
	}

	public AsciiString getKey() {
		return key;
	}

	public List<NotificationWrapperFacade> getNotifications() {
		return notifications;
	}

	public List<Any> getEventStream() {
		return eventStream;
	}
}
