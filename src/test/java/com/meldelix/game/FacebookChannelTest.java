/*
 * Robolectric tests for the Facebook channel: login, token refresh, publish permissions, game
 * requests and disconnect, and how cancelled or failed screens are reported. The channel starts
 * screens for result on the Wonka activity, and the answer helper plays the user's reply back to
 * that activity, which passes it on to the channel. The engine's reaction is read from an
 * EngineLog. Once connected, the channel also fills the Facebook user session held by
 * UserSessionManager, which picks up later token changes.
 */
package com.meldelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.meldelix.EngineLog;
import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.wonka.Wonka;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FacebookChannelTest {
  private Wonka wonka;
  private EngineLog engine;

  @Before
  public void start() {
    wonka = Robolectric.buildActivity(Wonka.class).setup().get();
    // The channel keeps its state in statics, so it is disconnected first to keep a login from an
    // earlier test out of this one.
    FacebookChannel.disconnect();
    engine = new EngineLog();
  }

  /** Answers the screen the channel opened, as the user would; the activity forwards it. */
  private Intent answer(String action, int resultCode, Intent data) {
    // This takes the next screen the activity was asked to start for a result; if the channel
    // started none, the result is null and the next line throws.
    ShadowActivity.IntentForResult started = shadowOf(wonka).getNextStartedActivityForResult();
    assertEquals(action, started.intent.getAction());
    // receiveResult routes the reply through the activity's onActivityResult, and the idle then
    // runs whatever the channel posted to the main looper.
    shadowOf(wonka).receiveResult(started.intent, resultCode, data);
    shadowOf(Looper.getMainLooper()).idle();
    return started.intent;
  }

  @Test
  public void connectLogsInAndTheSessionFollowsTheToken() {
    FacebookChannel.connect(new String[] {"public_profile"});
    answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, null);
    assertNotNull(engine.await("FacebookChannel.nativeOnLoginSuccess()", 2000));
    String uid = FacebookChannel.getUid();
    String token = FacebookChannel.getToken();
    assertFalse(uid.isEmpty());
    // The expiry is compared with the clock divided down to seconds, so it is a Unix time in
    // seconds that lies in the future.
    assertTrue(FacebookChannel.getExpires() > System.currentTimeMillis() / 1000);

    // Passing the zid here is what creates the session; its other fields come from the channel's
    // current login.
    FacebookChannel.onConnected("fbzid");
    FacebookUserSession session = (FacebookUserSession) UserSessionManager.getInstance(wonka)
        .getSession(SocialUtil.SNID.Facebook);
    assertEquals("fbzid", session.mZid);
    assertEquals(uid, session.mUserId);
    assertEquals(token, session.mToken);
    // The session's app id is the configured game id, the same value AppLaunchTest reads as
    // MeldelixAppId.
    assertEquals("5000001", session.mAppId);

    // With a token, connect refreshes it instead of logging in again.
    engine = new EngineLog();
    FacebookChannel.connect(new String[] {"public_profile"});
    // No screen is started for a refresh, so idling the looper is what lets the refresh finish.
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(engine.await("FacebookChannel.nativeOnLoginSuccess()", 2000));
    assertNull(shadowOf(wonka).getNextStartedActivityForResult());
    // The refresh yields a new token, but the session keeps the old one until onAccessTokenChange
    // copies it across.
    assertNotEquals(token, FacebookChannel.getToken());
    FacebookChannel.onAccessTokenChange();
    assertEquals(FacebookChannel.getToken(), session.mToken);

    FacebookChannel.requestPublishPermissions(new String[] {"publish_actions"});
    // Publish permissions go through the same login screen, and afterwards the granted list holds
    // both the read and the publish permission.
    answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, null);
    assertTrue(Arrays.asList(FacebookChannel.getGrantedPermissions())
        .containsAll(Arrays.asList("public_profile", "publish_actions")));
    assertEquals(0, FacebookChannel.getDeclinedPermissions().length);

    FacebookChannel.sendAppRequest(new String[] {"2001", "2002"}, "Come play", "Wonka");
    Intent request = answer(GameRequestDialog.ACTION_GAME_REQUEST, Activity.RESULT_OK, null);
    // The recipient ids reach the request screen as a string list extra, in the order they were
    // passed.
    assertEquals(Arrays.asList("2001", "2002"), request.getStringArrayListExtra(GameRequestDialog.EXTRA_RECIPIENTS));
    assertEquals("Come play", request.getStringExtra(GameRequestDialog.EXTRA_MESSAGE));
    assertNotNull(engine.await("FacebookChannel.nativeOnRequestSuccess()", 2000));

    // Disconnect drops both the session and the channel's login: the uid falls back to an empty
    // string and the permission list to null.
    FacebookChannel.disconnect();
    assertFalse(UserSessionManager.getInstance(wonka).hasSession(SocialUtil.SNID.Facebook));
    assertEquals("", FacebookChannel.getUid());
    assertNull(FacebookChannel.getGrantedPermissions());
  }

  @Test
  public void cancelledAndFailedScreensReachTheEngine() {
    // A single error intent is reused; a RESULT_OK reply that carries an error extra is reported
    // as an error, with the extra's text in the engine line.
    Intent error = new Intent().putExtra(CallbackManager.EXTRA_ERROR, "net down");

    FacebookChannel.connect(new String[] {"public_profile"});
    answer(LoginManager.ACTION_LOGIN, Activity.RESULT_CANCELED, null);
    assertNotNull(engine.await("FacebookChannel.nativeOnLoginCancel()", 2000));
    FacebookChannel.connect(new String[] {"public_profile"});
    answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, error);
    assertNotNull(engine.await("FacebookChannel.nativeOnLoginError(net down)", 2000));
    // A failed login leaves no token, so getToken answers an empty string.
    assertEquals("", FacebookChannel.getToken());

    FacebookChannel.sendAppRequest(new String[] {"2001"}, "m", "t");
    answer(GameRequestDialog.ACTION_GAME_REQUEST, Activity.RESULT_CANCELED, null);
    assertNotNull(engine.await("FacebookChannel.nativeOnRequestCancel()", 2000));
    FacebookChannel.sendAppRequest(new String[] {"2001"}, "m", "t");
    answer(GameRequestDialog.ACTION_GAME_REQUEST, Activity.RESULT_OK, error);
    assertNotNull(engine.await("FacebookChannel.nativeOnRequestError(net down)", 2000));
  }
}
