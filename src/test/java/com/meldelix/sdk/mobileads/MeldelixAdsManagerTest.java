/*
 * Tests that run the ads SDK through MeldelixAdsManager's static API inside a launched Wonka and
 * check what reaches the stub server. Each test gets a fresh Wonka from AdsKit.launch in setUp and
 * hands it to AdsKit.finish in tearDown. Assertions read two things: the requests the server
 * recorded under "/adengine/", taking the first call of each batch payload, and the events table
 * in the SDK's SQLite database. Work that runs in the background is polled with await until it
 * shows up.
 */
package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.AdsKit.APP_ID;
import static com.meldelix.sdk.mobileads.AdsKit.await;
import static com.meldelix.sdk.mobileads.AdsKit.passed;
import static com.meldelix.stubserver.AdEngineStub.payload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldelix.sdk.mobileads.MeldelixAdsManager.IncentivizedOptInValue;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.stubserver.AdEngineStub;
import com.meldelix.stubserver.StubServer;
import com.meldelix.wonka.Wonka;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads SDK started from the running program, against the ad engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MeldelixAdsManagerTest {
    /**
     * Records every request the SDK sends; the helpers below filter its "/adengine/" requests by
     * method.
     */
    private StubServer server;
    private Wonka wonka;

    @Before
    public void setUp() {
        server = StubServer.get();
        wonka = AdsKit.launch().get();
    }

    @After
    public void tearDown() throws Exception {
        AdsKit.finish(wonka);
    }

    @Test
    public void startGetsAnAnonymousSessionAndReportsTheSessionStartOnce() throws Exception {
        // Before any start, wasStarted is false and isPaused throws IllegalStateException, so
        // callers must start the SDK before asking for the pause state.
        assertFalse(MeldelixAdsManager.wasStarted());
        try {
            MeldelixAdsManager.isPaused();
            fail("isPaused before start");
        } catch (IllegalStateException expected) {
        }
        AdsKit.configure(wonka, new JSONObject().put("eventRetryInterval", 1));

        // Client id 7 is the value the first report call must carry.
        MeldelixAdsManager.start(wonka, ZapAnonymousAuthorization.getSharedInstance(APP_ID), APP_ID, 7);
        AdFactory factory = MeldelixAdsManager.INSTANCE.getAdFactory();
        // Only the first start counts.
        MeldelixAdsManager.start(wonka, ZapAnonymousAuthorization.getSharedInstance("5000002"), "5000002", 8);
        assertTrue(MeldelixAdsManager.wasStarted());
        assertEquals(factory, MeldelixAdsManager.INSTANCE.getAdFactory());

        await(() -> AdEngineStub.eventTypes().contains("mobileSessionStart"));
        await(() -> AdEngineStub.eventTypes().contains("initialized"));
        // Exactly one anonymous session, even after two start calls.
        assertEquals(1, calls("anonymousSession").size());
        assertEquals(APP_ID, params(calls("anonymousSession").get(0)).getString("appId"));
        assertEquals(7, params(calls("report").get(0)).getInt("clientId"));
        String token = payload(calls("report").get(0)).getString("token");
        // The report token embeds the value AdEngineStub.lastZid returns.
        assertTrue(token.contains(AdEngineStub.lastZid()));

        // pause and resume flip the flag that isPaused reports.
        MeldelixAdsManager.pause();
        assertTrue(MeldelixAdsManager.isPaused());
        MeldelixAdsManager.resume();
        assertFalse(MeldelixAdsManager.isPaused());
    }

    @Test
    public void targetingGoesIntoTheContextOfTheNextCall() throws Exception {
        AdsKit.start(wonka, null);
        // These setters take effect in the next selectAds context without a restart.
        MeldelixAdsManager.setFacebookId("fb-100");
        MeldelixAdsManager.setFacebookToken("fb-token");
        // The three parts are joined with colons, giving "24:2001:anon-token" in the context.
        MeldelixAdsManager.setUserAuthInfo("24", "2001", "anon-token");
        MeldelixAdsManager.addGlobalTargetingParameter("game.level", new AdTargetingValue(12L));

        MeldelixAdsManager.createInterstitialAd(wonka, "wonka_lobby").precache();
        JSONObject context = await(() -> selectAdsContext("wonka_lobby", 0));
        assertEquals("fb-100", context.getString("alternateUserId.facebookId"));
        assertEquals("fb-token", context.getString("alternateUserToken.facebookToken"));
        assertEquals("24:2001:anon-token", context.getString("user.authInfo"));
        assertEquals(12, context.getInt("game.level"));
        assertEquals("true", context.getString("appClient.rewardEnabled"));
        assertEquals("sendRequest", context.getJSONArray("appClient.optionalFeatures").getString(0));
        // Before any served configuration arrives, the version reads "<unknown>".
        assertEquals("<unknown>", context.getString("madConfiguration.version"));
        assertTrue(context.has("device.userAgent"));

        // Removing or nulling a value drops its key from the next context rather than sending an
        // empty value; the Facebook token, left alone, is still sent.
        MeldelixAdsManager.removeGlobalTargetingParameter("game.level");
        MeldelixAdsManager.setFacebookId(null);
        // A null middle part drops user.authInfo altogether instead of writing "24::anon-token".
        MeldelixAdsManager.setUserAuthInfo("24", null, "anon-token");
        MeldelixAdsManager.createInterstitialAd(wonka, "wonka_lobby").precache();
        // Index 1 is the second selectAds call for this slot, made by the second precache.
        context = await(() -> selectAdsContext("wonka_lobby", 1));
        assertFalse(context.has("game.level"));
        assertFalse(context.has("alternateUserId.facebookId"));
        assertFalse(context.has("user.authInfo"));
        assertEquals("fb-token", context.getString("alternateUserToken.facebookToken"));
    }

    @Test
    public void configurationSlotsLayerOverTheDefaultsAndAreKept() throws Exception {
        // The stub serves a version and two values; the banner rotation interval is left out so
        // its default can be checked.
        AdEngineStub.setConfig(new JSONObject().put("madConfiguration.version", "v7")
                .put("defaultInterstitialCloseDelay", 9).put("providerTimeout", 3));
        AdsKit.start(wonka, null);
        AdConfiguration config = MeldelixAdsManager.INSTANCE.getAdFactory().getConfiguration();
        // Read right after start, before the fetch returns, the configuration holds defaults:
        // version "<unknown>", close delay 5, retry interval 60.
        assertEquals("<unknown>", config.getConfigVersion());
        assertEquals(5, config.getDefaultInterstitialCloseDelaySeconds());
        assertEquals(60, config.getEventRetryInterval());

        // Allows up to 15 seconds for the fetched values to be layered in; the same config object
        // updates in place.
        await(() -> "v7".equals(config.getConfigVersion()), 15000);
        assertEquals(9, config.getDefaultInterstitialCloseDelaySeconds());
        assertEquals(3, config.getProviderTimeout());
        // 30 comes from the defaults because the served configuration does not name it.
        assertEquals(30, config.getDefaultBannerRotationInterval());
        List<String> slots = new ArrayList<>();
        // The first selectAds call asks for the two configuration slots, in this order.
        JSONArray names = params(calls("selectAds").get(0)).getJSONArray("adSlotNames");
        for (int i = 0; i < names.length(); i++) {
            slots.add(names.getString(i));
        }
        assertEquals(List.of("ZAP_MAD_CONFIGURATION", "ZAP_MAD_XPROMO_CONFIGURATION"), slots);

        // A new start answers from the kept configuration before it fetches again.
        SharedPreferences kept = wonka.getSharedPreferences("com.meldelix.sdk.mobileads.AdConfiguration", Context.MODE_PRIVATE);
        // Waits for the values to be written before stopping, or the restart would find nothing
        // kept.
        await(() -> kept.contains("providerTimeout"));
        AdsKit.stopAds(wonka);
        AdsKit.start(wonka, null);
        AdConfiguration restarted = MeldelixAdsManager.INSTANCE.getAdFactory().getConfiguration();
        // Checked with no await: the restarted configuration holds the kept values at once.
        assertEquals("v7", restarted.getConfigVersion());
        assertEquals(9, restarted.getDefaultInterstitialCloseDelaySeconds());
        MeldelixAdsManager.createInterstitialAd(wonka, "wonka_lobby").precache();
        assertEquals("v7", await(() -> selectAdsContext("wonka_lobby", 0)).getString("madConfiguration.version"));
    }

    @Test
    public void eventsAreRetriedUpToTheLimitThenUploadedAndDeleted() throws Exception {
        // With an interval of 1 and a limit of 2, each event gets two report attempts.
        AdsKit.configure(wonka, new JSONObject().put("eventRetryInterval", 1).put("eventRetryLimit", 2));
        // Every report call fails with status 500, so nothing is uploaded.
        AdEngineStub.setReportStatus(500);
        AdsKit.start(wonka, null);

        // Each stored event goes out in a batch, is tried twice, then dropped.
        await(() -> reportsWith("initialized").size() == 1 && storedEvents("initialized") == 1);
        await(() -> reportsWith("initialized").size() == 2, 10000);
        // Waits 2.5 seconds more, then checks that no third attempt was made, so the limit holds.
        await(passed(2500), 5000);
        List<JSONArray> tries = reportsWith("initialized");
        assertEquals(2, tries.size());
        // The second attempt's batch also carries mobileSessionStart, so several stored events go
        // out together.
        assertTrue(tries.get(1).toString().contains("mobileSessionStart"));
        // After the last allowed try, the row is deleted without being uploaded.
        assertEquals(0, storedEvents("initialized"));

        AdEngineStub.setReportStatus(200);
        MeldelixAdsManager.createInterstitialAd(wonka, "wonka_lobby").precache();
        // The precache ends in failedLoadAd, and its events now go out with status 200.
        await(() -> AdEngineStub.eventTypes().contains("failedLoadAd"), 10000);
        assertTrue(AdEngineStub.eventTypes().contains("loadAd"));
        // The dropped event is never sent again.
        assertFalse(AdEngineStub.eventTypes().contains("initialized"));
        // A successful upload deletes the stored row.
        await(() -> storedEvents("loadAd") == 0);
    }

    @Test
    public void incentivizedOptInIsSetSyncedAndFetched() throws Exception {
        AdsKit.start(wonka, null);
        // A fresh start reports Unset until a value is chosen.
        assertEquals(IncentivizedOptInValue.IncentivizedOptInUnset, MeldelixAdsManager.getIncentivizedOptIn());
        MeldelixAdsManager.setIncentivizedOptIn(IncentivizedOptInValue.IncentivizedOptIn);
        assertEquals(IncentivizedOptInValue.IncentivizedOptIn, MeldelixAdsManager.getIncentivizedOptIn());
        // Setting the value locally also writes "true" under w2eOptIn in the server attributes for
        // the current zid.
        await(() -> "true".equals(AdEngineStub.attributes(AdEngineStub.lastZid()).get("w2eOptIn")));

        // The server's value replaces the local one when the next start fetches the attributes.
        String zid = AdEngineStub.lastZid();
        // Changes only the server-side value, so the restart must fetch it to see the change.
        AdEngineStub.attributes(zid).put("w2eOptIn", "false");
        AdsKit.stopAds(wonka);
        AdsKit.start(wonka, null);
        await(() -> MeldelixAdsManager.getIncentivizedOptIn() == IncentivizedOptInValue.IncentivizedOptOut, 10000);
        // The restart keeps the same zid, so it reads back the attributes it wrote.
        assertEquals(zid, AdEngineStub.lastZid());
        // Only the w2eOptIn key is requested.
        assertEquals("[\"w2eOptIn\"]", params(calls("getAttributes").get(0)).getJSONArray("keys").toString());
    }

    @Test
    public void theEngineUrlOverrideAndDevelopmentModeWorkAsTheCodeHasThem() throws Exception {
        AdsKit.start(wonka, null);
        // After the override, ad engine calls go to this URL instead of "/adengine/".
        MeldelixAdsManager.setAdEngineUrlOverride(server.url() + "/adengine-override/");
        MeldelixAdsManager.createInterstitialAd(wonka, "wonka_lobby").precache();
        await(() -> !server.requests("/adengine-override/").isEmpty());
        assertEquals("adEngine.selectAds", payload(server.requests("/adengine-override/").get(0))
                .getJSONArray("calls").getJSONObject(0).getString("method"));
        AdsKit.stopAds(wonka);
        // An empty string resets the override before the next start.
        MeldelixAdsManager.setAdEngineUrlOverride("");

        // Development mode previews the configured payload and refuses to create ads.
        AdsKit.configure(wonka, new JSONObject().put("developmentMode.payload", server.url() + "/ads/page.html")
                .put("developmentMode.payloadType", "URL"));
        // The trailing true starts the SDK in development mode with the payload configured above.
        MeldelixAdsManager.start(wonka, ZapAnonymousAuthorization.getSharedInstance(APP_ID), APP_ID, 7, null, true);
        await(() -> !server.requests("/ads/page.html").isEmpty());
        try {
            // In development mode, createInterstitialAd throws IllegalStateException.
            MeldelixAdsManager.createInterstitialAd(wonka, "wonka_lobby");
            fail("ads are created in development mode");
        } catch (IllegalStateException expected) {
        }
        // Targeting is still taken and goes with the next cross-promotion request.
        MeldelixAdsManager.setFacebookId("fb-100");
        // The delegate ignores both callbacks; only the request the ticker triggers is checked.
        MeldelixAdsManager.createXPromoTicker(wonka, "wonka_ticker", new XPromoTickerDelegate() {
            public void onLoadedAd(String slot) {
            }

            public void onFailedToLoadAd(String slot) {
            }
        });
        assertEquals("fb-100", await(() -> selectAdsContext("wonka_ticker", 0)).getString("alternateUserId.facebookId"));
    }

    @Test
    public void aRefusedSessionIsRenewedBeforeTheCallIsRetried() throws Exception {
        // Gives the slot an image interstitial so the load can succeed once the call goes through.
        AdEngineStub.setLineItems("wonka_lobby", new JSONObject().put("adSlotType", "interstitial").put("creativeType", "image")
                .put("contents", new JSONArray().put(new JSONObject().put("payload", server.url() + "/ads/image.png"))));
        AdsKit.start(wonka, null);
        // Waits for the first session before expiring it, so the expiry hits a session already in
        // use.
        await(() -> calls("anonymousSession").size() == 1);
        AdEngineStub.expireSessions();

        InterstitialAd ad = MeldelixAdsManager.createInterstitialAd(wonka, "wonka_lobby");
        ad.precache();
        await(ad::isLoaded);
        // At least one more anonymous session was opened after the expiry.
        assertTrue(calls("anonymousSession").size() >= 2);
        // Exactly two selectAds calls for the slot: the one refused with the expired session and
        // the retry after renewal.
        assertEquals(2, calls("selectAds").stream().filter(r -> r.bodyText().contains("wonka_lobby")).count());
    }

    // Helpers

    private static JSONObject params(StubServer.Request r) throws Exception {
        // Expects each request payload to hold a "calls" array and reads only its first entry.
        return payload(r).getJSONArray("calls").getJSONObject(0).getJSONObject("params");
    }

    /** The ad engine requests of a method, in order. */
    private List<StubServer.Request> calls(String method) throws Exception {
        List<StubServer.Request> calls = new ArrayList<>();
        for (StubServer.Request r : server.requests("/adengine/")) {
            String m = payload(r).getJSONArray("calls").getJSONObject(0).getString("method");
            // Matches by suffix, so "selectAds" finds "adEngine.selectAds"; only the first call of
            // a batch is looked at.
            if (m.endsWith("." + method)) {
                calls.add(r);
            }
        }
        return calls;
    }

    /** The context of the n-th selectAds call for the slot; null until it is made. */
    private JSONObject selectAdsContext(String slot, int n) throws Exception {
        int seen = 0;
        for (StubServer.Request r : calls("selectAds")) {
            // The quotes stop a slot name from matching a longer name that starts with it. seen++
            // == n compares before incrementing: for n = 1, the first match is skipped (0 == 1 is
            // false, and seen becomes 1) and the second is returned (1 == 1).
            if (params(r).getJSONArray("adSlotNames").toString().contains("\"" + slot + "\"") && seen++ == n) {
                return params(r).getJSONObject("context");
            }
        }
        // Returning null makes await keep polling.
        return null;
    }

    /** The event batches of the report calls that carried an event of the type. */
    private List<JSONArray> reportsWith(String type) throws Exception {
        List<JSONArray> batches = new ArrayList<>();
        for (StubServer.Request r : calls("report")) {
            JSONArray events = params(r).getJSONArray("events");
            // A substring match on the serialized batch, so a batch counts once however many
            // events of the type it holds.
            if (events.toString().contains("\"type\":\"" + type + "\"")) {
                batches.add(events);
            }
        }
        return batches;
    }

    /** The events of the type in the SDK's database. */
    private int storedEvents(String type) {
        SQLiteDatabase db = wonka.openOrCreateDatabase("zmobileads.db", Context.MODE_PRIVATE, null);
        // Counts rows whose customFields text contains "type":"<type>", using a LIKE pattern
        // wrapped in %.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM events WHERE customFields LIKE ?", new String[] {"%\"type\":\"" + type + "\"%"})) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            // The database is opened and closed on each call, so polling leaves no handle open.
            db.close();
        }
    }
}
