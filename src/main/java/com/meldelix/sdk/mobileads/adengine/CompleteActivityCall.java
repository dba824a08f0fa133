/*
 * Sends the credit to the ad engine method completeActivity, its fields written beside the common
 * clientId, context and debug params, and wraps the reply in a CompleteActivityResult.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Redeems a reward credit on the server.
 */
public class CompleteActivityCall extends AdEngineMethodCall<CompleteActivityResult> {
    private final IncentivizedCredit mCredit;

    public CompleteActivityCall(Context context, IncentivizedCredit credit, int clientId) {
        super(context, clientId);
        mCredit = credit;
    }

    @Override
    protected String getMethodName() {
        return "completeActivity";
    }

    @Override
    protected void addParams(JSONObject params) throws JSONException {
        // The credit writes its fields into the same object, after the common params are set.
        mCredit.putInto(params);
    }

    @Override
    public CompleteActivityResult createResult(SimpleHttpResponse response) {
        return new CompleteActivityResult(response);
    }
}
