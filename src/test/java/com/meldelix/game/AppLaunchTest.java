/*
 * Robolectric tests that launch the Wonka activity and check what the game shell does around it.
 * They cover the configuration read at launch, the engine calls made as the activity is created,
 * paused and destroyed, connectivity changes forwarded to the engine, and the helper the backup
 * agent registers. Each test builds its own activity with setup(), which runs it through create,
 * start and resume. Results are read back from static state on GameActivity, ConfigManager and
 * ConnectionManager, and from lines the engine logs.
 */
package com.meldelix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupAgentHelper;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meldelix.EngineLog;
import com.meldelix.wonka.Wonka;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

  @Test
  public void launchReadsTheManifestAndStartsTheEngine() {
    // The log is created before setup so the nativeInit call made during launch is among the lines
    // it can match.
    EngineLog engine = new EngineLog();
    // Because setup() drives create, start and resume, the activity already counts as the current,
    // visible instance on the next line.
    ActivityController<Wonka> controller = Robolectric.buildActivity(Wonka.class).setup();
    Wonka wonka = controller.get();

    assertSame(wonka, GameActivity.getInstance());
    assertTrue(GameActivity.isActivityVisible());
    assertEquals("Wonka", ConfigManager.appConfig.AppName);
    assertEquals("5000001", ConfigManager.appConfig.MeldelixAppId);
    assertEquals("100000000000001", ConfigManager.appConfig.FacebookAppId);
    assertFalse(ConfigManager.appConfig.Production);
    assertEquals("1.0", ConfigManager.appConfig.BundleVersion);
    // Only the scheme and host are fixed here and the port is not, so the URL is checked by
    // prefix.
    assertTrue(ConfigManager.appConfig.ServerURL.startsWith("http://127.0.0.1:"));
    assertEquals(1, ConfigManager.appConfig.ZRuntimeUrls.length);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, wonka.getRequestedOrientation());
    assertEquals(Wonka.class.getName(), ConfigManager.MainActivityClassName);
    // The call is matched by prefix because its arguments are not fixed, and await answers null if
    // no matching line arrives within two seconds.
    assertNotNull(engine.await("GameActivity.nativeInit(", 2000));

    // Pausing alone must clear visibility and reach the engine, before stop and destroy run.
    controller.pause();
    assertFalse(GameActivity.isActivityVisible());
    assertNotNull(engine.await("GameActivity.nativeOnPause()", 2000));
    controller.stop().destroy();
    // Destroying the activity clears the static instance.
    assertNull(GameActivity.getInstance());
  }

  @Test
  public void configLookupsAnswerKnownAndUnknownFields() {
    Robolectric.buildActivity(Wonka.class).setup();

    assertEquals("wonka_lobby", ConfigManager.getAppConfigProperty("AdSlotMeldelixLobby"));
    // An unknown field name gives null rather than an exception, for both the single-value and the
    // array lookup.
    assertNull(ConfigManager.getAppConfigProperty("NoSuchField"));
    assertArrayEquals(ConfigManager.appConfig.ZRuntimeUrls,
        ConfigManager.getAppConfigPropertyArray("ZRuntimeUrls"));
    assertNull(ConfigManager.getAppConfigPropertyArray("NoSuchField"));
  }

  @Test
  public void connectivityChangesReachTheEngine() {
    Wonka wonka = Robolectric.buildActivity(Wonka.class).setup().get();
    ConnectivityManager cm = (ConnectivityManager) wonka.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The shadow connectivity service starts with an active connected network, so the shell first
    // reports connected.
    assertTrue(ConnectionManager.isConnected());

    EngineLog engine = new EngineLog();
    // Replacing the active network with a disconnected mobile one is not enough by itself; the
    // engine learns of it only through the broadcast below.
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
        NetworkInfo.State.DISCONNECTED));
    wonka.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // The receiver runs on the main looper, so the looper must be idled before the engine line and
    // the cached state can change.
    shadowOf(android.os.Looper.getMainLooper()).idle();

    assertNotNull(engine.await("ConnectionManager.nativeOnConnectionChanged(false)", 2000));
    assertFalse(ConnectionManager.isConnected());
    // The overload that takes a context is checked as well as the no-argument one, which changes
    // only after a broadcast.
    assertFalse(ConnectionManager.isWifiConnected(wonka));

    // Wifi comes up: the broadcast refreshes what the engine is answered.
    assertFalse(ConnectionManager.isWifiConnected());
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
        NetworkInfo.State.CONNECTED));
    wonka.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertTrue(ConnectionManager.isWifiConnected());
  }

  @Test
  public void backupAgentBacksUpTheAnonymousPreferences() throws Exception {
    BackupAgent agent = new BackupAgent();
    // The agent adds its helpers in onCreate, so onCreate must run before the map is read.
    agent.onCreate();
    // The registered helpers are not exposed, so reflection reads the private dispatcher of
    // BackupAgentHelper and then its map, which is keyed by the name each helper was added under.
    Field helpers = BackupAgentHelper.class.getDeclaredField("mDispatcher");
    helpers.setAccessible(true);
    Object dispatcher = helpers.get(agent);
    Field map = dispatcher.getClass().getDeclaredField("mHelpers");
    map.setAccessible(true);
    Map<?, ?> registered = (Map<?, ?>) map.get(dispatcher);
    assertTrue(registered.containsKey("anon_prefs_backup"));
  }
}
