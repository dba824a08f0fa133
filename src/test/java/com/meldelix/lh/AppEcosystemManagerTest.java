package com.meldelix.lh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.meldelix.EngineLog;
import com.meldelix.game.GameActivity;
import com.meldelix.wonka.Wonka;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppEcosystemManagerTest {
  private static final String CHECK_LIST = "{\"google_app_check_list\":["
      + "{\"check_scheme\":[\"com.example.absent\",\"com.example.poker\",\"com.example.poker.hd\"],\"stat_name\":\"poker\"},"
      + "{\"check_scheme\":[\"com.example.bingo\"],\"stat_name\":\"bingo\"},"
      + "{\"check_scheme\":[\"com.example.poker.hd\"],\"stat_name\":\"poker_hd\"}],"
      + "\"kindle_app_check_list\":[{\"check_scheme\":[\"com.example.poker\"],\"stat_name\":\"kindle_poker\"}]}";

  private static void install(GameActivity activity, String packageName) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    shadowOf(activity.getPackageManager()).installPackage(info);
  }

  @Test
  public void theEngineHearsTheStatNamesOfTheInstalledApps() throws Exception {
    GameActivity activity = Robolectric.buildActivity(Wonka.class).setup().get();
    install(activity, "com.example.poker");
    install(activity, "com.example.poker.hd");
    EngineLog engine = new EngineLog();

    AppEcosystemManager task = new AppEcosystemManager(activity, new JSONObject(CHECK_LIST));
    activity.addAsyncTask(task);
    task.execute();

    assertEquals("[engine] GameActivity.nativeReportEcosystem([poker, poker_hd])",
        engine.awaitIdling("GameActivity.nativeReportEcosystem(", 5000));
  }

  @Test
  public void aTaskCancelledOnDestroyReportsNothing() throws Exception {
    ActivityController<Wonka> controller = Robolectric.buildActivity(Wonka.class).setup();
    AppEcosystemManager task = new AppEcosystemManager(controller.get(), new JSONObject(CHECK_LIST));
    controller.get().addAsyncTask(task);
    EngineLog engine = new EngineLog();

    controller.pause().stop().destroy();
    task.execute();

    assertNotNull(engine.awaitIdling("GameActivity.nativeOnDestroy()", 5000));
    assertNull(engine.await("GameActivity.nativeReportEcosystem(", 500));
  }
}
