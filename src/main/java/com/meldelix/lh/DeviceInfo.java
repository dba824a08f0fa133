/*
 * Answers questions about the device for other code through static methods: OS version,
 * identifiers, name, carrier, phone capability, and whether the screen is tablet-sized. initialize
 * stores a Context and reads the default display's metrics once, and every method that reads
 * context or metrics depends on that call having happened first.
 */
package com.meldelix.lh;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class DeviceInfo
{
    private static Context context = null;
    
    /**
     * Captured once in initialize; isTablet uses it and does not see later rotation or display
     * changes.
     */
    private static DisplayMetrics metrics = null;
	
	/*
	 * Stores the context and reads the display metrics of the default display
	 */
	public static void initialize(Context context){
        DeviceInfo.context = context;
        metrics = new DisplayMetrics();
        WindowManager windowMgr = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );
        windowMgr.getDefaultDisplay().getMetrics(metrics);
    }
    
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
    
    /**
     * Needs initialize to have run, or context is null and this throws.
     */
    public static String getDeviceId() {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID );
        return deviceId;
    }
    
    public static String getAdvertId() {
        String advertId;
        
        try {
            // The Play services call fails with an exception on the main thread or when the
            // service is unavailable; any exception falls back to ANDROID_ID.
            advertId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        }
        catch (Exception e) {
            advertId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID );
        }
        return advertId;
    }
    
    public static String getDeviceName() {
        return Build.MANUFACTURER + "-" + Build.MODEL;
    }
    
    public static String getCarrierName() {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr.getNetworkOperatorName();
    }
    
    public static int getDeviceType() {
        // Result is 0 when there is no phone radio, 1 when there is one, and -1 if the lookup
        // throws.
        int deviceType = -1;
        try {
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceType = telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? 0 : 1;
        }
        catch ( Exception e ) {
            deviceType = -1;
        }
        return deviceType;
    }
    
    public static boolean isTablet() {
        // Pixels over float dpi give inches. For example, 1080x1920 px at 400 dpi gives 2.7 by 4.8
        // inches, a diagonal of about 5.5, which is below 6.0, so the result is false.
        float widthInches = metrics.widthPixels/metrics.xdpi;
        float heightInches = metrics.heightPixels/metrics.ydpi;
        double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
        
        return diagonalInches >= 6.0;
    }
    
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }
}
