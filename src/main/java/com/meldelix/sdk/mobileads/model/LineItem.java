/*
 * Parses one selectAds line item from JSON into an ad's contents, slot, ids and display rules. The
 * constructor fills every field once; the slot type and the attempted-load flag are the only state
 * that changes afterwards. Missing JSON fields take defaults: ids and rules become 0, timeouts and
 * close delays -1, the toast duration Toast.LENGTH_LONG, and strings null or the caller's slot and
 * request. Equality and hashing use only the line item id, creative id and slot name, so copies of
 * one ad from different requests compare equal.
 */
package com.meldelix.sdk.mobileads.model;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad of a selectAds answer: what to show (its contents), where (slot) and the rules for
 * showing it. Integer rules below zero, or zero for the TTL and load interval, mean "use the
 * configured default".
 */
public class LineItem
{
    /**
     * Slot kinds, each with the key the server sends.
     */
    public enum AdSlotType
    {
        Banner("banner"),
        Prestitial("prestitial"),
        Interstitial("interstitial"),
        Rewarded("rewarded"),
        Incentivized("incentivized"),
        XPromoNewsTab("xpromoNewsTab"),
        XPromoTicker("xpromoTicker"),
        XPromoChiclet("xpromoChiclet"),
        Configuration("configuration");

        private final String mKey;

        private AdSlotType(String key)
        {
            mKey = key;
        }

        public String getKey()
        {
            return mKey;
        }

        /**
         * Null for an unknown key.
         */
        static AdSlotType forKey(String key)
        {
            // Key matching ignores case, so "BANNER" gives Banner; a null or empty key matches
            // nothing.
            for (AdSlotType type : values()) {
                if (type.mKey.equalsIgnoreCase(key)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Creative kinds, each with the key the server sends.
     */
    public enum AdCreativeType
    {
        Image("image"),
        Rich("rich"),
        Video("video"),
        ThirdParty("thirdParty"),
        OfferWall("offerWall"),
        Configuration("configuration");

        private final String mKey;

        private AdCreativeType(String key)
        {
            mKey = key;
        }

        public String getKey()
        {
            return mKey;
        }

        /**
         * Null for an unknown key.
         */
        static AdCreativeType forKey(String key)
        {
            // Key matching ignores case; a null or empty key matches nothing.
            for (AdCreativeType type : values()) {
                if (type.mKey.equalsIgnoreCase(key)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Keys of a line item's JSON; AD_SLOT_NAME is also the slot key PendingCreditStorage stores
     * with a credit.
     */
    public interface Json
    {
        String AD_SLOT_NAME                 = "adSlotName";
        String AD_SLOT_TYPE                 = "adSlotType";
        String CREATIVE_TYPE                = "creativeType";
        String IMPRESSION_ID                = "impressionId";
        String REQUEST_ID                   = "requestId";
        String LINE_ITEM_ID                 = "lineItemId";
        String CREATIVE_ID                  = "creativeId";
        String PROVIDER_ID                  = "providerId";
        String W2E_ACTIVITY_ID              = "w2eActivityId";
        String CONTENTS                     = "contents";
        String CLICK_URL                    = "clickUrl";
        String ROTATION_INTERVAL            = "rotationInterval";
        String ROTATION_CAP                 = "rotationCap";
        String PROVIDER_TIMEOUT             = "providerTimeout";
        String INTERSTITIAL_CLOSE_DELAY     = "interstitialCloseDelay";
        String PRECACHE_TTL                 = "precacheTTL";
        String PRESTITIAL_LOAD_INTERVAL     = "prestitialLoadInterval";
        String USE_THIRD_PARTY_REFRESH_RATE = "useThirdPartyRefreshRate";
        String CLIENT_TARGETING             = "clientTargeting";
        String INTERNAL_FEATURES_ACCESS     = "internalFeaturesAccess";
        String CLOSE_ON_CLICKTHROUGH        = "closeOnClickthrough";
        String SERIALIZABLE                 = "serializable";
        String REWARD                       = "reward";
        String CREDIT                       = "credit";
        String CONGRATS_MESSAGE             = "congratsMessage";
        String TOAST_DURATION               = "toastDuration";
        String TRACKING_URLS                = "trackingUrls";
    }

    /**
     * Keys inside the credit object, shared with IncentivizedCredit.
     */
    public interface CreditJson
    {
        String CLAIM_PAYLOAD      = "claimPayload";
        String CLAIM_SIGNATURE    = "claimSignature";
        String CALLBACK_PAYLOAD   = "callbackPayload";
        String CALLBACK_SIGNATURE = "callbackSignature";
    }

    private final String mAdSlotName;
    /**
     * Not final because setAdSlotType can change it after parsing.
     */
    private AdSlotType mAdSlotType;
    private final AdCreativeType mAdCreativeType;
    private final String mImpressionId;
    private final String mRequestId;
    private final long mLineItemId;
    private final long mCreativeId;
    private final String mProviderId;
    private final String mW2EActivityId;
    private final List<AdContent> mAdContents;
    private final String mClickUrl;
    private final int mRotationInterval;
    private final int mRotationCap;
    private final int mProviderTimeout;
    private final int mInterstitialCloseDelay;
    private final int mPrecacheTTL;
    private final int mPrestitialLoadInterval;
    private final boolean mUseThirdPartyRefreshRate;
    private final Map<String, String> mClientTargeting;
    private final boolean mInternalFeaturesAccess;
    private final boolean mCloseOnClickthrough;
    private final boolean mSerializable;
    private final IncentivizedReward mIncentivizedReward;
    private final IncentivizedCredit mIncentivizedCredit;
    private final String mCongratsMessage;
    private final int mToastDuration;
    private final List<String> mTrackingUrls;
    /**
     * Starts false; set by onAttemptedLoad and cleared by resetAttemptedLoad.
     */
    private boolean mAttemptedLoad;

    /**
     * @param adSlotName the slot the answer was for, used when the item names none.
     * @param requestId  the request the answer was for, used when the item names none.
     */
    public LineItem(JSONObject json, String adSlotName, String requestId) throws JSONException
    {
        // The item's own slot name wins over the caller's.
        mAdSlotName             = json.optString(Json.AD_SLOT_NAME, adSlotName);
        // A missing key reads as an empty string, which matches no type, so the slot type is null;
        // the creative type below works the same way.
        mAdSlotType             = AdSlotType.forKey(json.optString(Json.AD_SLOT_TYPE));
        mAdCreativeType         = AdCreativeType.forKey(json.optString(Json.CREATIVE_TYPE));
        mImpressionId           = json.optString(Json.IMPRESSION_ID, null);
        // The item's own request id wins over the caller's.
        mRequestId              = json.optString(Json.REQUEST_ID, requestId);
        // Both ids read as 0 when missing; equals and hashCode rely on them.
        mLineItemId             = json.optLong(Json.LINE_ITEM_ID);
        mCreativeId             = json.optLong(Json.CREATIVE_ID);
        mProviderId             = json.optString(Json.PROVIDER_ID, null);
        mW2EActivityId          = json.optString(Json.W2E_ACTIVITY_ID, null);
        mClickUrl               = json.optString(Json.CLICK_URL, null);
        // Rotation interval and cap read as 0 when missing.
        mRotationInterval       = json.optInt(Json.ROTATION_INTERVAL);
        mRotationCap            = json.optInt(Json.ROTATION_CAP);
        // -1 when missing; the close delay below works the same way.
        mProviderTimeout        = json.optInt(Json.PROVIDER_TIMEOUT, -1);
        mInterstitialCloseDelay = json.optInt(Json.INTERSTITIAL_CLOSE_DELAY, -1);
        // TTL and load interval read as 0 when missing.
        mPrecacheTTL            = json.optInt(Json.PRECACHE_TTL);
        mPrestitialLoadInterval = json.optInt(Json.PRESTITIAL_LOAD_INTERVAL);
        // These four flags are false when missing.
        mUseThirdPartyRefreshRate = json.optBoolean(Json.USE_THIRD_PARTY_REFRESH_RATE);
        mInternalFeaturesAccess = json.optBoolean(Json.INTERNAL_FEATURES_ACCESS);
        mCloseOnClickthrough    = json.optBoolean(Json.CLOSE_ON_CLICKTHROUGH);
        mSerializable           = json.optBoolean(Json.SERIALIZABLE);
        mCongratsMessage        = json.optString(Json.CONGRATS_MESSAGE, null);
        // A missing duration falls back to Toast.LENGTH_LONG.
        mToastDuration          = json.optInt(Json.TOAST_DURATION, Toast.LENGTH_LONG);

        List<AdContent> contents = new ArrayList<AdContent>();
        JSONArray contentsJson = json.optJSONArray(Json.CONTENTS);
        if (contentsJson != null) {
            for (int i = 0; i < contentsJson.length(); i++) {
                // An entry that is not an object throws and fails the whole line item.
                contents.add(new AdContent(contentsJson.getJSONObject(i)));
            }
        }
        // Wrapped unmodifiable, so callers cannot change the contents.
        mAdContents = Collections.unmodifiableList(contents);

        Map<String, String> targeting = new HashMap<String, String>();
        JSONObject targetingJson = json.optJSONObject(Json.CLIENT_TARGETING);
        if (targetingJson != null) {
            for (Iterator<String> keys = targetingJson.keys(); keys.hasNext();) {
                String key = keys.next();
                // A null, missing or non-object targeting field leaves the map empty.
                targeting.put(key, targetingJson.getString(key));
            }
        }
        // Wrapped unmodifiable, so callers cannot change the targeting.
        mClientTargeting = Collections.unmodifiableMap(targeting);

        JSONObject rewardJson = json.optJSONObject(Json.REWARD);
        // Whether a reward object is present decides isIncentivized.
        mIncentivizedReward = rewardJson == null ? null : new IncentivizedReward(rewardJson);

        JSONObject creditJson = json.optJSONObject(Json.CREDIT);
        // The credit takes this item's resolved slot name, so it names the caller's slot when the
        // item names none.
        mIncentivizedCredit = creditJson == null ? null : new IncentivizedCredit(mAdSlotName, creditJson);

        List<String> urls = new ArrayList<String>();
        JSONArray urlsJson = json.optJSONArray(Json.TRACKING_URLS);
        if (urlsJson != null) {
            for (int i = 0; i < urlsJson.length(); i++) {
                // A missing or non-array field leaves the list empty.
                urls.add(urlsJson.getString(i));
            }
        }
        // Wrapped unmodifiable, so callers cannot change the URLs.
        mTrackingUrls = Collections.unmodifiableList(urls);
    }

    public String getAdSlotName()
    {
        return mAdSlotName;
    }

    /**
     * Null when the server's key matched no known type.
     */
    public AdSlotType getAdSlotType()
    {
        return mAdSlotType;
    }

    public void setAdSlotType(AdSlotType adSlotType)
    {
        mAdSlotType = adSlotType;
    }

    public AdCreativeType getAdCreativeType()
    {
        return mAdCreativeType;
    }

    public String getImpressionId()
    {
        return mImpressionId;
    }

    public String getRequestId()
    {
        return mRequestId;
    }

    public long getLineItemId()
    {
        return mLineItemId;
    }

    public long getCreativeId()
    {
        return mCreativeId;
    }

    public String getProviderId()
    {
        return mProviderId;
    }

    public String getW2EActivityId()
    {
        return mW2EActivityId;
    }

    public List<AdContent> getAdContents()
    {
        return mAdContents;
    }

    public AdContent getFirstAdContent()
    {
        // Null when there are no contents.
        return mAdContents.isEmpty() ? null : mAdContents.get(0);
    }

    /**
     * Where a click on an image or video ad leads; null when it leads nowhere.
     */
    public String getClickUrl()
    {
        return mClickUrl;
    }

    public int getRotationInterval()
    {
        return mRotationInterval;
    }

    /**
     * 0 means no cap.
     */
    public int getRotationCap()
    {
        return mRotationCap;
    }

    public int getProviderTimeout()
    {
        return mProviderTimeout;
    }

    public int getInterstitialCloseDelay()
    {
        return mInterstitialCloseDelay;
    }

    public int getPrecacheTTL()
    {
        return mPrecacheTTL;
    }

    public int getPrestitialLoadInterval()
    {
        return mPrestitialLoadInterval;
    }

    public boolean getUseThirdPartyRefreshRate()
    {
        return mUseThirdPartyRefreshRate;
    }

    public boolean hasClientTargeting()
    {
        // False when the server sent no targeting or an empty object.
        return !mClientTargeting.isEmpty();
    }

    /**
     * The targeting values the app must have set for this item to be shown.
     */
    public Map<String, String> getClientTargeting()
    {
        return mClientTargeting;
    }

    public boolean hasInternalFeaturesAccess()
    {
        return mInternalFeaturesAccess;
    }

    public boolean shouldCloseOnClickthrough()
    {
        return mCloseOnClickthrough;
    }

    public boolean isIncentivized()
    {
        // True with any reward object, even one whose amount is 0.
        return mIncentivizedReward != null;
    }

    public boolean isSerializable()
    {
        return mSerializable;
    }

    public IncentivizedReward getIncentivizedReward()
    {
        return mIncentivizedReward;
    }

    public IncentivizedCredit getIncentivizedCredit()
    {
        return mIncentivizedCredit;
    }

    public String getIncentivizedCongratsMsg()
    {
        return mCongratsMessage;
    }

    public int getToastDuration()
    {
        return mToastDuration;
    }

    public List<String> getTrackingUrls()
    {
        return mTrackingUrls;
    }

    public boolean hasAttemptedLoad()
    {
        // A flag only; changed by onAttemptedLoad and resetAttemptedLoad.
        return mAttemptedLoad;
    }

    public void onAttemptedLoad()
    {
        mAttemptedLoad = true;
    }

    public void resetAttemptedLoad()
    {
        mAttemptedLoad = false;
    }

    /**
     * The same creative of the same line item in the same slot, whichever request brought it.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LineItem)) {
            return false;
        }
        LineItem other = (LineItem) o;
        // Request and impression ids are left out, so two answers with line item 7, creative 3 and
        // slot "main" are equal even from different requests.
        return mLineItemId == other.mLineItemId
                && mCreativeId == other.mCreativeId
                && (mAdSlotName == null ? other.mAdSlotName == null : mAdSlotName.equals(other.mAdSlotName));
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields as equals, folding each long's halves together, so equal
        // items share a hash.
        int h = (int) (mLineItemId ^ (mLineItemId >>> 32));
        h = 31 * h + (int) (mCreativeId ^ (mCreativeId >>> 32));
        return 31 * h + (mAdSlotName == null ? 0 : mAdSlotName.hashCode());
    }
}
