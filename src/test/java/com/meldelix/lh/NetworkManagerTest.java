/*
 * Robolectric tests of NetworkManager and CurlHttpClient against the shared StubServer. Engine
 * requests are submitted with an id and answered through nativeOnHttpRequestComplete lines
 * carrying that id, the status, the body length in bytes and the body. Failures arrive either as
 * the HTTP status or as 600 with an empty body. The device proxy, read at launch, is handed to the
 * engine and used for its requests; after each test it is cleared together with the engine's copy.
 */
package com.meldelix.lh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Proxy;
import android.net.ProxyInfo;

import com.meldelix.EngineLog;
import com.meldelix.core.net.RequestStack;
import com.meldelix.stubserver.StubServer;
import com.meldelix.wonka.Wonka;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** HTTP for the engine and for Java, through the request stack and the engine's curl. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
  private StubServer server;

  @Before
  public void start() throws Exception {
    server = StubServer.get();
    // The request stack is stopped before each test so work left from an earlier one does not run
    // into it.
    RequestStack.stop();
  }

  @After
  public void clearProxy() throws Exception {
    // Both the process-wide proxy and the engine's copy are cleared; the engine setter is private,
    // so it is reached by reflection and given an empty string.
    Proxy.setHttpProxyConfiguration(null);
    Method set = NetworkManager.class.getDeclaredMethod("nativeSetProxyInfo", String.class);
    set.setAccessible(true);
    set.invoke(null, "");
  }

  private static String submit(EngineLog engine, long id, String url, String method, String body) {
    HashMap<String, String> headers = new HashMap<String, String>();
    headers.put("X-Engine", "wonka");
    NetworkManager.submit(id, url, method, headers, body);
    // Results are matched by id, so each call needs its own id to avoid picking up another
    // request's line; the wait allows up to twenty seconds.
    String line = engine.await("NetworkManager.nativeOnHttpRequestComplete(" + id + ", ", 20000);
    assertNotNull("no result for " + method + " " + url, line);
    return line;
  }

  /** The engine's line ends with the status and the body (as the engine stand-in prints it). */
  private static void assertResult(String line, int status, String body) {
    // For example, status 200 with body "GET /echo/engine\n" (17 bytes) must end with ", 200, 17
    // bytes: GET /echo/engine\n)", the newline written as a backslash and n, while an empty body
    // ends at ", 0 bytes)".
    String end = ", " + status + ", " + body.getBytes(StandardCharsets.UTF_8).length + " bytes"
        + (body.isEmpty() ? "" : ": " + body.replace("\n", "\\n")) + ")";
    assertTrue(line + " does not end with " + end, line.endsWith(end));
  }

  @Test
  public void engineRequestsReachTheServerWithEachMethod() {
    Robolectric.buildActivity(Wonka.class).setup();
    EngineLog engine = new EngineLog();
    server.clearRequests();
    String url = server.url() + "/echo/engine";

    // The echo path answers with the method, the path, a newline and then the request body.
    assertResult(submit(engine, 101, url, "GET", ""), 200, "GET /echo/engine\n");
    assertResult(submit(engine, 102, url, "POST", "a=1"), 200, "POST /echo/engine\na=1");
    assertResult(submit(engine, 103, url, "PUT", "{\"b\":2}"), 200, "PUT /echo/engine\n{\"b\":2}");
    assertResult(submit(engine, 104, url, "DELETE", "c"), 200, "DELETE /echo/engine\nc");
    assertEquals(4, server.requests("/echo/engine").size());
    // Headers pass through to the server; the second recorded request carries the one that submit
    // sets.
    assertEquals("wonka", server.requests("/echo/engine").get(1).header("X-Engine"));
  }

  @Test
  public void failuresReachTheEngineAsStatusOr600() {
    Robolectric.buildActivity(Wonka.class).setup();
    EngineLog engine = new EngineLog();

    // A 404 reaches the engine as that status, with the server's body "404".
    assertResult(submit(engine, 201, server.url() + "/status/404", "GET", ""), 404, "404");
    // Nothing listens on port 1, so the connection fails and the engine hears 600 with no body.
    assertResult(submit(engine, 202, "http://127.0.0.1:1/", "GET", ""), 600, "");
    // No active network: the request is not sent, and the engine still hears 600.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
        .setActiveNetworkInfo(null);
    assertResult(submit(engine, 203, server.url() + "/echo/offline", "GET", ""), 600, "");
  }

  @Test
  public void curlHttpClientReturnsStatusLineAndBody() throws Exception {
    Robolectric.buildActivity(Wonka.class).setup();
    HttpPost post = new HttpPost(server.url() + "/echo/java");
    post.setEntity(new StringEntity("hello"));
    HttpResponse response = new CurlHttpClient(null, null).execute(post);

    assertEquals(200, response.getStatusLine().getStatusCode());
    // A successful reply comes with an empty reason phrase.
    assertEquals("", response.getStatusLine().getReasonPhrase());
    assertEquals("POST /echo/java\nhello", EntityUtils.toString(response.getEntity()));

    response = new CurlHttpClient(null, null).execute(new HttpPost("http://127.0.0.1:1/"));
    // A failed connection does not throw; it returns a response whose reason phrase starts with
    // "Connect:".
    assertTrue(response.getStatusLine().getReasonPhrase().startsWith("Connect:"));
  }

  @Test
  public void deviceProxyReachesTheEngineAndCarriesItsRequests() {
    int port = Integer.parseInt(server.url().substring(server.url().lastIndexOf(':') + 1));
    // What Android does in every app process when the device has a proxy.
    Proxy.setHttpProxyConfiguration(ProxyInfo.buildDirectProxy("127.0.0.1", port));
    // The log and the proxy are both set up before launch, because the shell reads the proxy and
    // passes it to the engine while the activity starts.
    EngineLog engine = new EngineLog();
    Robolectric.buildActivity(Wonka.class).setup();

    assertNotNull(engine.await("NetworkManager.nativeSetProxyInfo(127.0.0.1:" + port + ")", 2000));
    // A host that does not exist: only the proxy (the stand-in server) can answer.
    assertResult(submit(engine, 301, "http://game.invalid/echo/proxied", "GET", ""), 200,
        "GET /echo/proxied\n");
  }
}
