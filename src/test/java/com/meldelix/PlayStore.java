package com.meldelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

/**
 * Puts the Play Store stand-in on the device: the billing bind intent resolves to its service in
 * the package com.android.vending, and binding reaches that service. Also delivers broadcasts, such
 * as its install referrer, the way the device does.
 */
public final class PlayStore {
  /**
   * Action of the billing bind intent; the intent filter and the bind intent must use the same
   * string.
   */
  private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

  private PlayStore() {
  }

  /** Installs the Play Store; returns its billing service as bound callers see it. */
  public static IInAppBillingService install() {
    Application app = RuntimeEnvironment.getApplication();
    ComponentName service = new ComponentName("com.android.vending", InAppBillingService.class.getName());
    ShadowPackageManager packages = shadowOf(app.getPackageManager());
    // The service and its filter are registered first so the bind intent resolves to it in
    // com.android.vending.
    packages.addServiceIfNotPresent(service);
    packages.addIntentFilterForService(service, new IntentFilter(BIND));
    Intent bind = new Intent(BIND).setPackage("com.android.vending");
    // The service is created through its lifecycle, and its binder is taken the way a bind would
    // hand it out.
    IBinder binder = Robolectric.setupService(InAppBillingService.class).onBind(bind);
    // bindService with this intent then connects to this component and binder.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, binder);
    return IInAppBillingService.Stub.asInterface(binder);
  }

  /**
   * Hands a broadcast to each receiver the manifest declares for it, as Android does (Robolectric
   * delivers only to receivers registered at run time); returns how many there were.
   */
  public static int deliver(Context context, Intent broadcast) {
    // Flags 0 match only the receivers the manifest declares for this intent.
    List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(broadcast, 0);
    for (ResolveInfo receiver : receivers) {
      // Each receiver is a new instance made with its no-arg constructor and run on the calling
      // thread.
      try {
        ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
            .onReceive(context, broadcast);
      } catch (ReflectiveOperationException e) {
        // A declared receiver that cannot be built fails the test.
        throw new AssertionError(e);
      }
    }
    return receivers.size();
  }
}
