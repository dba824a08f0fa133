/*
 * Drives the economy manager as the started program does, against the StubServer, through
 * EconomyKit's helpers. Before each test the shared server is fetched, the program is launched and
 * the shared EconomyManager is taken, and after each test the kit is closed. A test initializes
 * with the Primary listener, starts a user with started or startup, and then checks the stored
 * state or the parameters of the last call the server received. Server failures come from pointing
 * the override API URL at "/economy-down/" or at routes added here that return malformed replies.
 */
package com.meldelix.sdk.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.meldelix.sdk.economy.EconomyKit.lastCall;
import static com.meldelix.sdk.economy.EconomyKit.request;
import static com.meldelix.sdk.economy.EconomyKit.started;
import static com.meldelix.sdk.economy.EconomyKit.startup;

import com.meldelix.EngineLog;
import com.meldelix.game.CurlHttpClientBuilder;
import com.meldelix.sdk.economy.EconomyKit.Result;
import com.meldelix.sdk.economy.core.EconomyHttpClientBuilderManager;
import com.meldelix.sdk.economy.exception.AccountDataNotAvailableException;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.stubserver.EconomyStub;
import com.meldelix.stubserver.StubServer;
import com.meldelix.wonka.Wonka;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The economy's set-up, start-up, state, refresh, messages and lifecycle, driven as its caller
 * does from the started program, against the economy stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class EconomyStartupTest {
  private Wonka wonka;
  private EconomyManager economy;
  private Primary primary;
  private StubServer server;

  /**
   * Runs before every test, so each test gets a freshly launched program and a new listener whose
   * latch has not yet been counted down.
   */
  @Before
  public void launch() {
    server = StubServer.get();
    wonka = EconomyKit.launch();
    economy = EconomyManager.getSharedManager();
    primary = new Primary();
  }

  @After
  public void tearDown() {
    // Each test calls initialize again, and a second initialize without a close throws
    // IllegalStateException, as setUpAndConfigure checks.
    EconomyKit.close();
  }

  /**
   * Passes the listener to the economy, so onSync calls reach this test's Primary.
   */
  private void initialize() {
    EconomyKit.initialize(wonka, primary);
  }

  @Test
  public void setUpAndConfigure() throws Exception {
    // The start hands the economy the engine's curl for its HTTP.
    assertTrue(EconomyHttpClientBuilderManager.GetHttpClientBuilder() instanceof CurlHttpClientBuilder);
    // The first initialize must succeed, so that the IllegalStateException caught below can only
    // come from the second call.
    initialize();
    try {
      initialize();
      fail("initialized twice");
    } catch (IllegalStateException expected) {
    }

    economy.enableLogging();
    assertTrue(EconomyLog.isEnabled());
    economy.setUseDeveloperMode(true);
    economy.setClientTime("2016-05-04T10:20:30Z");
    // The developer mode, client time and user set above must travel in the startup call, which
    // the parameter checks that follow read back.
    started("config");

    JSONObject params = lastCall("VirtualGoods.getStartupData");
    assertTrue(params.getBoolean("developerMode"));
    assertEquals("2016-05-04T10:20:30Z", params.getString("clientTime"));
    assertEquals("config", params.getString("userId"));
    assertEquals(7001, params.getInt("appVariantId"));

    // With the current-time option on, the fixed client time set earlier is no longer sent, so the
    // sent time is checked against the clock with a 60-second allowance.
    economy.setUseCurrentClientTime(true);
    request(economy::fetchPlayerDetails);
    Date sent = com.meldelix.sdk.economy.util.DateUtils.dateFromISO8601(lastCall("VirtualGoods.getUserState").getString("clientTime"));
    assertTrue(Math.abs(sent.getTime() - System.currentTimeMillis()) < 60000);

    economy.disableLogging();
    assertFalse(EconomyLog.isEnabled());
  }

  @Test
  public void namesInAnyScriptReachTheServerIntact() throws Exception {
    initialize();
    // Holds letters from two scripts, so a wrong encoding anywhere on the way to the server would
    // change the userId.
    started("Zoë Жора");
    assertEquals("Zoë Жора", lastCall("VirtualGoods.getStartupData").getString("userId"));
  }

  @Test
  public void startupStoresTheServersDataAndReportsSuccess() throws Exception {
    initialize();
    started("alice");

    assertTrue(economy.hasStarted());
    // Order matters: the codes are compared as a list, not as a set.
    assertEquals(Arrays.asList("coins", "gems"), codes(economy.getCurrencies()));
    assertEquals(500, economy.getVirtualBalance("coins"));
    assertEquals(2, economy.getQuantityInInventory("booster"));
    assertEquals(2, economy.getGoods().size());
    assertEquals(5, economy.getCatalog().getItems().size());
    assertEquals(100, economy.getCatalog().getItemByCode("booster").getVirtualPrice("coins").getPriceAsDouble(), 0);
    assertEquals("Welcome", economy.getPlayerMessage("welcome").getTitle());
    assertEquals(EconomyStub.player("alice").zid, economy.getServerZid());
    // Waits up to 20 seconds for the first onSync; an await that times out returns false and fails
    // the test.
    assertTrue(primary.synced.await(20, TimeUnit.SECONDS));
    // The Google store has no public key: billing stays off, and the start-up still reports.
    assertEquals(-1, economy.getActivityRequestCode());
  }

  @Test
  public void aSecondStartupWithAnotherUserClearsTheFirstUsersData() throws Exception {
    // Batched, so alice's reward waits on the device.
    EconomyStub.catalog().getJSONObject("game_config").put("batch_virtual_transactions", true);
    initialize();
    started("alice");
    economy.rewardVirtual(economy.getCatalog().getItemByCode("daily_reward"), 1);
    // Stopped while her reward is being sent: that send is never answered.
    economy.stop();
    // Forces a send after the stop so that one is in flight and unanswered while bob starts.
    EconomyTransactionManager.getInstance().sendTransactionsToServer();
    assertTrue(EconomyTransactionManager.getInstance().isSendingTransactionToServer());

    // Alice's stored data would start bob's economy without the server.
    economy.setOverrideApiUrl(server.url() + "/economy-down/");
    assertEquals(EconomyErrorCode.ServerCommunicationError, startup("bob").error);
    assertFalse(economy.hasStarted());

    // Restores the working path, so bob's next start-up reaches the server.
    economy.setOverrideApiUrl(server.url() + EconomyStub.PATH);
    started("bob");
    assertEquals(EconomyStub.player("bob").zid, economy.getServerZid());
    // Bob's own spend reaches his account, and alice's reward never does.
    economy.spendVirtual(economy.getCatalog().getItemByCode("continue"), 1);
    // Shortens the periodic sender's delay so the spend is sent within the await.
    economy.setTransactionSenderDelay(100);
    // Index 1 of the balance is gems: bob starts with 5, and "continue" costs 1, giving 4, while
    // coins staying at 500 shows that alice's reward of 50 coins never reached bob.
    EconomyKit.await("bob's spend", () -> EconomyStub.player("bob").balance[1] == 4);
    assertEquals(500, EconomyStub.player("bob").balance[0]);
  }

  @Test
  public void aPlayerWhoseIdStartsWithTheStoredPlayersIsAnotherPlayer() {
    initialize();
    started("42");
    economy.stop();

    // Player 42's stored data would start player 4's economy without the server.
    economy.setOverrideApiUrl(server.url() + "/economy-down/");
    // "4" is a prefix of "42", so a stored-data lookup by prefix would wrongly find player 42's
    // data.
    assertEquals(EconomyErrorCode.ServerCommunicationError, startup("4").error);
    assertFalse(economy.hasStarted());
  }

  @Test
  public void aSessionTheServerRefusesIsToldToTheEngine() {
    // Made before the start-up so that it can catch the engine notification sent while the refusal
    // is handled.
    EngineLog engine = new EngineLog();
    initialize();
    // A social network session that names no user can't be checked: the server refuses it.
    Result refused = new Result();
    // The user id is null, which is why the server refuses the session.
    economy.startup(Economy.Snid.FACEBOOK, null, "token-fb", "zid-fb", null, 600000, 1800000, refused);
    assertEquals(EconomyErrorCode.ServerCommunicationError, refused.await().error);
    // Waits up to 2000 for the engine to receive the notification; a null result means it never
    // came.
    assertNotNull(engine.await("Events.sendJNINotification(1, 0)", 2000));
  }

  @Test
  public void aServerFailureReportsTheErrorAndOfflineCreationStartsFromTheShippedCatalog() {
    initialize();
    economy.setOverrideApiUrl(server.url() + "/economy-down/");
    Result failed = startup("carol");
    assertFalse(failed.success);
    assertEquals(EconomyErrorCode.ServerCommunicationError, failed.error);

    // Only coins get a grant, so carol starts with 250 coins and no gems.
    Map<String, Long> grants = new HashMap<String, Long>();
    grants.put("coins", 250L);
    economy.allowOfflineAccountCreation(Arrays.asList("coins", "gems"), grants, new HashMap<String, Integer>());
    started("carol");
    assertEquals(250, economy.getVirtualBalance("coins"));
    assertNotNull(economy.getCatalog().getItemByCode("coins_small"));
    assertNotNull(economy.getGoodByCode("booster"));
    // The account was created on the device, so no server zid was ever received.
    assertNull(economy.getServerZid());
  }

  @Test
  public void startupFailuresOfEveryKindReachTheListener() {
    // A reply whose player misses its keys is refused, not a crash on the network thread.
    server.route("/economy-no-player/", r -> StubServer.Reply.json(
        "{\"calls\":[{\"data\":\"{\\\"player\\\":{\\\"balance\\\":[1]}}\"}]}"));
    initialize();
    economy.setOverrideApiUrl(server.url() + "/economy-no-player/");
    Result incomplete = startup("dave");
    assertEquals(EconomyErrorCode.ServerCommunicationError, incomplete.error);

    // The REST transport with the SDK's own HTTP client: a server it cannot reach is reported.
    economy.setHttpClientBuilder(null);
    economy.setUseTestEnvironment(EconomyManager.TestEnvironment.STAGING_HTTP_DIRECT);
    economy.setOverrideApiUrl("http://127.0.0.1:1/");
    Result unreachable = startup("dave");
    assertEquals(EconomyErrorCode.ServerCommunicationError, unreachable.error);
  }

  @Test
  public void anUnreadableReplyReachesTheListener() {
    // The call's data field is a string that is not JSON, so parsing it must fail.
    server.route("/economy-unreadable/", r -> StubServer.Reply.json("{\"calls\":[{\"data\":\"not json\"}]}"));
    initialize();
    economy.setOverrideApiUrl(server.url() + "/economy-unreadable/");
    assertEquals(EconomyErrorCode.ServerCommunicationError, startup("fay").error);

    // A null data field is a second unreadable case, and it must give the same error.
    server.route("/economy-no-data/", r -> StubServer.Reply.json("{\"calls\":[{\"data\":null}]}"));
    economy.setOverrideApiUrl(server.url() + "/economy-no-data/");
    assertEquals(EconomyErrorCode.ServerCommunicationError, startup("fay").error);
  }

  @Test
  public void stateAnswersOnlyAfterStartup() throws Exception {
    initialize();
    // Each read must throw before start-up; a fail inside the try raises AssertionError, which the
    // catch does not take, so the test fails.
    for (Runnable read : Arrays.<Runnable>asList(economy::getCatalog, economy::getGoods, economy::getCurrencies,
        economy::getVirtualBalances, economy::getFullInventory, economy::getCohorts)) {
      try {
        read.run();
        fail("state before start-up");
      } catch (AccountDataNotAvailableException expected) {
      }
    }

    started("erin");
    // The values checked below are the ones the stub catalog and player hold: booster is the first
    // Consumable, vip_pass is durable, and the default cohort comes first.
    assertEquals("booster", economy.getGoods("Consumable").get(0).getCode());
    assertTrue(economy.getGoodByCode("vip_pass").isDurable());
    assertEquals(0, economy.getVirtualBalanceFromRealSpend("coins"));
    assertNull(economy.getInventoryExpiry("booster"));
    assertEquals("default", economy.getCohorts().get(0).getCode());
    assertTrue(Math.abs(economy.getServerTime().getTime() - System.currentTimeMillis()) < 60000);
  }

  @Test
  public void refreshUpdatesTheStoredState() throws Exception {
    initialize();
    started("frank");

    // Index 0 is coins, so after the fetch the local coin balance must follow the server's 999.
    EconomyStub.player("frank").balance[0] = 999;
    assertTrue(request(economy::fetchPlayerDetails).success);
    assertEquals(999, economy.getVirtualBalance("coins"));

    JSONObject currencies = EconomyStub.catalog().getJSONObject("virtual_currency_config");
    // Plural name index 1 belongs to gems, which is why getCurrency("gems") shows "Jewels".
    currencies.getJSONArray("plural_names").put(1, "Jewels");
    EconomyStub.catalog().getJSONArray("goods").put(new JSONObject("{\"good_code\":\"hat\",\"name\":\"Hat\"}"));
    assertTrue(request(economy::fetchCurrenciesAndGoods).success);
    assertEquals("Jewels", economy.getCurrency("gems").getNamePlural());
    assertNotNull(economy.getGoodByCode("hat"));

    addItem("bonus_1");
    assertTrue(request(economy::fetchCatalog).success);
    assertNotNull(economy.getCatalog().getItemByCode("bonus_1"));

    // A new catalog version in any reply fetches the catalog again.
    addItem("bonus_2");
    EconomyStub.catalog().put("catalog_version", "2");
    server.clearRequests();
    assertTrue(request(economy::fetchPlayerDetails).success);
    // The catalog is fetched again after the reply has been handled, so the test polls for the new
    // item instead of checking once.
    EconomyKit.await("catalog fetch", () -> economy.getCatalog().getItemByCode("bonus_2") != null);
  }

  @Test
  public void playerMessagesAreListedAndAcknowledged() throws Exception {
    initialize();
    started("gina");

    assertEquals(1, economy.getAllPlayerMessages().size());
    assertEquals(1, economy.getPlayerMessages(false).size());
    assertTrue(economy.hasUnacknowledgedPlayerMessages());
    assertEquals(100, economy.getPlayerMessage("welcome").getCurrencyAdjustments().get(0).getAmount());

    // Acknowledging works on the device first: the flag changes at once, before any call to the
    // server.
    assertTrue(economy.acknowledgePlayerMessage("welcome"));
    assertFalse(economy.hasUnacknowledgedPlayerMessages());
    assertEquals("welcome", economy.getPlayerMessages(true).get(0).getCode());

    // The server hears of the acknowledgement with the next fetch.
    assertTrue(request(economy::fetchPlayerDetails).success);
    // The acknowledgement rides as a parameter of the next getUserState call.
    assertEquals("welcome", lastCall("VirtualGoods.getUserState").getString("acknowledgedPlayerMessages"));
    assertTrue(economy.getPlayerMessage("welcome").isAcknowledged());
  }

  @Test
  public void stopCloseAndClearAllData() {
    initialize();
    started("hank");

    // After a stop the state reads throw as they did before the first start-up.
    economy.stop();
    assertFalse(economy.hasStarted());
    try {
      economy.getCatalog();
      fail("state after stop");
    } catch (AccountDataNotAvailableException expected) {
    }

    // The stored data starts the economy again while the server is away.
    economy.setOverrideApiUrl(server.url() + "/economy-down/");
    started("hank");
    assertEquals(500, economy.getVirtualBalance("coins"));

    // Once the stored data is gone, a start-up with the server still down has nothing to fall back
    // on and fails.
    economy.clearAllData();
    assertFalse(economy.hasStarted());
    assertEquals(EconomyErrorCode.ServerCommunicationError, startup("hank").error);

    // After a close the manager counts as uninitialized, so initialize may be called again without
    // an IllegalStateException.
    economy.close();
    assertFalse(economy.hasInitialized());
    initialize();
    started("hank");
  }

  /**
   * Keeps the order of the list passed in, which startupStoresTheServersDataAndReportsSuccess
   * compares as a list.
   */
  private static List<String> codes(List<com.meldelix.sdk.economy.model.Currency> currencies) {
    List<String> codes = new java.util.ArrayList<String>();
    for (com.meldelix.sdk.economy.model.Currency c : currencies) {
      codes.add(c.getCode());
    }
    return codes;
  }

  /**
   * Appends to the stub catalog's original_items, which a later catalog fetch returns; the code is
   * used as both the SKU and the item code.
   */
  private static void addItem(String code) throws Exception {
    EconomyStub.catalog().getJSONArray("original_items").put(new JSONObject(
        "{\"processor_sku\":\"" + code + "\",\"item_code\":\"" + code + "\",\"name\":\"Bonus\","
            + "\"category_code\":\"extras\",\"stereotype\":\"reward\",\"virtual_currency_adjustments\":[10,0]}"));
  }

  /** The game's economy listener: only the syncs are looked at. */
  private static class Primary extends EconomyKit.Listener {
    /**
     * Counts down on the first onSync only; later syncs find the count already at zero and change
     * nothing.
     */
    final CountDownLatch synced = new CountDownLatch(1);

    @Override public void onSync(boolean fullSync) { synced.countDown(); }
  }
}
