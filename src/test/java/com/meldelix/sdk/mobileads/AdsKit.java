package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.stubserver.AdEngineStub;
import com.meldelix.stubserver.StubServer;
import com.meldelix.wonka.Wonka;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What the ads tests share: the program launched against a fresh ad engine stand-in, the SDK
 * started and stopped, its settings, and waiting.
 */
final class AdsKit {
    static final String APP_ID = "5000001";

    private AdsKit() {
    }

    /** Launches the program, with no line items, settings or requests at the stand-in. */
    static ActivityController<Wonka> launch() {
        StubServer server = StubServer.get();
        // Cleared before the activity is built, so requests made during the launch stay recorded.
        AdEngineStub.reset();
        server.clearRequests();
        return Robolectric.buildActivity(Wonka.class).setup();
    }

    /** Launches as launch() does, with the window visible as on a device (Robolectric leaves it hidden). */
    static ActivityController<Wonka> launchVisible() {
        // System properties are JVM-wide, so finish() clears this one; otherwise it would carry
        // into later tests.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        return launch();
    }

    /** Ends a test: the SDK stopped, the engine URL and the window visibility back to the defaults. */
    static void finish(Context context) throws Exception {
        MeldelixAdsManager.setAdEngineUrlOverride("");
        stopAds(context);
        System.clearProperty("robolectric.areWindowsMarkedVisible");
    }

    static void start(Context context, AdsDelegate delegate) {
        MeldelixAdsManager.start(context, ZapAnonymousAuthorization.getSharedInstance(APP_ID), APP_ID, 7, delegate, false);
    }

    /**
     * Stops the SDK between two tasks of its periodic thread, which stores events: stop's
     * teardown must not run beside one.
     */
    static void stopAds(Context context) throws Exception {
        // Returns at once for a test that never started the SDK.
        if (!MeldelixAdsManager.wasStarted()) {
            return;
        }
        // Read by reflection. Renaming the private field makes this throw NoSuchFieldException.
        Field thread = DefaultAdFactory.class.getDeclaredField("mHandlerThread");
        thread.setAccessible(true);
        HandlerThread periodic = (HandlerThread) thread.get(MeldelixAdsManager.INSTANCE.getAdFactory());
        CountDownLatch stopped = new CountDownLatch(1);
        // A looper runs one message at a time, so stop posted here cannot overlap a periodic task.
        new Handler(periodic.getLooper()).post(() -> {
            MeldelixAdsManager.INSTANCE.stop(context);
            stopped.countDown();
        });
        // Fails the test if the periodic thread does not reach the stop within 5 s.
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
    }

    /** Settings both kept on the device and sent by the server, so they hold from the start. */
    static void configure(Context context, JSONObject settings) throws Exception {
        SharedPreferences.Editor kept = context.getSharedPreferences("com.meldelix.sdk.mobileads.AdConfiguration", Context.MODE_PRIVATE).edit();
        for (Iterator<String> keys = settings.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = settings.get(key);
            // Only Integer values are kept as ints. Every other type, including Long, Boolean and
            // Double, is stored as its text.
            if (value instanceof Integer) {
                kept.putInt(key, (Integer) value);
            } else {
                kept.putString(key, value.toString());
            }
        }
        // commit writes before returning, so the settings are in place before the SDK is started.
        kept.commit();
        AdEngineStub.setConfig(settings);
    }

    /** A condition that holds once the time has passed. */
    static Callable<Boolean> passed(long ms) {
        // The end time is fixed when this is called, not when the condition is first checked.
        // passed(500) created at t=1000 ms is true from t=1500 ms on.
        long end = System.nanoTime() / 1000000 + ms;
        return () -> System.nanoTime() / 1000000 >= end;
    }

    static <T> T await(Callable<T> condition) throws Exception {
        return await(condition, 5000);
    }

    /**
     * Runs the main looper, moving the clock on as real time passes (the SDK's threads wait on
     * it), until the condition gives true or a value.
     */
    static <T> T await(Callable<T> condition, long timeoutMs) throws Exception {
        long end = System.nanoTime() / 1000000 + timeoutMs;
        while (true) {
            // Runs the paused main looper 20 ms further on each pass. With the 20 ms sleep, its
            // clock keeps roughly with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = condition.call();
            // null and Boolean.FALSE mean "not yet". Any other value, TRUE or an object, ends the
            // wait and is returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.nanoTime() / 1000000 > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
