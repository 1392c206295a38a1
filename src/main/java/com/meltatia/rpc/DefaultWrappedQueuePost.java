package com.meltatia.rpc;

import com.google.common.util.concurrent.ForwardingListenableFuture.SimpleForwardingListenableFuture;
import com.google.common.util.concurrent.ListenableFuture;
import com.meltatia.api.facade.RequestWrapperFacade;
import com.meltatia.api.facade.ResponseWrapperFacade;

/**
 * The future of a posted request's reply; the request itself is not kept.
 */
public class DefaultWrappedQueuePost extends SimpleForwardingListenableFuture<ResponseWrapperFacade> implements WrappedQueuePost {
	/**
	 * Waiting, listening and cancelling all go straight to the given future.
	 */
	public DefaultWrappedQueuePost(ListenableFuture<ResponseWrapperFacade> future, RequestWrapperFacade request) {
		super(future);
	}
}
