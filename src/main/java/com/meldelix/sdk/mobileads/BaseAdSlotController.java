package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.HashMap;
import java.util.Map;

/**
 * What every ad slot controller shares: its slot, services, targeting and the checks of a line
 * item before it is loaded. Controllers run on the main thread.
 */
abstract class BaseAdSlotController {

    private final Activity mActivityContext;
    private final String mAdSlotName;
    private final LineItem.AdSlotType mAdSlotType;
    private final AdRemoteService mRemoteService;
    private final AdReportService mReportService;
    private final AdConfiguration mConfiguration;
    private final AdTargetingParameters mLocalTargetingParameters = new AdTargetingParameters();
    /**
     * Bound to the main looper, so the timers run on the main thread whichever thread builds the
     * controller.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    protected final String mAppId;

    /**
     * When the current load started and when its creative finished loading (ms).
     */
    protected long mLoadStartTime;
    protected long mLoadCompleteTime;
    /**
     * Line items tried for the current load.
     */
    protected int mCreativesAttempted;
    /**
     * Whether a third-party provider or the client targeting ruled out a line item of the
     * current load; both go into the unfulfilled bitmask.
     */
    protected boolean mProviderFailed;
    protected boolean mClientTargetingFailed;

    /**
     * Each parameter field is read once. Changing the parameters object later does not affect this
     * controller.
     */
    BaseAdSlotController(Activity activityContext, BaseAdSlotControllerParameters params) {
        mActivityContext = activityContext;
        mAdSlotName = params.mSlotName;
        mAdSlotType = params.mSlotType;
        mRemoteService = params.mRemoteService;
        mReportService = params.mReportService;
        mConfiguration = params.mConfiguration;
        mAppId = params.mAppId;
    }

    Activity getActivityContext() {
        return mActivityContext;
    }

    String getAdSlotName() {
        return mAdSlotName;
    }

    LineItem.AdSlotType getAdSlotType() {
        return mAdSlotType;
    }

    AdRemoteService getRemoteService() {
        return mRemoteService;
    }

    AdReportService getReportService() {
        return mReportService;
    }

    AdConfiguration getConfiguration() {
        return mConfiguration;
    }

    /**
     * A main-thread handler for the controller's timers.
     */
    Handler getHandler() {
        return mHandler;
    }

    /**
     * Targeting sent with this slot's requests, over the global targeting.
     */
    AdTargetingParameters getLocalTargetingParameters() {
        return mLocalTargetingParameters;
    }

    void addTargetingParameter(String key, AdTargetingValue value) {
        mLocalTargetingParameters.add(key, value);
    }

    /**
     * A line item can be loaded in this slot when it is for this slot's type and its creative
     * type is known.
     */
    protected AdValidation validateAdModel(LineItem ad) {
        AdValidation validation = new AdValidation();
        if (ad == null) {
            validation.errorMessage = "line item is null";
        } else if (ad.getAdSlotType() != mAdSlotType) {
            validation.errorMessage = "wrong ad slot type: " + ad.getAdSlotType();
        } else if (ad.getAdCreativeType() == null) {
            validation.errorMessage = "unknown creative type";
        }
        return validation;
    }

    /**
     * A line item with client targeting is shown only when this slot's targeting has each of its
     * values.
     */
    boolean isClientTargetingValid(LineItem ad) {
        // A line item without client targeting always passes.
        if (!ad.hasClientTargeting()) {
            return true;
        }
        Map<String, Object> targeting = new HashMap<String, Object>();
        // Only this slot's own parameters are checked. The global parameters are not in this map.
        mLocalTargetingParameters.addToMap(targeting);
        for (Map.Entry<String, String> required : ad.getClientTargeting().entrySet()) {
            Object value = targeting.get(required.getKey());
            // Values are compared as strings. An Integer 3 matches a required "3"; a missing key
            // fails.
            if (value == null || !required.getValue().equals(String.valueOf(value))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The current line item's impression id, or the fallback when there is none.
     */
    String getImpressionId(AdSlotResult adResult, String fallbackRequestId) {
        // The line item's impression id is preferred when the result, its line item and the id are
        // all present.
        if (adResult != null && adResult.ad != null && adResult.ad.getImpressionId() != null) {
            return adResult.ad.getImpressionId();
        }
        return fallbackRequestId;
    }

    /**
     * The server's unfulfilled bitmask with the client's own causes added.
     */
    String getUnfulfilledMask(AdSlotResult adResult) {
        // A null result, or a server mask that gives no bitmask, starts from an empty one.
        AdEvent.UnfulfilledBitmask bitmask = adResult == null ? null : AdEvent.UnfulfilledBitmask.createBitmask(adResult.serverUnfulfilledBitmask);
        if (bitmask == null) {
            bitmask = new AdEvent.UnfulfilledBitmask();
        }
        // The client's causes are added to whatever the server reported, so both end up in one
        // mask.
        if (mClientTargetingFailed) {
            bitmask.addCauseCode(AdEvent.UnfulfilledBitmask.CLIENT_TARGETING_FAILED_C28);
        }
        if (mProviderFailed) {
            bitmask.addCauseCode(AdEvent.UnfulfilledBitmask.PROVIDER_FAILED_C29);
        }
        return bitmask.getBitmask();
    }

    LineItem getAd(AdSlotResult adResult) {
        return adResult == null ? null : adResult.ad;
    }
}
