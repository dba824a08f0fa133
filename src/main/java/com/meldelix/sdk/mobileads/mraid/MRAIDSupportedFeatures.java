/*
 * Builds, once at construction, a JSON string that tells MRAID content which device features it
 * may use. The three-argument constructor probes each capability through the static checks and
 * passes the resulting flags to getJson. It then stores the string, so getJson() returns the same
 * text on every call. All flags are nested under a single supportedFeatures key.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

/**
 * The MRAID features supported by the view to the MRAID content.
 */
public class MRAIDSupportedFeatures {

    /**
     * Computed once in the constructor, so a change in device capability shows up only in a new
     * instance.
     */
    private final String mJson;

    public MRAIDSupportedFeatures(Context context) {
        this(context, false, false);
    }

    public MRAIDSupportedFeatures(Context context, boolean enableFacebook) {
        this(context, enableFacebook, false);
    }

    public MRAIDSupportedFeatures(Context context, boolean enableFacebook, boolean disableSms) {
        // When disableSms is true, the telephony probe is skipped and sms is reported false.
        boolean sms = disableSms ? false : supportsSms(context);
        boolean tel = supportsTel(context);
        boolean calendar = supportsCalendarEvent(context);
        boolean storePicture = supportsStorePicture(context);
        boolean inlineVideo = supportsInlineVideo();
        mJson = getJson(sms, tel, calendar, storePicture, inlineVideo, enableFacebook);
    }


    public String getJson() {
        return mJson;
    }

    /**
     * True on API level 14 and above; it depends only on the platform version, so it needs no
     * Context.
     */
    public static boolean supportsInlineVideo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean supportsSms(Context context) {
        // The presence of the telephony system feature stands in for SMS support, so a device
        // without telephony hardware reports false.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean supportsTel(Context contest) {
        // Returns false whatever the context, so tel is false in every JSON built by the
        // constructor.
        return false;
    }

    public static boolean supportsCalendarEvent(Context context) {
        return false;
    }

    public static boolean supportsStorePicture(Context context) {
        return false;
    }

    /**
     * Puts six boolean flags in an inner object under supportedFeatures; for example, sms=true
     * with all others false gives an inner object mapping sms to true and tel, calendar,
     * storePicture, inlineVideo and FacebookSDK to false. Being static and package-private, it
     * builds the same shape from flags directly without a Context.
     */
    final static String getJson(
            boolean sms,
            boolean tel,
            boolean calendar,
            boolean storePicture,
            boolean inlineVideo,
            boolean facebook) {
        JSONObjectBuilder features = new JSONObjectBuilder();
        { // Build the supported features object
            features.put(MRAIDSupportedFeaturesJsonKey.Sms, sms);
            features.put(MRAIDSupportedFeaturesJsonKey.Tel, tel);
            features.put(MRAIDSupportedFeaturesJsonKey.Calendar, calendar);
            features.put(MRAIDSupportedFeaturesJsonKey.StorePicture, storePicture);
            features.put(MRAIDSupportedFeaturesJsonKey.InlineVideo, inlineVideo);
            features.put(MRAIDSupportedFeaturesJsonKey.Facebook, facebook);
        }

        JSONObjectBuilder json = new JSONObjectBuilder();
        { // Build the object containing the supported features
            json.put(MRAIDSupportedFeaturesJsonKey.SupportedFeatures, features.getJSONObject());
        }

        return json.toString();
    }

    interface MRAIDSupportedFeaturesJsonKey {
        public final static String SupportedFeatures = "supportedFeatures";
        public final static String Sms = "sms";
        public final static String Tel = "tel";
        public final static String Calendar = "calendar";
        public final static String StorePicture = "storePicture";
        public final static String InlineVideo = "inlineVideo";
        /**
         * The facebook flag is written under the key FacebookSDK, unlike the other keys, which
         * match their constant names in lower camel case.
         */
        public final static String Facebook = "FacebookSDK";
    }

}
