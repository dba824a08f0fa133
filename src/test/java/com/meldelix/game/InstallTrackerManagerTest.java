package com.meldelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

@RunWith(RobolectricTestRunner.class)
public class InstallTrackerManagerTest {

  @Test
  public void eventsReachTheInstallTrackerAndAdjust() throws Exception {
    StubServer server = StubServer.get();
    Robolectric.buildActivity(Wonka.class).setup();
    AdjustInstance adjust = Adjust.getDefaultInstance();
    assertEquals("wonkaadjust01", adjust.config.appToken);
    assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, adjust.config.environment);
    assertEquals(LogLevel.VERBOSE, adjust.config.logLevel);
    server.clearRequests();
    adjust.events.clear();

    InstallTrackerManager.appLaunch(false);
    InstallTrackerManager.appLaunch(true);
    InstallTrackerManager.appOpen();
    InstallTrackerManager.appClose();
    InstallTrackerManager.paymentReceived("tx-1", "receipt", "signature", 4.99f, "USD");
    InstallTrackerManager.mapNetwork("1", "fb-7");
    InstallTrackerManager.ftueComplete("1", "fb-7");
    InstallTrackerManager.registrationComplete("Email");
    InstallTrackerManager.fireAdjustNewDeviceIdEvent("dev-1", "phone", "Android", "15", "1.0");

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
    assertEquals(Arrays.asList("open01", "iap001", "ftue01", "reg001", "newdev"), tokens);
    AdjustEvent purchase = adjust.events.get(1);
    assertEquals(4.99, purchase.revenue, 0.001);
    assertEquals("USD", purchase.currency);
    assertEquals("tx-1", purchase.callbackParameters.get("transaction_id"));
    assertEquals("dev-1", adjust.events.get(4).callbackParameters.get("device_id"));
  }

  @Test
  public void checkApplicationsReportsTheInstalledAppsAndRefusesBadJson() {
    GameActivity activity = Robolectric.buildActivity(Wonka.class).setup().get();
    PackageInfo poker = new PackageInfo();
    poker.packageName = "com.example.poker";
    shadowOf(activity.getPackageManager()).installPackage(poker);
    EngineLog engine = new EngineLog();

    assertFalse(InstallTrackerManager.checkApplications("{google_app_check_list:"));
    assertTrue(InstallTrackerManager.checkApplications("{\"google_app_check_list\":["
        + "{\"check_scheme\":[\"com.example.poker\"],\"stat_name\":\"poker\"},"
        + "{\"check_scheme\":[\"com.example.bingo\"],\"stat_name\":\"bingo\"}]}"));

    assertEquals("[engine] GameActivity.nativeReportEcosystem([poker])",
        engine.awaitIdling("GameActivity.nativeReportEcosystem(", 5000));
  }

  @Test
  public void isValidSignatureComparesTheSigningCertificateHash() throws Exception {
    GameActivity activity = Robolectric.buildActivity(Wonka.class).setup().get();
    Signature certificate = new Signature(new byte[] {1, 2, 3, 4, 5});
    shadowOf(activity.getPackageManager())
        .getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {certificate};
    String hash = Base64.encodeToString(
        MessageDigest.getInstance("SHA").digest(certificate.toByteArray()), Base64.NO_WRAP);

    assertTrue(InstallTrackerManager.isValidSignature(hash));
    assertFalse(InstallTrackerManager.isValidSignature("AAAA" + hash.substring(4)));
  }
}
