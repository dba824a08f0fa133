/*
 * Checks that InstallTracker posts events as JSON to the StubServer's "/installtracker/" path and
 * logs its results under the "InstallTracker" tag. Each test builds a Robolectric activity, sets a
 * known ANDROID_ID that must come back as device_id, and clears the recorded requests. The two
 * helpers poll for up to 10 seconds, because the tracker sends and logs after its calls return.
 */
package com.meldelix.sdk.installtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.meldelix.PlayStore;
import com.meldelix.stubserver.StubServer;
import com.meldelix.wonka.Wonka;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstallTrackerTest {
  private StubServer server;
  private Wonka wonka;

  @Before
  public void start() {
    server = StubServer.get();
    wonka = Robolectric.buildActivity(Wonka.class).setup().get();
    // This value is the device_id that every event must carry.
    Settings.Secure.putString(wonka.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    // Clears earlier requests so that counts start from zero in each test.
    server.clearRequests();
  }

  /**
   * Polls every 20 ms for up to 10 seconds and returns whatever has arrived, even fewer than n, so
   * the caller's size check reports a shortfall.
   */
  private List<StubServer.Request> awaitRequests(int n) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (server.requests("/installtracker/").size() < n && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    return server.requests("/installtracker/");
  }

  /**
   * Returns the first InstallTracker log line that contains the text, or null after 10 seconds.
   */
  private static String awaitLog(String text) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InstallTracker")) {
        if (item.msg.contains(text)) {
          return item.msg;
        }
      }
      Thread.sleep(20);
    }
    return null;
  }

  @Test
  public void eventsReachTheTrackingServerWithTheDeviceAndTheReferrer() throws Exception {
    InstallTracker tracker = InstallTracker.getInstance(wonka);
    tracker.paymentReceived("5000001", 0.99f);
    tracker.ftueComplete("5000001", "1", "fb-7");

    List<StubServer.Request> sent = awaitRequests(2);
    assertEquals(2, sent.size());
    for (StubServer.Request r : sent) {
      JSONObject body = new JSONObject(r.bodyText());
      assertEquals("POST", r.method);
      assertEquals("5000001", body.getString("app_id"));
      assertEquals("a1b2c3d4e5f60718", body.getString("device_id"));
      // No referrer was delivered in this test, so an empty string is sent.
      assertEquals("", body.getString("referrer"));
      if (body.getString("event").equals("payment_received")) {
        assertEquals(0.99, body.getDouble("amount"), 0);
      } else if (body.getString("event").equals("ftue_complete")) {
        assertEquals("1", body.getString("snid"));
        assertEquals("fb-7", body.getString("snuid"));
      }
    }
    assertNotNull(awaitLog("ftue_complete tracked"));
  }

  @Test
  public void aFailingReplyIsLoggedWithItsMessage() throws Exception {
    // The snuid is null, so the server's reply carries the failure message that is logged with its
    // status.
    InstallTracker.getInstance(wonka).networkMap("5000001", "1", null);

    assertEquals("network_map failed (200): missing snuid", awaitLog("network_map failed"));
  }

  @Test
  public void anInstallReferrerIsStoredForwardedAndSentWithTheNextEvent() throws Exception {
    String referrer = "utm_source=poker&utm_campaign=spring";
    Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer);
    // The broadcast is the Play Store install referrer; the tracker stores it, flags it in
    // preferences, and forwards it to the Adjust receiver.
    assertEquals(1, PlayStore.deliver(wonka, broadcast));

    assertEquals(referrer, ReferralReceiver.getReferralString(wonka));
    assertTrue(wonka.getSharedPreferences("InstallReferrer", Context.MODE_PRIVATE).getBoolean("referrer_received", false));
    assertEquals(referrer, AdjustReferrerReceiver.lastReferrer);

    InstallTracker.getInstance(wonka).appLaunch("5000001");
    // The stored referrer is attached to the next event sent.
    assertEquals(referrer, new JSONObject(awaitRequests(1).get(0).bodyText()).getString("referrer"));
  }
}
