/*
 * Checks that push calls made with a listener built like the engine's report their result to the
 * engine's notifyComplete with the listener's stored pointer and context. Setup starts the stub
 * server and Wonka, signs in through GooglePlayChannel, waits for the login success line in the
 * engine log, connects a new user and initialises push. Each result is found by polling the engine
 * log lines.
 */
package com.meldelix.sdk.push.jni;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.meldelix.EngineLog;
import com.meldelix.api.PushNotification.GroupType;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.game.GooglePlayChannel;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushNotificationMessage;
import com.meldelix.sdk.push.jni.PushJNIResponseListener.PushResponseType;
import com.meldelix.stubserver.StubServer;
import com.meldelix.wonka.Wonka;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PushJNIResponseListenerTest {
    private final PushNotificationManager push = PushNotificationManager.INSTANCE;
    private Application app;
    private EngineLog engine;

    @Before
    public void signInAndInit() {
        StubServer.get();
        Robolectric.buildActivity(Wonka.class).setup();
        app = RuntimeEnvironment.getApplication();
        engine = new EngineLog();
        GooglePlayChannel.connect();
        shadowOf(Looper.getMainLooper()).idle();
        // Login success must be logged before onConnected and push.init run.
        assertNotNull(engine.await("GooglePlayChannel.nativeOnLoginSuccess(", 5000));
        // nanoTime makes the user id differ on every run.
        GooglePlayChannel.onConnected("push-jni-user-" + System.nanoTime());
        push.init(app, SNID.GooglePlay);
    }

    /** The listener as the engine builds it: it sets its own pointer and context on it. */
    private PushJNIResponseListener engineListener(PushResponseType type) throws Exception {
        PushJNIResponseListener listener = new PushJNIResponseListener(app, type);
        // Reflection sets the private long fields to 11 and 22; awaitResult looks for these as the
        // first two notifyComplete arguments.
        for (String[] field : new String[][] {{"mResponsePointer", "11"}, {"mResponseContext", "22"}}) {
            Field f = PushJNIResponseListener.class.getDeclaredField(field[0]);
            f.setAccessible(true);
            f.setLong(listener, Long.parseLong(field[1]));
        }
        return listener;
    }

    /** The engine's notifyComplete line that ends with the given arguments. */
    private String awaitResult(String endsWith) throws InterruptedException {
        // Up to 500 rounds of idling the main looper and sleeping 20 ms, about 10 seconds in all.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : engine.lines()) {
                if (line.contains("PushJNIResponseListener.notifyComplete(11, 22, ") && line.endsWith(endsWith)) {
                    // Before returning, the log is swapped for a new EngineLog, so the next search
                    // reads that log and not this one.
                    engine = new EngineLog();
                    return line;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no notifyComplete(..." + endsWith + " in " + engine.lines());
    }

    @Test
    public void eachResultTypeReachesTheEngine() throws Exception {
        PushNotificationMessage message = new PushNotificationMessage();
        message.setMessage("Hi");
        message.setMessageType(2);
        push.sendNotification("friend-zid", SNID.Facebook, message, engineListener(PushResponseType.STRING));
        // For the STRING type, the result text holds the sent notification's JSON, including the
        // receiver id.
        assertTrue(awaitResult(", 0, false, 0)").contains("\"receiver\":\"friend-zid\""));

        push.setAppLevelPermission(GroupType.TRANSACTIONAL, true, engineListener(PushResponseType.BOOLEAN));
        awaitResult("(11, 22, true, 0, false, 1)");

        push.setEventSubscription(6, false, engineListener(PushResponseType.JSON));
        awaitResult("(11, 22, true, 0, false, 2)");

        // Only the types switched on: type 6 is off.
        push.getSubscribedMessageTypes(engineListener(PushResponseType.PERMISSIONS));
        // The list comes back empty because the setEventSubscription call above switched type 6
        // off.
        awaitResult("(11, 22, [], 0, false, 3)");
    }
}
