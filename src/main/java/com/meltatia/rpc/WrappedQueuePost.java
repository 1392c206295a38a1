package com.meltatia.rpc;

import com.google.common.util.concurrent.ListenableFuture;
import com.meltatia.api.facade.ResponseWrapperFacade;

/**
 * A posted request and the reply to come: the future completes with the reply, or fails with the
 * send's error or a timeout.
 */
public interface WrappedQueuePost extends ListenableFuture<ResponseWrapperFacade> {}
