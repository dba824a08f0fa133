package com.meldelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Puts the Play Store stand-in on the device: the billing bind intent resolves to its service in
 * the package com.android.vending, and binding reaches that service.
 */
public final class PlayStore {
  private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

  private PlayStore() {
  }

  /** Installs the Play Store; returns its billing service as bound callers see it. */
  public static IInAppBillingService install() {
    Application app = RuntimeEnvironment.getApplication();
    ComponentName service = new ComponentName("com.android.vending", InAppBillingService.class.getName());
    ShadowPackageManager packages = shadowOf(app.getPackageManager());
    packages.addServiceIfNotPresent(service);
    packages.addIntentFilterForService(service, new IntentFilter(BIND));
    Intent bind = new Intent(BIND).setPackage("com.android.vending");
    IBinder binder = Robolectric.setupService(InAppBillingService.class).onBind(bind);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, binder);
    return IInAppBillingService.Stub.asInterface(binder);
  }
}
