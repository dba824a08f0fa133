/*
 * Tests local notifications end to end inside Robolectric. NotificationCenter queues rows and an
 * RTC alarm is set for the earliest one. Firing the alarm replays its intent through a broadcast
 * that starts NotificationScheduleService, which shows the notification and schedules the next
 * row. Every test starts the Wonka activity and registers a launcher receiver for badge broadcasts
 * in startTheGame. The shadow alarm and notification managers expose the alarm queue and the
 * notifications shown; taps are checked through the saved intents of the notifications'
 * PendingIntents and, for the engine, through EngineLog lines.
 */
package com.meldelix.sdk.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.meldelix.EngineLog;
import com.meldelix.PlayStore;
import com.meldelix.game.ConfigManager;
import com.meldelix.slots.mobile.R;
import com.meldelix.stubserver.AssetStub;
import com.meldelix.stubserver.StubServer;
import com.meldelix.wonka.Wonka;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    /**
     * The broadcast action that the launcher receiver listens for; the badge check expects the
     * last broadcast to carry it.
     */
    private static final String BADGE_ACTION = "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE";

    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;
    private long now;

    @Before
    public void startTheGame() {
        Robolectric.buildActivity(Wonka.class).setup();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Kept in seconds because notification times are given in seconds; alarm times compare as
        // (now + n) * 1000.
        now = System.currentTimeMillis() / 1000;
        // A launcher that takes badge counts, as ShortcutBadger's default badger sends them.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Badges");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter(BADGE_ACTION));
    }

    /**
     * Builds the map NotificationCenter takes. Content and ticker texts are derived from the
     * title, so a null title gives "null text" unless the caller replaces CONTENT_TEXT, as the
     * stacking test does.
     */
    private static Map<String, Object> notif(int id, long timeInSecs, String title, String sendKey) {
        Map<String, Object> m = new HashMap<>();
        m.put(NotificationCenter.NOTIF_ID, id);
        m.put(NotificationCenter.TIME_IN_SECONDS, timeInSecs);
        m.put(NotificationCenter.TITLE_TEXT, title);
        m.put(NotificationCenter.CONTENT_TEXT, title + " text");
        m.put(NotificationCenter.TICKER_TEXT, title + " ticker");
        // SEND_KEY is left out, rather than set to null, when there is none.
        if (sendKey != null) {
            m.put(NotificationCenter.SEND_KEY, sendKey);
        }
        return m;
    }

    private static void idle() {
        // Runs work posted to the main looper so its results are visible before asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android hands a broadcast to the receivers the manifest declares for it; they start the service. */
    private void broadcast(Intent intent) throws Exception {
        // PlayStore.deliver must report exactly one receiver for the intent.
        assertEquals(1, PlayStore.deliver(app, intent));
        // The receiver's work shows up as a started service, which must resolve to
        // NotificationScheduleService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationScheduleService.class.getName(),
                app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        // The service is built and its start command run by hand, with flags 0 and start id 1; the
        // looper is then idled so posted work finishes.
        Robolectric.buildService(NotificationScheduleService.class, started).create().startCommand(0, 1);
        idle();
    }

    /** The pending alarm goes off. */
    private void fireAlarm() throws Exception {
        // Only the next alarm is fired; alarmTime asserts there is just one.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        // The alarm's saved intent goes through broadcast so the service handles it as the
        // receiver would.
        broadcast(shadowOf(alarm.operation).getSavedIntent());
    }

    private Notification awaitShown(int id) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds, for notifications shown after
        // a background step such as an image fetch; returns null on timeout.
        for (int i = 0; i < 200 && shown.getNotification(id) == null; i++) {
            idle();
            Thread.sleep(50);
        }
        return shown.getNotification(id);
    }

    private long alarmTime() {
        // Exactly one alarm is kept at a time, of type RTC, and its trigger time is in
        // milliseconds.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC, alarms.peekNextScheduledAlarm().type);
        return alarms.peekNextScheduledAlarm().triggerAtTime;
    }

    private static Intent tapIntent(Notification n) {
        // The intent a tap would send.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void queuedNotificationsShowInTimeOrder() throws Exception {
        // The later row is queued first; the alarm still goes to the sooner row.
        NotificationCenter.queueNotification(app, notif(7, now + 200, "Later", "k7"));
        NotificationCenter.queueNotification(app, notif(3, now + 100, "Sooner", null));
        // Row 3 is due at now + 100 seconds, so the alarm is set for (now + 100) * 1000 ms.
        assertEquals((now + 100) * 1000, alarmTime());

        fireAlarm();
        Notification n = shown.getNotification(3);
        assertEquals("Sooner", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sooner text", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Sooner ticker", n.tickerText);
        Intent tap = tapIntent(n);
        // The tap intent carries the notification id as notifId.
        assertEquals("com.meldelix.wonka.NOTIFICATION", tap.getAction());
        assertEquals(3, tap.getIntExtra("notifId", -1));
        assertEquals(1, shown.size());
        // The launcher was told a badge of 1.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The badge update is the last broadcast sent.
        Intent badge = sent.get(sent.size() - 1);
        assertEquals(BADGE_ACTION, badge.getAction());
        assertEquals(1, badge.getIntExtra("badge_count", -1));
        // The row is gone and the next one is due.
        assertEquals(1, NotificationCenter.getQueuedNotifications(app).size());
        // Firing deletes the shown row and re-arms the alarm for the next one, at (now + 200) *
        // 1000.
        assertEquals((now + 200) * 1000, alarmTime());

        fireAlarm();
        n = shown.getNotification(7);
        assertEquals("Later", n.extras.getString(Notification.EXTRA_TITLE));
        // A send key, when given, travels in the tap intent as sendKey.
        assertEquals("k7", tapIntent(n).getStringExtra("sendKey"));
        assertEquals(2, shown.size());
        assertTrue(NotificationCenter.getQueuedNotifications(app).isEmpty());
        // With the queue empty, no alarm is left.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void stackingLeavesOnlyTheNewestShownAndANullTitleStillShows() throws Exception {
        // StackNotifs is switched on through the static app config before anything is queued.
        ConfigManager.appConfig.StackNotifs = true;
        NotificationCenter.queueNotification(app, notif(1, now + 10, "First", null));
        fireAlarm();
        // A null title; CONTENT_TEXT is replaced so the text is not "null text".
        Map<String, Object> untitled = notif(2, now + 20, null, null);
        untitled.put(NotificationCenter.CONTENT_TEXT, "no title");
        NotificationCenter.queueNotification(app, untitled);
        fireAlarm();

        // With stacking on, showing the second notification removes the first.
        assertEquals(1, shown.size());
        assertEquals("no title", shown.getNotification(2).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void richNotificationCarriesTheHostsImagesAndFallsBackWithoutThem() throws Exception {
        File dir = new File(AssetStub.FOLDER, "rich_pn");
        dir.mkdirs();
        // The collapsed image is 64x64 and the expanded one 200x100; the expanded layout expected
        // below is the one named for width 200.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "promo_collapsed.png"));
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "promo_expanded.png"));
        // Clears the recorded requests so the count below sees only this test's image fetches.
        StubServer.get().clearRequests();
        String base = ConfigManager.appConfig.BaseAssetURL + "/rich_pn/";

        Map<String, Object> rich = notif(11, now + 10, "Rich", null);
        // The image value is a URL prefix; the collapsed and expanded files under it are fetched,
        // two requests in all.
        rich.put(NotificationCenter.RICH_PN_IMAGE, base + "promo");
        NotificationCenter.queueNotification(app, rich);
        fireAlarm();
        // Waits because the notification appears only after the images are fetched.
        Notification n = awaitShown(11);
        assertNotNull(n);
        assertEquals(2, StubServer.get().requests("/assets/rich_pn/promo_").size());
        assertEquals(R.layout.notification, n.contentView.getLayoutId());
        assertEquals(R.layout.notification_expanded_200, n.bigContentView.getLayoutId());
        // The views hold the images the code sets.
        View collapsed = n.contentView.apply(app, new FrameLayout(app));
        assertNotNull(((ImageView) collapsed.findViewById(R.id.notification_image)).getDrawable());
        assertNotNull(((ImageView) collapsed.findViewById(R.id.notification_icon)).getDrawable());
        View expanded = n.bigContentView.apply(app, new FrameLayout(app));
        assertNotNull(((ImageView) expanded.findViewById(R.id.notification_expanded_image_200)).getDrawable());
        assertEquals(11, tapIntent(n).getIntExtra("notifId", -1));

        Map<String, Object> missing = notif(12, now + 20, "Plain", null);
        // No files exist under this prefix, so the notification falls back to the plain form with
        // no custom content view.
        missing.put(NotificationCenter.RICH_PN_IMAGE, base + "absent");
        NotificationCenter.queueNotification(app, missing);
        fireAlarm();
        n = awaitShown(12);
        assertNotNull(n);
        assertNull(n.contentView);
        assertEquals("Plain", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void queuedNotificationsAreListedWithTheirFields() {
        Map<String, Object> full = notif(9, now + 300, "Bonus", "bonus-key");
        full.put(NotificationCenter.USER_DATA, "007");
        full.put(NotificationCenter.INCENTIVE_KEY, "50 coins");
        full.put(NotificationCenter.RICH_PN_IMAGE, "promo");
        full.put(NotificationCenter.ICON_ID, 0);
        NotificationCenter.queueNotification(app, full);
        Map<String, Object> daily = notif(4, now + 400, "Daily", null);
        // Stored as a string; the listing returns "1e3" unchanged rather than as a number.
        daily.put(NotificationCenter.USER_DATA, "1e3");
        NotificationCenter.queueNotification(app, daily);

        List<Map<String, Object>> queued = NotificationCenter.getQueuedNotifications(app);
        assertEquals(2, queued.size());
        // The listing puts id 4 first, though id 9 was queued first and is due sooner; the
        // assertion fixes that order.
        assertEquals(4, queued.get(0).get(NotificationCenter.NOTIF_ID));
        assertEquals("1e3", queued.get(0).get(NotificationCenter.USER_DATA));
        Map<String, Object> listed = queued.get(1);
        full.put(NotificationCenter.TIME_IN_SECONDS, now + 300);
        // Every field put in comes back equal in the listed map, including user data "007", the
        // incentive key, the image and icon id 0.
        assertEquals(full, listed);
    }

    @Test
    public void cancelAllLeavesNoAlarmAndNothingQueued() {
        NotificationCenter.queueNotification(app, notif(5, now + 100, "One", null));
        NotificationCenter.queueNotification(app, notif(6, now + 200, "Two", null));
        // Cancelling clears both the alarm and every queued row.
        NotificationCenter.cancelAllScheduled(app);

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(NotificationCenter.getQueuedNotifications(app).isEmpty());
    }

    @Test
    public void rebootReschedulesTheEarliestRow() throws Exception {
        NotificationCenter.queueNotification(app, notif(8, now + 500, "Late", null));
        NotificationCenter.queueNotification(app, notif(2, now + 50, "Early", null));
        // A reboot drops the alarms.
        app.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The boot broadcast goes through the same receiver-to-service path as an alarm.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals((now + 50) * 1000, alarmTime());
        // The alarm intent names the row by its "_id" extra, which is 2, the earliest row, not 8.
        assertEquals(2, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("_id", -1));
    }

    @Test
    public void aTapHandsTheSendKeyOrElseTheIdToTheEngine() throws Exception {
        NotificationCenter.queueNotification(app, notif(21, now + 10, "Gift", "gift-21"));
        NotificationCenter.queueNotification(app, notif(22, now + 20, "Daily", null));
        fireAlarm();
        // Two fires show both notifications, due at now + 10 and now + 20.
        fireAlarm();

        // The tap opens the game: a cold start with the first one.
        shown.getNotification(21).contentIntent.send();
        // Sending the tap's PendingIntent starts an activity, which must resolve to Wonka.
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(Wonka.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        EngineLog engine = new EngineLog();
        ActivityController<Wonka> game = Robolectric.buildActivity(Wonka.class, tap).setup();
        // With a send key, the engine gets the key, not the id.
        assertNotNull(engine.await("GameActivity.nativeOnNotificationData(gift-21)", 2000));

        // The running game gets the second one through onNewIntent.
        PendingIntent second = shown.getNotification(22).contentIntent;
        second.send();
        // The activity already running gets the intent through newIntent instead of a new start.
        game.newIntent(shadowOf(app).getNextStartedActivity());
        // With no send key, the id 22 is handed over instead.
        assertNotNull(engine.await("GameActivity.nativeOnNotificationData(22)", 2000));
    }

    @Test
    public void aTapReachesTheEngineOnceWhenTheGameIsRecreated() throws Exception {
        NotificationCenter.queueNotification(app, notif(23, now + 10, "Gift", "gift-23"));
        fireAlarm();
        shown.getNotification(23).contentIntent.send();
        EngineLog engine = new EngineLog();
        ActivityController<Wonka> game = Robolectric.buildActivity(Wonka.class, shadowOf(app).getNextStartedActivity()).setup();
        assertNotNull(engine.await("GameActivity.nativeOnNotificationData(gift-23)", 2000));

        // A change the manifest's configChanges do not name (a new locale, say) recreates the game
        // with the same intent.
        game.recreate();
        // Exactly one handover after recreation: the recreated activity, given the same intent,
        // does not hand it over again.
        assertEquals(1, engine.lines().stream().filter(l -> l.contains("nativeOnNotificationData")).count());
    }
}
