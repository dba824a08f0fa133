package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem;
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
        params.put(LineItem.Json.AD_SLOT_NAME, mCredit.getAdSlotName());
        params.put(LineItem.CreditJson.CLAIM_PAYLOAD, mCredit.getRewardClaim());
        params.put(LineItem.CreditJson.CLAIM_SIGNATURE, mCredit.getClaimSignature());
        params.put(LineItem.CreditJson.CALLBACK_PAYLOAD, mCredit.getCallbackPayload());
        params.put(LineItem.CreditJson.CALLBACK_SIGNATURE, mCredit.getCallbackSignature());
    }

    @Override
    public CompleteActivityResult createResult(SimpleHttpResponse response) {
        return new CompleteActivityResult(response);
    }
}
