/*
 * Robolectric tests for the push notification manager: GCM and ADM registration, the contact list,
 * received and selected notifications, and permission calls to a stub server. The static
 * `android()` loop plays the platform's part. It delivers each broadcast recorded by the shadow
 * application once and runs every started service, repeating until nothing new appears. `Heard`
 * collects listener callbacks in a queue, and its `next` keeps driving `android()` while it waits.
 * Setup must sign in through Google Play and register the services framework before `push.init`.
 * The static `users` and `delivered` counters carry over between tests.
 */
package com.meldelix.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.android.gsf.CloudMessagingService;
import com.helpshift.Core;
import com.meldelix.EngineLog;
import com.meldelix.PlayStore;
import com.meldelix.api.PushNotification.FilterType;
import com.meldelix.api.PushNotification.GroupType;
import com.meldelix.api.PushNotificationPermissions;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.game.ConfigManager;
import com.meldelix.game.GooglePlayChannel;
import com.meldelix.sdk.push.adm.ADMRegistration;
import com.meldelix.sdk.push.c2dm.C2DMRegistration;
import com.meldelix.stubserver.StubServer;
import com.meldelix.wonka.R;
import com.meldelix.wonka.Wonka;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    private static final String SENDER = "100000000002";
    /**
     * This is the id the tests expect from GCM registration: the sender followed by the app's
     * package string.
     */
    private static final String GCM_ID = "gcm-" + SENDER + "-com.meldelix.wonka";
    /**
     * Incremented on each setup, so each test signs in as a new user.
     */
    private static int users;
    /**
     * Index of the next broadcast to deliver in the shadow application's list. Setup resets it to
     * the list's size, so broadcasts from earlier setup steps are never delivered.
     */
    private static int delivered;

    /**
     * A single shared instance, initialised again by every setup.
     */
    private final PushNotificationManager push = PushNotificationManager.INSTANCE;
    private Application app;
    private StubServer server;

    /** Collects what a listener hears: a value, or "error:" and the message. */
    static class Heard<T> implements PushResponseListener<T> {
        /**
         * Callbacks may arrive from service threads, so they go into a thread-safe queue.
         */
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(T value) {
            // A LinkedBlockingQueue rejects null elements, so a null value is stored as the string
            // "null".
            results.add(value == null ? "null" : value);
        }

        @Override
        public void onError(String message) {
            // Errors get a prefix so a test can compare a whole result with one string.
            results.add("error:" + message);
        }

        Object next() throws InterruptedException {
            // Makes up to 500 polls of 20 ms, about ten seconds. Between polls it runs the
            // platform loop, because that loop produces the callback. Returns null on timeout.
            for (int i = 0; i < 500; i++) {
                Object r = results.poll(20, TimeUnit.MILLISECONDS);
                if (r != null) {
                    return r;
                }
                android();
            }
            return null;
        }
    }

    @Before
    public void signInAndInit() {
        server = StubServer.get();
        Robolectric.buildActivity(Wonka.class).setup();
        app = RuntimeEnvironment.getApplication();
        // Broadcasts sent while the activity was being set up are marked as already delivered.
        delivered = shadowOf(app).getBroadcastIntents().size();
        // The engine signs in with Google Play; the session is for a user of its own.
        EngineLog engine = new EngineLog();
        GooglePlayChannel.connect();
        idle();
        // This waits up to 5000 for the engine to log a Google Play login success before the
        // session is completed.
        assertNotNull(engine.await("GooglePlayChannel.nativeOnLoginSuccess(", 5000));
        GooglePlayChannel.onConnected("push-user-" + (++users));
        // Google's services framework is on the device.
        ComponentName gsf = new ComponentName("com.google.android.gsf", CloudMessagingService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(gsf);
        shadowOf(app.getPackageManager()).addIntentFilterForService(gsf,
                new IntentFilter("com.google.android.c2dm.intent.REGISTER"));
        push.init(app, SNID.GooglePlay);
        push.registerNotificationListener(null);
    }

    private static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Android's part: hands the broadcasts sent so far to the receivers the manifest declares for
     * them and runs the services started, until nothing is left to do.
     */
    static void android() {
        Application app = RuntimeEnvironment.getApplication();
        boolean more = true;
        while (more) {
            // Any delivery or service run below can send more broadcasts or start more services,
            // so each one sets `more` and the outer loop runs again.
            more = false;
            idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            while (delivered < sent.size()) {
                // The index moves past each broadcast as it is handed over, so none is delivered
                // twice.
                PlayStore.deliver(app, sent.get(delivered++));
                more = true;
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // The started intent is resolved through the package manager, so the service class
                // comes from the manifest, not from the intent.
                String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
                // The service is created and given one start command with flags 0 and start id 1.
                Service service = Robolectric.buildService(type(name, Service.class), intent).create().startCommand(0, 1).get();
                // An intent service works on its own thread and stops itself when done.
                for (int i = 0; i < 500 && service instanceof IntentService && !shadowOf(service).isStoppedBySelf(); i++) {
                    idle();
                    sleep();
                }
                more = true;
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static <T> Class<? extends T> type(String className, Class<T> base) {
        try {
            // A missing class becomes an AssertionError, so the test fails without needing checked
            // exceptions.
            return Class.forName(className).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A message from the push network, sent to the app. */
    private void arrive(Intent message) {
        // Setting the package keeps the broadcast inside this app.
        app.sendBroadcast(message.setPackage(app.getPackageName()));
        android();
    }

    private static Intent gcmMessage(String payload) {
        // The collapse key set here is the one the received-message test later reads back.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", payload)
                .putExtra("from", SENDER).putExtra("collapse_key", "gifts");
    }

    private int calls(String method) {
        int n = 0;
        for (StubServer.Request r : server.requests("/zid/")) {
            // A request counts once if its body names the method in quotes, even if it bundles
            // several calls.
            if (r.bodyText().contains("\"" + method + "\"")) {
                n++;
            }
        }
        return n;
    }

    private String registerWithGcm() throws Exception {
        Heard<String> registered = new Heard<>();
        push.registerForPushNotifications(SENDER, true, registered);
        return (String) registered.next();
    }

    @Test
    public void registersThroughGcmAndTellsAnError() throws Exception {
        assertEquals(GCM_ID, registerWithGcm());
        assertEquals(GCM_ID, push.getRegistrationId());
        assertEquals(GCM_ID, Core.deviceToken);

        // Registered already: the stored id, at once and without asking Google.
        Heard<String> again = new Heard<>();
        // With the flag false and an id already stored, the id is delivered synchronously, so a
        // plain poll finds it and no service is started.
        push.registerForPushNotifications(SENDER, false, again);
        assertEquals(GCM_ID, again.results.poll());
        assertNull(shadowOf(app).getNextStartedService());

        Heard<String> failed = new Heard<>();
        push.registerForPushNotifications("", true, failed);
        // An empty sender fails with INVALID_SENDER and leaves the stored id empty.
        assertEquals("error:INVALID_SENDER", failed.next());
        assertEquals("", push.getRegistrationId());
    }

    @Test
    public void registersThroughAdmOnAnAmazonDevice() throws Exception {
        // Reporting an Amazon device sends registration through ADM, and the GCM id stays empty.
        ShadowBuild.setManufacturer("Amazon");
        Heard<String> registered = new Heard<>();
        push.registerForPushNotifications(ConfigManager.appConfig.ADMSenderId, false, registered);
        assertEquals("adm-com.meldelix.wonka", registered.next());
        assertEquals("adm-com.meldelix.wonka", ADMRegistration.getRegistrationId(app));
        assertEquals("", C2DMRegistration.getRegistrationId(app));

        // ADM tells a registration error through the same receiver.
        arrive(new Intent("com.amazon.device.messaging.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // The listener that heard the success also hears the later error, and the stored id is
        // cleared.
        assertEquals("error:SERVICE_NOT_AVAILABLE", registered.next());
        assertEquals("", push.getRegistrationId());
    }

    @Test
    public void registerTokenAddsTheDeviceToTheContactListOnce() throws Exception {
        String id = registerWithGcm();
        // Earlier requests are cleared, so the call count and `get(0)` below see only this
        // registration.
        server.clearRequests();
        Heard<Boolean> added = new Heard<>();
        push.registerToken(false, added);
        assertEquals(true, added.next());
        assertEquals(1, calls("pushNotification.addToContactList"));
        // The first bundled call's arguments are read from the request body.
        JSONObject call = new JSONObject(server.requests("/zid/").get(0).bodyText()).getJSONArray("c").getJSONObject(0);
        JSONObject args = call.getJSONObject("al");
        assertEquals("gcm", args.getString("transport"));
        assertEquals(id, args.getJSONObject("contact").getString("token"));
        assertEquals(SENDER, args.getJSONObject("contact").getString("appId"));

        Heard<Boolean> again = new Heard<>();
        push.registerToken(false, again);
        assertEquals(true, again.next());
        // The second registration reports success without another `addToContactList` call.
        assertEquals(1, calls("pushNotification.addToContactList"));
    }

    @Test
    public void receivedPushesAreShownAndQueuedUntilAListenerComes() throws Exception {
        // The asserts below show how the payload fields map to the message: `et` gives the message
        // type and `ud` the user data, while `sendkey` stays in the app data.
        arrive(gcmMessage("{\"android\":{\"alert\":\"Free coins!\",\"badge\":1},\"et\":7,\"ud\":\"u1\",\"sendkey\":\"gift-1\"}"));

        // It is due at once.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Each fired alarm may send broadcasts or start services, so the platform loop runs after
        // each one until no alarm is left.
        for (ShadowAlarmManager.ScheduledAlarm due; (due = alarms.peekNextScheduledAlarm()) != null; ) {
            alarms.fireAlarm(due);
            android();
        }
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Free coins!", n.extras.getString(Notification.EXTRA_TEXT));
        // The send key reaches the content intent as the `sendKey` extra, spelled with a capital
        // K.
        assertEquals("gift-1", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("sendKey"));
        // A second message arrives while no listener is set.
        arrive(gcmMessage("{\"android\":{\"alert\":\"Your turn\"},\"et\":8,\"incentive\":\"50\"}"));

        List<PushNotificationMessage> heard = new ArrayList<>();
        push.registerNotificationListener(heard::add);
        // Registering a listener hands over both queued messages in the order they arrived.
        assertEquals(2, heard.size());
        PushNotificationMessage first = heard.get(0);
        assertEquals("Free coins!", first.getMessage());
        assertEquals(7, first.getMessageType());
        assertEquals("u1", first.getUserData());
        assertEquals("gift-1", first.getAppData().getString("sendkey"));
        assertEquals(SENDER, first.getFromSenderId());
        assertEquals("gifts", first.getCollapseKey());
        assertEquals("50", heard.get(1).getAppData().getString("incentive"));

        arrive(gcmMessage("{\"android\":{\"alert\":\"Now\"},\"et\":9}"));
        // With a listener in place, a new message reaches it at once.
        assertEquals(3, heard.size());
        assertEquals("Now", heard.get(2).getMessage());
    }

    @Test
    public void aSelectedPushReachesTheSelectedListener() throws Exception {
        List<String> selected = new ArrayList<>();
        push.registerSelectedListener(selected::add);
        String appData = "{\"sendkey\":\"gift-3\"}";
        push.getNotificationSelectedPendingIntent(app, push.getNotificationSelectedIntent(app, appData)).send();
        android();
        // The listener receives the app data string exactly as it was passed in.
        assertEquals(List.of(appData), selected);

        // On an Amazon device the tap goes to the ADM service.
        ShadowBuild.setManufacturer("Amazon");
        push.getNotificationSelectedPendingIntent(app, push.getNotificationSelectedIntent(app, appData)).send();
        android();
        // The tap on an Amazon device still reaches the same listener, adding a second copy.
        assertEquals(List.of(appData, appData), selected);
    }

    @Test
    public void eachSelectedPushDeliversItsOwnAppData() throws Exception {
        List<String> selected = new ArrayList<>();
        push.registerSelectedListener(selected::add);
        String gift1 = "{\"sendkey\":\"gift-1\"}";
        String gift2 = "{\"sendkey\":\"gift-2\"}";
        PendingIntent first = push.getNotificationSelectedPendingIntent(app, push.getNotificationSelectedIntent(app, gift1));
        PendingIntent second = push.getNotificationSelectedPendingIntent(app, push.getNotificationSelectedIntent(app, gift2));
        // On Android, PendingIntents whose intents differ only in extras are the same
        // PendingIntent unless something else differs. Firing them in reverse order checks that
        // each still brings its own app data.
        second.send();
        android();
        first.send();
        android();
        assertEquals(List.of(gift2, gift1), selected);
    }

    @Test
    public void sendAndPermissionsGoToTheServerAndTheirResultsComeBack() throws Exception {
        PushNotificationMessage message = new PushNotificationMessage();
        message.setMessage("Come back!");
        message.setMessageType(4);
        message.addAppData("sendkey", "come-back");
        Heard<String> sent = new Heard<>();
        push.sendNotification("friend-zid", SNID.Facebook, message, sent);
        JSONObject reply = new JSONObject((String) sent.next());
        assertEquals("friend-zid", reply.getString("receiver"));
        // The reply echoes the receiver and gives the message type as a string.
        assertEquals("4", reply.getString("messageType"));

        Heard<JSONObject> subscribed = new Heard<>();
        push.setEventSubscription(5, false, subscribed);
        assertEquals("off", ((JSONObject) subscribed.next()).getString("permission"));
        // The same collector is reused, and each `next` takes one result in order.
        push.setEventSubscription(7, true, subscribed);
        assertEquals("on", ((JSONObject) subscribed.next()).getString("permission"));

        Heard<PushNotificationPermissions> permissions = new Heard<>();
        push.getSubscribedMessageTypes(permissions);
        Map<Integer, Boolean> types = ((PushNotificationPermissions) permissions.next())
                .getSubscribedMessageTypesForGame(ConfigManager.appConfig.MeldelixAppId);
        // The permissions read back for this game's app id are exactly the two set above.
        assertEquals(Map.of(5, false, 7, true), types);

        Heard<Boolean> game = new Heard<>();
        push.getGamePermission(7, game);
        assertEquals(true, game.next());
        push.getGamePermission(5, game);
        assertEquals(false, game.next());

        Heard<Boolean> appLevel = new Heard<>();
        // The reply carries the value that was set.
        push.setAppLevelPermission(GroupType.MARKETING, false, appLevel);
        assertEquals(false, appLevel.next());

        String id = registerWithGcm();
        Heard<Boolean> contacts = new Heard<>();
        // This overload registers an explicit id. The removal that follows uses the ALL filter,
        // and both must report true.
        push.registerToken(id, true, contacts);
        assertEquals(true, contacts.next());
        push.removeFromContactList(id, FilterType.ALL, contacts);
        assertEquals(true, contacts.next());
    }
}
