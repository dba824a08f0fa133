package com.meldelix.sdk.economy.util;

import com.meldelix.sdk.economy.model.RealMoneyPurchase;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries an extra currency grant with a real-money purchase: the grant travels in the purchase's
 * properties as JSON and is signed with the client receipt key before the purchase is sent.
 */
public class AdditionalCurrencyGranter {

    private static final String LOG_TAG = AdditionalCurrencyGranter.class.getSimpleName();
    private static final String GRANT_KEY = "additional_currency_grant";
    private static final String SIGNATURE_KEY = "additional_currency_grant_signature";

    public static void prepareAdjustment(Map<String, String> additionalProperties, Map<String, Long> additionalCurrencyGrant) {
        // The grant map, e.g. {"coins": 50}, is stored as JSON text under one key, replacing any
        // earlier grant.
        additionalProperties.put(GRANT_KEY, new JSONObject(additionalCurrencyGrant).toString());
    }

    /**
     * Signs "transactionIdentifier---grant" when the purchase carries a grant.
     */
    public static void applySignature(RealMoneyPurchase purchase) {
        JSONObject xData = purchase.getXData();
        if (xData != null && xData.has(GRANT_KEY)) {
            // For transaction "T1" and grant {"coins":50}, the signed text is T1---{"coins":50},
            // so the signature covers both the transaction and the grant.
            String text = purchase.getTransactionIdentifier() + "---" + xData.optString(GRANT_KEY);
            try {
                // The signature goes into the same xData. On JSONException the purchase stays
                // unsigned, and only the log shows it.
                xData.put(SIGNATURE_KEY, SignatureGenerator.generate(text, EconomyConfiguration.sharedConfiguration().getClientReceiptKey()));
            } catch (JSONException e) {
                EconomyLog.e(LOG_TAG, "Could not sign the additional currency grant", e);
            }
        }
    }
}
