/*
 * Drives AdDelegate's watch-to-earn calls and checks the engine calls they cause through the
 * engine log. Each EngineLog is made just before a call, so its lines hold only what that call
 * logged. The main looper is idled so posted work runs, and w2e keeps only the nativeW2E lines.
 */
package com.meldelix.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meldelix.EngineLog;
import com.meldelix.wonka.Wonka;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Watch-to-earn video through the game's ads bridge and the AdColony stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdDelegateTest {

  @Test
  public void watchToEarnConfiguresTheZonesAndPlaysForAReward() {
    Robolectric.buildActivity(Wonka.class).setup();
    EngineLog engine = new EngineLog();

    AdDelegate.initW2E();
    // The availability callbacks are expected only once the main looper has run the work they were
    // posted as.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList(
        "[engine] AdDelegate.nativeW2EAdAvailabilityChanged(zoneooc, true)",
        "[engine] AdDelegate.nativeW2EAdAvailabilityChanged(zonelobby, true)",
        "[engine] AdDelegate.nativeW2EAdAvailabilityChanged(zonedialog, true)",
        "[engine] AdDelegate.nativeW2EAdAvailabilityChanged(zonebuypage, true)"), w2e(engine));

    // A new reader, so the four availability lines are not counted again.
    engine = new EngineLog();
    AdDelegate.playW2E("zonelobby");
    shadowOf(Looper.getMainLooper()).idle();
    // Playing a zone is expected to log started, finished, then reward, in that order.
    assertEquals(Arrays.asList(
        "[engine] AdDelegate.nativeW2EAdStarted()",
        "[engine] AdDelegate.nativeW2EAdFinished()",
        "[engine] AdDelegate.nativeW2EAdReward()"), w2e(engine));
  }

  private static List<String> w2e(EngineLog engine) {
    List<String> lines = new ArrayList<>();
    for (String line : engine.lines()) {
      if (line.contains("AdDelegate.nativeW2E")) {
        lines.add(line);
      }
    }
    return lines;
  }
}
