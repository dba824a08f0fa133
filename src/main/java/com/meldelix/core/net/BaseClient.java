package com.meldelix.core.net;

import android.content.Context;

import com.meldelix.core.net.request.BaseRequest;

import java.util.Observable;
import java.util.Observer;

/**
 * Base of the clients that send requests through the ConnectionManager. A client observes the
 * manager's bursts and then runs its queue of stored requests. Only one instance per class may
 * exist, since the manager files stored requests under the class name.
 */
public abstract class BaseClient implements ClientDispatchHandler, Observer {
	/**
	 * The most stored requests sent per burst.
	 */
	private static final int QUEUE_LIMIT = 20;
	protected Context mContext;

	public BaseClient(Context context) {
		mContext = context;
		// Every instance registers, so each one runs its queue on every burst.
		ConnectionManager.INSTANCE.addObserver(this);
	}

	public void addRequestToQueue(BaseRequest<?> request) {
		// The manager sends or stores the request according to isImmediate(); this client is the
		// owner of a stored one.
		ConnectionManager.INSTANCE.executeRequest(request, this);
	}

	/**
	 * A burst: send the stored requests, holding back wifi-only ones while not on wifi.
	 */
	@Override
	public void update(Observable observable, Object data) {
		// At most QUEUE_LIMIT (20) stored requests go per burst; the rest wait for later bursts.
		ConnectionManager.INSTANCE.executeRequestQueue(this, QUEUE_LIMIT, true, System.currentTimeMillis());
	}
}
