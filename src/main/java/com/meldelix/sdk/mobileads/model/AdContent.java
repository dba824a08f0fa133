/*
 * Turns one ad content JSON object into an immutable model that is read through getters. The
 * constructor reads every key named in Json with opt lookups, so a missing key gives 0, an empty
 * string or a stated fallback rather than an error. Enum-valued strings go through
 * case-insensitive lookups that fall back to a fixed constant, and URL payloads are normalised.
 * Opacity is clamped and scaled. For the XPROMO_NEWSTAB class, the raw payload is parsed again as
 * JSON to read the auto-roll and badging settings.
 */
package com.meldelix.sdk.mobileads.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AdContent
{
    private final long        mId;
    private final int         mHeight;
    private final int         mWidth;
    private final String      mSubType;
    private final PayloadType mPayloadType;
    private final String      mPayload;
    private final String      mPayloadBaseUrl;
    private final int         mBitrate;
    private final String      mOfferText;
    private final String      mOfferSubText;
    private final ProgressType mVideoProgressType;
    private final ContentClass mContentClass;
    private final String       mVic;
    private final String       m3pUserId;
    /**
     * The initial 1 is always replaced in the constructor, which computes the value from the JSON
     * and falls back to 100 percent.
     */
    private float              mOpacity = 1;
    /**
     * mAutoRoll and mBadging keep their defaults of 0 and false unless the content class is
     * XPROMO_NEWSTAB.
     */
    private int                mAutoRoll;
    private boolean            mBadging;

    /**
     * Prefixed to protocol-relative payloads by processPayload.
     */
    private static final String HTTP_MODIFIER = "http:";

    public interface Json
    {
        String ID                        = "id";
        String CONTENT_TYPE              = "type";
        String ZONE_ID                   = "zoneId";
        String PUB_ID                    = "publisherId";
        String HEIGHT                    = "height";
        String WIDTH                     = "width";
        String SUBTYPE                   = "subtype";
        String PAYLOAD                   = "payload";
        String PAYLOAD_TYPE              = "payloadType";
        String PAYLOAD_BASE_URL          = "payloadBaseUrl";
        String BITRATE                   = "bitrate";
        String TEXT                      = "text";
        String SUBTEXT                   = "subtext";
        String VENDOR_INTEGRATION_CODE   = "vendorIntegrationCode";
        String W2E_VENDOR_INTEGRATION_CODE = "w2eVendorIntegrationCode";
        String VIDEO_PROGRESS_TYPE       = "videoProgressType";
        String CLASS                     = "class";
        public String THIRD_PARTY_USER_ID = "thirdPartyUserId";
        String BACKGROUND_OPACITY = "opacity";
    }

    private interface XPromoJson
    {
        String AUTO_ROLL                   = "autoRoll";
        String BADGING                     = "badging";
    }

    public enum PayloadType
    {
        HTML("HTML"),
        URL("URL");

        /**
         * The match ignores case, so "html" and "Html" both give HTML. A missing key arrives as an
         * empty string, and it and any unknown value give URL.
         */
        public static PayloadType getPayloadTypeForJsonValue(String jsonValue)
        {
            for (PayloadType payloadType : PayloadType.values()) {
                if (payloadType.mJsonValue != null && payloadType.mJsonValue.equalsIgnoreCase(jsonValue)) {
                    return payloadType;
                }
            }

            return URL;
        }

        private final String mJsonValue;
        private PayloadType(String jsonValue)
        {
            mJsonValue = jsonValue;
        }
        public String getJsonValue()
        {
            return mJsonValue;
        }
    }

    public enum ProgressType
    {
        TIMER("TIMER"),
        POWER_BAR("powerBar"),
        NONE("none");

        /**
         * The match ignores case, so "POWERBAR" matches POWER_BAR. An empty or unknown value gives
         * NONE.
         */
        public static ProgressType getProgressTypeForJsonValue(String jsonValue)
        {
            for (ProgressType progressType : ProgressType.values()) {
                if (progressType.mJsonValue.equalsIgnoreCase(jsonValue)) {
                    return progressType;
                }
            }

            return NONE;
        }

        private final String mJsonValue;
        private ProgressType(String jsonValue)
        {
            mJsonValue = jsonValue;
        }
        public String getJsonValue()
        {
            return mJsonValue;
        }
    }

    public enum ContentClass
    {
        CONTENT("content"),
        BRANDED_ASSET("brandedAsset"),
        THIRDPARTY("thirdParty"),
        UNSUPPORTED("unsupported"),
        XPROMO_NEWSTAB("xnewstab"),
        PROMPT("prompt");

        /**
         * An unknown, empty or missing class gives UNSUPPORTED, so the constructor never stores a
         * null class.
         */
        public static ContentClass getContentClassForJsonValue(String jsonValue)
        {
            for (ContentClass contentType : ContentClass.values()) {
                if (contentType.mJsonValue.equalsIgnoreCase(jsonValue)) {
                    return contentType;
                }
            }

            return UNSUPPORTED;
        }

        private final String mJsonValue;
        private ContentClass(String jsonValue)
        {
            mJsonValue = jsonValue;
        }
        public String getJsonValue()
        {
            return mJsonValue;
        }
    }

    /**
     * Throws JSONException for a null object. Later failures in the xpromo branch also reach the
     * caller as JSONException.
     */
    public AdContent(JSONObject json) throws JSONException
    {
        if (json == null) {
            throw new JSONException("json is null");
        }

        mId             = json.optLong(Json.ID);
        mHeight         = json.optInt(Json.HEIGHT);
        mWidth          = json.optInt(Json.WIDTH);
        mSubType        = json.optString(Json.SUBTYPE);
        mPayloadType    = PayloadType.getPayloadTypeForJsonValue(json.optString(Json.PAYLOAD_TYPE));
        // mPayloadType must be assigned before this call, because processPayload reads it through
        // getPayloadType.
        mPayload        = processPayload(json.optString(Json.PAYLOAD ));
        // The explicit null fallback makes a missing base URL come back as null rather than as the
        // empty string the other text fields get.
        mPayloadBaseUrl = json.optString(Json.PAYLOAD_BASE_URL, null);
        mBitrate        = json.optInt(Json.BITRATE);
        mOfferText      = json.optString(Json.TEXT);
        mOfferSubText   = json.optString(Json.SUBTEXT);
        mVideoProgressType = ProgressType.getProgressTypeForJsonValue(json.optString(Json.VIDEO_PROGRESS_TYPE));
        mContentClass   = ContentClass.getContentClassForJsonValue(json.optString(Json.CLASS));
        // Falls back to the w2e vendor code when vendorIntegrationCode is absent, and to an empty
        // string when both keys are missing.
        mVic            = json.optString(Json.VENDOR_INTEGRATION_CODE,json.optString(Json.W2E_VENDOR_INTEGRATION_CODE));
        m3pUserId       = json.optString(Json.THIRD_PARTY_USER_ID);
        // clamp opacity between 0 and 100, and then convert to a fraction from 0.0 - 1.0
        mOpacity        = Math.max(0, Math.min(100, json.optInt(Json.BACKGROUND_OPACITY, 100)))/100.0f;
        
        if (mContentClass != null && mContentClass == ContentClass.XPROMO_NEWSTAB) {
            // Reads the raw payload, not the prefixed mPayload. If the payload is not a JSON
            // object, for example an empty string, the JSONObject constructor throws and
            // construction fails.
            JSONObject xpromo = new JSONObject(json.optString(Json.PAYLOAD));
            if (xpromo != null) {
                mAutoRoll = xpromo.optInt(XPromoJson.AUTO_ROLL);
                // Badging is itself an object, and its own "badging" key holds the switch. For
                // example {"badging":{"badging":"ON"}} turns it on. getString throws JSONException
                // when that inner key is missing.
                JSONObject badge = xpromo.optJSONObject(XPromoJson.BADGING);
                if (badge != null && badge.getString(XPromoJson.BADGING).equalsIgnoreCase("on"))
                {
                    mBadging = true;
                }
            }
        }
    }

    public int getAutoRoll() {
        return mAutoRoll;
    }

    public boolean getBadging() {
        return mBadging;
    }

    public long getId() {
        return mId;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public int getWidth()
    {
        return mWidth;
    }

    public String getSubType()
    {
        return mSubType;
    }

    public String getPayload()
    {
        return mPayload;
    }

    public PayloadType getPayloadType()
    {
        return mPayloadType;
    }

    public String getPayloadBaseUrl()
    {
        return mPayloadBaseUrl;
    }

    public int getBitrate()
    {
        return mBitrate;
    }

    public ContentClass getContentClass()
    {
        return mContentClass;
    }

    public String getOfferText()
    {
        return mOfferText;
    }

    public ProgressType getVideoProgressType()
    {
        return mVideoProgressType;
    }

    public String getOfferSubText()
    {
        return mOfferSubText;
    }

    public String getVic()
    {
        return mVic;
    }

    public String get3pUserId()
    {
        return m3pUserId;
    }

    // Background opacity as a fraction from 0.0 - 1.0
    public float getOpacity()
    {
        // For example, a JSON opacity of 40 gives 0.4, 150 is clamped to 1.0, -5 gives 0.0, and a
        // missing key gives 1.0.
        return mOpacity;
    }

    private String processPayload(String payload)
    {
        if (getPayloadType() == PayloadType.URL && payload != null && payload.length() > 0) {
            if (payload.startsWith("//"))
            {
                return HTTP_MODIFIER + payload;
            }
        }

        return payload;
    }

}
