package com.meldelix.game;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.lh.CrittercismManager;
import com.meldelix.lh.DeviceInfo;
import com.meldelix.lh.MessageBox;
import com.meldelix.lh.NetworkManager;
import com.meldelix.lh.Spinner;
import com.meldelix.payments.BillingService;
import com.meldelix.payments.GooglePlayBillingService;
import com.meldelix.payments.iap.AmazonIapAdapter;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.notifications.SystemNotificationChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's activity: starts the managers, forwards the lifecycle and hands results to the
 * engine.
 */
public class GameActivity extends Activity {
  /** Runtime permissions the game asks about. */
  public enum SystemPermissions {
    STORAGE
  }

  private static final String TAG = "GameActivity";

  /**
   * Set in onCreate and cleared on destroy only while it is still this activity, so an older
   * activity's destroy can't clear a newer one.
   */
  private static GameActivity instance = null;
  /**
   * True between onResume and onPause. It is static so code without an activity reference can read
   * it.
   */
  private static boolean activityVisible = false;
  private static boolean dialogUp = false;
  /** Takes the purchase results; a billing service registers itself once it is set up. */
  private static BillingService billingService = null;

  /**
   * Nulled after unregistering so a second onDestroy can't unregister it twice.
   */
  private ConnectionManager connectionReceiver = null;
  /** Background tasks started for the engine; cancelled on destroy. */
  private final List<AsyncTask<?, ?, ?>> asyncTasks = new ArrayList<AsyncTask<?, ?, ?>>();

  public static GameActivity getInstance() {
    return instance;
  }

  /** The activity itself, so that dialogs get a window token. */
  public static Context getContext() {
    return instance;
  }

  public static boolean isActivityVisible() {
    return activityVisible;
  }

  public static void setDialogUp(boolean up) {
    dialogUp = up;
  }

  /**
   * Whether Amazon's ADM library is there: Fire OS lends it to the app, so its classes load only on
   * an Amazon device.
   */
  public static boolean isADMLibraryAvailable() {
    // The manufacturer check comes first so other devices skip the class lookup.
    if (!"Amazon".equalsIgnoreCase(Build.MANUFACTURER)) {
      return false;
    }
    try {
      Class.forName("com.amazon.device.messaging.ADM");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  /** Whether a new notification replaces the shown ones (meta-data StackNotifs). */
  public static boolean isStackNotifsEnabled() {
    // Off while no configuration is loaded.
    return ConfigManager.appConfig != null && ConfigManager.appConfig.StackNotifs;
  }

  /**
   * A later call replaces the earlier service. Only the last one gets activity results and the
   * unbind on destroy.
   */
  public static void registerBillingService(BillingService service) {
    billingService = service;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    instance = this;

    // The configuration comes first: every manager below reads it.
    ConfigManager.initialize(this);
    DeviceInfo.initialize(this);
    MessageBox.initialize(this, this);
    Spinner.initialize(this, this);

    ConnectionManager.initialize(this);
    connectionReceiver = new ConnectionManager();
    registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    // The request stack (request database, network state) and curl's proxy.
    NetworkManager.initialize(this);
    NetworkManager.sendAndroidProxySettingsToCurl(this);
    // The stored user sessions, then the social channels (anonymous, Facebook, Google Play).
    UserSessionManager.getInstance(this);
    SocialNetworkManager.initialize(this, this);
    // The ads bridge, then the install and marketing trackers.
    AdDelegate.initialize(this, this);
    InstallTrackerManager.initialize(this, this);

    HelpshiftManager.initialize(this);
    CrittercismManager.initialize(this);

    // Before the engine creates its billing objects.
    GooglePlayBillingService.initialize(this, this);
    AmazonIapAdapter.setContext(this);
    // The economy SDK sends its requests through the engine's curl too.
    EconomyManager.getSharedManager().setHttpClientBuilder(new CurlHttpClientBuilder());

    Log.i(TAG, "managers started");
    // The engine starts only after every manager above, and the launch intent's notification data
    // is handed over only after that.
    nativeInit(getFilesDir().getAbsolutePath());
    handleNotificationIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Kept so a later getIntent returns this intent, not the launch one.
    setIntent(intent);
    handleNotificationIntent(intent);
  }

  /** A notification tap's send key, or else its id, goes on to the engine. */
  private void handleNotificationIntent(Intent intent) {
    String userData = SystemNotificationChannel.handleNotificationIntent(intent);
    if (!userData.isEmpty()) {
      nativeOnNotificationData(userData);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    activityVisible = true;
    AdDelegate.onResume();
    nativeOnResume();
  }

  @Override
  protected void onPause() {
    // Visibility is cleared and the engine paused before super.onPause.
    activityVisible = false;
    AdDelegate.onPause();
    nativeOnPause();
    super.onPause();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every result goes to each handler, and each one goes by its own request code.
    SocialNetworkManager.onActivityResult(requestCode, resultCode, data);
    if (billingService != null) {
      billingService.handleActivity(requestCode, resultCode, data);
    }
    // The economy's store purchase screen answers here too.
    EconomyManager economy = EconomyManager.getSharedManager();
    // hasInitialized is checked first, before the request code is read.
    if (economy.hasInitialized() && requestCode == economy.getActivityRequestCode()) {
      economy.handleActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onDestroy() {
    if (connectionReceiver != null) {
      unregisterReceiver(connectionReceiver);
      connectionReceiver = null;
    }
    if (billingService != null) {
      billingService.unbindService();
    }
    // Cancelled with interrupt. Finished tasks also stay in the list until here.
    for (AsyncTask<?, ?, ?> task : asyncTasks) {
      task.cancel(true);
    }
    asyncTasks.clear();
    nativeOnDestroy();
    // A newer activity may already have replaced instance.
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  public void addAsyncTask(AsyncTask<?, ?, ?> task) {
    asyncTasks.add(task);
  }

  /** Hands the stat names of the installed apps to the engine. */
  public void reportEcosystem(ArrayList<String> statNames) {
    // Sized to the list, so toArray fills this array instead of making a new one.
    nativeReportEcosystem(statNames.toArray(new String[statNames.size()]));
  }

  public boolean isSystemPermissionGranted(SystemPermissions permission) {
    // Before API 23, permissions are granted at install, so there is nothing to check.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }
    switch (permission) {
      case STORAGE:
        // STORAGE needs both the write and the read permission.
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
      // A permission not listed here counts as not granted.
      default:
        return false;
    }
  }

  private native void nativeInit(String filesDir);

  private native void nativeOnResume();

  private native void nativeOnPause();

  private native void nativeOnDestroy();

  private native void nativeReportEcosystem(String[] statNames);

  private native void nativeOnNotificationData(String userData);
}
