package com.meldelix.sdk.mobileads.googleplayservices;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;

/**
 * Class to fetch relevant advertising information from the
 * <a href="http://developer.android.com/google/play-services/ads-identifier.html">Google Play Services</a> package using reflection.
 *
 */
public class GooglePlayServicesProxy
{
    private static final String TAG = "GooglePlayServicesProxy";

    /**
     * Created lazily by getInstance(); every caller shares the one cached ad ID and tracking flag.
     */
    private static GooglePlayServicesProxy INSTANCE = null;

    private ReflectionMethod mGetAdvertisingIdInfoMethod;
    private ReflectionMethod mGetIdMethod;
    private ReflectionMethod mIsLimitedAdTrackingEnabledMethod;

    private boolean mLoaded = false;
    private String mAdId = null;
    private boolean mLimitedAdTracking = false;

    interface GooglePlayServicesClass
    {
        /**
         * ReflectionClass.load is used here so the class can load without a compile-time
         * dependency on Play Services; loadAdvertisingInfo treats a null AdvertisingIdClient as
         * the library being absent.
         */
        Class<?> AdvertisingIdClient    = ReflectionClass.load("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        Class<?> Info                   = ReflectionClass.load("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
    }

    private GooglePlayServicesProxy()
    {
        try {
            // If a lookup throws IllegalArgumentException, the later fields stay null and
            // loadAdvertisingInfo's invoke calls fail into its catch-all.
            mGetAdvertisingIdInfoMethod         = new ReflectionMethod(GooglePlayServicesClass.AdvertisingIdClient, "getAdvertisingIdInfo", Context.class);
            mGetIdMethod                        = new ReflectionMethod(GooglePlayServicesClass.Info, "getId");
            mIsLimitedAdTrackingEnabledMethod   = new ReflectionMethod(GooglePlayServicesClass.Info, "isLimitAdTrackingEnabled");
        }
        catch (IllegalArgumentException iae) {
            Log.e(TAG, "There was a problem instantiating the GooglePlayServicesProxy", iae);
        }
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances.
     */
    public static synchronized GooglePlayServicesProxy getInstance()
    {
        if (INSTANCE == null) {
            INSTANCE = new GooglePlayServicesProxy();
        }

        return INSTANCE;
    }

    /**
     * Fetches the advertising info for the current device.
     * Must not be called on the main thread; the result is cached for the getters.
     */
    public synchronized void loadAdvertisingInfo(Context context) throws ClassNotFoundException
    {

        // Once a fetch has been attempted on a worker thread, later calls return at once, even if
        // that fetch failed and left the ad ID null.
        if (mLoaded) {
            return;
        }

        //check to make sure that the class was loaded properly
        if (GooglePlayServicesClass.AdvertisingIdClient == null) {
            throw new ClassNotFoundException("AdvertisingIdClient not found.  The GooglePlayServices SDK is missing!");
        }


        // The null-context and main-thread cases only log and leave mLoaded false, so a later call
        // from a worker thread can still fetch.
        if (context == null) {
            Log.e(TAG, "Load Adveriting Info failed, context is null");
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e(TAG, "Load Advertising Info failed: attempting to fetch in main thread");
        } else {

            try {

                Object advertisingInfo = mGetAdvertisingIdInfoMethod.invokeObject(null, context);

                //if there was a device that said it had the library, but didn't return an
                //object we are taking care of that here.
                if (advertisingInfo != null) {
                    mAdId = mGetIdMethod.invokeString(advertisingInfo, null);
                    Log.d(TAG, "Ad ID:" + mAdId);
                    // The defaults passed here (null ID, false flag) are what the getters report
                    // when the call yields nothing.
                    mLimitedAdTracking = mIsLimitedAdTrackingEnabledMethod.invokeBoolean(advertisingInfo, false);
                    Log.d(TAG, "Limited Ad Tracking:" + mLimitedAdTracking);
                } else {
                    Log.d(TAG, "Failed to fetch advertising info, advertingInfo object is null");
                }

            } catch (Exception e) {
                Log.e(TAG, "Advertising info is unavailable", e);
            }

            // Set after any exception too, so a device that fails is not asked again.
            mLoaded = true;
        }
    }

    /**
     * Returns the Ad ID property in Google Play Services.
     * Returns NULL if it could not be fetched or is not available.
     */
    public String getAdId()
    {
        return mAdId;
    }

    /**
     * Returns the LimitedAdTracking property in Google Play Services
     */
    public boolean getLimitedAdTracking()
    {
        return mLimitedAdTracking;
    }
}
