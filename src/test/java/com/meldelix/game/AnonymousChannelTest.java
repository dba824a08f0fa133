/*
 * Tests that AnonymousChannel saves the anonymous account to its preferences, to a file on
 * external storage and to the session manager. It then restores the account from the preferences,
 * and once those are cleared, from the external file. The first test grants storage permissions
 * and mounts external storage so the external copy can be written. The second does neither, and
 * with nothing saved, restore finds nothing.
 */
package com.meldelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.wonka.Wonka;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AnonymousChannelTest {

  @Test
  public void updateSavesEverywhereAndRestoreBringsItBack() {
    Wonka wonka = Robolectric.buildActivity(Wonka.class).setup().get();
    shadowOf(wonka.getApplication()).grantPermissions(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Cleared first, so the session checked below can only come from updateSessionData.
    UserSessionManager.getInstance(wonka).deleteSession(SocialUtil.SNID.Anonymous);

    AnonymousChannel.updateSessionData("z1", "u1", "p1", "t1", "e1");
    // A second account replaces the first, in the external copy too.
    AnonymousChannel.updateSessionData("z2", "u2", "p2", "t2", "e2");

    assertEquals("z2", AnonymousChannel.getZid());
    assertEquals("u2", AnonymousChannel.getUid());
    assertEquals("p2", AnonymousChannel.getPassword());
    assertEquals("t2", AnonymousChannel.getToken());
    assertEquals("e2", AnonymousChannel.getExpires());
    SharedPreferences prefs = wonka.getSharedPreferences(AnonymousChannel.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    assertEquals("z2", prefs.getString("zid", null));
    assertEquals("t2", prefs.getString("token", null));
    File external = new File(Environment.getExternalStorageDirectory(), "Extras/ZDK/5000001");
    assertTrue(external.isFile());
    // The external file must not hold the user id as plain text, yet restoring from it still
    // yields u2 below.
    assertFalse(new String(readAll(external)).contains("u2"));

    AnonUserSession session = (AnonUserSession) UserSessionManager.getInstance(wonka)
        .getSession(SocialUtil.SNID.Anonymous);
    // updateSessionData also gives the manager's anonymous session the new token and expiry.
    assertEquals("t2", session.mToken);
    assertEquals("e2", session.mAccessTokenExpires);

    // A fresh channel restores from the preferences first.
    new AnonymousChannel(wonka);
    assertTrue(AnonymousChannel.restoreSessionData());
    assertEquals("u2", AnonymousChannel.getUid());
    assertEquals("t2", AnonymousChannel.getToken());

    // Without preferences (a reinstall), the account comes back from the external file.
    prefs.edit().clear().commit();
    new AnonymousChannel(wonka);
    assertTrue(AnonymousChannel.restoreSessionData());
    assertEquals("z2", AnonymousChannel.getZid());
    assertEquals("u2", AnonymousChannel.getUid());
    assertEquals("p2", AnonymousChannel.getPassword());
  }

  @Test
  public void restoreFindsNothingWithoutPreferencesOrStorage() {
    Wonka wonka = Robolectric.buildActivity(Wonka.class).setup().get();
    new AnonymousChannel(wonka);
    assertFalse(AnonymousChannel.restoreSessionData());
  }

  private static byte[] readAll(File f) {
    try {
      return java.nio.file.Files.readAllBytes(f.toPath());
    } catch (java.io.IOException e) {
      // Wraps the checked IOException so a failed read fails the test.
      throw new AssertionError(e);
    }
  }
}
