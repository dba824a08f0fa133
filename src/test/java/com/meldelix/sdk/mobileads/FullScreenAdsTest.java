package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.meldelix.EngineLog;
import com.meldelix.game.AdDelegate;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.stubserver.AdEngineStub;
import com.meldelix.stubserver.StubServer;
import com.meldelix.wonka.Wonka;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Full-screen ads from the running program against the ad engine stand-in: interstitials through
 * the game's bridge (AdDelegate), prestitials and rewarded ads, in the dialog and the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAdsTest {
    private StubServer server;
    private ActivityController<Wonka> game;
    private Wonka wonka;
    /**
     * A fresh log per test; engine.has(text) checks that the bridge made the named native call.
     */
    private EngineLog engine;

    @Before
    public void setUp() {
        server = StubServer.get();
        // The controller is kept so the game can be paused and resumed in the failures test.
        game = AdsKit.launch();
        wonka = game.get();
        engine = new EngineLog();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the SDK between tasks of its periodic thread; these tests change neither the
        // engine URL nor the window property.
        AdsKit.stopAds(wonka);
    }

    @Test
    public void anInterstitialThroughTheBridgeIsShownClickedAndDismissed() throws Exception {
        AdEngineStub.setLineItems("wonka_lobby", item("image", content(server.url() + "/ads/image.png"))
                .put("interstitialCloseDelay", 1).put("clickUrl", server.url() + "/ads/offer")
                .put("trackingUrls", new JSONArray().put(server.url() + "/ads/track")));
        AdEngineStub.setLineItems("wonka_ooc", item("image", content(server.url() + "/ads/image.png")));
        // The bridge tests set up the SDK through initAds instead of AdsKit.start.
        AdDelegate.initAds();
        AdDelegate.createInterstitialAdForLocation("wonka_lobby");
        AdDelegate.createInterstitialAdForLocation("wonka_ooc");
        // Both slots must finish loading before one is destroyed and the other shown.
        await(() -> AdDelegate.isAdAvailableForLocation("wonka_lobby") && AdDelegate.isAdAvailableForLocation("wonka_ooc"));
        assertTrue(engine.has("AdDelegate.nativeInterstitialAdLoaded(wonka_lobby)"));
        // A loaded ad the game destroys is gone.
        AdDelegate.destroyInterstitialAdForLocation("wonka_ooc");
        // Destroying a loaded slot makes it unavailable at once.
        assertFalse(AdDelegate.isAdAvailableForLocation("wonka_ooc"));

        AdDelegate.showInterstitialAdForLocation("wonka_lobby", true);
        // Runs the posted start and builds the InterstitialActivity that was asked for.
        ActivityController<InterstitialActivity> screen = launchContainer();
        View root = screen.get().findViewById(android.R.id.content);
        assertTrue(engine.has("AdDelegate.nativeInterstitialAdDisplayed(wonka_lobby)"));
        assertNotNull(creativeImage(root));
        // The impression event and a hit on the line item's tracking URL both come after display,
        // so they are awaited.
        await(() -> AdEngineStub.eventTypes().contains("impression") && !server.requests("/ads/track").isEmpty());
        // The impression's details are kept on the device and read back.
        AdImpressionDetails details = MeldelixAdsManager.getLastFullscreenImpressionDetails(wonka);
        // These values come from item(): slot wonka_lobby, line item 71, creative 72, and an image
        // creative reported as "Image".
        assertEquals("wonka_lobby", details.getSlotName());
        assertEquals(71, details.getLineItemId());
        assertEquals(72, details.getCreativeId());
        assertEquals("Image", details.getCreativeType());
        // The stored text under "impressionDetails" equals the details' own toString.
        assertEquals(details.toString(), wonka.getSharedPreferences("com.meldelix.sdk.mobileads.ImpressionDetails",
                Context.MODE_PRIVATE).getString("impressionDetails", null));

        // The redirect view opens the click URL and the engine hears the click.
        views(root, Button.class).get(0).performClick();
        // Checked without waiting: the click reaches the engine during performClick.
        assertTrue(engine.has("AdDelegate.nativeInterstitialAdClicked(wonka_lobby)"));
        Intent click = shadowOf(wonka).getNextStartedActivity();
        // The opened Intent's data is the line item's clickUrl.
        assertEquals(server.url() + "/ads/offer", click.getDataString());

        // Closing waits for the close delay.
        ImageButton close = views(root, ImageButton.class).get(0);
        // With interstitialCloseDelay 1, the close button starts hidden.
        assertEquals(View.GONE, close.getVisibility());
        screen.get().onBackPressed();
        // Back is ignored while the close delay runs.
        assertFalse(screen.get().isFinishing());
        // One second of main-looper time reaches the 1 s delay and shows the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertTrue(engine.has("AdDelegate.nativeInterstitialAdDismissed(wonka_lobby)"));
        // The bridge let go of the slot when the ad was dismissed.
        assertFalse(AdDelegate.isAdAvailableForLocation("wonka_lobby"));
        AdDelegate.showInterstitialAdForLocation("wonka_lobby", true);
        // A second show after dismissal starts nothing, because the bridge no longer holds the
        // slot.
        assertNull(shadowOf(wonka).getNextStartedActivity());
    }

    @Test
    public void theEngineHearsFailuresAndTheGamePausesTheAds() throws Exception {
        // Sets the slot with no line items, so its load gets an empty answer.
        AdEngineStub.setLineItems("wonka_ooc");
        AdEngineStub.setLineItems("wonka_lobby", item("image", content(server.url() + "/ads/image.png")));
        AdDelegate.initAds();
        // An empty reply from the server.
        AdDelegate.createInterstitialAdForLocation("wonka_ooc");
        await(() -> engine.has("AdDelegate.nativeInterstitialAdFailedToLoad(wonka_ooc)"));
        assertFalse(AdDelegate.isAdAvailableForLocation("wonka_ooc"));
        // Showing only a precached ad while it still loads.
        AdDelegate.createInterstitialAdForLocation("wonka_lobby");
        AdDelegate.showInterstitialAdForLocation("wonka_lobby", true);
        // Shown before its load finished, the slot fails to display at once instead of waiting.
        assertTrue(engine.has("AdDelegate.nativeInterstitialAdFailedToDisplay(wonka_lobby)"));

        game.pause();
        // Pausing and resuming the game's activity pauses and resumes the ads.
        assertTrue(MeldelixAdsManager.isPaused());
        game.resume();
        assertFalse(MeldelixAdsManager.isPaused());
    }

    @Test
    public void aSlotDestroyedBehindTheSpinnerTakesTheSpinnerDownWhenItsLoadFails() throws Exception {
        AdEngineStub.setLineItems("wonka_lobby", item("image", content(server.url() + "/missing/image.png")));
        AdDelegate.initAds();
        AdDelegate.createInterstitialAdForLocation("wonka_lobby");
        // With false, the show waits for the load and puts up a ProgressDialog in the meantime.
        AdDelegate.showInterstitialAdForLocation("wonka_lobby", false);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog);
        assertTrue(spinner.isShowing());

        // The game destroys the slot while its ad still loads; the image then fails.
        AdDelegate.destroyInterstitialAdForLocation("wonka_lobby");
        // The missing image makes the load fail, which reports failed to display for the destroyed
        // slot.
        await(() -> engine.has("AdDelegate.nativeInterstitialAdFailedToDisplay(wonka_lobby)"));
        // The failure also dismisses the spinner, though the slot was destroyed first.
        assertFalse(spinner.isShowing());
    }

    @Test
    public void aFrequencyOfZeroPretendsToLoadAndSkipsTheShow() throws Exception {
        AdEngineStub.setLineItems("wonka_lobby", item("image", content(server.url() + "/ads/image.png")));
        // A frequency of 0 is stored before initAds, so the bridge sees it at once.
        AdsKit.configure(wonka, new JSONObject().put("interstitialAdFrequency", 0));
        AdDelegate.initAds();

        AdDelegate.createInterstitialAdForLocation("wonka_lobby");
        // Checked without waiting: with frequency 0 the loaded callback comes during the create
        // call, with no network involved.
        assertTrue(engine.has("AdDelegate.nativeInterstitialAdLoaded(wonka_lobby)"));
        // The ad is reported loaded but is not available to show.
        assertFalse(AdDelegate.isAdAvailableForLocation("wonka_lobby"));
        AdDelegate.showInterstitialAdForLocation("wonka_lobby", false);
        assertTrue(engine.has("AdDelegate.nativeInterstitialAdSkipped(wonka_lobby)"));
        // No engine request mentions the slot at all.
        assertFalse(server.requests("/adengine/").stream().anyMatch(r -> r.bodyText().contains("wonka_lobby")));
        assertNull(shadowOf(wonka).getNextStartedActivity());
    }

    @Test
    public void aTranslucentAdOpensTheDialogWhichClosesAfterTheDelay() throws Exception {
        // The opacity of 50 on the content leads to the translucent dialog instead of the
        // container activity.
        AdEngineStub.setLineItems("wonka_more_games", item("image", content(server.url() + "/ads/image.png").put("opacity", 50))
                .put("interstitialCloseDelay", 2));
        AdDelegate.initAds();
        AdDelegate.createInterstitialAdForLocation("wonka_more_games");
        await(() -> AdDelegate.isAdAvailableForLocation("wonka_more_games"));

        AdDelegate.showInterstitialAdForLocation("wonka_more_games", true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof InterstitialTranslucentDialog);
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        assertNotNull(creativeImage(root));
        assertTrue(engine.has("AdDelegate.nativeInterstitialAdDisplayed(wonka_more_games)"));

        ImageButton close = views(root, ImageButton.class).get(0);
        // Back does not close the dialog while the close delay runs.
        dialog.onBackPressed();
        // After 1900 ms of the 2 s delay the dialog is still up and close is hidden; another 100
        // ms reaches 2000 ms and shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(engine.has("AdDelegate.nativeInterstitialAdDismissed(wonka_more_games)"));
        assertFalse(AdDelegate.isAdAvailableForLocation("wonka_more_games"));
    }

    @Test
    public void aPrestitialVideoShowsItsTimerAndHoldsTheNextLoadForItsInterval() throws Exception {
        // TIMER asks for a countdown label, prestitialLoadInterval holds the next load for 1 s,
        // and the 30 s close delay is long enough that only the video's end can show close here.
        AdEngineStub.setLineItems("wonka_pre", item("video", content(server.url() + "/ads/video.mp4").put("videoProgressType", "TIMER"))
                .put("prestitialLoadInterval", 1).put("interstitialCloseDelay", 30));
        AdsKit.start(wonka, null);
        // Synchronized because the recorder appends from whatever thread calls the delegate while
        // the test reads the list.
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        PrestitialAd ad = MeldelixAdsManager.createPrestitialAd(wonka, "wonka_pre");
        ad.setDelegate(recorder(PrestitialAdDelegate.class, heard));
        ad.showIfAvailable();
        // Nothing was precached yet, so the show is skipped and nothing else is recorded.
        assertEquals(List.of("onSkippedAd[wonka_pre]"), heard);

        ad.precache();
        await(() -> heard.contains("onLoadedAd[wonka_pre]"));
        ad.showIfAvailable();
        ActivityController<InterstitialActivity> screen = launchContainer();
        View root = screen.get().findViewById(android.R.id.content);
        assertTrue(heard.contains("onDisplayedAd[wonka_pre]"));

        // The player is ready with a 4 s video: the timer counts down from 4.
        VideoView video = views(root, VideoView.class).get(0);
        DataSource source = DataSource.toDataSource("video-4s");
        // Registers a 4000 ms duration for the data source, so the prepared player reports a 4 s
        // video.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(4000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("video-4s");
        player.prepare();
        // The prepared callback is fed directly, since the shadow VideoView does not prepare
        // anything by itself.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        TextView timer = screen.get().findViewById(R.id.timerLabel);
        // 4000 ms is 4 whole seconds, shown with two digits as "04".
        assertEquals("04", timer.getText().toString());

        // The end of the video allows closing before the 30 s delay.
        ImageButton close = views(root, ImageButton.class).get(0);
        assertEquals(View.GONE, close.getVisibility());
        // Completion shows close well before the 30 s delay runs out.
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        screen.pause().stop().destroy();
        // Dismissed with `false`: a prestitial is not credited.
        assertTrue(heard.contains("onDismissedAd[wonka_pre, false]"));

        // The next load waits for the line item's interval of 1 s.
        ad.precache();
        // A precache within 1 s of the last load is skipped, not started.
        assertTrue(heard.contains("onSkippedAdLoad[wonka_pre]"));
        // A real sleep, not a looper idle, past the 1 s interval: the hold ends by real time.
        Thread.sleep(1100);
        ad.precache();
        // The second load is counted by its loaded callback, which makes two in all.
        await(() -> heard.stream().filter("onLoadedAd[wonka_pre]"::equals).count() == 2);
    }

    @Test
    public void theCloseDelayCountsOnlyTheTimeShownOverTwoStaysAway() throws Exception {
        AdEngineStub.setLineItems("wonka_pre", item("video", content(server.url() + "/ads/video.mp4"))
                .put("interstitialCloseDelay", 2));
        AdsKit.start(wonka, null);
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        PrestitialAd ad = MeldelixAdsManager.createPrestitialAd(wonka, "wonka_pre");
        ad.setDelegate(recorder(PrestitialAdDelegate.class, heard));
        ad.precache();
        await(() -> heard.contains("onLoadedAd[wonka_pre]"));
        ad.showIfAvailable();
        ActivityController<InterstitialActivity> screen = launchContainer();
        ImageButton close = views(screen.get().findViewById(android.R.id.content), ImageButton.class).get(0);

        // Away longer than the delay (the controller times the delay by the wall clock), back,
        // and away again at once: nearly all of the 2 s are still to be shown.
        screen.pause();
        // 2.1 s away is longer than the 2 s delay; if the time away counted, close would show as
        // soon as the activity resumed.
        Thread.sleep(2100);
        screen.resume();
        screen.pause();
        // The second stay away is immediate, so almost none of the delay has run yet.
        screen.resume();
        // 1500 ms of shown time leaves close hidden; 500 ms more makes 2000 ms, the full delay,
        // and shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, close.getVisibility());
    }

    @Test
    public void aRewardedRichAdGrantsItsCreditAndClosesItself() throws Exception {
        AdEngineStub.setLineItems("wonka_reward", item("rich", content("<html><body>Watch and win</body></html>"))
                .put("adSlotType", "rewarded").put("internalFeaturesAccess", true)
                .put("reward", new JSONObject().put("name", "coins").put("amount", 10)));
        // Credits may arrive off the main thread while the test reads the list, hence the
        // synchronized list.
        List<IncentivizedCredit> credits = Collections.synchronizedList(new ArrayList<IncentivizedCredit>());
        AdsKit.start(wonka, credits::add);
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        RewardedAd ad = MeldelixAdsManager.createRewardedAd(wonka, "wonka_reward");
        ad.setDelegate(recorder(RewardedAdDelegate.class, heard));
        ad.precache();

        // The web view finishes the creative's page.
        WebView page = await(() -> {
            // Reads the rewarded ad's creative adapter and, through reflection, its WebView; both
            // stay null until the creative is set up, so the wait goes on.
            CreativeAdapter adapter = ((RewardedController) ad).mCreativeAdapter;
            WebView view = adapter == null ? null : (WebView) field(MRAIDCreativeAdapter.class, "mWebView").get(adapter);
            // The view counts only once the creative's HTML has been loaded into it through
            // loadDataWithBaseURL.
            return view != null && shadowOf(view).getLastLoadDataWithBaseURL() != null ? view : null;
        });
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The shadow WebView loads nothing, so the page-finished callback is called by hand; the
        // ad becomes available only after it.
        client.onPageFinished(page, "about:blank");
        await(ad::isAvailable);
        assertTrue(heard.contains("onLoadedAd[wonka_reward]"));
        // The reward comes from the line item's reward object: 10 coins.
        assertEquals(10, ad.reward().getAmount());

        ad.show();
        ActivityController<InterstitialActivity> screen = launchContainer();
        assertTrue(heard.contains("onDisplayedAd[wonka_reward]"));
        // The container shows the same WebView that loaded the creative, not a new one.
        assertTrue(views(screen.get().findViewById(android.R.id.content), WebView.class).contains(page));

        // The creative grants its reward, then closes: the credit reaches the app.
        assertTrue(client.shouldOverrideUrlLoading(page, "mraid://credit?action=watched"));
        // The client handles both mraid URLs itself (it returns true for each); the close URL
        // finishes the container.
        assertTrue(client.shouldOverrideUrlLoading(page, "mraid://close"));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // `true` on dismissal: the credit URL earlier counted the ad as rewarded.
        assertTrue(heard.contains("onDismissedAd[wonka_reward, true]"));
        await(() -> !credits.isEmpty());
        assertEquals("wonka_reward", credits.get(0).getAdSlotName());
    }

    // Helpers

    private static JSONObject content(String payload) throws Exception {
        // "http…" payloads become URL content and anything else HTML; for example the server's
        // image URL gives URL, and "<html>…" gives HTML.
        return new JSONObject().put("payloadType", payload.startsWith("http") ? "URL" : "HTML").put("payload", payload);
    }

    /**
     * Every line item here is an interstitial with line item 71 and creative 72; callers put over
     * adSlotType or add delays on the returned object.
     */
    private static JSONObject item(String creativeType, JSONObject content) throws Exception {
        return new JSONObject().put("adSlotType", "interstitial").put("creativeType", creativeType)
                .put("lineItemId", 71).put("creativeId", 72).put("contents", new JSONArray().put(content));
    }

    /** Opens the container activity the controller asked for, as Android would. */
    private ActivityController<InterstitialActivity> launchContainer() {
        // Idles the main looper so a start posted there has run before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(wonka).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
    }

    /** The shown creative: an image that is not the close button. */
    private static ImageView creativeImage(View root) {
        // The close control is an ImageButton, which is also an ImageView, so it is skipped, as
        // are images with no drawable yet.
        for (ImageView image : views(root, ImageView.class)) {
            if (!(image instanceof ImageButton) && image.getDrawable() != null) {
                return image;
            }
        }
        return null;
    }

    /**
     * Collects every view of the type in parent-before-children order, the root included; index 0
     * is the first found.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** A delegate that notes each call as name[args]. */
    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type, List<String> heard) {
        // A dynamic proxy for any delegate interface, so each test needs no hand-written class.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Object methods are answered without recording: equals by identity, hashCode 0,
                // toString "recorder".
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "recorder";
            }
            // Float-returning calls, such as a volume request, get 1 and are not recorded.
            if (method.getReturnType() == float.class) {
                return 1f;
            }
            // Records the method name and its arguments; onDismissedAd("wonka_pre", false) becomes
            // "onDismissedAd[wonka_pre, false]".
            heard.add(method.getName() + Arrays.toString(args));
            return null;
        });
    }

    /**
     * Opens a private field for reading, such as MRAIDCreativeAdapter's mWebView.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The same loop as AdsKit.await, with a 10 s timeout instead of 5 s.
     */
    private static <T> T await(Callable<T> condition) throws Exception {
        return AdsKit.await(condition, 10000);
    }
}
