package com.meldelix.game;

import android.content.Context;
import android.util.Log;

/** Android config manager. */
public class ConfigManager {
  // Application Config
  public static AppConfig appConfig = null;

  // Package Name of the Main Activity
  public static String MainActivityClassName = "";

  public static void initialize(Context context) {
    // Each call replaces the config with a freshly parsed one, dropping any name set through
    // setApplicationName.
    appConfig = new AppConfig(context);
  }

  // at this point, just the application name wants to be set.
  public static void setApplicationName(String appName) {
    // Calls made before initialize are silently ignored, not kept for later.
    if (appConfig != null) {
      appConfig.setApplicationName(appName);
    }
  }

  /**
   * Returns null both before initialize and when the property is unknown or unset; the log
   * distinguishes the two.
   */
  public static String getAppConfigProperty(String propertyName) {
    String value = null;
    if (appConfig != null) {
      value = appConfig.getProperty(propertyName);
    } else {
      Log.e("ConfigManager", "App Config does not exist!");
    }
    return value;
  }

  public static String[] getAppConfigPropertyArray(String propertyName) {
    String[] value = null;
    if (appConfig != null) {
      value = appConfig.getPropertyArray(propertyName);
    } else {
      Log.e("ConfigManager", "App Config does not exist!");
    }
    return value;
  }
}
