/*
 * Tests the stored queue for non-immediate requests. Each test marks HttpPostRequests as not
 * immediate and hands them to a QueueClient. It waits until ConnectionManager counts them as
 * stored under that client's class name, then forces a burst and waits for the Recorder listeners
 * to report. The static heard list gathers results from other threads, and the client's dispatched
 * list records the priority order passed to preQueueDispatch.
 */
package com.meldelix.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.BaseRequest.Priority;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.net.request.simple.HttpPostRequest;
import com.meldelix.stubserver.StubServer;
import com.meldelix.wonka.Wonka;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Non-immediate requests: stored in the request database, sent on a burst by their client. */
@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {
  /** What the listeners heard, across serialization ("name code body"). */
  static final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

  /**
   * Keeps only a name and writes to the static heard list, so any copy of the listener reports
   * where the test reads.
   */
  static class Recorder implements ResponseListener<HttpEntity> {
    private static final long serialVersionUID = 1L;
    private final String mName;

    Recorder(String name) {
      mName = name;
    }

    @Override
    public void onSuccess(int code, Header[] headers, HttpEntity content) {
      // For /echo/ URLs the tests expect the method and path, a newline, then the posted bytes,
      // e.g. "high 200 POST /echo/high\nhigh".
      try {
        heard.add(mName + " " + code + " " + EntityUtils.toString(content));
      } catch (Exception e) {
        heard.add(mName + " " + e);
      }
    }

    @Override
    public void onError(int code, String message, HttpEntity content) {
      // Only the code is recorded, e.g. "low error 600"; the body is ignored.
      heard.add(mName + " error " + code);
    }
  }

  /** A client that records the order its stored requests come back in. */
  static class QueueClient extends BaseClient {
    final List<Priority> dispatched = Collections.synchronizedList(new ArrayList<Priority>());

    QueueClient(Context context) {
      super(context);
    }

    @Override
    public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> requests) {
      for (BaseRequest<?> r : requests) {
        dispatched.add(r.getPriority());
      }
      // Returned unchanged, so recording the priorities does not alter what is sent.
      return requests;
    }
  }

  private StubServer server;
  private QueueClient client;

  @Before
  public void start() throws Exception {
    server = StubServer.get();
    server.clearRequests();
    heard.clear();
    // Stopping before the activity starts means its start reopens the database with this test's
    // context and drops clients left by earlier tests.
    RequestStack.stop();
    Robolectric.buildActivity(Wonka.class).setup();
    client = new QueueClient(RuntimeEnvironment.getApplication());
  }

  /**
   * Non-immediate sends the request to the database instead of out at once. The name doubles as
   * the body, so the echo shows which request it was.
   */
  private BaseRequest<?> queue(String name, String url, Priority priority, boolean wifiOnly) {
    HttpPostRequest request = new HttpPostRequest(url, null, name.getBytes(StandardCharsets.UTF_8),
        new Recorder(name));
    request.setIsImmediate(false);
    request.setPriority(priority);
    request.setIsWifiOnly(wifiOnly);
    client.addRequestToQueue(request);
    return request;
  }

  /**
   * Polls every 20 ms and fails after 20 seconds, since storing and sending happen off the test
   * thread.
   */
  private static void awaitTrue(String what, java.util.concurrent.Callable<Boolean> check) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!check.call()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  private void awaitStored(final int count) throws Exception {
    awaitTrue(count + " stored", () ->
        ConnectionManager.INSTANCE.getRequestCount(QueueClient.class.getName()) == count);
  }

  /**
   * Restarts the timer with a 50 ms interval, then sets 120000 ms for later bursts, so a test gets
   * one prompt burst instead of waiting.
   */
  private static void burst() {
    ConnectionManager.INSTANCE.setBurstTimer(50);
    ConnectionManager.INSTANCE.restartBurstTimer();
    ConnectionManager.INSTANCE.setBurstTimer(120000);
  }

  @Test
  public void storedRequestsGoOutOnTheNextBurstByPriority() throws Exception {
    String echo = server.url() + "/echo/";
    // The test expects this request to fail, reported as error 600. Queued as LOW, it is still
    // dispatched last.
    queue("low", "http://127.0.0.1:1/", Priority.LOW, false);
    queue("high", echo + "high", Priority.HIGH, false);
    queue("normal", echo + "normal", Priority.NORMAL, false);
    awaitStored(3);
    // Nothing reaches the server before the burst; queued requests wait in storage.
    assertEquals(0, server.requests("/echo/").size());

    burst();
    awaitTrue("3 answers", () -> heard.size() == 3);
    // Queued low, high, normal, they are dispatched HIGH, NORMAL, LOW.
    assertEquals(List.of(Priority.HIGH, Priority.NORMAL, Priority.LOW), client.dispatched);
    assertTrue(heard.contains("high 200 POST /echo/high\nhigh"));
    assertTrue(heard.contains("normal 200 POST /echo/normal\nnormal"));
    assertTrue(heard.contains("low error 600"));
    // The failed request leaves storage too, so the count reaches zero.
    awaitStored(0);
  }

  @Test
  public void wifiOnlyRequestWaitsForWifi() throws Exception {
    queue("wifi", server.url() + "/echo/wifi", Priority.HIGH, true);
    queue("any", server.url() + "/echo/any", Priority.LOW, false);
    awaitStored(2);

    burst();
    // The device has no wifi yet, so only the request for any network goes out, and the wifi-only
    // one stays stored.
    awaitTrue("the request for any network", () -> heard.size() == 1);
    assertEquals("any 200 POST /echo/any\nany", heard.get(0));
    awaitStored(1);

    connectWifi();
    burst();
    awaitTrue("the wifi-only request", () -> heard.size() == 2);
    assertEquals("wifi 200 POST /echo/wifi\nwifi", heard.get(1));
    awaitStored(0);
  }

  @Test
  public void burstsGoOnWhileARequestWaitsForWifi() throws Exception {
    queue("wifi", server.url() + "/echo/wifi", Priority.HIGH, true);
    queue("any", server.url() + "/echo/any", Priority.LOW, false);
    awaitStored(2);

    // The timer keeps firing every 50 ms here; the finally restores the long interval so later
    // tests are not flooded with bursts.
    ConnectionManager.INSTANCE.setBurstTimer(50);
    try {
      ConnectionManager.INSTANCE.restartBurstTimer();
      awaitTrue("the request for any network", () -> heard.size() == 1);
      // Several bursts find only the wifi-only request.
      Thread.sleep(500);
      // Wifi appears with no explicit burst call, so a later periodic burst must pick up the
      // waiting request.
      connectWifi();
      awaitTrue("the wifi-only request on a later burst", () -> heard.size() == 2);
      assertEquals("wifi 200 POST /echo/wifi\nwifi", heard.get(1));
    } finally {
      ConnectionManager.INSTANCE.setBurstTimer(120000);
    }
  }

  /**
   * Sets both the wifi entry and the active network, so a lookup by type or by active network sees
   * connected wifi.
   */
  private static void connectWifi() {
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    shadowOf(cm).setActiveNetworkInfo(wifi);
  }

  @Test
  public void storedRequestSurvivesARestart() throws Exception {
    queue("kept", server.url() + "/echo/kept", Priority.NORMAL, false);
    awaitStored(1);

    // Closing the database, then init and a new client, reproduce a process restart; the request
    // must still be counted as stored.
    RequestStack.stop();
    ConnectionManager.INSTANCE.init(RuntimeEnvironment.getApplication());
    client = new QueueClient(RuntimeEnvironment.getApplication());
    awaitStored(1);
    burst();
    awaitTrue("the kept request", () -> heard.size() == 1);
    assertEquals("kept 200 POST /echo/kept\nkept", heard.get(0));
  }
}
