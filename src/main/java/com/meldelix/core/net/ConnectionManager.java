package com.meldelix.core.net;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.meldelix.core.net.dao.DaoMaster;
import com.meldelix.core.net.dao.DaoSession;
import com.meldelix.core.net.dao.Request;
import com.meldelix.core.net.dao.RequestDao;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.util.Log;
import com.meldelix.lh.CurlHttpClient;

import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * The ConnectionManager keeps track of the current network 
 * connection and active requests in order to provide an interface for clients
 * to submit requests for further processing.
 * 
 * Note: If this Connection Manager is used for non-immediate requests,
 * a call to init(Context) is required.
 * 
 * Usage:
 * 	ConnectionManager.INSTANCE.init(context);
 *  ConnectionManager.INSTANCE.setBurstTimer(<< burst interval >>);
 *  ConnectionManager.INSTANCE.addObserver(this);
 *  
 *
 */
public class ConnectionManager extends Observable {
	private static final String LOG_TAG = "ConnectionManager";
	/**
	 * The modifier used to calculate the minimum 'created' timestamp
	 * (soft buffer) when verifying the age of non-wifi requests when wifi-only
	 * is specified.
	 */
	private static final long WIFI_BUFFER_MODIFIER = 86400000; // one day
	/**
	 * The name of the background thread used to persist requests.
	 */
	private static final String DB_THREAD_NAME = "znet_thread";
	/**
	 * The fixed size of the ad-hoc executor thread pool,
	 * used to process immediate requests.
	 */
	private static final int IMMEDIATE_POOL_SIZE = 2;
	/**
	 * The fixed size of the buffered executor thread pool,
	 * used to process non-immediate requests when a dispatcher queue is processed.
	 */
	private static final int NON_IMMEDIATE_POOL_SIZE = 3;
	/**
	 * The interval (in ms) at which observers should be
	 * notified to process their queues in piggy-back fashion.
	 */
	private static long BURST_INTERVAL = 2 * 60000;
	private static int SOCKET_TIMEOUT = 30 * 1000;
	private static int CONNECTION_TIMEOUT = 10 * 1000;
	private static int WIFI_ONLY_BUFFER = 1; // one day default
	public static final ConnectionManager INSTANCE = new ConnectionManager();
	/**
	 * Queue for futures submitted to thread pool.
	 * Only cache futures that represent non-immediate tasks,
	 * tasks are removed once they have completed.
	 */
	private RequestQueue<RequestTask> mQueue = new RequestQueue<RequestTask>();
	private ExecutorService mImmediateExecutor;
	private ExecutorService mNonImmediateExecutor;
	private Handler mBackgroundHandler;
	/**
	 * Timer and TimerTask utilized to monitor if burst
	 * observers should notified in order to process the request
	 * queue in piggy-back fashion.
	 */
	private Timer mBurstTimer;
	private Context mContext;
	private List<String> mUniqueClientNames;
	/**
	 * Ad-hoc client object use to own "invalid" requests, ie: a
	 * calling client supplied a null reference.
	 */
	private UnknownClientOwner mUnknownClientOwner;

	/**
	 * The request queue is used to cache futures and/or tasks
	 * when a client submits non-immediate requests, hence supporting
	 * the ability to cancel a non-immediate request while it is
	 * in the queue.
	 *
	 * @param <T> The type of the queued elements
	 */
	public class RequestQueue<T> {
		private List<T> mQueue;
		public RequestQueue() {
			mQueue = new ArrayList<T>();
		}
		public void add(T object) {
			synchronized (ConnectionManager.this) {
				mQueue.add(object);
			}
		}
		public boolean isEmpty() {
			synchronized (ConnectionManager.this) {
				return mQueue.isEmpty();
			}
		}
		/**
		 * The size is read under the lock, but the follow-up runs outside it. This keeps DAO
		 * access and observer notification out of the monitor. When the queue empties and rows
		 * still wait in the database, observers are notified at once so they can drain them.
		 * Otherwise the burst timer restarts.
		 */
		public void remove(T object) {
			int size = 0;
			synchronized(ConnectionManager.this) {
				mQueue.remove(object);
				size = mQueue.size();
			}
			if (size == 0) {
				if (DBHelper.INSTANCE.isInitialized()) {
					if (DBHelper.INSTANCE.getRequestDao().count() > 0) {
						notifyStateChange();
					} else {
						restartBurstTimer();
					}
				} else {
					restartBurstTimer();
				}
			}
		}
	}

	/**
	 * Empty client implementation that serves as a placeholder
	 * for a request. If a request is supplied within an invalid
	 * or null client, this object is used.
	 */
	private class UnknownClientOwner extends BaseClient {
		public UnknownClientOwner(Context context) {
			super(context);
		}
		public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> requests) {
			return requests;
		}
	}

	/**
	 * The request task is derived from FutureTask and represents 
	 * a very basic structure that encapsulates a Runnable
	 * task which executes the request. When a request is made of type
	 * non-immediate, this future is cached to a private collection,
	 * providing the ability to cancel the request while it is still in the queue.
	 * 
	 * Note that cancel() should prove successful, as long as
	 * the request is still pending in the executor queue. If
	 * the thread pool has already started to execute the request
	 * cancel() will return false, and the request will
	 * continue to completion.
	 *
	 */
	private class RequestTask extends FutureTask<Void> {
		private BaseRequest<?> mRequest;

		/**
		 * A fresh HttpClient is built per execution, on the executor thread rather than the
		 * caller's thread.
		 */
		public RequestTask(final BaseRequest<?> request) {
			super(new Runnable() {
				@Override
				public void run() {
					request.execute(buildClient());
				}
			}, null);
			mRequest = request;
			// Registration happens in the constructor, so every non-immediate task is tracked from
			// creation until done() or cancel() removes it. Immediate tasks are never queued.
			if (!mRequest.isImmediate()) {
				mQueue.add(this);
			}
		}

		@Override
		public boolean cancel(boolean ignoredInterruptFlag) {
			boolean res = super.cancel(false);
			if (res) {
				dropRequestFromDB();
				mRequest.cancel();
				mQueue.remove(this);
			}
			return res;
		}

		/**
		 * Deletion needs an initialized DB, a non-immediate request, and a tracking id of 0 or
		 * more. This leaves requests never read back from the database untouched.
		 */
		private void dropRequestFromDB() {
			if (DBHelper.INSTANCE.isInitialized() && !mRequest.isImmediate()
					&& mRequest.getTrackingId() >= 0) {
				DBHelper.INSTANCE.getRequestDao().deleteByKey(mRequest.getTrackingId());
			}
		}

		@Override
		protected void done() {
			if (!isCancelled()) {
				// purge request from db
				dropRequestFromDB();
				// execute post processing callback
				mRequest.onPostExecute();
				// remove from queue
				mQueue.remove(this);
			}
		}
	}

	/**
	 * Enum that is utilized as utility class for database helper utilities
	 * 
	 *
	 */
	private static enum DBHelper {
		INSTANCE;
		private static final String DB_NAME = "meldelix-request-db";
		private boolean mIsInitialized = false;
		private SQLiteDatabase mDb;
		private DaoSession mSession;
		private RequestDao mRequestDao;
		
		public void init(Context context) {
			if (context != null) {
				try {
					// Any failure here is only logged, and mIsInitialized stays false. Callers
					// must check isInitialized() before calling getRequestDao().
					DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), DB_NAME, null);
					mDb = helper.getWritableDatabase();
					DaoMaster daoMaster = new DaoMaster(mDb);
					mSession = daoMaster.newSession();
					mRequestDao = mSession.getRequestDao();
					mIsInitialized = true;
				} catch (Exception e) {
					Log.e(LOG_TAG, e.getMessage());
				}
			} else {
				Log.e(LOG_TAG, "Could not init DB helper, context is null");
			}
		}

		/**
		 * mIsInitialized is cleared even when the database was never opened, so isInitialized()
		 * stays false after close.
		 */
		public void close() {
			if (mDb != null && mDb.isOpen()) {
				mRequestDao = null;
				mSession.clear();
				mSession = null;
				mDb.close();
				mDb = null;
			}
			mIsInitialized = false;
		}

		public boolean isInitialized() {
			return mIsInitialized;
		}

		public RequestDao getRequestDao() {
			return mRequestDao;
		}
	}

	private ConnectionManager() {
		mUniqueClientNames = new ArrayList<String>();
		// The burst timer starts at construction, before init(). Until init() runs, remove()
		// always restarts the timer rather than counting rows.
		restartBurstTimer();
		mImmediateExecutor = Executors.newFixedThreadPool(IMMEDIATE_POOL_SIZE);
		mNonImmediateExecutor = Executors.newFixedThreadPool(NON_IMMEDIATE_POOL_SIZE);
		// init background thread
		HandlerThread thread = new HandlerThread(DB_THREAD_NAME);
		thread.start();
		mBackgroundHandler = new Handler(thread.getLooper());
	}

	/**
	 * The connection manager requires a valid SQLite database reference in order to persist non-immediate
	 * requests and to run the request queues for any dispatchers. While this init() call is not required
	 * if the caller will only be executing immediate requests, a call to init() is still necessary in order
	 * to obtain a valid context that can then be used to obtain the device's ConnectivityManager.
	 *
	 * @param context Any context; its application context is kept
	 */
	synchronized public void init(Context context) {
		if (context != null) {
			// Once the database is initialized, later calls are no-ops, including ones with a
			// different context. If the database init fails, mContext is still set, and a later
			// call retries.
			if (!DBHelper.INSTANCE.isInitialized()) {
				mContext = context.getApplicationContext();
				DBHelper.INSTANCE.init(mContext);
				mUnknownClientOwner = new UnknownClientOwner(mContext);
			}
		}
	}
	@Override
	synchronized public void addObserver(Observer observer) {
		// Uniqueness is per observer class, not per instance. A second instance of the same class
		// throws. This matches the class-name client ids used for persisted rows.
		String key = observer.getClass().getName();
		if (mUniqueClientNames.contains(key)) {
			throw new UnsupportedOperationException("Observer has already been added on connection manager");
		} else {
			mUniqueClientNames.add(key);
			super.addObserver(observer);
		}
	}
	@Override
	synchronized public void deleteObserver(Observer observer) {
		mUniqueClientNames.remove(observer.getClass().getName());
		super.deleteObserver(observer);
	}
	@Override
	synchronized public void deleteObservers() {
		mUniqueClientNames.clear();
		super.deleteObservers();
	}
	/**
	 * Sets the age (in days) after which wifi-only requests may also be
	 * sent when the current network is not wifi.
	 * 
	 * If the supplied value exceeds 0, it will 
	 * become the new buffer value.
	 * @param days The buffer in days
	 */
	public void setWifiOnlyBuffer(int days) {
		// Zero or negative values are rejected and the previous buffer is kept. The value is
		// static, so it is shared by every caller.
		if (days > 0) {
			WIFI_ONLY_BUFFER = days;
		} else {
			Log.w(LOG_TAG, "Unable to alter wifi buffer, supplied value is 0 or less");
		}
	}
	private HttpClient buildClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
		HttpClient client = new CurlHttpClient(manager, params);
		return client;
	}
	private boolean hasActiveNetwork() {
		boolean ok = true;
		// Without init(), there is no context, so this reports no network and immediate requests
		// fail with error 600.
		if (getNetworkInfo() == null) {
			ok = false;
		}
		return ok;
	}
	private NetworkInfo getNetworkInfo() {
		NetworkInfo info = null;
		if (mContext == null) {
			Log.w(LOG_TAG, "Active network is missing a valid context, will always fail");
		} else {
			ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			info = manager.getActiveNetworkInfo();
		}
		return info;
	}
	private NetworkInfo getNetworkInfoByType(int type) {
		NetworkInfo info = null;
		if (mContext == null) {
			Log.w(LOG_TAG, "Active network is missing a valid context, will always fail");
		} else {
			ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			info = manager.getNetworkInfo(type);
		}
		return info;
	}
	/**
	 * Executes a request if the executing client is currently connected to a network.
	 * 
	 * If the supplied request is immediate, the request is immediately submitted (via the
	 * thread pool executor), and a piggy-back burst is sent to the observing clients.
	 * 
	 * If the supplied request is not immediate, the connection manager will save the request
	 * in the local database, to be processed later with the owning client's request queue.
	 * 
	 * Carefully utilize request without passing a client owner object that implements BaseClient
	 * 
	 * @param request The request which should be processed
	 * @param client The client owning the request, may be null
	 */
	public void executeRequest(final BaseRequest<?> request, final ClientDispatchHandler client) {
		// verify the request has not been cancelled
		if (!request.isCancelled()) {
			// determine if the request is immediate
			if (request.isImmediate()) {
				// execute immediate
				if (hasActiveNetwork()) {
					// execute this request in piggy-back mode, process any active
					// queues for requests of type non-immediate
					mBackgroundHandler.post(new Runnable() {
						@Override
						public void run() {
							sendPiggyBackBurst(client);
						}
					});
					mImmediateExecutor.execute(new RequestTask(request));
				} else {
					// With no active network, the immediate request is marked with error 600, its
					// listener hears that error, and it is cancelled instead of being queued.
					request.setError(BaseRequest.ERROR_NO_RESPONSE, "No active network");
					request.onPostExecute();
					request.cancel();
				}
			} else {
				// persist request for later device wake up
				if (DBHelper.INSTANCE.isInitialized()) {
					mBackgroundHandler.post(new Runnable() {
						@Override
						public void run() {

							ByteArrayOutputStream stream = null;
							ObjectOutputStream oos = null;
							try {
								stream = new ByteArrayOutputStream();
								oos = new ObjectOutputStream(stream);
								oos.writeObject(request);
								// Rows are keyed by the owner's class name. A null client is filed
								// under UnknownClientOwner, so only a dispatcher of that class
								// will read them back.
								String clientId = null;
								if (client == null) {
									clientId = mUnknownClientOwner.getClass().getName();
								} else {
									clientId = client.getClass().getName();
								}
								// A null id lets the DAO assign the row key. The created time is
								// wall-clock ms, which the wifi-only age check compares against.
								Request req = new Request(
										null,
										clientId,
										stream.toByteArray(),
										request.getPriority().ordinal(),
										request.isWifiOnly(),
										System.currentTimeMillis());
								DBHelper.INSTANCE.getRequestDao().insert(req);
								Log.i(LOG_TAG, "Storing non-immediate request for client: " + clientId);
							} catch (IOException e) {
								Log.e(LOG_TAG, "IO Exception writing object to stream: " + e.toString());
							} catch (SQLiteDiskIOException e) {
								Log.e(LOG_TAG, "Disk IO Exception writing object to stream: " + e.toString());
							} finally {
								try {
									if (oos != null) {
										oos.close();
									}
								} catch (IOException e) {
									Log.e(LOG_TAG, "IO Exception closing object stream: " + e.getMessage());
								}
							}
						}
					});
				} else {
					Log.e(LOG_TAG, "Unable to persist non-immediate request, connection manager requires init()");
				}
			}
		}
	}

	/**
	 * Notify any other listening clients that a "burst" has occurred.
	 * 
	 * The burst is a mechanism that allows for other clients implementing
	 * BaseClient to process any enqueued non-immediate requests in a piggy back
	 * fashion, in order to preserve network usage.
	 * 
	 * In order for a client to make use of this check, it must create an singleton
	 * instance to the class and register the object for client callbacks.
	 * 
	 * Note this call (executed on the background thread) will then notify all clients
	 * observers, so that they could process their logical queue
	 * 
	 * @param client The client who originally initiated a request.
	 */
	synchronized private void sendPiggyBackBurst(ClientDispatchHandler client) {
		// notify any burst observers that they should request their internal task queues
		if (mBurstTimer != null) {
			notifyStateChange();

			Log.i(LOG_TAG, "Notifying observers of piggy-back burst from: " + (client == null
					? "ad-hoc immediate request" : client.getClass().getName()));
		}
		// afterwards, cancel the burst timer.
		cancelBurstTimer();
	}

	synchronized private void notifyStateChange() {
		setChanged();
		notifyObservers();
	}

	/**
	 * Returns the number of requests where the supplied clientId
	 * equals the clientId column supplied on a request.
	 *
	 * This method should return 0 if no requests could be matched
	 * with the supplied clientId, or if the connection manager is
	 * not initialized.
	 *
	 * @param clientId A unique identifier of type string. In most cases, clientId should
	 *                 be utilizing the name of a calling client via clientObject.getClass().getName()
	 * @return The number of stored requests for the client
	 */
	public int getRequestCount(String clientId) {
		// This returns 0 when the manager is not initialized or clientId is null. Otherwise it
		// loads all matching rows just to count them.
		int count = 0;
		if (DBHelper.INSTANCE.isInitialized() && clientId != null) {
			count = DBHelper.INSTANCE.getRequestDao().queryBuilder()
					.where(RequestDao.Properties.ClientId.eq(clientId))
					.list().size();
		}
		return count;
	}

	/**
	 * Removes the supplied request at row id from the local database.
	 * Verifies the connection manager is initialized, and checks
	 * that trackingId >= 0 before performing a delete call.
	 * @param trackingId Row id of the request to remove
	 */
	public void dropRequestFromDB(long trackingId) {
		// purge request from db
		if (DBHelper.INSTANCE.isInitialized() && trackingId >= 0) {
			try {
				DBHelper.INSTANCE.getRequestDao().deleteByKey(trackingId);
			} catch (SQLiteDiskIOException e) {
				Log.e(LOG_TAG, "Disk IO Exception deleting request from disk: " + e.toString());
			}
		}
	}

	/**
	 * The dispatch client can initiate (on a piggy-back burst), an execution of its respective
	 * request queue.
	 *
	 * @param limit The SQL query fetch limit
	 */
	public void executeRequestQueue(final ClientDispatchHandler client, int limit, boolean wifiOnly, long currentTime) {
		if (hasActiveNetwork() && DBHelper.INSTANCE.isInitialized()) {
			// kill burst timer
			cancelBurstTimer();
			// 1.) query request bucket for the client's requests, ordered by priority
			// 2.) cache on local task queue
			// 3.) signal client to bundle up local task queue
			// 4.) execute the queue returned by the client
			List<BaseRequest<?>> requests = new ArrayList<BaseRequest<?>>();

			RequestDao dao = DBHelper.INSTANCE.getRequestDao();
			List<Request> dbRequests;
			final String clientId = client.getClass().getName();

			Log.i(LOG_TAG, "execute requests for client: " + clientId +
					", wifiOnlyFlag: " + wifiOnly);

			NetworkInfo wifiNw = getNetworkInfoByType(ConnectivityManager.TYPE_WIFI);
			// if wifi is connected and connected state = CONNECTED
			if (wifiNw != null && wifiNw.getState() == NetworkInfo.State.CONNECTED
					|| wifiOnly == false) {
				Log.i(LOG_TAG, "network: wifi");
				// wifi is connected, or wifi-only was not requested
				dbRequests = dao.queryBuilder().where(RequestDao.Properties.ClientId.eq(clientId))
						.orderDesc(RequestDao.Properties.Priority)
						.limit(limit)
						.list();
			} else { // not wifi, and wifi-only was requested
				Log.i(LOG_TAG, "network: NOT wifi");

				// The cutoff is currentTime minus WIFI_ONLY_BUFFER days. With currentTime
				// 1000000000000 and a buffer of 1 day, the cutoff is 1000000000000 - 86400000 =
				// 999913600000. A wifi-only row created before that may go out over a non-wifi
				// network. A currentTime of 0 or less is clamped to 0, which makes the cutoff
				// negative and leaves only rows with wifiOnly = 0.
				long buffer = currentTime > 0 ? currentTime : 0;
				buffer = buffer - (WIFI_ONLY_BUFFER * WIFI_BUFFER_MODIFIER);

				StringBuilder sb = new StringBuilder();
				sb.append("where ");
				sb.append(RequestDao.Properties.ClientId.columnName);
				sb.append(" = ? and (");
				sb.append(RequestDao.Properties.WifiOnly.columnName);
				sb.append(" = 0 or ");
				sb.append(RequestDao.Properties.Created.columnName);
				sb.append(" < ?)");
				sb.append(" order by ");
				sb.append(RequestDao.Properties.Priority.columnName);
				sb.append(" desc");
				sb.append(" limit ?");
				// Arguments bind in order: clientId, then the age cutoff, then the row limit. This
				// must match the order of the ? placeholders built above.
				dbRequests = dao.queryRaw(sb.toString(), clientId, String.valueOf(buffer), String.valueOf(limit));
			}

			for (Request r : dbRequests) {
				// skip requests that have no data associated with them
				if (r.getData() != null && r.getData().length > 0) {
					// convert persisted data into BaseRequest object
					ByteArrayInputStream stream = null;
					ObjectInputStream ois = null;
					try {
						stream = new ByteArrayInputStream(r.getData());
						ois = new ObjectInputStream(stream);
						// The tracking id is the database row key. The task deletes the row by
						// this key after it completes or is cancelled.
						BaseRequest<?> res = (BaseRequest<?>)ois.readObject();
						// assign tracking id
						res.setTrackingId(r.getId());
						requests.add(res);
					} catch (StreamCorruptedException e) {
						Log.e(LOG_TAG, "Stream corrupted while reading object stream: " + e.getMessage());
						dropRequestFromDB(r.getId());
					} catch (IOException e) {
						Log.e(LOG_TAG, "IO Exception reading object from stream: " + e.getMessage());
						dropRequestFromDB(r.getId());
					} catch (ClassNotFoundException e) {
						Log.e(LOG_TAG, "Class not found re-inflating object: " + e.getMessage());
						dropRequestFromDB(r.getId());
					} finally {
						try {
							if (ois != null) {
								ois.close();
							}
						} catch (IOException e) {
							Log.e(LOG_TAG, "IO Exception closing object stream: " + e.getMessage());
						}
					}
				}
			}

			// The client may reorder, drop or cancel entries. A null or empty result dispatches
			// nothing.
			List<BaseRequest<?>> clientRequests = client.preQueueDispatch(requests);

			// execute any requests that remain (ie: a client could cancel a request from the queue)
			if (clientRequests != null && clientRequests.size() > 0) {
				for (BaseRequest<?> r : clientRequests) {
					boolean isCanceled = r.isCancelled();
					if (!isCanceled) {
						RequestTask task = new RequestTask(r);
						// Immediate requests use the pool of 2 threads, and the others use the
						// pool of 3 threads.
						if (r.isImmediate()) {
							mImmediateExecutor.execute(task);
						} else {
							mNonImmediateExecutor.execute(task);
						}
					}
				}
			}
		} else {
			Log.w(LOG_TAG, "No active network, or connection manager requires init()" +
					" in order process client queues");
		}
		// A burst that leaves no stored request under way restarts the burst timer, which a burst
		// cancels; otherwise the end of the last such request restarts it.
		if (mQueue.isEmpty()) {
			restartBurstTimer();
		}
	}
	synchronized public void restartBurstTimer() {
		cancelBurstTimer();
		try {
			Log.i(LOG_TAG, "Restarting burst timer");
			mBurstTimer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {	
					notifyStateChange();
					Log.i(LOG_TAG, "Burst notification to observing clients sent");
				}
			};
			// BURST_INTERVAL is both the delay and the period. A value of 0 or less makes the
			// schedule throw IllegalArgumentException, which is logged, and the timer then exists
			// but never fires.
			mBurstTimer.scheduleAtFixedRate(task, BURST_INTERVAL, BURST_INTERVAL);
			Log.i(LOG_TAG, "Burst timer has been started");
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
	}
	synchronized private void cancelBurstTimer() {
		if (mBurstTimer != null) {
			mBurstTimer.cancel();
			mBurstTimer.purge();
			mBurstTimer = null;
			Log.i(LOG_TAG, "Cancelled burst timer");
		}
	}
	/**
	 * The new interval is used only by the next restartBurstTimer(). It does not change the timer
	 * that is already running.
	 */
	synchronized public void setBurstTimer(long millis) {
		BURST_INTERVAL = millis;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			DBHelper.INSTANCE.close();
		} finally {
			super.finalize();
		}
	}
}
