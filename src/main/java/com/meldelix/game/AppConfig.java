/*
 * Loads the game's build settings from the application manifest meta-data into public fields when
 * constructed, then serves them by direct field access or by name through reflection. Each
 * meta-data key is the runtime class's package name, a dot, and the field name. A missing package
 * or meta-data bundle is logged rather than thrown, leaving String fields null and booleans false.
 * The version name is read separately from the package info. getProperty and getPropertyArray find
 * a field by its exact name, so renaming a field changes the string callers must pass.
 */
package com.meldelix.game;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Field;

/** Representation of the application configuration. */
public class AppConfig {
  // App attributes
  public String AppName;
  /**
   * Comes from the package info's versionName, not the meta-data, so it can be set even when the
   * meta-data read fails.
   */
  public String BundleVersion;
  public String MecoSkuId;
  /**
   * Bundle.getBoolean returns false when the key is absent, so a missing entry reads as false.
   */
  public boolean Production;

  // URLs
  public String AssetsURL;
  public String BaseAssetURL;
  public String IncentiveURL;
  public String RoomReleaseURL;
  /**
   * Holds a string-array resource whose id the meta-data stores; it is the only String[] field, so
   * it is the only one getPropertyArray can return.
   */
  public String ZRuntimeUrls[];

  // Hashes, Ids
  public String ZRuntimeClient;
  public String ZRuntimeHash;
  public String FacebookAppId;
  public String FacebookNamespace;
  public String FacebookAppURL;
  public String EconomyReceiptKey;
  public String MeldelixAppId;
  public String SkuId;
  public String SplunkURL;
  public String AppStoreId;
  public String AppStore;
  public String CrittercismAppId;
  public String GCMSenderId;
  public String ADMSenderId;
  public String MatAdvertiserId;
  public String MatConversionKey;
  // Used for Adjust.com MMP tracking.
  public String AdjustSDKAppId;
  public String AdjustEventFTUE;  // FTUE/tutorial complete
  public String AdjustEventReg;  // registration
  public String AdjustEventIAP;  // any IAP
  public String AdjustEventOpen;  // re-engagement app open
  public String AdjustEventNewDeviceId;

  // Leaderboards
  public String LeaderboardName;

  public String CustomerServiceUrl;

  // Ad Slots
  public String AdSlotMeldelixOOC;
  public String AdSlotMeldelixLobby;
  public String AdSlotMeldelixMoreGames;

  // AdColony
  public String AdColonyAppId;
  public String AdColonyOOCZoneId;
  public String AdColonyLobbyZoneId;
  public String AdColonyDialogZoneId;
  public String AdColonyBuyPageZoneId;

  public String ServerURL;
  public String ZidServerURL;
  public String BatchServerURL;

  /**
   * Read with getString, so the manifest entry must be a string; a value the manifest stores as a
   * number would come back null.
   */
  public String StartingCredits;

  // Helpshift SDK
  public String HelpshiftApiKey;
  public String HelpshiftDomain;
  public String HelpshiftAppId;
  public String HelpshiftAppTag;
  public String HelpshiftLinkedVIPSection;

  public String GoldenTicketWinnersURL;

  // Product meta data
  public String CatalogFileName;

  // Local notifications: a new one replaces those shown
  public boolean StackNotifs;

  // Parse the application configuration from the package info.
  public AppConfig(Context context) {
    // If the package lookup throws, every meta-data field keeps its default and the version lookup
    // below still runs.
    try {
      // Load the app info from package manager.
      ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
          context.getPackageName(), PackageManager.GET_META_DATA);
      // metaData is null when the manifest declares no meta-data for the application.
      if (appInfo.metaData != null) {
        // Taken from the runtime class, so here the AppName key is this package's name followed by
        // ".AppName"; a subclass in another package would look up different keys.
        String pkgName = getClass().getPackage().getName();
        // Update each field from the app info meta data.
        Production = appInfo.metaData.getBoolean(pkgName + ".Production");
        MecoSkuId = appInfo.metaData.getString(pkgName + ".MecoSkuId");
        AppName = appInfo.metaData.getString(pkgName + ".AppName");
        AssetsURL = appInfo.metaData.getString(pkgName + ".AssetsURL");
        IncentiveURL = appInfo.metaData.getString(pkgName + ".IncentiveURL");
        RoomReleaseURL = appInfo.metaData.getString(pkgName + ".RoomReleaseURL");
        BaseAssetURL = appInfo.metaData.getString(pkgName + ".BaseAssetURL");
        // The entry is read as an int resource id and resolved through the app resources, so the
        // manifest must reference an array resource rather than hold literal text.
        ZRuntimeUrls = context.getResources().getStringArray(
            appInfo.metaData.getInt(pkgName + ".ZRuntimeUrls"));
        ZRuntimeHash = appInfo.metaData.getString(pkgName + ".ZRuntimeHash");
        ZRuntimeClient = appInfo.metaData.getString(pkgName + ".ZRuntimeClient");
        EconomyReceiptKey = appInfo.metaData.getString(pkgName + ".EconomyReceiptKey");
        FacebookAppId = appInfo.metaData.getString(pkgName + ".FacebookAppId");
        FacebookAppURL = appInfo.metaData.getString(pkgName + ".FacebookAppURL");
        FacebookNamespace = appInfo.metaData.getString(pkgName + ".FacebookNamespace");
        LeaderboardName = appInfo.metaData.getString(pkgName + ".LeaderboardName");
        MeldelixAppId = appInfo.metaData.getString(pkgName + ".MeldelixAppId");
        SplunkURL = appInfo.metaData.getString(pkgName + ".SplunkURL");
        AppStoreId = appInfo.metaData.getString(pkgName + ".AppStoreId");
        AppStore = appInfo.metaData.getString(pkgName + ".AppStore");
        CrittercismAppId = appInfo.metaData.getString(pkgName + ".CrittercismAppId");
        GCMSenderId = appInfo.metaData.getString(pkgName + ".GCMSenderId");
        ADMSenderId = appInfo.metaData.getString(pkgName + ".ADMSenderId");
        MatAdvertiserId = appInfo.metaData.getString(pkgName + ".MatAdvertiserId");
        MatConversionKey = appInfo.metaData.getString(pkgName + ".MatConversionKey");
        AdjustSDKAppId = appInfo.metaData.getString(pkgName + ".AdjustSDKAppId");
        AdjustEventFTUE = appInfo.metaData.getString(pkgName + ".AdjustEventFTUE");
        AdjustEventReg = appInfo.metaData.getString(pkgName + ".AdjustEventReg");
        AdjustEventIAP = appInfo.metaData.getString(pkgName + ".AdjustEventIAP");
        AdjustEventOpen = appInfo.metaData.getString(pkgName + ".AdjustEventOpen");
        AdjustEventNewDeviceId = appInfo.metaData.getString(pkgName + ".AdjustEventNewDeviceId");
        CustomerServiceUrl = appInfo.metaData.getString(pkgName + ".CustomerServiceUrl");
        AdSlotMeldelixOOC = appInfo.metaData.getString(pkgName + ".AdSlotMeldelixOOC");
        AdSlotMeldelixLobby = appInfo.metaData.getString(pkgName + ".AdSlotMeldelixLobby");
        AdSlotMeldelixMoreGames = appInfo.metaData.getString(pkgName + ".AdSlotMeldelixMoreGames");
        AdColonyAppId = appInfo.metaData.getString(pkgName + ".AdColonyAppId");
        AdColonyOOCZoneId = appInfo.metaData.getString(pkgName + ".AdColonyOOCZoneId");
        AdColonyLobbyZoneId = appInfo.metaData.getString(pkgName + ".AdColonyLobbyZoneId");
        AdColonyDialogZoneId = appInfo.metaData.getString(pkgName + ".AdColonyDialogZoneId");
        AdColonyBuyPageZoneId = appInfo.metaData.getString(pkgName + ".AdColonyBuyPageZoneId");
        SkuId = appInfo.metaData.getString(pkgName + ".SkuId");
        ServerURL = appInfo.metaData.getString(pkgName + ".ServerURL");
        BatchServerURL = appInfo.metaData.getString(pkgName + ".BatchServerURL");
        ZidServerURL = appInfo.metaData.getString(pkgName + ".ZidServerURL");
        StartingCredits = appInfo.metaData.getString(pkgName + ".StartingCredits");
        HelpshiftApiKey = appInfo.metaData.getString(pkgName + ".HelpshiftApiKey");
        HelpshiftDomain = appInfo.metaData.getString(pkgName + ".HelpshiftDomain");
        HelpshiftAppId = appInfo.metaData.getString(pkgName + ".HelpshiftAppId");
        HelpshiftAppTag = appInfo.metaData.getString(pkgName + ".HelpshiftAppTag");
        HelpshiftLinkedVIPSection = appInfo.metaData.getString(pkgName + ".HelpshiftLinkedVIPSection");
        GoldenTicketWinnersURL = appInfo.metaData.getString(pkgName + ".GoldenTicketWinnersURL");
        CatalogFileName = appInfo.metaData.getString(pkgName + ".CatalogFileName");
        StackNotifs = appInfo.metaData.getBoolean(pkgName + ".StackNotifs");
      } else {
        Log.e("AppConfig", "Failed to find app info meta data!");
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("AppConfig", e.toString());
    }

    // Kept in its own try so a failed meta-data read does not skip the version name; any exception
    // here only leaves BundleVersion null.
    try {
      // This info needs to be extracted from the package info rather than
      // application info.
      BundleVersion = context.getPackageManager().getPackageInfo(
          context.getPackageName(), 0).versionName;
    } catch (Exception e) {
      Log.e("AppConfig", e.toString());
    }
  }

  /**
   * Package-private; after it runs, getProperty("AppName") returns the new name instead of the
   * manifest value.
   */
  void setApplicationName(String appName) {
    AppName = appName;
  }

  /**
   * Returns the named String field's value, or null when the field is unset or no field by that
   * exact, case-sensitive name is declared on the runtime class; "appName" logs
   * NoSuchFieldException and yields null. Naming a boolean or String[] field such as Production
   * makes the cast throw ClassCastException, which is not caught.
   */
  public String getProperty(String propertyName) {
    String value = null;
    try {
      Field field = getClass().getDeclaredField(propertyName);
      try {
        value = (String)field.get(this);
      } catch (IllegalAccessException e) {
        Log.e("AppConfig", e.toString());
      }
    } catch (NoSuchFieldException e1) {
      Log.e("AppConfig", e1.toString());
    }
    return value;
  }

  /**
   * Same lookup as getProperty but for String[] fields, so ZRuntimeUrls is the name to pass;
   * naming a String field throws ClassCastException from the cast.
   */
  public String[] getPropertyArray(String propertyName) {
    String[] value = null;
    try {
      Field field = getClass().getDeclaredField(propertyName);
      try {
        value = (String[])field.get(this);
      } catch (IllegalAccessException e) {
        Log.e("AppConfig", e.toString());
      }
    } catch (NoSuchFieldException e1) {
      Log.e("AppConfig", e1.toString());
    }
    return value;

  }
}
