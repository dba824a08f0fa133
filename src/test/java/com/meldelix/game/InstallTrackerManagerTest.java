/*
 * Robolectric tests for InstallTrackerManager: tracking events sent to the install tracker server
 * and to Adjust, the scan of installed apps reported to the engine, and the signing-certificate
 * check. Tracker requests arrive on the shared StubServer asynchronously and so are polled for.
 * Adjust events are read from its default instance, whose configuration comes from the launch. The
 * app scan reports through GameActivity, and if the activity is destroyed before the scan ends, it
 * must report nothing.
 */
package com.meldelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustInstance;
import com.adjust.sdk.LogLevel;
import com.meldelix.EngineLog;
import com.meldelix.stubserver.StubServer;
import com.meldelix.wonka.Wonka;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InstallTrackerManagerTest {
  /**
   * Each Google Play group lists package schemes and the stat reported when one of them is
   * installed. With poker and poker.hd installed, the first group matches on its second scheme and
   * reports poker once, bingo is absent, and the third group reports poker_hd.
   */
  private static final String CHECK_LIST = "{\"google_app_check_list\":["
      + "{\"check_scheme\":[\"com.example.absent\",\"com.example.poker\",\"com.example.poker.hd\"],\"stat_name\":\"poker\"},"
      + "{\"check_scheme\":[\"com.example.bingo\"],\"stat_name\":\"bingo\"},"
      + "{\"check_scheme\":[\"com.example.poker.hd\"],\"stat_name\":\"poker_hd\"}],"
      + "\"kindle_app_check_list\":[{\"check_scheme\":[\"com.example.poker\"],\"stat_name\":\"kindle_poker\"}]}";

  @Test
  public void eventsReachTheInstallTrackerAndAdjust() throws Exception {
    StubServer server = StubServer.get();
    Robolectric.buildActivity(Wonka.class).setup();
    AdjustInstance adjust = Adjust.getDefaultInstance();
    assertEquals("wonkaadjust01", adjust.config.appToken);
    assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, adjust.config.environment);
    assertEquals(LogLevel.VERBOSE, adjust.config.logLevel);
    // The launch already produces requests and events, so both records are cleared to count only
    // those from the calls below.
    server.clearRequests();
    adjust.events.clear();

    // Nine calls follow, yet only six distinct tracker paths are expected, each once. The two
    // appLaunch calls therefore give one app_launch between them, and registrationComplete and the
    // new-device event add no tracker request.
    InstallTrackerManager.appLaunch(false);
    InstallTrackerManager.appLaunch(true);
    InstallTrackerManager.appOpen();
    InstallTrackerManager.appClose();
    InstallTrackerManager.paymentReceived("tx-1", "receipt", "signature", 4.99f, "USD");
    InstallTrackerManager.mapNetwork("1", "fb-7");
    InstallTrackerManager.ftueComplete("1", "fb-7");
    InstallTrackerManager.registrationComplete("Email");
    InstallTrackerManager.fireAdjustNewDeviceIdEvent("dev-1", "phone", "Android", "15", "1.0");

    // Requests come from background work, so the loop polls every 20 ms for up to ten seconds. It
    // then waits 200 ms more so that any surplus request would show up in the count.
    long end = System.currentTimeMillis() + 10000;
    while (server.requests("/installtracker/").size() < 6 && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    Thread.sleep(200);
    List<String> paths = new ArrayList<>();
    for (StubServer.Request r : server.requests("/installtracker/")) {
      paths.add(r.path.substring("/installtracker/".length()));
    }
    assertEquals(6, paths.size());
    assertEquals(new HashSet<>(Arrays.asList("app_launch", "app_open", "app_close", "payment_received",
        "network_map", "ftue_complete")), new HashSet<>(paths));

    List<String> tokens = new ArrayList<>();
    for (AdjustEvent e : adjust.events) {
      tokens.add(e.token);
      assertEquals("5000001", e.callbackParameters.get("gameID"));
    }
    // Five of the nine calls produce an Adjust event, in this order, and each event carries the
    // configured game id.
    assertEquals(Arrays.asList("open01", "iap001", "ftue01", "reg001", "newdev"), tokens);
    AdjustEvent purchase = adjust.events.get(1);
    // The price is the float 4.99f, which widens to about 4.98999977 as a double, so the revenue
    // is compared with a 0.001 tolerance.
    assertEquals(4.99, purchase.revenue, 0.001);
    assertEquals("USD", purchase.currency);
    assertEquals("tx-1", purchase.callbackParameters.get("transaction_id"));
    assertEquals("dev-1", adjust.events.get(4).callbackParameters.get("device_id"));
  }

  @Test
  public void checkApplicationsReportsTheInstalledAppsAndRefusesBadJson() {
    ActivityController<Wonka> controller = Robolectric.buildActivity(Wonka.class).setup();
    for (String installed : new String[] {"com.example.poker", "com.example.poker.hd"}) {
      PackageInfo info = new PackageInfo();
      info.packageName = installed;
      shadowOf(controller.get().getPackageManager()).installPackage(info);
    }
    EngineLog engine = new EngineLog();

    // Malformed JSON is refused with false.
    assertFalse(InstallTrackerManager.checkApplications("{google_app_check_list:"));
    // The first installed scheme counts an app once; the Kindle list is not Google Play's.
    assertTrue(InstallTrackerManager.checkApplications(CHECK_LIST));
    // Each stat appears once, in list order, in a single report.
    assertEquals("[engine] GameActivity.nativeReportEcosystem([poker, poker_hd])",
        engine.awaitIdling("GameActivity.nativeReportEcosystem(", 5000));

    // A check still running when the activity is destroyed reports nothing.
    engine = new EngineLog();
    InstallTrackerManager.checkApplications(CHECK_LIST);
    controller.pause().stop().destroy();
    assertTrue(engine.has("GameActivity.nativeOnDestroy()"));
    // Destroy reaches the engine while the scan is still pending, and no report follows within
    // half a second.
    assertNull(engine.awaitIdling("GameActivity.nativeReportEcosystem(", 500));
  }

  @Test
  public void isValidSignatureComparesTheSigningCertificateHash() throws Exception {
    GameActivity activity = Robolectric.buildActivity(Wonka.class).setup().get();
    // A five-byte certificate becomes the package's only signature, and the expected value is
    // Base64 of its SHA-1 digest with no line breaks.
    Signature certificate = new Signature(new byte[] {1, 2, 3, 4, 5});
    shadowOf(activity.getPackageManager())
        .getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {certificate};
    String hash = Base64.encodeToString(
        MessageDigest.getInstance("SHA").digest(certificate.toByteArray()), Base64.NO_WRAP);

    // With its first four characters changed, that value must fail the check.
    assertFalse(InstallTrackerManager.isValidSignature("AAAA" + hash.substring(4)));
  }
}
