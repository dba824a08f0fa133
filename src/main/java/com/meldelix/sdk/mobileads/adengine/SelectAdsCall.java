/*
 * Builds the selectAds ad-engine call for a list of slot names. The base call collects parameters
 * through addParams, which adds the slot names, the request id and, when available, the device's
 * advertising id and tracking limit. createResult hands the same request id to SelectAdsResult,
 * which uses it for slots and line items whose answer names none.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.googleplayservices.GooglePlayServicesProxy;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the ad engine for the line items of one or more slots.
 */
public class SelectAdsCall extends AdEngineMethodCall<SelectAdsResult> {
    private static final String LOG_TAG = SelectAdsCall.class.getSimpleName();

    private final List<String> mSlotNames;
    private final String mRequestId;

    public SelectAdsCall(Context context, List<String> slotNames, String requestId, int clientId) {
        super(context, clientId);
        mSlotNames = slotNames;
        mRequestId = requestId;
    }

    @Override
    protected String getMethodName() {
        return "selectAds";
    }

    @Override
    protected void addParams(JSONObject params) throws JSONException {
        // The slots are sent in the list's order.
        params.put("adSlotNames", new JSONArray(mSlotNames));
        params.put("requestId", mRequestId);

        // The device's advertising id, when Play services has one; this runs on a worker thread.
        GooglePlayServicesProxy proxy = GooglePlayServicesProxy.getInstance();
        try {
            // Loading the advertising info may block, which is why this runs off the main thread;
            // without the Play services classes the call goes on without an id.
            proxy.loadAdvertisingInfo(mContext);
        } catch (ClassNotFoundException e) {
            AdLog.d(LOG_TAG, "No advertising id: " + e.getMessage());
        }
        // Both device entries are added together, and only when an id was found.
        if (proxy.getAdId() != null) {
            // Relies on the base call having already put a "context" object into params; without
            // one getJSONObject throws and addParams fails.
            JSONObject context = params.getJSONObject("context");
            context.put("device.advertisingId", proxy.getAdId());
            context.put("device.limitAdTracking", proxy.getLimitedAdTracking());
        }
    }

    @Override
    public SelectAdsResult createResult(SimpleHttpResponse response) {
        // The request id is passed on so slots whose answer names none still get it.
        return new SelectAdsResult(response, mRequestId);
    }
}
