package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.AdsKit.await;
import static com.meldelix.sdk.mobileads.AdsKit.passed;
import static com.meldelix.stubserver.AdEngineStub.payload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.adengine.PendingCreditStorage;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Banners, incentivized ads, reward credits and cross-promotion, from the running program against
 * the ad engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerIncentivizedXPromoTest {
    /**
     * The shared stub server: url() gives the base for line item payloads, and requests(prefix)
     * gives the requests it received under a path.
     */
    private StubServer server;
    /**
     * The launched activity, used as the Context for every SDK call and as the parent that banner
     * views are added to.
     */
    private Wonka wonka;
    /** What the delegates heard, in order (main thread). */
    private final List<String> heard = new ArrayList<>();

    /**
     * Launches through launchVisible because the banner tests depend on whether a view is shown:
     * rotation stops when the view is hidden or removed.
     */
    @Before
    public void setUp() {
        server = StubServer.get();
        wonka = AdsKit.launchVisible().get();
    }

    /**
     * finish also clears the window-visibility system property set in setUp, which would otherwise
     * stay set for later tests in the same JVM.
     */
    @After
    public void tearDown() throws Exception {
        AdsKit.finish(wonka);
    }

    @Test
    public void aBannerLoadsShowsAndRotatesWhileVisible() throws Exception {
        // The first line item's image is missing, so the waterfall falls to the second.
        AdEngineStub.setLineItems("wonka_banner",
                banner(51, server.url() + "/missing/banner.png"),
                banner(52, server.url() + "/ads/image.png").put("rotationInterval", 1).put("clickUrl", server.url() + "/echo/click"));
        // Stored before start, so the SDK's first read of its configuration already has the retry
        // interval.
        AdsKit.configure(wonka, new JSONObject().put("eventRetryInterval", 1));
        // No app-level delegate: banner callbacks reach the per-view Banners delegates set below.
        AdsKit.start(wonka, null);
        BannerView view = MeldelixAdsManager.createBannerView(wonka, "wonka_banner");
        view.getBannerAd().setDelegate(new Banners("banner"));
        BannerView empty = MeldelixAdsManager.createBannerView(wonka, "wonka_banner_empty");
        empty.getBannerAd().setDelegate(new Banners("empty"));

        wonka.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        wonka.addContentView(empty, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        // Both outcomes must arrive, within the default 5 s: the good banner shown and the empty
        // slot failed.
        await(() -> heard.contains("banner displayed") && heard.contains("empty failed"));
        // only("banner") drops the "empty …" entries, so the order here is that view's own:
        // loaded, then displayed, with no "banner failed" for the missing image of line item 51.
        assertEquals(List.of("banner loaded", "banner displayed"), only("banner"));
        assertTrue(view.getChildAt(0) instanceof ImageView);
        // Each line item tried counts once.
        JSONObject loaded = await(() -> event("loadedAd", "wonka_banner"));
        // Line item 52 won after 51's image failed, so two line items were attempted: 51 and then
        // 52.
        assertEquals(52, loaded.getLong("lineItemId"));
        assertEquals(2, loaded.getInt("lineItemsAttempted"));
        // Checked straight after, with no wait, so the click must reach the delegate during this
        // call.
        view.getBannerAd().doExplicitClick();
        assertTrue(heard.contains("banner clicked"));

        // Visible: a new ad every second.
        await(() -> Collections.frequency(heard, "banner displayed") == 3, 10000);
        // At least three selectAds calls for the slot, one behind each display; a fourth may
        // already be in flight, hence >=.
        assertTrue(selectAds("wonka_banner") >= 3);

        // Hidden: no more rotation.
        view.setVisibility(View.GONE);
        // The disableRotation event shows the hidden state reached the SDK before the baseline is
        // taken.
        await(() -> event("disableRotation", "wonka_banner"));
        // A 500 ms pause lets a request already sent when the view was hidden land before requests
        // and displays are counted.
        await(passed(500), 2000);
        int requests = selectAds("wonka_banner");
        int displayed = Collections.frequency(heard, "banner displayed");
        // 2.5 s covers two 1 s rotations, so with rotation running both counts would have grown.
        await(passed(2500), 5000);
        assertEquals(requests, selectAds("wonka_banner"));
        assertEquals(displayed, Collections.frequency(heard, "banner displayed"));

        // Shown again: rotation starts at once.
        view.setVisibility(View.VISIBLE);
        // Becoming visible again must bring both a new request and a new display, within 10 s.
        await(() -> Collections.frequency(heard, "banner displayed") > displayed && selectAds("wonka_banner") > requests, 10000);
    }

    @Test
    public void aBannerTakenOutOfItsLayoutStopsRotating() throws Exception {
        AdEngineStub.setLineItems("wonka_banner", banner(52, server.url() + "/ads/image.png").put("rotationInterval", 1));
        AdsKit.configure(wonka, new JSONObject().put("eventRetryInterval", 1));
        AdsKit.start(wonka, null);
        BannerView view = MeldelixAdsManager.createBannerView(wonka, "wonka_banner");
        view.getBannerAd().setDelegate(new Banners("banner"));
        wonka.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        await(() -> heard.contains("banner displayed"));

        // Removed while the window stays visible: hidden, no more rotation.
        ((ViewGroup) view.getParent()).removeView(view);
        // The view's removal counts as hidden, as the test name says, even though the window
        // itself stays visible.
        await(() -> event("disableRotation", "wonka_banner"));
        await(passed(500), 2000);
        int requests = selectAds("wonka_banner");
        // As in the first test, 2.5 s would hold two more 1 s rotations if rotation had gone on.
        await(passed(2500), 5000);
        assertEquals(requests, selectAds("wonka_banner"));
    }

    @Test
    public void theShownBannerIsKeptWhenItsLineItemComesBackAfterAFailedLoad() throws Exception {
        AdEngineStub.setLineItems("wonka_banner", banner(52, server.url() + "/ads/image.png").put("rotationInterval", 1));
        AdsKit.start(wonka, null);
        BannerView view = MeldelixAdsManager.createBannerView(wonka, "wonka_banner");
        view.getBannerAd().setDelegate(new Banners("banner"));
        wonka.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        await(() -> heard.contains("banner displayed"));
        // Kept to compare by identity once line item 52 is picked again.
        View shown = view.getChildAt(0);

        // The next load's only line item fails; the one after picks the line item on screen again.
        AdEngineStub.setLineItems("wonka_banner", banner(51, server.url() + "/missing/banner.png"));
        // A request for the missing image shows that a load has tried line item 51 and failed.
        await(() -> !server.requests("/missing/banner.png").isEmpty(), 10000);
        AdEngineStub.setLineItems("wonka_banner", banner(52, server.url() + "/ads/image.png").put("rotationInterval", 1));
        await(() -> Collections.frequency(heard, "banner displayed") == 2, 10000);
        // The same child object means the SDK kept the banner already on screen instead of
        // building a new one for line item 52.
        assertSame(shown, view.getChildAt(0));
    }

    @Test
    public void incentivizedSlotsArePolledOfferedShownAndCredited() throws Exception {
        AdEngineStub.setLineItems("wonka_w2e", incentivized());
        // Incentivized slots are polled at the interval set here; that is how the poll gets
        // another try after the 500 below.
        AdsKit.configure(wonka, new JSONObject().put("incentivizedPollingInterval", 1).put("eventRetryInterval", 1));
        List<IncentivizedCredit> credits = new ArrayList<>();
        // The method reference compiles only because AdsDelegate has a single abstract method that
        // takes the credit, so every credit offered to the app lands in `credits`.
        AdsKit.start(wonka, credits::add);
        await(() -> AdEngineStub.lastZid() != null);

        // A failed poll does not keep the slot from the next one.
        MeldelixAdsManager.setAdEngineUrlOverride(server.url() + "/status/500");
        MeldelixAdsManager.registerIncentivizedAdSlotNames(List.of("wonka_w2e"), true);
        // The poll went to the overridden URL, which answers with status 500.
        await(() -> !server.requests("/status/500").isEmpty());
        // An empty override puts back the default engine URL, as AdsKit.finish does.
        MeldelixAdsManager.setAdEngineUrlOverride("");
        await(() -> selectAds("wonka_w2e") > 0, 10000);

        IncentivizedAd ad = MeldelixAdsManager.createIncentivizedAd(wonka, "wonka_w2e");
        // Each callback appends a short word to `heard`; the volume of 0.5 is only what the SDK
        // asks for when it plays.
        ad.setDelegate(new IncentivizedAdDelegate() {
            public float getVolumeForAd(String slot) {
                return 0.5f;
            }

            public void onAdUpdated(String slot) {
                heard.add("updated");
            }

            public void onDisplayedAd(String slot) {
                heard.add("displayed");
            }

            public void onFailedToDisplayAd(String slot) {
                heard.add("failed");
            }

            public void onDismissedAd(String slot, boolean credited) {
                heard.add("dismissed " + credited);
            }

            public void onClickedAd(String slot) {
                heard.add("clicked");
            }
        });
        // Waits until the polled ad is ready to offer.
        await(ad::isAvailable);
        // The offer texts and image come from the brandedAsset content built in incentivized(),
        // and the reward of 10 comes from its reward object.
        assertEquals("Watch a video", ad.getOfferText());
        assertEquals("and earn 10 coins", ad.getOfferSubText());
        assertEquals(server.url() + "/ads/image.png", ad.getOfferImageURL());
        assertEquals(10, ad.getReward().getAmount());
        assertFalse(ad.isOfferWall());
        ad.offerShown();

        ad.show();
        // show() only asks for the container activity; the Intent is taken from the
        // started-activity queue once it appears.
        Intent intent = await(() -> shadowOf(wonka).getNextStartedActivity());
        // Robolectric does not start activities from Intents, so the container is built from the
        // captured Intent by hand.
        ActivityController<InterstitialActivity> container = Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        assertTrue(heard.contains("displayed"));
        VideoView video = find(container.get().getWindow().getDecorView(), VideoView.class);
        // The shadow VideoView does not play anything, so the completion listener is called
        // directly to end the video; the player argument is null.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // The end card names the reward.
        TextView card = find(container.get().getWindow().getDecorView(), TextView.class);
        assertEquals("Congratulations! You earned 10 coins.", card.getText().toString());

        // Returns null until the first credit arrives, so await keeps polling; the credit may come
        // after the end card shows.
        IncentivizedCredit credit = await(() -> credits.isEmpty() ? null : credits.get(0));
        assertEquals("wonka_w2e", credit.getAdSlotName());
        // The claim is JSON text that carries the reward amount of 10.
        assertTrue(credit.getRewardClaim().contains("\"amount\":10"));
        container.get().onBackPressed();
        container.pause().stop().destroy();
        // The last callback is the dismissal, and `true` means the ad was credited.
        assertEquals("dismissed true", heard.get(heard.size() - 1));
        // Each event type is awaited in turn; their order is not checked, because event() searches
        // every event received.
        for (String type : List.of("prompted", "activity_started", "impression", "activity_client_complete", "dismissedAd")) {
            await(() -> event(type, "wonka_w2e"));
        }
    }

    @Test
    public void aCreditIsOfferedUntilProcessedThenClearedAndRedeemed() throws Exception {
        AdEngineStub.setLineItems("wonka_w2e", incentivized());
        // A retry interval of 1 makes the queue offer a credit that has not been processed again,
        // which the size check below waits for.
        AdsKit.configure(wonka, new JSONObject().put("incentivizedCreditRetryInterval", 1).put("eventRetryInterval", 1));
        List<IncentivizedCredit> offered = new ArrayList<>();
        AdsKit.start(wonka, offered::add);
        AdFactory factory = MeldelixAdsManager.INSTANCE.getAdFactory();

        // A credit of a line item the ad engine answered, as a finished ad adds it.
        IncentivizedCredit credit = polledCredit(factory);
        // Queued as a finished ad would queue it; the queue stores it and offers it to the app.
        factory.getIncentivizedCreditQueue().addCredit(credit);

        PendingCreditStorage storage = PendingCreditStorage.getSharedStorage(wonka);
        // Two offers of the one credit: the first, then at least one retry while it stays
        // unprocessed.
        await(() -> offered.size() >= 2, 10000);
        assertEquals(credit, offered.get(0));
        // The credit is stored on the device until it is processed.
        assertEquals(List.of(credit), storage.getPendingCredits());

        // Processed, as the app names it back: cleared and offered no more.
        MeldelixAdsManager.onProcessedCredit(credit.getAdSlotName(), credit.getRewardClaim(), credit.getClaimSignature(),
                credit.getCallbackPayload(), credit.getCallbackSignature());
        // Once processed, the credit leaves the device's storage.
        await(() -> storage.getPendingCredits().isEmpty());
        // Runs any offer already posted to the main thread before the count is taken, so it is not
        // counted as a late offer.
        shadowOf(Looper.getMainLooper()).idle();
        int count = offered.size();
        await(passed(2500), 5000);
        // With a 1 s retry, 2.5 s would show another offer if the credit were still pending.
        assertEquals(count, offered.size());
        await(() -> event("incentivizedCreditProcessed", "wonka_w2e"));
        assertNotNull(event("incentivizedCreditNotify", "wonka_w2e"));

        // The ad engine pays the claim it signed.
        List<String> completed = new ArrayList<>();
        CompleteActivityListener listener = new CompleteActivityListener() {
            public void onCompleteActivitySuccess(IncentivizedReward reward) {
                completed.add(reward.getAmount() + " " + reward.getName());
            }

            public void onCompleteActivityFailure(String error) {
                completed.add(error);
            }
        };
        MeldelixAdsManager.completeActivity(wonka, credit, listener);
        await(() -> completed.size() == 1);
        // The success result joins amount and name: 10 and "coins" become "10 coins".
        assertEquals("10 coins", completed.get(0));
        // Exactly one engine request whose first call is completeActivity: the reward was asked
        // for once.
        assertEquals(1, calls("completeActivity"));
    }

    @Test
    public void aCreditSentAsTheDelegateIsClearedStillReachesTheApp() throws Exception {
        AdEngineStub.setLineItems("wonka_w2e", incentivized());
        List<IncentivizedCredit> offered = new ArrayList<>();
        AdsKit.start(wonka, offered::add);
        AdFactory factory = MeldelixAdsManager.INSTANCE.getAdFactory();
        IncentivizedCredit credit = polledCredit(factory);

        // The credit thread sends the credit to the main thread; the app clears its delegate
        // before the main thread runs.
        factory.getIncentivizedCreditQueue().addCredit(credit);
        // The wait below sleeps instead of using AdsKit.await, which idles the main looper and
        // would deliver the credit before the delegate is cleared.
        PendingCreditStorage storage = PendingCreditStorage.getSharedStorage(wonka);
        long end = System.currentTimeMillis() + 5000;
        // A stored credit with a notification count above zero means the credit thread has already
        // sent it toward the main thread.
        while (storage.getPendingCredits().isEmpty() || storage.getPendingCredits().get(0).getNotificationCount() == 0) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        MeldelixAdsManager.setAdsDelegate(null);
        // Runs the posted delivery only now, after the delegate was cleared.
        shadowOf(Looper.getMainLooper()).idle();
        // The app still gets the credit, exactly once.
        assertEquals(List.of(credit), offered);
    }

    /**
     * Registers the slot, listens on the incentivized cache, and returns the credit of the first
     * polled result; it waits as long as the result or its credit is missing.
     */
    private static IncentivizedCredit polledCredit(AdFactory factory) throws Exception {
        // A one-element array, because the listener lambda cannot assign a local variable.
        AdSlotResult[] polled = new AdSlotResult[1];
        MeldelixAdsManager.registerIncentivizedAdSlotNames(List.of("wonka_w2e"), false);
        factory.getIncentivizedAdCache().registerListener("wonka_w2e", result -> polled[0] = result);
        return await(() -> polled[0] == null ? null : polled[0].ad.getIncentivizedCredit());
    }

    @Test
    public void crossPromotionSlotsLoadAndTellTheirDelegates() throws Exception {
        // The news tab's payload is itself JSON text, with autoRoll and badging settings, carried
        // as a string.
        JSONObject newsTab = new JSONObject().put("class", "xnewstab").put("payloadType", "HTML")
                .put("payload", new JSONObject().put("autoRoll", 5).put("badging", new JSONObject().put("badging", "on")).toString());
        AdEngineStub.setLineItems("wonka_news", new JSONObject().put("adSlotType", "xpromoNewsTab").put("creativeType", "rich")
                .put("lineItemId", 71).put("contents", new JSONArray().put(newsTab)));
        AdEngineStub.setLineItems("wonka_ticker", new JSONObject().put("adSlotType", "xpromoTicker").put("creativeType", "image")
                .put("lineItemId", 72).put("contents", new JSONArray().put(new JSONObject().put("payload", server.url() + "/ads/image.png"))));
        AdsKit.configure(wonka, new JSONObject().put("eventRetryInterval", 1));
        AdsKit.start(wonka, null);

        MeldelixAdsManager.createXPromoNewsTab(wonka, "wonka_news", new XPromoNewsTabDelegate() {
            public void onLoadedAd(String slot) {
                heard.add("loaded " + slot);
            }

            public void onFailedToLoadAd(String slot) {
                heard.add("failed " + slot);
            }
        });
        MeldelixAdsManager.createXPromoTicker(wonka, "wonka_ticker", new XPromoTickerDelegate() {
            public void onLoadedAd(String slot) {
                heard.add("loaded " + slot);
            }

            public void onFailedToLoadAd(String slot) {
                heard.add("failed " + slot);
            }
        });
        // No line items are set for the chiclets slot, so it is expected to fail as UNFULFILLED.
        MeldelixAdsManager.createXPromoChiclets(wonka, "wonka_chiclets", new XPromoChicletsDelegate() {
            public void onLoadedAd(String slot) {
                heard.add("loaded " + slot);
            }

            public void onFailedToLoadAd(String slot) {
                heard.add("failed " + slot);
            }
        });
        // The three callbacks may come in any order, so they are counted first and then matched
        // with containsAll.
        await(() -> heard.size() == 3);
        assertTrue(heard.containsAll(List.of("loaded wonka_news", "loaded wonka_ticker", "failed wonka_chiclets")));
        assertEquals(71, await(() -> event("loadedAd", "wonka_news")).getLong("lineItemId"));
        assertEquals(72, await(() -> event("loadedAd", "wonka_ticker")).getLong("lineItemId"));
        assertEquals("UNFULFILLED", await(() -> event("failedLoadAd", "wonka_chiclets")).getString("cause"));
        // One selectAds call per slot: neither a load nor a failure led to a second request.
        for (String slot : List.of("wonka_news", "wonka_ticker", "wonka_chiclets")) {
            assertEquals(1, selectAds(slot));
        }
    }

    // Helpers

    private class Banners implements BannerAdDelegate {
        /**
         * Prefix for every entry this delegate appends, such as "banner loaded" or "empty failed".
         */
        private final String mName;

        Banners(String name) {
            mName = name;
        }

        public void onLoadedAd(String slot) {
            heard.add(mName + " loaded");
        }

        public void onDisplayedAd(String slot) {
            heard.add(mName + " displayed");
        }

        public void onFailedAd(String slot) {
            heard.add(mName + " failed");
        }

        public void onClickedAd(String slot) {
            heard.add(mName + " clicked");
        }

        public float getVolumeForExpandedBannerAd(String slot) {
            return 1f;
        }
    }

    /**
     * Keeps the entries that begin with the name and a space, in order; "banner" keeps "banner
     * displayed" and drops "empty failed".
     */
    private List<String> only(String name) {
        List<String> steps = new ArrayList<>();
        for (String step : heard) {
            if (step.startsWith(name + " ")) {
                steps.add(step);
            }
        }
        return steps;
    }

    /**
     * A banner line item with one image content given by URL; callers add rotationInterval or
     * clickUrl to the returned object.
     */
    private static JSONObject banner(long lineItemId, String image) throws Exception {
        return new JSONObject().put("adSlotType", "banner").put("creativeType", "image").put("lineItemId", lineItemId)
                .put("contents", new JSONArray().put(new JSONObject().put("payloadType", "URL").put("payload", image)));
    }

    /** A rewarded video with its offer (text, subtext and image) in a branded asset. */
    private JSONObject incentivized() throws Exception {
        // Two contents: the video URL first, then the branded asset whose text, subtext and image
        // the offer shows.
        return new JSONObject().put("adSlotType", "incentivized").put("creativeType", "video").put("lineItemId", 61)
                .put("reward", new JSONObject().put("name", "coins").put("amount", 10))
                .put("contents", new JSONArray()
                        .put(new JSONObject().put("payloadType", "URL").put("payload", server.url() + "/ads/video.mp4"))
                        .put(new JSONObject().put("class", "brandedAsset").put("payloadType", "URL")
                                .put("payload", server.url() + "/ads/image.png").put("text", "Watch a video").put("subtext", "and earn 10 coins")));
    }

    /**
     * Depth-first search with the parent checked before its children; it returns the first view of
     * the type, or null if there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first event of the type for the slot that the ad engine got; null until then. */
    private static JSONObject event(String type, String slot) {
        for (JSONObject e : AdEngineStub.events()) {
            if (type.equals(e.optString("type")) && slot.equals(e.optString("adSlotName"))) {
                return e;
            }
        }
        return null;
    }

    /** The ad engine calls of a method so far. */
    private int calls(String method) throws Exception {
        // Only the first call in each request's batch is checked, and the method matches on its
        // suffix after a dot.
        int n = 0;
        for (StubServer.Request r : server.requests("/adengine/")) {
            if (payload(r).getJSONArray("calls").getJSONObject(0).getString("method").endsWith("." + method)) {
                n++;
            }
        }
        return n;
    }

    /** The selectAds calls the ad engine got for the slot. */
    private int selectAds(String slot) throws Exception {
        // The slot is matched in quotes inside the array's JSON text, so "wonka_banner" does not
        // match a request for "wonka_banner_empty".
        int n = 0;
        for (StubServer.Request r : server.requests("/adengine/")) {
            JSONObject call = payload(r).getJSONArray("calls").getJSONObject(0);
            if (call.getString("method").endsWith(".selectAds")
                    && call.getJSONObject("params").getJSONArray("adSlotNames").toString().contains("\"" + slot + "\"")) {
                n++;
            }
        }
        return n;
    }
}
