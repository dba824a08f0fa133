/*
 * Tests that UserSessionManager keeps one session per network and that a new manager restores
 * them. Reflection reaches two private members. forgetManager clears the static
 * mUserSessionManager so the next getInstance builds a fresh manager. sessionNative calls the
 * static getSessionNative to read the stored string for a network.
 */
package com.meldelix.core.usersession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.wonka.Wonka;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class UserSessionManagerTest {

  /** Drops the process's manager, as a restart of the app would. */
  private static void forgetManager() throws Exception {
    // Clearing this static field is what makes getInstance build a new manager instead of
    // returning the old one.
    Field single = UserSessionManager.class.getDeclaredField("mUserSessionManager");
    single.setAccessible(true);
    single.set(null, null);
  }

  private static String sessionNative(Wonka wonka, SNID snid) throws Exception {
    Method m = UserSessionManager.class.getDeclaredMethod("getSessionNative", android.content.Context.class, SNID.class);
    m.setAccessible(true);
    return (String) m.invoke(null, wonka, snid);
  }

  @Test
  public void sessionsAreKeptByNetworkAndRestoredByANewManager() throws Exception {
    forgetManager();
    // Built right after forgetManager, so the activity's start is what creates the manager fetched
    // next.
    Wonka wonka = Robolectric.buildActivity(Wonka.class).setup().get();
    UserSessionManager manager = UserSessionManager.getInitializedInstance();
    assertNotNull("the start creates the manager", manager);

    assertTrue(manager.addSession(SNID.Facebook, new FacebookUserSession("z1", "5000001", "fb1", "fbtok", 1700000000L)));
    assertTrue(manager.addSession(SNID.Anonymous, new AnonUserSession("z1", "5000001", "an1", "pw", "antok", "99")));
    assertTrue(manager.addSession(SNID.GooglePlay, new GooglePlayUserSession("z1", "5000001", "gp1", "gptok", 0L)));
    assertTrue(manager.hasSession(SNID.GooglePlay));
    // GooglePlay is deleted before the restart so the test can check that a deleted session is not
    // restored.
    assertTrue(manager.deleteSession(SNID.GooglePlay));
    assertFalse(manager.hasSession(SNID.GooglePlay));
    String facebook = sessionNative(wonka, SNID.Facebook);
    String anonymous = sessionNative(wonka, SNID.Anonymous);

    forgetManager();
    UserSessionManager restored = UserSessionManager.getInstance(wonka);
    // A distinct object shows that the fields below were read back from storage rather than held
    // by the old instance.
    assertNotSame(manager, restored);
    assertSame(restored, UserSessionManager.getInitializedInstance());
    assertFalse(restored.hasSession(SNID.GooglePlay));
    FacebookUserSession fb = (FacebookUserSession) restored.getSession(SNID.Facebook);
    assertEquals("fb1", fb.mUserId);
    assertEquals(1700000000L, fb.mAccessTokenExpires);
    assertEquals(SNID.Facebook, fb.mSnId);
    AnonUserSession anon = (AnonUserSession) restored.getSession(SNID.Anonymous);
    assertEquals("pw", anon.mPassword);
    assertEquals(SNID.Anonymous, anon.mSnId);
    // Restoring leaves each network's stored string exactly as it was.
    assertEquals(facebook, sessionNative(wonka, SNID.Facebook));
    assertEquals(anonymous, sessionNative(wonka, SNID.Anonymous));

    // The anonymous session is stored as JSON with zid, user_id and access_token keys, and its
    // getDapiToken is the raw access token. Facebook's getDapiToken is instead JSON naming the
    // network under n, with the access token under s.
    JSONObject json = new JSONObject(anonymous);
    assertEquals("z1", json.getString("zid"));
    assertEquals("an1", json.getString("user_id"));
    assertEquals("antok", json.getString("access_token"));
    assertEquals("antok", anon.getDapiToken());
    JSONObject token = new JSONObject(fb.getDapiToken());
    assertEquals(SNID.Facebook.toString(), token.getString("n"));
    assertEquals("fbtok", token.getJSONObject("s").getString("access_token"));
  }
}
