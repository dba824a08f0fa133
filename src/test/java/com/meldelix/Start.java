package com.meldelix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meldelix.stubserver.StubServer;
import com.meldelix.wonka.Wonka;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start (README): Robolectric launches Wonka the way Android does, with the engine
 * stand-in loaded and the stand-in server running, and the app's log on standard output.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * Run time in milliseconds, set with -Dstart.ms; 5000 by default.
   */
  private static final long RUN_MS = Long.getLong("start.ms", 5000);

  @Test
  public void run() throws Exception {
    // Sends the app's Log output to standard output.
    ShadowLog.stream = System.out;
    StubServer server = StubServer.get();
    System.out.println("stand-in server at " + server.url());

    ActivityController<Wonka> wonka = Robolectric.buildActivity(Wonka.class).create().start().resume();
    long end = System.currentTimeMillis() + RUN_MS;
    // Posted main-thread work runs only when the looper is idled here; the sleep gives other
    // threads time between rounds.
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    // The lifecycle is unwound in reverse order so the activity shuts down the way Android ends
    // it.
    wonka.pause().stop().destroy();
    System.out.println("Wonka stopped; the stand-in server answered " + server.requests().size() + " requests");
  }
}
