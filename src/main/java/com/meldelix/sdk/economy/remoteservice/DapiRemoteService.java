/*
 * Sends the economy SDK's remote requests to the DAPI service through one shared instance. Each
 * public request method either wraps its argument in a JSONObject under a request-specific key or
 * builds parameters from EconomyConfiguration, then hands them to callDapi. callDapi checks
 * authentication, adds device, app and user fields, may rewrite the method name for hybrid test
 * environments, and starts an EconomyApiCall. The response goes to
 * DAPIRemoteServiceRequestListener, which turns it into onSuccess or onError on the caller's
 * RemoteRequestListener. The cached session token and zid taken from successful responses are
 * state that addUserToRequest reuses on later requests until wipeAll clears them.
 */
package com.meldelix.sdk.economy.remoteservice;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.core.ApiCall;
import com.meldelix.sdk.economy.core.ResponseListener;
import com.meldelix.sdk.economy.core.Session;
import com.meldelix.sdk.economy.core.TaskResult;
import com.meldelix.sdk.economy.core.MeldelixError;
import com.meldelix.sdk.economy.util.DefaultProfiler;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.Profiler;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DAPI remote service
 */
public class DapiRemoteService extends RemoteService {
	/**
	 * Prefix for profiler keys; callDapi appends the DAPI method name and a per-call count.
	 */
	private static final String CALL_DAPI = "DapiRemoteService.callDapi";
	/**
	 * Created eagerly; the constructor is private, so getInstance is the only way to reach this
	 * object.
	 */
	private static final DapiRemoteService mInstance = new DapiRemoteService();
	/**
	 * Times each callDapi from its start to its response or failure, under a key that is unique
	 * per call.
	 */
	private Profiler mProfiler = DefaultProfiler.getInstance();
	/**
	 * Makes each profiler key unique. It starts at 1 and increments on every callDapi, so the
	 * first catalog request is profiled as "DapiRemoteService.callDapi_VirtualGoods.getCatalog_1".
	 */
	private int mProfileCount = 1;
	/**
	 * Session token taken from the last successful response that carries "gwfCachedSessionToken"
	 * or "cachedSessionToken". addUserToRequest uses it only while mZid is also set, and wipeAll
	 * clears it.
	 */
	private String mCachedSessionToken = null;
	/**
	 * Zid taken from the last successful response that carries "gwfZid" or "zid"; it is only used
	 * as a pair with mCachedSessionToken.
	 */
	private String mZid = null;

	/**
	 * Read lazily from configuration by addDeviceToRequest and kept for the life of the instance
	 * once a non-null value is found.
	 */
	private String mIpAddress;

	private static final String LOG_TAG = DapiRemoteService.class.getSimpleName();

	private DapiRemoteService() {

	}

	/**
	 * Retrieve DAPI remote service instance
	 * @return the shared DAPI remote service
	 */
	public static DapiRemoteService getInstance() {
		return DapiRemoteService.mInstance;
	}

	/**
	 * Sends the acknowledged message codes on every call. clientTime is added only in developer
	 * mode, when the current client time is wanted or one is set. The two last-fetch dates go only
	 * once the local catalog holds items, so the first fetch with an empty catalog carries no
	 * dates. A JSONException while building reports 500, and no request is sent.
	 */
	@Override
	public void fetchItemCatalog(final RemoteRequestListener listener) {
		JSONObject params = new JSONObject();
		try {
			params.put("acknowledgedPlayerMessages", this.getAcknowledgedPlayerMessageCodes());
			if(EconomyConfiguration.sharedConfiguration().isDeveloperMode()){
				if(EconomyConfiguration.sharedConfiguration().shouldUseCurrentClientTime() || EconomyConfiguration.sharedConfiguration().getClientTime() != null){
					// If getClientTime returns null, org.json's put with a null value removes the
					// key, so no clientTime is sent.
					params.put("clientTime", EconomyConfiguration.sharedConfiguration().getClientTime());
				}
			}
			if (EconomyManager.getSharedManager().getCatalog().getAllItems().size() != 0) { // catalog needs to be fetched once...
				params.put("lastCatalogFetchDate", EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate());
				params.put("lastGoodsFetchDate", EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate());
			}
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Could not fetch item catalog.", e);
			listener.onError(500, e.getLocalizedMessage(), null);
			return;
		}

		this.callDapi("VirtualGoods.getCatalog", params, listener);
	}

	/**
	 * Builds the same fields as fetchItemCatalog, except that both last-fetch dates are always
	 * sent, whether or not the catalog has items.
	 */
	@Override
	public void fetchCurrenciesAndGoods(final RemoteRequestListener listener) {
		JSONObject params = new JSONObject();
		try {
			params.put("acknowledgedPlayerMessages", this.getAcknowledgedPlayerMessageCodes());
			if(EconomyConfiguration.sharedConfiguration().isDeveloperMode()){
				if(EconomyConfiguration.sharedConfiguration().shouldUseCurrentClientTime() || EconomyConfiguration.sharedConfiguration().getClientTime() != null){
					params.put("clientTime", EconomyConfiguration.sharedConfiguration().getClientTime());
				}
			}
			params.put("lastCatalogFetchDate", EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate());
			params.put("lastGoodsFetchDate", EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate());
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Could not fetch currencies and goods.", e);
			listener.onError(500, e.getLocalizedMessage(), null);
			return;
		}

		this.callDapi("VirtualGoods.getCurrenciesAndGoods", params, listener);
	}

	/**
	 * Sends the same base fields as fetchCurrenciesAndGoods. It also adds the push contact token
	 * when one is configured and the last synced checkpoint when there is one.
	 */
	@Override
	public void fetchStartupData(final RemoteRequestListener listener) {
		JSONObject params = new JSONObject();
		try {
			params.put("acknowledgedPlayerMessages", this.getAcknowledgedPlayerMessageCodes());
			if(EconomyConfiguration.sharedConfiguration().isDeveloperMode()){
				if(EconomyConfiguration.sharedConfiguration().shouldUseCurrentClientTime() || EconomyConfiguration.sharedConfiguration().getClientTime() != null){
					params.put("clientTime", EconomyConfiguration.sharedConfiguration().getClientTime());
				}
			}
			params.put("lastCatalogFetchDate", EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate());
			params.put("lastGoodsFetchDate", EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate());

			String pushNotifToken = EconomyConfiguration.sharedConfiguration().getPushNotificationContactToken();
			if(pushNotifToken != null) {
				params.put("contactToken", pushNotifToken);
			}

			// last sync'd checkpoint
			if (EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint() >= 0) {
				// A negative value means nothing has been synced, so it is left out; a checkpoint
				// of 0 is still sent.
				params.put("checkpoint", EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint());
			}
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Could not fetch startup data.", e);
			listener.onError(500, e.getLocalizedMessage(), null);
			return;
		}

		this.callDapi("VirtualGoods.getStartupData", params, listener);
	}

	/**
	 * Builds the merge request from the other account's zid, player id and token held in
	 * configuration, plus its snid when one is set. Unlike the fetch requests, it carries no
	 * acknowledged message codes or clientTime.
	 */
	@Override
	public void mergePlayerData(RemoteRequestListener listener) {
		JSONObject params = new JSONObject();
		try {
			Economy.Snid otherSnid = EconomyConfiguration.sharedConfiguration().getOtherSnid();
			if (otherSnid != null) {
				params.put("otherSnid", otherSnid.toString());
			}
			params.put("otherZid", EconomyConfiguration.sharedConfiguration().getOtherZid());
			params.put("otherPlayerId", EconomyConfiguration.sharedConfiguration().getOtherPlayerId());
			params.put("otherToken", EconomyConfiguration.sharedConfiguration().getOtherToken());
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Could not merge player data.", e);
			listener.onError(500, e.getLocalizedMessage(), null);
			return;
		}

		this.callDapi("VirtualGoods.merge", params, listener);
	}

	/**
	 * Requests the user state. The checkpoint is added after the developer-mode block, so it is
	 * sent in every mode whenever it is 0 or above.
	 */
	@Override
	public void fetchUserAccountData(final RemoteRequestListener listener) {
		JSONObject params = new JSONObject();
		try {
			params.put("acknowledgedPlayerMessages", this.getAcknowledgedPlayerMessageCodes());
			if(EconomyConfiguration.sharedConfiguration().isDeveloperMode()){
				if(EconomyConfiguration.sharedConfiguration().shouldUseCurrentClientTime() || EconomyConfiguration.sharedConfiguration().getClientTime() != null){
					params = new JSONObject();
					params.put("clientTime", EconomyConfiguration.sharedConfiguration().getClientTime());
				}
			}
			
			if(EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint() >= 0){
				params.put("checkpoint", EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint());
			}
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Could not fetch user account data.", e);
			listener.onError(500, e.getLocalizedMessage(), null);
			return;
		}

		this.callDapi("VirtualGoods.getUserState", params, listener);
	}

	/**
	 * Forwards the caller's object with no wrapping key; callDapi then adds its common fields into
	 * that same object.
	 */
	@Override
	public void mapPlayer(final JSONObject parameters, final RemoteRequestListener listener) {
		this.callDapi("VirtualGoods.updateUserMapping", parameters, listener);
	}

	/**
	 * The event array goes under "events". Only the put can raise the JSONException caught here,
	 * because callDapi rethrows its own failures as RuntimeException.
	 */
	@Override
	public void recordEvents(final JSONArray jsonParameters, final RemoteRequestListener listener) {
		try {
			JSONObject eventsJson = new JSONObject();
			eventsJson.put("events", jsonParameters);
			this.callDapi("VirtualGoods.recordEvents", eventsJson, listener);
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Could not create Record Events request.", e);
			listener.onError(500, e.getLocalizedMessage(), null);
		}
	}

	/**
	 * The four purchase methods share one shape: the purchase object goes under "purchase", and
	 * only the DAPI method differs (screen, handle, finish, recordFailure).
	 */
	@Override
	public void screenIAPPurchase(final JSONObject parameters, final RemoteRequestListener listener) {
		try {
			JSONObject transactionJson = new JSONObject();
			transactionJson.put("purchase", parameters);
			this.callDapi("InAppPurchase.screen", transactionJson, listener);
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Could not create Screen Purchase request.", e);
			listener.onError(500, e.getLocalizedMessage(), null);
		}
	}

	@Override
	public void createIAPPurchase(final JSONObject parameters, final RemoteRequestListener listener) {
		try {
			JSONObject transactionJson = new JSONObject();
			transactionJson.put("purchase", parameters);
			this.callDapi("InAppPurchase.handle", transactionJson, listener);
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Could not create IAP Purchase request.", e);
			listener.onError(500, e.getLocalizedMessage(), null);
		}
	}

	@Override
	public void finishIAPPurchase(final JSONObject parameters, final RemoteRequestListener listener) {
		try {
			JSONObject transactionJson = new JSONObject();
			transactionJson.put("purchase", parameters);
			this.callDapi("InAppPurchase.finish", transactionJson, listener);
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Could not create IAP Purchase request.", e);
			listener.onError(500, e.getLocalizedMessage(), null);
		}
	}

	@Override
	public void failIAPPurchase(final JSONObject parameters, final RemoteRequestListener listener) {
		try {
			JSONObject transactionJson = new JSONObject();
			transactionJson.put("purchase", parameters);
			this.callDapi("InAppPurchase.recordFailure", transactionJson, listener);
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Could not create IAP Purchase request.", e);
			listener.onError(500, e.getLocalizedMessage(), null);
		}
	}

	/**
	 * Forwards the caller's object unwrapped, like mapPlayer.
	 */
	@Override
	public void fetchRealMoneyPurchases(final JSONObject parameters, final RemoteRequestListener listener) {
		this.callDapi("InAppPurchase.getTransactionHistory", parameters, listener);
	}

	/**
	 * Wraps a single transaction under "transaction".
	 */
	@Override
	public void createVirtualTransaction(final JSONObject parameters, final RemoteRequestListener listener) {
		try {
			JSONObject transactionJson = new JSONObject();
			transactionJson.put("transaction", parameters);
			this.callDapi("VirtualGoods.createTransaction", transactionJson, listener);
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Could not create Virtual Purchase request.", e);
			listener.onError(500, e.getLocalizedMessage(), null);
		}
	}

	/**
	 * Uses the same DAPI method as createVirtualTransaction, but puts the array under
	 * "transactions".
	 */
	@Override
	public void createVirtualTransactions(final JSONArray parameters, final RemoteRequestListener listener) {
		try {
			JSONObject transactionJson = new JSONObject();
			transactionJson.put("transactions", parameters);
			this.callDapi("VirtualGoods.createTransaction", transactionJson, listener);
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Could not create Virtual Purchases request.", e);
			listener.onError(500, e.getLocalizedMessage(), null);
		}
	}

	/**
	 * Wraps the revert request under "revertTransaction".
	 */
	@Override
	public void revertTransactions(final JSONObject parameters, final RemoteRequestListener listener) {
		try {
			JSONObject transactionJson = new JSONObject();
			transactionJson.put("revertTransaction", parameters);
			this.callDapi("VirtualGoods.revertTransaction", transactionJson, listener);
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Could not create Revert Transaction request.", e);
			listener.onError(500, e.getLocalizedMessage(), null);
		}
	}

	/**
	 * Wraps the incentive under "incentive" for the prepare step; applying it later goes through
	 * applyIncentive.
	 */
	@Override
	public void prepareIncentive(final JSONObject parameters, final RemoteRequestListener listener) {
		try {
			JSONObject transactionJson = new JSONObject();
			transactionJson.put("incentive", parameters);
			this.callDapi("VirtualGoods.prepareIncentive", transactionJson, listener);
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Could not create Prepare Incentive request.", e);
			listener.onError(500, e.getLocalizedMessage(), null);
		}
	}

	/**
	 * Sent as an ordinary VirtualGoods.createTransaction, with the incentive under "transaction";
	 * this is the same request shape as createVirtualTransaction.
	 */
	@Override
	public void applyIncentive(final JSONObject parameters, final RemoteRequestListener listener) {
		try {
			JSONObject transactionJson = new JSONObject();
			transactionJson.put("transaction", parameters);
			this.callDapi("VirtualGoods.createTransaction", transactionJson, listener);
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Could not create Apply Incentive request.", e);
			listener.onError(500, e.getLocalizedMessage(), null);
		}
	}

	/**
	 * Forwards the caller's object unwrapped.
	 */
	@Override
	public void fetchAllCustomAttributes(final JSONObject parameters, final RemoteRequestListener listener) {
		this.callDapi("VirtualGoods.getCustomAttributes", parameters, listener);
	}

	/**
	 * Wraps the attributes under "customAttributes".
	 */
	@Override
	public void storeCustomAttributes(final JSONObject parameters, final RemoteRequestListener listener) {
		try {
			JSONObject attributesJson = new JSONObject();
			attributesJson.put("customAttributes", parameters);
			this.callDapi("VirtualGoods.setCustomAttributes", attributesJson, listener);
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Could not create Store Custom Attributes request.", e);
			listener.onError(500, e.getLocalizedMessage(), null);
		}

	}
	
	/**
	 * Wraps the counters under "playerCounters".
	 */
	@Override
	public void storeCounters(final JSONObject parameters, final RemoteRequestListener listener) {
		try {
			EconomyLog.i(LOG_TAG, "counter :: Sending counters to DAPI server");
			JSONObject attributesJson = new JSONObject();
			attributesJson.put("playerCounters", parameters);
			this.callDapi("VirtualGoods.setPlayerCounters", attributesJson, listener);
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Could not create Store Counters request.", e);
			listener.onError(500, e.getLocalizedMessage(), null);
		}

	}

	/**
	 * Passes no listener, so the result and any 403 or 600 outcome are dropped. The "Track" prefix
	 * makes callDapi skip the device, app and user fields.
	 */
	@Override
	public void logCount(JSONObject parameters) {
		this.callDapi("Track.logCount", parameters, null);
	}
	
	/**
	 * Holds nothing to release here; only wipeAll clears the cached credentials.
	 */
	@Override
	public void onDestroy() {}

	/**
	 * Runs every request. It opens a profile and, only while the service is not stopped, requires
	 * a non-empty token and either a zid or the GWF snid; if not, it reports 403. When the service
	 * is stopped, nothing is sent and the listener is not called. A passed parameters object is
	 * filled in place, so the caller's object gains the added fields.
	 */
	private void callDapi(String method, final JSONObject parameters, final RemoteRequestListener listener) {
		// The count is captured before the increment so that the response listener built below
		// receives the same number used in this key.
		int profileCount = mProfileCount;
		mProfileCount++;
		final String profilerKey = CALL_DAPI + "_" + method + "_" + profileCount;
		mProfiler.startProfile(profilerKey);
		if (!this.isRemoteServiceStopped()) {
			try {
				if (EconomyConfiguration.sharedConfiguration().getToken() != null && EconomyConfiguration.sharedConfiguration().getToken().length() != 0) {
					if (EconomyConfiguration.sharedConfiguration().getZid() != null || EconomyConfiguration.sharedConfiguration().getSnid() == Economy.Snid.GWF) {
						JSONObject params;
						
						if (parameters != null)
							params = parameters;
						else
							params = new JSONObject();

						// Methods of the "Track" service skip the device, app and user fields,
						// developerMode, requestId and the environment tag. For example,
						// "Track.logCount" sends only the caller's parameters.
						boolean appAuth = method.startsWith("Track");
						if (!appAuth) {
							this.addDeviceToRequest(params);
							DapiRemoteService.addAppParamsToRequest(params);
							this.addUserToRequest(params);
							params.put("developerMode", EconomyConfiguration.sharedConfiguration().isDeveloperMode());

							// A new random id for every request, so two identical calls still
							// differ.
							params.put("requestId", UUID.randomUUID());
							
							// Add in environment parameter, to let DAPI know that requests are made from staging/smoke
							if (EconomyConfiguration.sharedConfiguration().getTestEnvironment() == EconomyManager.TestEnvironment.SMOKE ||
									EconomyConfiguration.sharedConfiguration().getTestEnvironment() == EconomyManager.TestEnvironment.SMOKE_HYBRID) {
								params.put("environment", "smoke");
							} else if (EconomyConfiguration.sharedConfiguration().getTestEnvironment() == EconomyManager.TestEnvironment.STAGING ||
									EconomyConfiguration.sharedConfiguration().getTestEnvironment() == EconomyManager.TestEnvironment.STAGING_HYBRID) {
								params.put("environment", "staging");
							}							
						}
						
						// In hybrid environments, VirtualGoods and InAppPurchase calls go to the "-staging" variant of the service
						if (EconomyConfiguration.sharedConfiguration().getTestEnvironment() == EconomyManager.TestEnvironment.SMOKE_HYBRID ||
								EconomyConfiguration.sharedConfiguration().getTestEnvironment() == EconomyManager.TestEnvironment.STAGING_HYBRID) {
							// For example, "VirtualGoods.getCatalog" splits into "VirtualGoods"
							// and "getCatalog" and becomes "VirtualGoods-staging.getCatalog". A
							// name without a dot, or one from another service such as Track, is
							// left unchanged.
							String[] listItems = method.split("\\.");
							if (listItems.length > 1) {
								String serviceName = listItems[0];
								
								if (serviceName.equalsIgnoreCase("VirtualGoods") || serviceName.equalsIgnoreCase("InAppPurchase")) {
									method = serviceName + "-staging." + listItems[1];
								}							
							}							
						}
						
						EconomyLog.d(LOG_TAG, "REQUEST: " + method);
						// Only the parameter names are logged, not their values.
						EconomyLog.d(LOG_TAG, "Params: " + params.names());
						mProfiler.checkpoint(profilerKey, "Params set");
						// When the inherited airplane-mode check reports true, no call is made and
						// the listener gets code 600.
						if (!this.isAirplaneMode()) {
							Session economySession = EconomyConfiguration.sharedConfiguration().getSession();
							mProfiler.checkpoint(profilerKey, "Calling DAPI");
							// A new call object is made for each request, using the session
							// currently held in configuration.
							EconomyApiCall apiCall = new EconomyApiCall(method, params, economySession);
							// The listener receives the method name after any hybrid rename, and
							// this call's count.
							apiCall.execute(new DAPIRemoteServiceRequestListener(method, listener, profileCount));
						} else {
							mProfiler.checkpoint(profilerKey, "No call, simulated airplane mode");
							EconomyLog.i(LOG_TAG, "DAPI call failed because of offline mode.");
							if (listener != null) {
								listener.onError(600, "Could not connect to server (simulated airplane mode)", null);
							}
						}
					} else {
						// A token is present but there is neither a zid nor the GWF snid.
						if(listener!=null) {
							listener.onError(403, "Not authenticated, no zid", null);
						}
					}

				} else {
					// The token is missing or empty.
					if(listener!=null) {
						listener.onError(403, "Not authenticated, no token", null);
					}
				}
			} catch (Exception e) {
				// Any exception inside the try, including one thrown by a listener callback made
				// here, closes the profile as failed and is rethrown unchecked. The JSONException
				// handlers in the public methods therefore never see it.
				EconomyLog.e(LOG_TAG, "Could not call DAPI", e);
				mProfiler.checkpoint(profilerKey, "DAPI exception");
				mProfiler.stopProfileAndPrint(profilerKey, false);
				throw new RuntimeException("DAPI Exception Occurred: "+ e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Adds a "device" object with the Android id, build info, screen layout, time zone, display
	 * metrics, carrier, locale and IP address. mContext, mScreenLayout and the time-zone helpers
	 * come from RemoteService. The carrier is left out when no TelephonyManager is returned, and
	 * the IP address when configuration has none.
	 */
	private void addDeviceToRequest(JSONObject parameters) throws JSONException {
		JSONObject device = new JSONObject();
		device.put("id", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
		device.put("os", "Android");
		device.put("osVersion", Build.VERSION.RELEASE);
		device.put("manufacturer", Build.MANUFACTURER);
		device.put("model", Build.MODEL);
		device.put("layoutSize", mScreenLayout);
		device.put("timeZone", getTimeZone());
		device.put("timeZoneOffset", getTimeZoneOffset());

		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// For example, a display 1080 pixels wide and 1920 high gives "1080x1920".
		device.put("screenResolution", metrics.widthPixels + "x" + metrics.heightPixels);
		device.put("screenDensity", metrics.densityDpi);

		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
			device.put("carrier", tm.getNetworkOperatorName());

		device.put("locale", Locale.getDefault().toString());
		device.put("language", Locale.getDefault().getLanguage().toString());

		// Only a non-null address is kept, so while configuration returns null it is asked again
		// on every request.
		if (mIpAddress == null) {
			mIpAddress = EconomyConfiguration.sharedConfiguration().getIpAddress();
		}
		if (mIpAddress != null)
			device.put("ipAddress", mIpAddress);

		parameters.put("device", device);
	}

	/**
	 * Reads only configuration, so it needs no instance state. appVersion and trackSnid are sent
	 * only when non-null; trackClientId is sent only when non-zero.
	 */
	private static void addAppParamsToRequest(JSONObject parameters) throws JSONException {
		parameters.put("appVariantId", EconomyConfiguration.sharedConfiguration().getGameSkuId());

		// The SDK version is a fixed literal sent with every non-Track request.
		parameters.put("economySdkVersion", "2.16.4.4");

		if (EconomyConfiguration.sharedConfiguration().getGameVersion() != null) {
			parameters.put("appVersion", EconomyConfiguration.sharedConfiguration().getGameVersion());
		}
		
		Economy.Snid trackSnid = EconomyConfiguration.sharedConfiguration().getTrackSnid();
		if (trackSnid != null) {
			parameters.put("trackSnid", trackSnid.toString());
		}
		
		int trackClientId = EconomyConfiguration.sharedConfiguration().getTrackClientId();
		if (trackClientId != 0) {
			parameters.put("trackClientId", trackClientId);
		}
	}

	/**
	 * Picks the credential keys. A GWF snid with a token uses the "gwf"-prefixed keys; any other
	 * non-null snid with a token uses the plain keys; otherwise nothing is added. The cached zid
	 * and session token replace the full snid, user id and token only when both are cached. With
	 * just one of them cached, the full credentials are sent. appId goes with both credential
	 * branches.
	 */
	private void addUserToRequest(JSONObject parameters) throws JSONException {
		if (EconomyConfiguration.sharedConfiguration().getSnid() == Economy.Snid.GWF && EconomyConfiguration.sharedConfiguration().getToken() != null) {
			if (mCachedSessionToken != null && mZid != null) {
				parameters.put("gwfZid", mZid);
				parameters.put("gwfCachedSessionToken", mCachedSessionToken);
			} else {
				parameters.put("gwfUserId", EconomyConfiguration.sharedConfiguration().getSnuid());
				parameters.put("gwfSessionToken", EconomyConfiguration.sharedConfiguration().getToken());
			}
			parameters.put("appId", EconomyConfiguration.sharedConfiguration().getGameId());
		} else if (EconomyConfiguration.sharedConfiguration().getSnid() != null && EconomyConfiguration.sharedConfiguration().getToken() != null) {
			if (mCachedSessionToken != null && mZid != null) {
				parameters.put("zid", mZid);
				parameters.put("cachedSessionToken", mCachedSessionToken);
			} else {
				parameters.put("snid", EconomyConfiguration.sharedConfiguration().getSnid().toString());
				parameters.put("userId", EconomyConfiguration.sharedConfiguration().getSnuid());
				parameters.put("sessionToken", EconomyConfiguration.sharedConfiguration().getToken());
			}
			parameters.put("appId", EconomyConfiguration.sharedConfiguration().getGameId());
		}
	}

	/**
	 * Clears the cached credentials after the base wipe, so the next request sends the full user
	 * credentials again.
	 */
	@Override
	public void wipeAll() {
		super.wipeAll();
		mCachedSessionToken = null;
		mZid = null;
	}

	// ----------------------------------------------------------
	// Inner class for making the DAPI call
	// ----------------------------------------------------------

	private static class EconomyApiCall extends ApiCall {
		/**
		 * Passes through to ApiCall unchanged; only execute is overridden.
		 */
		EconomyApiCall(String method, JSONObject params, Session session) {
			super(method, params, session);
		}

		@Override
		public synchronized void execute(ResponseListener<JSONObject> listener) {
			super.execute(listener);
		}
	}

	// ------------------------------------------------------
	// DAPI Request Listeners.
	// ------------------------------------------------------
	private class DAPIRemoteServiceRequestListener implements ResponseListener<JSONObject> {
		private static final long serialVersionUID = -898697335109843437L;

		private String mMethod;
		private RemoteRequestListener mListener;
		private String mProfilerKey;

		/**
		 * Rebuilds the profiler key in the same format callDapi uses, from the method and count it
		 * is given.
		 */
		public DAPIRemoteServiceRequestListener(final String method, final RemoteRequestListener listener, int profileCount) {
			mMethod = method;
			mListener = listener;
			mProfilerKey = CALL_DAPI + "_" + method + "_" + profileCount;
		}

		@Override
		public void onComplete(TaskResult<JSONObject> result) {
			JSONObject response = result.getResult();
			MeldelixError error = result.getError();
			if (!DapiRemoteService.this.isRemoteServiceStopped()) {
				if (error != null) {
					// A transport-level error is always reported as 500, whatever the underlying
					// MeldelixError contains.
					int errorCode = 500;
					mProfiler.checkpoint(mProfilerKey, "DAPI call failed with error: " + errorCode);
					mProfiler.stopProfileAndPrint(mProfilerKey, false);
					if (mListener != null) {
						mListener.onError(errorCode, "Request failed with error code (" + errorCode + ")", response);
					}
				} else if (response == null) {
					String message = "Internal Server Error - Unknown error";
					int errorCode = 500;
					mProfiler.checkpoint(mProfilerKey, "DAPI call finished with error: " + message);
					mProfiler.stopProfileAndPrint(mProfilerKey, false);
					EconomyLog.e(LOG_TAG, "DAPI Error Occurred: " + mMethod + ": "+errorCode+" --- " + message + " --- null response");
					if (mListener != null) {
						mListener.onError(errorCode, message, null);
					}
				} else
					try {
						if (response.has("error")) {
							// A missing "message" or "type" throws a JSONException, which is
							// caught below and reported as a 500 parse failure.
							String errorMessage = response.getJSONObject("error").getString("message");
							String errorType = response.getJSONObject("error").getString("type");
							// A numeric type becomes the code, so "404" gives 404; a non-numeric
							// type such as "auth" leaves -1.
							int errorCode = -1;
							try {
								errorCode = Integer.parseInt(errorType);
							} catch (NumberFormatException nfe) {}
							EconomyLog.i(LOG_TAG, errorMessage);
							mProfiler.checkpoint(mProfilerKey, "DAPI call failed with error: " + errorCode);
							mProfiler.stopProfileAndPrint(mProfilerKey, false);
							if (mListener != null) {
								mListener.onError(errorCode, "Request failed with error code (" + errorCode + ")", response);
							}
						} else {
							// The payload under "data" is expected to be a JSON-encoded string.
							// Any other type leaves jsonResponse null and is reported like a body
							// that fails to parse.
							Object responseobj = response.get("data");
							JSONObject jsonResponse = null;
							if (responseobj instanceof String) {
								jsonResponse = new JSONObject((String) responseobj);
							}
							if (jsonResponse instanceof JSONObject ) {
								// The plain keys are checked after the GWF keys, so when both are
								// present the plain value wins. For example, a body with gwfZid
								// "1" and zid "2" leaves mZid as "2".
								if (jsonResponse != null && jsonResponse.has("gwfCachedSessionToken"))
									try {
										mCachedSessionToken = jsonResponse.getString("gwfCachedSessionToken");
									} catch (JSONException e) {
										throw new RuntimeException(e);
									}
								if (jsonResponse != null && jsonResponse.has("gwfZid"))
									try {
										mZid = jsonResponse.getString("gwfZid");
									} catch (JSONException e) {
										throw new RuntimeException(e);
									}
								if (jsonResponse != null && jsonResponse.has("cachedSessionToken"))
									try {
										mCachedSessionToken = jsonResponse.getString("cachedSessionToken");
									} catch (JSONException e) {
										throw new RuntimeException(e);
									}
								if (jsonResponse != null && jsonResponse.has("zid"))
									try {
										mZid = jsonResponse.getString("zid");
									} catch (JSONException e) {
										throw new RuntimeException(e);
									}
								// The profile is closed as a success before the listener runs.
								mProfiler.checkpoint(mProfilerKey, "Finished DAPI call");
								mProfiler.stopProfileAndPrint(mProfilerKey, true);
								if (mListener != null) {
									// The listener gets the decoded inner object, not the outer
									// envelope.
									mListener.onSuccess(jsonResponse);
								}
							}
							else {
								throw new JSONException("DAPI data is not a JSON-encoded string");
							}
						}
					} catch (JSONException e) {
						// A body that fails to parse is logged, the profile is closed and the
						// listener gets error code 500.
						EconomyLog.w(LOG_TAG, "Unable to parse response from DAPI request");
						mProfiler.stopProfileAndPrint(mProfilerKey, false);
						if (mListener != null) {
							// The raw envelope is passed along, so the listener can inspect the
							// body that failed to parse.
							mListener.onError(500, "Unable to parse response from DAPI request", response);
						}
					}
			}
		}
	}
}
