package com.meldelix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.game.ConfigManager;
import com.meldelix.stubserver.StubServer;
import com.meldelix.wonka.Wonka;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ZidsTest {

  /** What the listener heard: the friends, or the error code and message. */
  private static final class Answer implements SocialUtil.SocialResponseListener<ArrayList<Friend>> {
    /**
     * Either callback counts it down, so await returns on the first answer of either kind.
     */
    final CountDownLatch done = new CountDownLatch(1);
    ArrayList<Friend> friends;
    int code;
    String message;

    @Override
    public void onRequestComplete(ArrayList<Friend> result) {
      friends = result;
      done.countDown();
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
      code = errorCode;
      message = errorMessage;
      done.countDown();
    }

    /**
     * Fails the test after ten seconds without a callback; returns this so a call can chain on it.
     */
    Answer await() throws InterruptedException {
      assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
      return this;
    }
  }

  /**
   * Order matters: setup runs the activity's start, and only then are the server's requests
   * cleared, so requests("/zid/").get(0) is the map call. Deleting each SNID's session lets each
   * test add only what it needs.
   */
  private static Zids start(StubServer server) {
    Wonka wonka = Robolectric.buildActivity(Wonka.class).setup().get();
    server.clearRequests();
    UserSessionManager sessions = UserSessionManager.getInstance(wonka);
    for (SNID snid : SNID.values()) {
      sessions.deleteSession(snid);
    }
    return Zids.getSharedInstance(wonka, ConfigManager.appConfig.MeldelixAppId);
  }

  @Test
  public void mapSendsTheSessionAndGivesTheFriends() throws Exception {
    StubServer server = StubServer.get();
    Zids zids = start(server);
    // This session's token is what the request must carry as its top-level t field.
    UserSessionManager.getInitializedInstance().addSession(SNID.Anonymous,
        new AnonUserSession("777", "5000001", "an1", "pw", "anon-token", "0"));

    Answer answer = new Answer();
    zids.map(SNID.Facebook, new JSONArray().put("2001").put("2002"), answer);
    answer.await();

    assertNull(answer.message);
    // Keyed by snuid, so the checks do not depend on the order the friends come back in.
    Map<String, String> zidBySnuid = new HashMap<>();
    for (Friend f : answer.friends) {
      zidBySnuid.put(f.getSnuid(), f.getZid());
    }
    assertEquals(2, zidBySnuid.size());
    assertNotNull(zidBySnuid.get("2001"));
    // Each friend gets its own zid, so 2001 and 2002 must map to different values.
    assertNotEquals(zidBySnuid.get("2001"), zidBySnuid.get("2002"));

    // The body is JSON with a list of calls under c; the first call's method m and arguments al
    // are checked.
    JSONObject sent = new JSONObject(server.requests("/zid/").get(0).bodyText());
    JSONObject call = sent.getJSONArray("c").getJSONObject(0);
    assertEquals("zids.map", call.getString("m"));
    // The test expects Facebook to be sent as fromNetwork "1".
    assertEquals("1", call.getJSONObject("al").getString("fromNetwork"));
    assertEquals("anon-token", sent.getString("t"));
  }

  @Test
  public void aFailingReplyReachesOnError() throws Exception {
    Zids zids = start(StubServer.get());

    // No session: the server refuses the call.
    Answer answer = new Answer();
    zids.map(SNID.Facebook, new JSONArray().put("2001"), answer);
    answer.await();

    assertNull(answer.friends);
    // The refusal arrives through onError as code 418, with a message naming the missing session,
    // and friends stays null.
    assertEquals(418, answer.code);
    assertTrue(answer.message, answer.message.contains("no valid session"));
  }
}
