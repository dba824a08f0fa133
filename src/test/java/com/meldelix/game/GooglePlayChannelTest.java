/*
 * Robolectric test of the Google Play Games channel, from connect to disconnect. Connecting
 * reports a uid and a token to the engine, and onConnected turns them into a Google Play user
 * session. Achievement and leaderboard calls are checked through the gms_games shared preferences
 * they are written to. After disconnect the session is gone and further Games calls write nothing.
 */
package com.meldelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.meldelix.EngineLog;
import com.meldelix.core.usersession.GooglePlayUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.wonka.Wonka;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayChannelTest {

  @Test
  public void connectReportsTheTokenAndGamesCallsReachPlayServices() {
    Wonka wonka = Robolectric.buildActivity(Wonka.class).setup().get();
    EngineLog engine = new EngineLog();
    assertFalse(GooglePlayChannel.isConnected());

    GooglePlayChannel.connect();
    // Connecting finishes on the main looper, hence the idle before waiting for the engine line.
    shadowOf(Looper.getMainLooper()).idle();
    String line = engine.await("GooglePlayChannel.nativeOnLoginSuccess(", 5000);
    assertNotNull(line);
    // The token begins with "nat|", the social network id, the configured app id and a closing
    // bar; only this prefix is fixed.
    String prefix = "nat|" + SocialUtil.SNID.GooglePlay + "|5000001|";
    assertTrue(line, line.contains(", " + prefix));
    // The uid is the first argument: for a line ending in "nativeOnLoginSuccess(u7, nat|...)", the
    // text between the opening parenthesis and the first comma-space is "u7".
    String uid = line.substring(line.indexOf('(') + 1, line.indexOf(", "));
    assertTrue(GooglePlayChannel.isConnected());

    GooglePlayChannel.onConnected("gpzid");
    GooglePlayUserSession session = (GooglePlayUserSession) UserSessionManager.getInstance(wonka)
        .getSession(SocialUtil.SNID.GooglePlay);
    assertEquals("gpzid", session.mZid);
    assertEquals(uid, session.mUserId);
    assertTrue(session.mToken.startsWith(prefix));

    GooglePlayChannel.unlockAchievement("ach_first_spin");
    GooglePlayChannel.submitLeaderboardScore("lb_coins", 500);
    // The second, lower score leaves the stored value at 500, so the leaderboard keeps the highest
    // submission.
    GooglePlayChannel.submitLeaderboardScore("lb_coins", 300);
    SharedPreferences games = wonka.getSharedPreferences("gms_games", Context.MODE_PRIVATE);
    assertTrue(games.getBoolean("achievement:ach_first_spin", false));
    assertEquals(500, games.getLong("leaderboard:lb_coins", 0));

    GooglePlayChannel.showAchievements();
    ShadowActivity.IntentForResult shown = shadowOf(wonka).getNextStartedActivityForResult();
    assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, shown.intent.getAction());
    // Achievements open as a screen for a result with request code 1003.
    assertEquals(1003, shown.requestCode);

    GooglePlayChannel.disconnect();
    assertFalse(GooglePlayChannel.isConnected());
    assertFalse(UserSessionManager.getInstance(wonka).hasSession(SocialUtil.SNID.GooglePlay));
    // After disconnect the unlock has no effect, so no key is written for it.
    GooglePlayChannel.unlockAchievement("ach_after");
    assertFalse(games.contains("achievement:ach_after"));
  }
}
