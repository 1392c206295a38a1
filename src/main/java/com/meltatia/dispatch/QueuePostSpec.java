package com.meltatia.dispatch;

/**
 * A post for the queue: a request, a notification or an event, each with its topic and its
 * routing key (none lets the broker choose).
 */
public interface QueuePostSpec {}
