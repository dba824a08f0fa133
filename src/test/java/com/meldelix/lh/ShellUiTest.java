/*
 * Robolectric tests for the shell's native UI: MessageBox dialogs built from JSON, the Spinner
 * overlay, and the DeviceInfo getters. Engine calls post their view work to the main looper, so
 * each test idles the looper before checking views. The button a dialog closes with, or -1 when no
 * dialog can be shown, goes back to the engine through nativeOnDismissed.
 */
package com.meldelix.lh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.meldelix.EngineLog;
import com.meldelix.slots.mobile.R;
import com.meldelix.wonka.Wonka;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShellUiTest {

  /**
   * This runs everything posted to the main looper, which is where MessageBox and Spinner do their
   * view work.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void messageBoxShowsTheDialogAndReportsTheButton() {
    Robolectric.buildActivity(Wonka.class).setup();
    EngineLog engine = new EngineLog();

    // Buttons map by position: the first goes to the negative button, the second to the positive
    // and the third to the neutral.
    MessageBox.show("{\"title\":\"Out of coins\",\"message\":\"Buy more?\",\"buttons\":[\"No\",\"Yes\",\"Later\"]}");
    idle();

    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Out of coins", ((TextView) dialog.findViewById(R.id.custom_dialog_title)).getText().toString());
    assertEquals("Buy more?", ((TextView) dialog.findViewById(R.id.custom_dialog_text)).getText().toString());
    assertEquals("No", ((Button) dialog.findViewById(R.id.custom_dialog_negative)).getText().toString());
    assertEquals("Later", ((Button) dialog.findViewById(R.id.custom_dialog_neutral)).getText().toString());
    Button yes = dialog.findViewById(R.id.custom_dialog_positive);
    assertEquals("Yes", yes.getText().toString());

    yes.performClick();
    idle();
    assertFalse(dialog.isShowing());
    // The engine receives the button's index in the JSON array, so pressing "Yes", listed second,
    // reports 1.
    assertNotNull(engine.await("MessageBox.nativeOnDismissed(1)", 2000));
  }

  @Test
  public void messageBoxAnswersMinusOneWhenHiddenAndShowsNothingWithoutButtons() {
    ActivityController<Wonka> controller = Robolectric.buildActivity(Wonka.class).setup();
    EngineLog engine = new EngineLog();

    // With an empty button list, no dialog is created at all.
    MessageBox.show("{\"title\":\"t\",\"message\":\"m\",\"buttons\":[]}");
    idle();
    assertNull(ShadowDialog.getLatestDialog());

    controller.pause();
    // While the activity is paused nothing is shown, and the engine is answered with -1 without
    // the looper being idled.
    MessageBox.show("{\"title\":\"t\",\"message\":\"m\",\"buttons\":[\"OK\"]}");
    assertNotNull(engine.await("MessageBox.nativeOnDismissed(-1)", 2000));
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void spinnerAddsAndRemovesTheOverlay() {
    Wonka wonka = Robolectric.buildActivity(Wonka.class).setup().get();
    ViewGroup content = wonka.findViewById(android.R.id.content);
    int before = content.getChildCount();

    Spinner.show(100, 200, 1, 1);
    idle();
    assertEquals(before + 1, content.getChildCount());
    // The overlay is added as the last child of the content view and holds a ProgressBar as its
    // first child.
    ViewGroup overlay = (ViewGroup) content.getChildAt(before);
    assertTrue(overlay.getChildAt(0) instanceof ProgressBar);

    Spinner.hide();
    idle();
    // Hiding removes only the overlay and restores the original child count.
    assertEquals(before, content.getChildCount());
  }

  @Test
  public void spinnerShownAndHiddenTwiceFromTheEngineThreadLeavesNoOverlay() throws Exception {
    Wonka wonka = Robolectric.buildActivity(Wonka.class).setup().get();
    ViewGroup content = wonka.findViewById(android.R.id.content);
    int before = content.getChildCount();

    // The engine calls from its own thread, so both calls are posted before either runs.
    Thread engine = new Thread(() -> {
      Spinner.show(100, 200, 1, 1);
      // A second show is queued before the first one runs.
      Spinner.show(100, 200, 1, 1);
    });
    engine.start();
    engine.join();
    idle();
    // Two posted shows leave one overlay, not two.
    assertEquals(before + 1, content.getChildCount());

    engine = new Thread(() -> {
      Spinner.hide();
      // Likewise, two hides remove that one overlay and leave the other children in place.
      Spinner.hide();
    });
    engine.start();
    engine.join();
    idle();
    assertEquals(before, content.getChildCount());
  }

  @Test
  public void deviceInfoGettersAnswer() {
    Wonka wonka = Robolectric.buildActivity(Wonka.class).setup().get();
    // The device id is read from the ANDROID_ID secure setting, so a known value is stored first.
    android.provider.Settings.Secure.putString(wonka.getContentResolver(),
        android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4");

    assertEquals(android.os.Build.VERSION.RELEASE, DeviceInfo.getOSVersion());
    assertEquals("a1b2c3d4", DeviceInfo.getDeviceId());
    // The advertising id is the one the Play Services client reports for this context.
    assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(wonka).getId(), DeviceInfo.getAdvertId());
    // The device name joins manufacturer and model with a hyphen.
    assertEquals(android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL, DeviceInfo.getDeviceName());
    assertNotNull(DeviceInfo.getCarrierName());
    // On the default Robolectric device the type is 1 and isTablet is false.
    assertEquals(1, DeviceInfo.getDeviceType());
    assertFalse(DeviceInfo.isTablet());
    assertEquals(android.os.Build.MANUFACTURER, DeviceInfo.getManufacturer());
  }
}
