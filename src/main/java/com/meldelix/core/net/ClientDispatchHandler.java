package com.meldelix.core.net;

import com.meldelix.core.net.request.BaseRequest;

import java.util.List;

/**
 * A client that owns stored requests. When its queue is run, the requests read back from the
 * database (highest priority first) pass through preQueueDispatch, and the ones it returns that
 * are not cancelled are sent.
 */
public interface ClientDispatchHandler {
	/**
	 * Returning the list unchanged sends every stored request in the order it was read.
	 */
	List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> requests);
}
