/*
 * Robolectric tests checking that launching the activity configures Helpshift and the crash
 * reporter from the app configuration, and that without a configuration, breadcrumbs and user
 * names never reach Crashlytics. CrittercismManager forwards to Crashlytics only when enabled. Its
 * flag and the Crashlytics log and user fields are static, so the second test resets them first.
 */
package com.meldelix.lh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.crashlytics.android.Crashlytics;
import com.helpshift.HelpshiftBridge;
import com.meldelix.game.ConfigManager;
import com.meldelix.wonka.Wonka;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashAndHelpTest {

  @Test
  public void startSetsUpHelpshiftAndCrashBreadcrumbsFromTheConfiguration() {
    Wonka wonka = Robolectric.buildActivity(Wonka.class).setup().get();

    assertSame(wonka, HelpshiftBridge.activity);
    assertEquals("stand-in-helpshift-key", HelpshiftBridge.apiKey);
    // The Helpshift domain is not fixed here but taken from the loaded configuration.
    assertEquals(ConfigManager.appConfig.HelpshiftDomain, HelpshiftBridge.domain);
    assertEquals("wonka_platform", HelpshiftBridge.appId);

    // The launch may already have logged, so the log is cleared so that this breadcrumb is entry
    // zero.
    Crashlytics.logs.clear();
    CrittercismManager.leaveBreadcrumb("lobby entered");
    CrittercismManager.setUserName("player-42");
    assertEquals("lobby entered", Crashlytics.logs.get(0));
    assertEquals("player-42", Crashlytics.userIdentifier);
  }

  @Test
  public void nothingReachesCrashlyticsWithoutAConfiguration() {
    // These assignments put the statics back into their uninitialized state, which an earlier test
    // in the same process could have changed.
    ConfigManager.appConfig = null;
    CrittercismManager.enabled = false;
    Crashlytics.logs.clear();
    Crashlytics.userIdentifier = null;

    // Initializing with no configuration leaves the manager disabled, so both calls after it are
    // dropped.
    CrittercismManager.initialize(null);
    CrittercismManager.leaveBreadcrumb("lobby entered");
    CrittercismManager.setUserName("player-42");

    assertFalse(CrittercismManager.enabled);
    assertTrue(Crashlytics.logs.isEmpty());
    assertNull(Crashlytics.userIdentifier);
  }
}
