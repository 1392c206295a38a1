package com.meltatia.rpc;

import com.google.common.util.concurrent.ForwardingListenableFuture.SimpleForwardingListenableFuture;
import com.google.common.util.concurrent.ListenableFuture;
import com.meltatia.api.facade.RequestWrapperFacade;
import com.meltatia.api.facade.ResponseWrapperFacade;

/**
 * A posted request with the future of its reply.
 */
public class DefaultWrappedQueuePost extends SimpleForwardingListenableFuture<ResponseWrapperFacade> implements WrappedQueuePost {
	private final RequestWrapperFacade request;

	public DefaultWrappedQueuePost(ListenableFuture<ResponseWrapperFacade> future, RequestWrapperFacade request) {
		super(future);
		this.request = request;
	}

	@Override
	public RequestWrapperFacade request() {
		return request;
	}
}
