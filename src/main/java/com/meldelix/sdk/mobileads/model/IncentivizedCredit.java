package com.meldelix.sdk.mobileads.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reward claim the app redeems: the server's claim payload and signature, and the provider's
 * callback payload and signature. Two credits with the same values are equal, whatever their
 * notification counts.
 */
public class IncentivizedCredit
{
    private final String mAdSlotName;
    private final String mClaimPayload;
    private final String mClaimSignature;
    private final String mCallbackPayload;
    private final String mCallbackSignature;
    /**
     * Not final and left out of equals and hashCode, so counting never changes a credit's identity
     * in lists or sets.
     */
    private int mNotificationCount;

    public IncentivizedCredit(String adSlotName, String claimPayload, String claimSignature, String callbackPayload, String callbackSignature)
    {
        mAdSlotName = adSlotName;
        mClaimPayload = claimPayload;
        mClaimSignature = claimSignature;
        mCallbackPayload = callbackPayload;
        mCallbackSignature = callbackSignature;
    }

    /**
     * Reads the claim and callback pairs from the JSON (LineItem.CreditJson keys).
     */
    public IncentivizedCredit(String adSlotName, JSONObject json)
    {
        // Missing keys become null, and hasRequiredFields then rejects the credit if the claim
        // pair is missing.
        this(adSlotName,
                json.optString(LineItem.CreditJson.CLAIM_PAYLOAD, null),
                json.optString(LineItem.CreditJson.CLAIM_SIGNATURE, null),
                json.optString(LineItem.CreditJson.CALLBACK_PAYLOAD, null),
                json.optString(LineItem.CreditJson.CALLBACK_SIGNATURE, null));
    }

    public String getAdSlotName()
    {
        return mAdSlotName;
    }

    /**
     * The encoded claim payload.
     */
    public String getRewardClaim()
    {
        return mClaimPayload;
    }

    public String getClaimSignature()
    {
        return mClaimSignature;
    }

    public String getCallbackPayload()
    {
        return mCallbackPayload;
    }

    public String getCallbackSignature()
    {
        return mCallbackSignature;
    }

    /**
     * The slot and the signed claim are needed to redeem a credit; the callback pair is optional.
     */
    public boolean hasRequiredFields()
    {
        // TextUtils.isEmpty treats null and "" alike.
        return !TextUtils.isEmpty(mAdSlotName) && !TextUtils.isEmpty(mClaimPayload) && !TextUtils.isEmpty(mClaimSignature);
    }

    /**
     * Puts the slot name and the claim and callback pairs into the JSON.
     */
    public void putInto(JSONObject json) throws JSONException
    {
        // put with a null value removes the key, so a null field reads back as null through the
        // JSON constructor.
        json.put(LineItem.Json.AD_SLOT_NAME, mAdSlotName);
        json.put(LineItem.CreditJson.CLAIM_PAYLOAD, mClaimPayload);
        json.put(LineItem.CreditJson.CLAIM_SIGNATURE, mClaimSignature);
        json.put(LineItem.CreditJson.CALLBACK_PAYLOAD, mCallbackPayload);
        json.put(LineItem.CreditJson.CALLBACK_SIGNATURE, mCallbackSignature);
    }

    public int getNotificationCount()
    {
        return mNotificationCount;
    }

    public void incrementNotificationCount()
    {
        mNotificationCount++;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IncentivizedCredit)) {
            return false;
        }
        IncentivizedCredit other = (IncentivizedCredit) o;
        // TextUtils.equals counts two nulls as equal. Two credits with the same fields are equal
        // even if their slot names are both null.
        return TextUtils.equals(mAdSlotName, other.mAdSlotName)
                && TextUtils.equals(mClaimPayload, other.mClaimPayload)
                && TextUtils.equals(mClaimSignature, other.mClaimSignature)
                && TextUtils.equals(mCallbackPayload, other.mCallbackPayload)
                && TextUtils.equals(mCallbackSignature, other.mCallbackSignature);
    }

    @Override
    public int hashCode()
    {
        // Covers the same five fields as equals, so equal credits hash alike. A null field adds 0:
        // with all fields null the result is 17 * 31^5 = 486695567.
        int h = 17;
        for (String s : new String[] {mAdSlotName, mClaimPayload, mClaimSignature, mCallbackPayload, mCallbackSignature}) {
            h = 31 * h + (s == null ? 0 : s.hashCode());
        }
        return h;
    }
}
