/*
 * Builds the report ad-engine call for a batch of analytics events. The base call takes the method
 * name and parameters from the overrides; this class puts every event's JSON into an "events"
 * array, and createResult wraps the answer in a ReportResult.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a batch of analytics events.
 */
public class ReportCall extends AdEngineMethodCall<ReportResult> {
    private final List<AdEvent> mEvents;

    public ReportCall(Context context, List<AdEvent> events, int clientId) {
        super(context, clientId);
        mEvents = events;
    }

    @Override
    protected String getMethodName() {
        return "report";
    }

    @Override
    protected void addParams(JSONObject params) throws JSONException {
        JSONArray events = new JSONArray();
        // Events keep their list order in the array; an empty list sends an empty array.
        for (AdEvent event : mEvents) {
            events.put(event.toJSONObject());
        }
        params.put("events", events);
    }

    @Override
    public ReportResult createResult(SimpleHttpResponse response) {
        return new ReportResult(response);
    }
}
