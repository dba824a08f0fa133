/*
 * Keeps unredeemed reward credits as one JSON array string under a single preferences key. Every
 * change reads the whole list with getPendingCredits, edits it in memory and writes it all back
 * with store, inside the instance's lock, so concurrent saveCredit and removeCredit calls on the
 * shared instance do not lose each other's edits. Each element holds a credit's fields plus its
 * notification count, which putInto does not write and fromJSON replays.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reward credits not yet redeemed, kept in the app's preferences as a JSON list so that they
 * survive a restart.
 */
public class PendingCreditStorage {
    private static final String LOG_TAG = PendingCreditStorage.class.getSimpleName();

    private static final String PREFERENCES = "com.meldelix.sdk.mobileads.PendingCredits";
    private static final String KEY_CREDITS = "credits";
    private static final String KEY_NOTIFICATION_COUNT = "notificationCount";

    /**
     * Tied to one application context; replaced by getSharedStorage when a different one is
     * passed.
     */
    private static PendingCreditStorage sSharedStorage;

    private final Context mContext;
    private final SharedPreferences mPreferences;

    private PendingCreditStorage(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * One storage per application.
     */
    public static synchronized PendingCreditStorage getSharedStorage(Context context) {
        Context appContext = context.getApplicationContext();
        // Compares application contexts by identity, so calls from any activity of the same app
        // get the same instance.
        if (sSharedStorage == null || sSharedStorage.mContext != appContext) {
            sSharedStorage = new PendingCreditStorage(appContext);
        }
        return sSharedStorage;
    }

    public synchronized List<IncentivizedCredit> getPendingCredits() {
        List<IncentivizedCredit> credits = new ArrayList<IncentivizedCredit>();
        try {
            // A missing key reads as "[]", giving an empty list.
            JSONArray stored = new JSONArray(mPreferences.getString(KEY_CREDITS, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                credits.add(fromJSON(stored.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // Credits read before the bad element stay in the returned list; the rest are dropped.
            AdLog.e(LOG_TAG, "Stored credits are unreadable", e);
        }
        return credits;
    }

    /**
     * Adds the credit, or replaces the stored one equal to it.
     */
    public synchronized void saveCredit(IncentivizedCredit credit) {
        List<IncentivizedCredit> credits = getPendingCredits();
        // indexOf uses IncentivizedCredit.equals, which ignores notification counts, so saving a
        // credit whose count has grown replaces the stored copy instead of adding a second one.
        int index = credits.indexOf(credit);
        if (index >= 0) {
            credits.set(index, credit);
        } else {
            credits.add(credit);
        }
        store(credits);
    }

    public synchronized void removeCredit(IncentivizedCredit credit) {
        List<IncentivizedCredit> credits = getPendingCredits();
        // Nothing is written when no equal credit was stored.
        if (credits.remove(credit)) {
            store(credits);
        }
    }

    private void store(List<IncentivizedCredit> credits) {
        JSONArray stored = new JSONArray();
        try {
            for (IncentivizedCredit credit : credits) {
                stored.put(toJSON(credit));
            }
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "Could not store credits", e);
            // Returning here leaves the previously stored list untouched.
            return;
        }
        // commit writes synchronously, so the next getPendingCredits reads the new list.
        mPreferences.edit().putString(KEY_CREDITS, stored.toString()).commit();
    }

    private static JSONObject toJSON(IncentivizedCredit credit) throws JSONException {
        JSONObject json = new JSONObject();
        credit.putInto(json);
        // Stored next to the credit fields because putInto leaves the count out.
        json.put(KEY_NOTIFICATION_COUNT, credit.getNotificationCount());
        return json;
    }

    private static IncentivizedCredit fromJSON(JSONObject json) {
        // The slot name comes from the key putInto wrote; the claim and callback fields are read
        // from the same object.
        IncentivizedCredit credit = new IncentivizedCredit(json.optString(LineItem.Json.AD_SLOT_NAME, null), json);
        // The count can only be raised one step at a time, so a stored count of 3 makes three
        // calls; a missing or negative count leaves it at 0.
        for (int i = json.optInt(KEY_NOTIFICATION_COUNT); i > 0; i--) {
            credit.incrementNotificationCount();
        }
        return credit;
    }
}
