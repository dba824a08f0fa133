package com.meldelix.sdk.economy.remoteservice;

import android.content.Context;
import android.content.res.Configuration;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An interface for communicating with the EAS backend. Subclasses should
 * implement communication in the method they choose.
 */
public abstract class RemoteService {

	/** Debugging tag **/
	private static final String LOG_TAG = RemoteService.class.getSimpleName();

	/** Application context **/
	protected Context mContext;

	/**
	 * The current handset screen layout value, used to distinguish between
	 * "small", "normal", "large", and "extra large" devices.
	 **/
	protected int mScreenLayout = -1;

	/** Whether the device is in "airplane mode" **/
	protected boolean mAirplaneMode = false;

	/** Whether the remote service has been stopped **/
	protected boolean mRemoteServiceStopped = false;

	/**
	 * Returns an instance of the {@link RemoteService} based on the current
	 * network mode in the {@link EconomyConfiguration}.
	 */
	public static RemoteService getInstance() {
		// The network mode is read on every call, so changing it in the shared configuration
		// switches later calls to the other implementation; each branch returns that class's own
		// instance.
		EconomyConfiguration.NetworkMode defaultNetworkMode = EconomyConfiguration.sharedConfiguration().getNetworkMode();

		if (defaultNetworkMode == EconomyConfiguration.NetworkMode.DAPI) {
			return DapiRemoteService.getInstance();
		} else {
			return HttpRemoteService.getInstance();
		}
	}

	/**
	 * HTTP error code that indicates the server rejected the request
	 * 
	 * @return HTTP error code
	 */
	public static int getServerRejectedRequestCode() {
		// Compared against the error code passed to RemoteRequestListener.onError; a match is
		// treated as a permanent rejection rather than a transient failure.
		return 428;
	}

	/**
	 * Returns whether this remote service is in Airplane mode.
	 * 
	 * @return TRUE if in Airplane Mode, FALSE otherwise
	 */
	public boolean isAirplaneMode() {
		return mAirplaneMode;
	}

	/**
	 * Sets the Airplane mode state for this remote service.
	 * 
	 * @param airplaneMode
	 *            TRUE if Airplane mode is on, FALSE otherwise
	 */
	public void setAirplaneMode(boolean airplaneMode) {
		mAirplaneMode = airplaneMode;
	}	
	
	/**
	 * Returns whether this remote service has been stopped.
	 * 
	 * @return boolean
	 */
	public boolean isRemoteServiceStopped() {
		return mRemoteServiceStopped;
	}

	/**
	 * Marks this remote service as stopped.
	 * @param stopped
	 *            Whether the remote service should be marked as stopped.
	 */
	public void setRemoteServiceStopped(boolean stopped) {
		mRemoteServiceStopped = stopped;
	}

	/**
	 * Initialize the remote service with a specific context.
	 * 
	 * @param context
	 *            application context
	 */
	public void initialize(Context context) {
		// Cache the context
		mContext = context;

		// Determine the current screen layout value (used to
		// determine small, normal, large, or xlarge screen resolutions)
		try {
			// Masking keeps only the size bits of screenLayout; if this throws, mScreenLayout
			// stays at -1 and the context is still cached.
			mScreenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		} catch (Exception x) {
			EconomyLog.e(LOG_TAG, "Could not determine screen layout value!", x);
		}
	}

	/**
	 * Deletes all local state of this {@link RemoteService}. Does nothing
	 * unless overridden.
	 */
	public void wipeAll() {
		// NO OP
	}

	public abstract void fetchStartupData(RemoteRequestListener listener);

	public abstract void fetchUserAccountData(RemoteRequestListener listener);

	public abstract void storeCounters(JSONObject jsonParams, RemoteRequestListener listener);

	public abstract void fetchAllCustomAttributes(JSONObject jsonParams, RemoteRequestListener listener);

	public abstract void storeCustomAttributes(JSONObject jsonParams, RemoteRequestListener listener);

	public abstract void recordEvents(JSONArray jsonEvents, RemoteRequestListener listener);

	public abstract void fetchCurrenciesAndGoods(RemoteRequestListener listener);

	public abstract void mapPlayer(JSONObject jsonParams, RemoteRequestListener listener);

	public abstract void mergePlayerData(RemoteRequestListener listener);

	public abstract void logCount(JSONObject jsonParams);

	public abstract void createVirtualTransactions(JSONArray jsonTransactions, RemoteRequestListener listener);

	public abstract void createVirtualTransaction(JSONObject jsonParams, RemoteRequestListener listener);

	public abstract void revertTransactions(JSONObject jsonParams, RemoteRequestListener listener);

	public abstract void applyIncentive(JSONObject jsonParams, RemoteRequestListener listener);

	public abstract void prepareIncentive(JSONObject jsonParams, RemoteRequestListener listener);

	public abstract void fetchRealMoneyPurchases(JSONObject jsonParams, RemoteRequestListener listener);

	public abstract void createIAPPurchase(JSONObject jsonParams, RemoteRequestListener listener);

	public abstract void failIAPPurchase(JSONObject jsonParams, RemoteRequestListener listener);

	public abstract void finishIAPPurchase(JSONObject jsonParams, RemoteRequestListener listener);

	public abstract void screenIAPPurchase(JSONObject jsonParams, RemoteRequestListener listener);

	public abstract void onDestroy();

	/**
	 * Fetch the item catalog for the current app.
	 * 
	 * @param listener
	 *            listener to receive the result of this request
	 */
	public abstract void fetchItemCatalog(RemoteRequestListener listener);

	/**
	 * Helper method for getting acknowledged player messages codes
	 * 
	 * @return a comma-separated list of acknowledged player messages codes
	 */
	protected String getAcknowledgedPlayerMessageCodes() {
		StringBuilder sBuilder = new StringBuilder();

		try {

			// Only messages fetched with the true flag are included. Any exception leaves whatever
			// was appended so far and is logged, not rethrown.
			List<PlayerMessage> playerMessages = LocalStorage.getInstance().getInMemoryCache().getPlayerMessages(true);
			for (PlayerMessage playerMessage : playerMessages) {
				sBuilder.append(playerMessage.getCode()).append(",");
			}

			// The empty check guards deleteCharAt, which would fail on an empty builder; with
			// codes A and B the result is "A,B", and with none it is "".
			if (!playerMessages.isEmpty()) {
				// Remove trailing comma
				sBuilder.deleteCharAt(sBuilder.length() - 1);
			}
		} catch (Exception e) {
			EconomyLog.e(LOG_TAG, "Could not get acknowledged player messages codes", e);
		}

		return sBuilder.toString();
	}

	/**
	 * Get device timezone
	 * 
	 * @return Returns short, timezone name
	 */
	protected String getTimeZone() {
		TimeZone timezone = TimeZone.getDefault();
		// The short name follows daylight saving at the current moment, so the same zone can
		// report different names across the year.
		return timezone.getDisplayName(timezone.inDaylightTime(new Date()), TimeZone.SHORT);
	}

	/**
	 * Get device timezone offset
	 * 
	 * @return Returns offset from GMT
	 */
	protected String getTimeZoneOffset() {
		// The "Z" pattern yields a signed RFC 822 offset such as "+0530" or "-0800", evaluated for
		// the current instant.
		SimpleDateFormat format = new SimpleDateFormat("Z", Locale.getDefault());
		return format.format(new Date());
	}
}
