/*
 * Keeps the ad library's runtime settings as one in-memory JSONObject and refreshes it from the
 * server in the background. start() seeds that object from a packaged default settings file
 * overlaid with two SharedPreferences stores, one per config slot. beginUpdatingConfig() then
 * posts a runnable on the supplied HandlerThread that requests two ad slots in one selectAds call.
 * onSelectAdsComplete() rebuilds the object from fresh defaults plus each slot's payload, or that
 * slot's saved copy when the payload fails, persists good payloads, and schedules the next fetch.
 * The getters read the current object with fixed fallbacks, and pause/resume/destroy gate the
 * refresh loop.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the configuration source and the callback for its own selectAds requests, so the
 * fetch loop runs itself once started.
 */
class DefaultAdConfiguration implements AdConfiguration, SelectAdsListener {

    /**
     * The two preference store names keep the main and cross-promo payloads apart, so saving one
     * slot's payload clears only that slot's keys.
     */
    private static final String ADS_CONFIG_SHARED_PREFS = "com.meldelix.sdk.mobileads.AdConfiguration";
    private static final String XPROMO_CONFIG_SHARED_PREFS = "com.meldelix.sdk.mobileads.XPromoConfiguration";
    private static final String LOG_TAG = DefaultAdConfiguration.class.getSimpleName();

    /**
     * Slot names sent to selectAds and matched against each returned AdSlotResult.adSlotName to
     * tell the two payloads apart.
     */
    private static final String CONFIG_AD_SLOT = "ZAP_MAD_CONFIGURATION";
    private static final String XPROMO_CONFIG_AD_SLOT = "ZAP_MAD_XPROMO_CONFIGURATION";
    /**
     * Read directly from the merged config with no ConfigKeys entry, so it only has a value when
     * some payload or saved store supplies it.
     */
    private static final String XPROMO_CONFIG_GAMES_KEY = "launchMappings";
    /**
     * Both flags are only read and written inside runnables on mHandler, so pause, resume and the
     * fetch runnable see them in queue order without locking.
     */
    private boolean mPaused;
    private boolean mPendingFetch;

    // How often to try to sync user attributes
    private static final int USER_ATTRIBUTES_SYNC_INTERVAL_S = 8 * 60 * 60;

    // Services
    private AdRemoteService mRemoteService;
    private AdReportService mReportService;
    private Context mContext;

    // Persistent storage
    private SharedPreferences mPersistentConfig;
    private SharedPreferences mXPromoPersistentConfig;
    /**
     * Replaced as a whole object rather than edited in place after start, so getters see either
     * the old or the new merged config.
     */
    private JSONObject mMemoryConfig;
    /**
     * Raw text of the packaged defaults, kept so each refresh can parse a fresh base copy instead
     * of mutating the live one.
     */
    private String mSettingsJsonString;

    // Threading
    private final HandlerThread mHandlerThread;
    private Handler mHandler;
    private SelectConfigAdSlotRunnable mSelectConfigRunnable;
    private boolean mDead = false;
    /**
     * Set when a fetch starts and read when results arrive; every reported load duration is now
     * minus this value in milliseconds.
     */
    private final AtomicLong mSelectAdsStartTime = new AtomicLong();

    // The keys we read config values by
    enum ConfigKeys {
        CONFIG_VERSION                            ("madConfiguration.version"),
        CONFIG_REFRESH_INTERVAL                   ("madConfiguration.refreshInterval"),
        INC_CREDIT_RETRY_INTERVAL                 ("incentivizedCreditRetryInterval"),
        INC_CREDIT_RETRY_LIMIT                    ("incentivizedCreditRetryLimit"),
        INC_POLLING_INTERVAL				      ("incentivizedPollingInterval"),
        EVENT_RETRY_INTERVAL                      ("eventRetryInterval"),
        EVENT_RETRY_LIMIT                         ("eventRetryLimit"),
        CLIENT_STORAGE_EXPIRATION                 ("clientSideStorageValueExpiration"),
        SELECT_ADS_OUTPUT_FORMAT                  ("selectAdsOutputFormat"),
        SELECT_ADS_MAX_LINE_ITEMS                 ("selectAdsMaxLineItems"),
        BANNER_ROTATION_INTERVAL                  ("defaultBannerRotationInterval"),
        INCENTIVIZED_TIMEOUT                      ("defaultIncentivizedTimeout"),
        INTERSTITIAL_TIMEOUT                      ("defaultInterstitialTimeout"),
        INTERSTITIAL_CLOSE_DELAY                  ("defaultInterstitialCloseDelay"),
        INTERSTITIAL_AD_FREQUENCY                 ("interstitialAdFrequency"),
        BANNER_LOAD_DELAY                         ("defaultBannerLoadDelay"),
        BANNER_TIMEOUT                            ("defaultBannerTimeout"),
        BANNER_EXPIRY                             ("defaultBannerExpiry"),
        REPORT_EVENTS                             ("shouldReportEvents"),
        PRESTITIAL_LOAD_INTERVAL                  ("prestitialLoadInterval"),
        MAX_BANNER_LINE_ITEMS                     ("maxBannerLineItems"),
        MAX_INTERSTITIAL_LINE_ITEMS               ("maxInterstitialLineItems"),
        PROVIDER_TIMEOUT                          ("providerTimeout"),
        PRECACHE_TTL                              ("precacheTTL"),
        REDIRECTOR_HOST                           ("redirectorHost"),
        DEVELOPMENT_MODE_PAYLOAD                  ("developmentMode.payload"),
        DEVELOPMENT_MODE_PAYLOAD_TYPE             ("developmentMode.payloadType");

        private String key;

        ConfigKeys(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Starts with an empty config so getters return their fallbacks before start() runs; the
     * HandlerThread must already be started, since start() takes its Looper.
     */
    DefaultAdConfiguration(final HandlerThread handlerThread) {
        mMemoryConfig = new JSONObject();
        mHandlerThread = handlerThread;
    }

    @Override
    public void setRemoteService(AdRemoteService remoteService) {
        mRemoteService = remoteService;
    }

    @Override
    public void setReportService(AdReportService reportService) {
        mReportService = reportService;
    }

    @Override
    public void setAdsDelegate(AdsDelegate delegate) {}

    @Override
    public void start(final Context context, final AdsDelegate zMobileAds) {

        if (mRemoteService == null) {
            // remote service was not set
            AdLog.e(LOG_TAG, "Cannot start: RemoteService has not been set!");
            return;
        }

        if (mReportService == null) {
            // report service was not set
            AdLog.e(LOG_TAG, "Cannot start: ReportService has not been set!");
            return;
        }

        mContext = context;

        mHandler = new Handler(mHandlerThread.getLooper());

        // Seed the config from the packaged default settings file
        mContext = context;
        mSettingsJsonString = ZMobileAdUtils.readRawTextFile(context, AdResource.raw.default_settings.id(context));
        JSONObject settingsJson = createJSONObjectFromConfigJson(mSettingsJsonString);
        // Migrate any saved config values to memory config

        // Main Ads Configuration Slot
        mPersistentConfig = context.getSharedPreferences(ADS_CONFIG_SHARED_PREFS, Context.MODE_PRIVATE);
        copyPersistentToMemoryConfig(mPersistentConfig, settingsJson);

        // XPromo Configuration Slot
        mXPromoPersistentConfig = context.getSharedPreferences(XPROMO_CONFIG_SHARED_PREFS, Context.MODE_PRIVATE);
        copyPersistentToMemoryConfig(mXPromoPersistentConfig, settingsJson);

        // Assigned only after both overlays are applied, so getters never see a partly seeded
        // object.
        mMemoryConfig = settingsJson;

        mSelectConfigRunnable = new SelectConfigAdSlotRunnable();
    }

    @Override
    public void beginUpdatingConfig() {
        // Kick off select ads calls after some milliseconds
        mHandler.postDelayed(mSelectConfigRunnable, 5000);
    }

    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> loadedAds) {
        if (mDead) {
            return;
        }
        AdSlotResult configAd = null;
        AdSlotResult xPromoConfigAd = null;

        for (AdSlotResult adSlot: loadedAds) {
            if (adSlot != null) {
                if (CONFIG_AD_SLOT.equals(adSlot.adSlotName)) {
                    configAd = adSlot;
                } else if (XPROMO_CONFIG_AD_SLOT.equals(adSlot.adSlotName)) {
                    xPromoConfigAd = adSlot;
                }
            }
        }

        JSONObject adJsonPayload = handleAdConfig(configAd);
        JSONObject xPromoJsonPayload = handleXPromoConfig(xPromoConfigAd);

        // Starting from a fresh parse of the defaults means a key dropped from the new server
        // payload falls back to its packaged default rather than keeping the previous server
        // value.
        JSONObject newConfig = createJSONObjectFromConfigJson(mSettingsJsonString);

        try {
            // Process mainConfig and create a new JSONObject
            if(null != adJsonPayload) {
                // Server keys overwrite defaults one by one; the cross-promo payload is merged
                // after this, so it wins on any key present in both.
                Iterator<?> keys = adJsonPayload.keys();
                while (keys.hasNext()) {
                    String key = (String)keys.next();
                    Object value = adJsonPayload.get(key);
                    newConfig.put(key, value);
                }

                // Save revised server config to persistent storage, async
                saveConfigPayload(adJsonPayload, mPersistentConfig);
            } else {
                copyPersistentToMemoryConfig(mPersistentConfig, newConfig);
            }

            // Process xPromoConfig and add it to the newly created JSONObject
            if(null != xPromoJsonPayload) {
                Iterator<?> xpromoKeys = xPromoJsonPayload.keys();
                while (xpromoKeys.hasNext()) {
                    String key = (String)xpromoKeys.next();
                    Object value = xPromoJsonPayload.get(key);
                    newConfig.put(key, value);
                }

                // Save revised server config to persistent storage, async
                saveConfigPayload(xPromoJsonPayload, mXPromoPersistentConfig);
            } else {
                copyPersistentToMemoryConfig(mXPromoPersistentConfig, newConfig);
            }

            // Update our memory configuration with the composite of mainConfig and xPromoConfig
            mMemoryConfig = newConfig;

            if(AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Fetched client config data from server: "
                        + getConfigVersion());
            }
        } catch (JSONException e) {
            // A failure here leaves mMemoryConfig as it was, but the next fetch is still scheduled
            // below.
            AdLog.e(LOG_TAG, "JSONException updating config", e);
        }
        // Kick off the next select call after the refresh interval (seconds)
        mHandler.postDelayed(mSelectConfigRunnable, getConfigRefreshInterval() * 1000L);
    }


    @Override
    public void destroy() {
        // Set before removing the callback so a result already in flight is dropped by
        // onSelectAdsComplete instead of scheduling a new fetch.
        mDead = true;
        mHandler.removeCallbacks(mSelectConfigRunnable);
    }

    // CONFIGURATION
    @Override
    public String getConfigVersion() {
        // Most getters below fall back to 0 or null when the key is absent; values restored from
        // preferences as strings are still converted by optInt and optLong when they hold a
        // number.
        return mMemoryConfig.optString(ConfigKeys.CONFIG_VERSION.getKey(), "<unknown>");
    }

    int getConfigRefreshInterval() {
        return mMemoryConfig.optInt(ConfigKeys.CONFIG_REFRESH_INTERVAL.getKey(), 0);
    }

    @Override
    public long getIncentivizedCreditRetryInterval() {
        return mMemoryConfig.optLong(ConfigKeys.INC_CREDIT_RETRY_INTERVAL.getKey(), 0);
    }

    @Override
    public int getIncentivizedCreditRetryLimit() {
        return mMemoryConfig.optInt(ConfigKeys.INC_CREDIT_RETRY_LIMIT.getKey(), 0);
    }

    @Override
    public int getEventRetryLimit() {
        return mMemoryConfig.optInt(ConfigKeys.EVENT_RETRY_LIMIT.getKey(), 0);
    }

    @Override
    public long getEventRetryInterval() {
        return mMemoryConfig.optLong(ConfigKeys.EVENT_RETRY_INTERVAL.getKey(), 0);
    }

    @Override
    public int getClientSideStorageValueExpiration() {
        return mMemoryConfig.optInt(ConfigKeys.CLIENT_STORAGE_EXPIRATION.getKey(), 0);
    }


    @Override
    public String getSelectAdsOutputFormat() {
        return mMemoryConfig.optString(ConfigKeys.SELECT_ADS_OUTPUT_FORMAT.getKey(), null);
    }

    @Override
    public int getSelectAdsMaxLineItems() {
        return mMemoryConfig.optInt(ConfigKeys.SELECT_ADS_MAX_LINE_ITEMS.getKey(), 0);
    }

    @Override
    public int getDefaultBannerRotationInterval() {
        return mMemoryConfig.optInt(ConfigKeys.BANNER_ROTATION_INTERVAL.getKey(), 0);
    }

    @Override
    public int getDefaultIncentivizedTimeoutSeconds() {
        return mMemoryConfig.optInt(ConfigKeys.INCENTIVIZED_TIMEOUT.getKey(), 0);
    }

    @Override
    public int getDefaultInterstitialCloseDelaySeconds() {
        return mMemoryConfig.optInt(ConfigKeys.INTERSTITIAL_CLOSE_DELAY.getKey(), 0);
    }

    @Override
    public int getDefaultInterstitialTimeoutSeconds() {
        return mMemoryConfig.optInt(ConfigKeys.INTERSTITIAL_TIMEOUT.getKey(), 0);
    }

    @Override
    public int getDefaultInterstitialAdFrequency() {
        return mMemoryConfig.optInt(ConfigKeys.INTERSTITIAL_AD_FREQUENCY.getKey(), 0);
    }

    @Override
    public long getDefaultBannerLoadDelaySeconds() {
        return mMemoryConfig.optLong(ConfigKeys.BANNER_LOAD_DELAY.getKey(), 0);
    }

    @Override
    public long getDefaultBannerTimeoutSeconds() {
        return mMemoryConfig.optLong(ConfigKeys.BANNER_TIMEOUT.getKey(), 0);
    }

    @Override
    public long getDefaultBannerExpirySeconds() {
        return mMemoryConfig.optLong(ConfigKeys.BANNER_EXPIRY.getKey(), 0);
    }

    @Override
    public boolean shouldReportEvents() {
        // Falls back to true, unlike the other flags, so events are reported unless the config
        // turns it off.
        return mMemoryConfig.optBoolean(ConfigKeys.REPORT_EVENTS.getKey(), true);
    }

    @Override
    public int getUserAttributesSyncInterval() {
        return USER_ATTRIBUTES_SYNC_INTERVAL_S;
    }

    @Override
    public int getDefaultIncentivizedPollingInterval() {
        return mMemoryConfig.optInt(ConfigKeys.INC_POLLING_INTERVAL.getKey(), 0);
    }

    @Override
    public int getDefaultPrestitialLoadIntervalSeconds() {
        return mMemoryConfig.optInt(ConfigKeys.PRESTITIAL_LOAD_INTERVAL.getKey(), 0);
    }

    @Override
    public int getProviderTimeout() {
        return mMemoryConfig.optInt(ConfigKeys.PROVIDER_TIMEOUT.getKey(), 0);
    }

    @Override
    public int getMaxBannerLineItems() {
        return mMemoryConfig.optInt(ConfigKeys.MAX_BANNER_LINE_ITEMS.getKey(), 0);
    }

    @Override
    public int getMaxInterstitialLineItems() {
        return mMemoryConfig.optInt(ConfigKeys.MAX_INTERSTITIAL_LINE_ITEMS.getKey(), 0);
    }

    @Override
    public int getPrecacheTTL() {
        // Falls back to 3600 when the key is absent.
        return mMemoryConfig.optInt(ConfigKeys.PRECACHE_TTL.getKey(), 3600);
    }

    @Override
    public String getRedirectorHost() {
        return mMemoryConfig.optString(ConfigKeys.REDIRECTOR_HOST.getKey(), null);
    }

    @Override
    public List<Long> getXPromoInstalledGames() {
        // returns a list with installed XPromoLongLaunchIds
        List <Long> resultSet = new ArrayList<Long>();
        try {
            // The mapping may be a JSONObject from a fresh payload or its string form restored
            // from preferences; optString yields text in both cases, and "{}" gives an empty
            // object when absent. Uses mContext, which is set in start().
            JSONObject jsonObj = new JSONObject(mMemoryConfig.optString(XPROMO_CONFIG_GAMES_KEY, "{}"));
            List <Long> installedXPromoLongLaunchIds = ConfigHelper.getInstalledXPromoGames(this.mContext, jsonObj);
            resultSet.addAll(installedXPromoLongLaunchIds);
        } catch (JSONException e) {
            // On a parse failure the empty list is returned, so callers never get null.
            AdLog.e(LOG_TAG, "Unable to create JSON from stored XPromo Games", e);
        }
        return resultSet;
    }

    @Override
    public String getDevelopmentModePayload() {
        return mMemoryConfig.optString(ConfigKeys.DEVELOPMENT_MODE_PAYLOAD.getKey(), null);
    }

    @Override
    public String getDevelopmentModePayloadType() {
        return mMemoryConfig.optString(ConfigKeys.DEVELOPMENT_MODE_PAYLOAD_TYPE.getKey(), null);
    }

    /**
     * Returns the parsed payload, or null after reporting the first failing check in order: no
     * result, a non-empty unfulfilled bitmask, no line item, validation failure, unparseable JSON.
     * Each report carries the slot name and elapsed time since the fetch began. Mirrors
     * handleAdConfig except for the slot name.
     */
    private JSONObject handleXPromoConfig(AdSlotResult adSlot) {
        JSONObject xPromoJsonPayload = null;

        if (adSlot == null) {
            mReportService.reportFailedLoadConfig(
                    XPROMO_CONFIG_AD_SLOT, adSlot,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.NoSelectAdsResult,
                    "no select ads result");
        } else if (!TextUtils.isEmpty(adSlot.serverUnfulfilledBitmask)) {
            mReportService.reportFailedLoadConfig(
                    XPROMO_CONFIG_AD_SLOT, adSlot,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.Unfulfilled,
                    "config was unfulfilled");
        } else if (adSlot.ad == null) {
            mReportService.reportFailedLoadConfig(
                    XPROMO_CONFIG_AD_SLOT, adSlot,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.InvalidSelectAdsResult,
                    "select ads result was invalid");
        } else {
            AdValidation validation = validateConfigSlot(adSlot.ad);
            // Check that the creative is usable
            if (!validation.isValid()) {
                mReportService.reportFailedLoadConfig(
                    XPROMO_CONFIG_AD_SLOT, adSlot,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.LoadLineItemFailed,
                    validation.errorMessage);
            } else {
                // Validation has already checked that the first content exists and its payload is
                // non-empty, so this dereference follows from that check.
                String configJsonString = adSlot.ad.getFirstAdContent().getPayload();

                try {
                    xPromoJsonPayload = new JSONObject(configJsonString);
                    if (AdLog.isEnabled()) {
                        AdLog.v(LOG_TAG, xPromoJsonPayload.toString());
                    }
                    // Reported only after parsing succeeds, so a loaded event always means a
                    // usable JSON object was returned.
                    mReportService.reportLoadedConfig(adSlot.ad,
                            System.currentTimeMillis() - mSelectAdsStartTime.get());
                } catch (JSONException e) {
                    if (AdLog.isEnabled()) {
                        AdLog.e(LOG_TAG, "Failed to process config from server: " + adSlot.ad.getFirstAdContent().getPayload(), e);
                    }
                    mReportService.reportFailedLoadConfig(
                            XPROMO_CONFIG_AD_SLOT, adSlot,
                            System.currentTimeMillis() - mSelectAdsStartTime.get(),
                            AdEvent.FailedLoadAdCause.LoadLineItemFailed,
                            e.getMessage());
                }
            }
        }
        return xPromoJsonPayload;
    }

    /**
     * Same checks and reports as handleXPromoConfig, for the main slot; a null return makes the
     * caller fall back to the saved main store.
     */
    private JSONObject handleAdConfig(AdSlotResult adSlot) {
        JSONObject adJsonPayload = null;

        if (adSlot == null) {
            mReportService.reportFailedLoadConfig(
                    CONFIG_AD_SLOT, adSlot,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.NoSelectAdsResult,
                    "no select ads result");
        } else if (!TextUtils.isEmpty(adSlot.serverUnfulfilledBitmask)) {
            mReportService.reportFailedLoadConfig(
                    CONFIG_AD_SLOT, adSlot,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.Unfulfilled,
                    "config was unfulfilled");
        } else if (adSlot.ad == null) {
            mReportService.reportFailedLoadConfig(
                    CONFIG_AD_SLOT, adSlot,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.InvalidSelectAdsResult,
                    "select ads result was invalid");
        } else {
            AdValidation validation = validateConfigSlot(adSlot.ad);
            // Check that the creative is usable
            if (!validation.isValid()) {
                mReportService.reportFailedLoadConfig(
                        CONFIG_AD_SLOT, adSlot,
                        System.currentTimeMillis() - mSelectAdsStartTime.get(),
                        AdEvent.FailedLoadAdCause.LoadLineItemFailed,
                        validation.errorMessage);
            } else {
                String configJsonString = adSlot.ad.getFirstAdContent().getPayload();

                try {
                    adJsonPayload = new JSONObject(configJsonString);
                    if (AdLog.isEnabled()) {
                        AdLog.v(LOG_TAG, adJsonPayload.toString());
                    }
                    mReportService.reportLoadedConfig(adSlot.ad,
                            System.currentTimeMillis() - mSelectAdsStartTime.get());
                } catch (JSONException e) {
                    if (AdLog.isEnabled()) {
                        AdLog.e(LOG_TAG, "Failed to process config from server: " + adSlot.ad.getFirstAdContent().getPayload(), e);
                    }
                    mReportService.reportFailedLoadConfig(
                            CONFIG_AD_SLOT, adSlot,
                            System.currentTimeMillis() - mSelectAdsStartTime.get(),
                            AdEvent.FailedLoadAdCause.LoadLineItemFailed,
                            e.getMessage());
                }
            }
        }
        return adJsonPayload;
    }

    /**
     * Checks slot type, then creative type, then that the first content has a non-empty payload;
     * the first failure sets errorMessage and returns at once, and passing all three returns with
     * errorMessage unset.
     */
    private AdValidation validateConfigSlot(LineItem adSlot) {
        AdValidation validation = new AdValidation();

        if (adSlot.getAdSlotType() != LineItem.AdSlotType.Configuration) {
            validation.errorMessage = "wrong ad slot type";
            return validation;
        }

        if (adSlot.getAdCreativeType() != LineItem.AdCreativeType.Configuration) {
            validation.errorMessage = "wrong creative type";
            return validation;
        }

        if (adSlot.getFirstAdContent() == null || TextUtils.isEmpty(adSlot.getFirstAdContent().getPayload())) {
            validation.errorMessage = "content payload is empty";
            return validation;
        }
        return validation;
    }


    // Create a JSONObject from a configuration string. If the string isn't a proper configuration,
    // simply create and return an empty JSONObject.
    private JSONObject createJSONObjectFromConfigJson(String configJson) {
        // Parse the json, if it exists
        JSONObject json = null;
        try {
            // Malformed text lands in the catch, so callers always get a usable object, at worst
            // empty, and the getters fall back to their own defaults.
            json = new JSONObject(configJson);
        }
        catch (JSONException je) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to parse config JSON", je);
            }
        }
        // Initialize config to an empty JSONObject if null
        if (null == json) {
            json = new JSONObject();
        }
        return json;
    }

    /**
     * Puts every stored entry onto the given object, overwriting same-named keys; an entry
     * JSONObject rejects is logged and skipped while the rest are still copied. The lock on the
     * preferences object is the same one saveConfigPayload's write holds, so a copy and a save for
     * one store do not interleave.
     */
    private void copyPersistentToMemoryConfig(final SharedPreferences persistentConfig, JSONObject memoryConfig) {
        // Copy persistent configuration on to mem config, which is used to
        // vend configuration properties to rest of the lib

        // Block around updates to persistentConfig
        if (null != persistentConfig) {
            synchronized (persistentConfig) {
                Map<String, ?> config = persistentConfig.getAll();
                for (Map.Entry<String, ?> entry : config.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    try {
                        memoryConfig.put(key, value);
                    } catch (JSONException e) {
                        if (AdLog.isEnabled()) {
                            AdLog.e(LOG_TAG, String.format("Failed to store memory config %s=%s", key, value));
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the write on the handler thread rather than the caller's. clear() first makes the store
     * mirror exactly this payload, dropping keys the server no longer sends. Only String, Integer,
     * Long, Boolean, Float, JSONArray and JSONObject values are written; the last two are stored
     * as their JSON text, so a later copy brings them back as strings.
     */
    private synchronized void saveConfigPayload(final JSONObject config, final SharedPreferences persistentConfig) {
        // Save configuration serialized by the server onto persistent
        // shared preferences, asynchronously
        if (null != persistentConfig) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (persistentConfig) {
                        SharedPreferences.Editor edit = persistentConfig.edit();
                        edit.clear();
                        for (Iterator<?> it = config.keys(); it.hasNext();) {
                            String key = (String) it.next();
                            Object value = config.opt(key);
                            if (null != value) {
                                if (value instanceof String) {
                                    edit.putString(key, (String) value);
                                } else if (value instanceof Integer) {
                                    edit.putInt(key, (Integer) value);
                                } else if (value instanceof Long) {
                                    edit.putLong(key, (Long) value);
                                } else if (value instanceof Boolean) {
                                    edit.putBoolean(key, (Boolean) value);
                                } else if (value instanceof Float) {
                                    edit.putFloat(key, (Float) value);
                                } else if (value instanceof JSONArray) {
                                    edit.putString(key, value.toString());
                                } else if (value instanceof JSONObject) {
                                    edit.putString(key, value.toString());
                                }

                            }
                        }
                        // commit() applies the clear and the puts together and blocks the handler
                        // thread until written.
                        edit.commit();
                    }
                }
            });
        }
    }

    /**
     * While paused it only records that a fetch was due and does not reschedule, so the loop stops
     * until resume posts it again. Otherwise both slot load reports share one random request id,
     * the start time is recorded, and both slots go out in a single selectAds call with this
     * object as the listener.
     */
    private class SelectConfigAdSlotRunnable implements Runnable {
        @Override
        public void run() {
            if (mPaused) {
                mPendingFetch = true;
            } else {
                //generate requestId that will be used to group mainConfig and xPromoConfig
                String requestId = UUID.randomUUID().toString();

                //report mainConfig and xPromoConfig load request
                mReportService.reportLoadConfig(
                        CONFIG_AD_SLOT, requestId);
                mReportService.reportLoadConfig(
                        XPROMO_CONFIG_AD_SLOT, requestId);

                mSelectAdsStartTime.set(System.currentTimeMillis());
                List<String> adSlots = Arrays.asList(CONFIG_AD_SLOT, XPROMO_CONFIG_AD_SLOT);

                mRemoteService.selectAds(adSlots, requestId, null,
                        1, DefaultAdConfiguration.this);
            }
        }
    }

    @Override
    public void pause() {
        // Posted rather than set directly so the flag changes in order with queued fetch runnables
        // on the same thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPaused = true;
            }
        });
    }

    @Override
    public void resume() {
        mHandler.post(new Runnable() {
            // Clearing the flag before posting lets the reposted runnable actually fetch.
            // removeCallbacks drops any copy still queued so only one fetch is pending; with no
            // pending fetch, resume changes nothing else and the loop continues on its own
            // schedule.
            @Override
            public void run() {
                mPaused = false;
                if (mPendingFetch) {
                    mPendingFetch = false;
                    mHandler.removeCallbacks(mSelectConfigRunnable);
                    mHandler.post(mSelectConfigRunnable);
                }
            }
        });
    }
}
