/*
 * Robolectric tests that start the economy client against a stub server and check what its
 * background work and side calls send and bring back. Each test sets up through EconomyKit's
 * helpers, acts on the shared `economy`, then checks local state, the calls the stub recorded
 * (`calls`, `lastCall`) and the stub's player records. Work done on timers is awaited by polling a
 * labelled condition, and silence is checked by counting syncs across sleeps. The order matters
 * where stub data changes: it is edited before the sync that must pick it up.
 */
package com.meldelix.sdk.economy;

import static com.meldelix.sdk.economy.EconomyKit.await;
import static com.meldelix.sdk.economy.EconomyKit.calls;
import static com.meldelix.sdk.economy.EconomyKit.lastCall;
import static com.meldelix.sdk.economy.EconomyKit.request;
import static com.meldelix.sdk.economy.EconomyKit.started;
import static com.meldelix.sdk.economy.EconomyKit.succeeded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.meldelix.sdk.economy.EconomyKit.Answer;
import com.meldelix.sdk.economy.EconomyKit.Result;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.periodicTasks.PeriodicCounterSender;
import com.meldelix.stubserver.EconomyStub;
import com.meldelix.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sync, merge and what the started program's economy sends besides transactions: coupons,
 * incentives, custom attributes, counters, tracking events and the real-money history.
 */
@RunWith(RobolectricTestRunner.class)
public class EconomySyncTest extends EconomyKit.Case {
  /** Start-up with a player sync every 200 ms and a full sync at the given interval. */
  private void startWithSyncs(String user, long fullSyncInterval) {
    Result result = new Result();
    // The caller picks the full sync interval: 3600000 ms keeps full syncs away for an hour, while
    // 200 makes them as frequent as player syncs.
    economy.startup(Economy.Snid.ANONYMOUS, user, "token-" + user, "zid-" + user, null, 200, fullSyncInterval, result);
    succeeded(result.await());
  }

  /** No sync for a while, after letting one under way finish. */
  private void assertNoSyncs() throws InterruptedException {
    // The first sleep lets a sync already in flight finish, so it does not move the count after
    // the baseline is read.
    Thread.sleep(500);
    int syncs = heard.syncs.get() + heard.fullSyncs.get();
    // 1000 ms covers five 200 ms player-sync periods, so any timer still running would raise the
    // count.
    Thread.sleep(1000);
    assertEquals(syncs, heard.syncs.get() + heard.fullSyncs.get());
  }

  @Test
  public void periodicSyncsRefreshAndTheTimersRunAgainAfterStop() throws Exception {
    EconomyKit.initialize(wonka, heard);
    startWithSyncs("lia", 3600000);
    // The balance changes only on the stub. The wait needs both a heard sync and 777 coins
    // locally, so the value can only have come from a sync.
    EconomyStub.player("lia").balance[0] = 777;
    await("player sync", () -> heard.syncs.get() > 0 && economy.getVirtualBalance("coins") == 777);

    economy.disableTimers();
    assertNoSyncs();
    economy.reenableTimers();
    // The baseline is read after re-enabling, so the wait passes only on a sync the restarted
    // timer made.
    int syncs = heard.syncs.get();
    await("sync after reenableTimers", () -> heard.syncs.get() > syncs);

    // Stopped while disabled, started again with a full sync due every 200 ms.
    economy.disableTimers();
    economy.stop();
    // The count is taken before start-up, so a rise proves start-up itself ran a full sync while
    // the timers were still disabled.
    int fullSyncs = heard.fullSyncs.get();
    startWithSyncs("lia", 200);
    await("start-up fetch", () -> heard.fullSyncs.get() > fullSyncs);
    economy.reenableTimers();
    // The new item exists only on the stub, so it can appear in the local catalog only through a
    // later full sync.
    EconomyStub.catalog().getJSONArray("original_items").put(new JSONObject(
        "{\"processor_sku\":\"bonus\",\"item_code\":\"bonus\",\"name\":\"Bonus\",\"category_code\":\"extras\"}"));
    await("full sync", () -> economy.getCatalog().getItemByCode("bonus") != null);
    // The sync compares metadata by its content: a good or item parsed twice is unchanged.
    JSONObject metadata = new JSONObject("{\"colour\":\"red\"}");
    String good = economy.getGoodByCode("booster").toJsonObject().put("xData", metadata).toString();
    // The same JSON, with metadata attached, is parsed into two separate objects, which must still
    // count as an exact match.
    assertTrue(Good.fromJsonObject(new JSONObject(good)).isExactMatch(Good.fromJsonObject(new JSONObject(good))));
    String item = economy.getCatalog().getItemByCode("bonus").toJsonObject().put("xData", metadata).toString();
    assertTrue(Item.fromJsonString(item).isExactMatch(Item.fromJsonString(item)));

    // One timer per task: disabling stops them all.
    economy.disableTimers();
    assertNoSyncs();
  }

  @Test
  public void mergeFoldsTheOtherAccountInAndReportsLikeStartup() throws Exception {
    // The value returned here is merged in below as the other account, and the stub must later
    // show it as `otherZid`.
    String ivy = startedAfter("ivy", "jon");

    Result merged = new Result();
    economy.merge(Economy.Snid.ANONYMOUS, ivy, null, "token-ivy", merged);
    succeeded(merged.await());
    assertTrue(economy.hasStarted());
    // These balance and inventory values are checked right after merge reports success, before
    // waiting for any sync.
    assertEquals(1000, economy.getVirtualBalance("coins"));
    assertEquals(4, economy.getQuantityInInventory("booster"));
    assertEquals(ivy, lastCall("VirtualGoods.merge").getString("otherZid"));
    // The stub no longer has a player record for the merged-in account.
    assertNull(EconomyStub.player("ivy"));
    await("sync", () -> heard.fullSyncs.get() >= 3);
  }

  @Test
  public void aCouponGrantsOnceAndAnUnknownOneFails() throws Exception {
    EconomyKit.initialize(wonka, heard);
    started("rex");

    Answer coupon = new Answer();
    economy.applyCoupon("FREECOINS", coupon);
    TransactionRecord record = coupon.await();
    // The coupon's record must be finished and include a 25 coin grant.
    assertEquals(TransactionRecord.Status.FINISHED, record.getStatus());
    assertTrue(record.getAdjustmentRecords().contains(
        new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_CURRENCY, "coins", 25)));
    assertEquals(525, economy.getVirtualBalance("coins"));
    assertEquals(3, economy.getQuantityInInventory("booster"));

    Answer again = new Answer();
    economy.applyCoupon("FREECOINS", again);
    // The second use of the same code returns its error through the listener's `error` field, not
    // as a record.
    again.await();
    assertEquals(EconomyErrorCode.AlreadyUsedCouponCodeError, again.error);
    Answer unknown = new Answer();
    economy.applyCoupon("NOSUCHCODE", unknown);
    unknown.await();
    assertEquals(EconomyErrorCode.InvalidCouponCodeError, unknown.error);
    // The balance stays at 525 after both failures, so neither failed coupon granted anything.
    assertEquals(525, economy.getVirtualBalance("coins"));
  }

  @Test
  public void aPreparedIncentiveIsAppliedOnce() throws Exception {
    EconomyKit.initialize(wonka, heard);
    started("sam");
    final JSONObject offer = new JSONObject().put("offer", "wall");

    succeeded(request(l -> economy.prepareIncentive(item("daily_reward"), offer, l)));
    // The offer object passed in reaches the server under the incentive's `x_data`.
    assertEquals("wall", lastCall("VirtualGoods.prepareIncentive").getJSONObject("incentive")
        .getJSONObject("x_data").getString("offer"));
    succeeded(request(l -> economy.applyIncentive(item("daily_reward"), offer, l)));
    assertEquals(550, economy.getVirtualBalance("coins"));
    // A second apply of the same incentive fails, and the next line shows that it leaves the
    // balance at 550.
    assertEquals(EconomyErrorCode.ApplyIncentiveError,
        request(l -> economy.applyIncentive(item("daily_reward"), offer, l)).error);
    assertEquals(550, economy.getVirtualBalance("coins"));
  }

  @Test
  public void customAttributesAreStoredAndFetched() throws Exception {
    EconomyKit.initialize(wonka, heard);
    started("tia");

    Answer one = new Answer();
    economy.storeCustomAttribute("profile", "color", "red", one);
    // Storing returns a map from group name to that group's key/value pairs, here one group with
    // one pair.
    assertEquals(Collections.singletonMap("profile", Collections.singletonMap("color", "red")), one.await());
    Map<String, String> settings = new HashMap<String, String>();
    settings.put("sound", "on");
    settings.put("music", "off");
    Answer several = new Answer();
    economy.storeCustomAttributes("settings", settings, several);
    // The reply to a group store carries the whole stored map under the group's name.
    assertEquals(settings, several.<Map<String, Map<String, String>>>await().get("settings"));

    Answer all = new Answer();
    economy.fetchAllCustomAttributes(all);
    Map<String, Map<String, String>> fetched = all.await();
    // Fetching all attributes returns both groups stored above.
    assertEquals(settings, fetched.get("settings"));
    assertEquals("red", fetched.get("profile").get("color"));
    Answer some = new Answer();
    economy.fetchCustomAttributes("settings", some);
    // Fetching by group name returns only that group.
    assertEquals(Collections.singletonMap("settings", settings), some.await());
  }

  @Test
  public void countersReachTheServerOnce() throws Exception {
    EconomyKit.initialize(wonka, heard);
    started("uma");
    // The program's counter sender runs every three minutes; this one is run by hand.
    PeriodicCounterSender sender = new PeriodicCounterSender();
    // The sender is started by hand, and `taskToRun` is called directly instead of waiting three
    // minutes.
    sender.start();
    try {
      economy.incrementCounter("spins", 3);
      economy.incrementCounter("spins", 2);
      // This counter is given an explicit date, so it is filed under that day and not today.
      economy.incrementCounter("wins", 1, com.meldelix.sdk.economy.util.DateUtils.dateFromISO8601("2016-05-04T12:00:00Z"));
      sender.taskToRun();
      // An empty in-memory counter cache is the sign that the pending counters were sent.
      await("counters sent", () -> LocalStorage.getInstance().getInMemoryCache().getCountersCollection().isEmpty());
      economy.incrementCounter("spins", 4);
      sender.taskToRun();
      await("counters sent again", () -> LocalStorage.getInstance().getInMemoryCache().getCountersCollection().isEmpty());
      // This third run finds the cache empty. The count of two `setPlayerCounters` calls below
      // shows that an empty cache sends nothing.
      sender.taskToRun();
    } finally {
      sender.stop();
    }
    assertEquals(2, calls("VirtualGoods.setPlayerCounters").size());
    Map<String, Map<String, Integer>> counters = EconomyStub.player("uma").counters;
    assertEquals(Collections.singletonMap("wins", 1), counters.get("2016-05-04"));
    // Spins are summed across both sends under today's date: 3 + 2 + 4 = 9. The date is formatted
    // as yyyy-MM-dd in the device's default time zone.
    assertEquals(9, (int) counters.get(new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        .format(new java.util.Date())).get("spins"));
  }

  @Test
  public void trackingEventsAreStoredAndSentByTheEventSender() throws Exception {
    // The interval is set in the stub's game config before initialize, so the client reads it at
    // start-up.
    EconomyStub.catalog().getJSONObject("game_config").put("event_sender_interval", 200);
    EconomyKit.initialize(wonka, heard);
    started("vic");

    PurchaseTrackingEvent event = new PurchaseTrackingEvent(null, PurchaseTrackingEvent.PurchaseEventName.SCREEN_ON,
        null, (String) null, item("coins_small"), 1, null);
    // `addToEventQueue` returns true when it accepts the event.
    assertTrue(EconomyEventManager.getInstance().addToEventQueue(event));
    await("events sent", () -> {
      // `calls` can throw a checked exception, which the lambda turns into a failing assertion.
      try {
        return !calls("VirtualGoods.recordEvents").isEmpty();
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    JSONObject sent = lastCall("VirtualGoods.recordEvents").getJSONArray("events").getJSONObject(0);
    // The sent event keeps the local event's identifier as `event_id`, and the item code goes into
    // `x_data`.
    assertEquals(event.getIdentifier(), sent.getString("event_id"));
    assertEquals("coins_small", sent.getJSONObject("x_data").getString("item_code"));
    // Once the send has gone through, the event is also removed from local storage.
    await("events removed", () -> LocalStorage.getInstance().getEvents().isEmpty());
  }

  @Test
  public void theRealMoneyHistoryComesFromTheServerInBothTransports() throws Exception {
    EconomyKit.initialize(wonka, heard);
    started("wes");
    // The purchase is added only to the stub's player record, so both fetches below must get it
    // from the server.
    EconomyStub.player("wes").purchases.add(new JSONObject("{\"item_code\":\"coins_small\","
        + "\"occurred_at\":\"2016-05-04T12:00:00Z\",\"transaction_identifier\":\"order-7\",\"total_price_amount\":\"0.99\","
        + "\"total_price_currency_code\":\"USD\",\"localized_total_price_amount\":\"0.99\","
        + "\"localized_total_price_currency_code\":\"USD\"}"));

    Answer dapi = new Answer();
    economy.fetchRealMoneyPurchaseHistory(dapi);
    // This first fetch uses the client's default transport.
    List<RealMoneyPurchase> purchases = dapi.await();
    assertEquals("order-7", purchases.get(0).getTransactionIdentifier());
    assertEquals(0.99, purchases.get(0).getItemPrice().getPriceAsDouble(), 0);

    // These settings switch to the direct HTTP transport aimed at the stub's economy path.
    // Developer mode is turned on only after the device id is set.
    economy.setUseTestEnvironment(EconomyManager.TestEnvironment.STAGING_HTTP_DIRECT);
    economy.setOverrideApiUrl(StubServer.get().url() + EconomyStub.PATH);
    // The REST transport sends the device id as a header; curl takes no empty one.
    Settings.Secure.putString(wonka.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    economy.setUseDeveloperMode(true);
    Answer rest = new Answer();
    economy.fetchRealMoneyPurchaseHistory(rest);
    assertEquals("coins_small", rest.<List<RealMoneyPurchase>>await().get(0).getItemCode());
    // The REST fetch must reach the stub's `account` path and carry the `me_env` header set to
    // `test`.
    StubServer.Request sent = StubServer.get().requests(EconomyStub.PATH + "account").get(0);
    assertEquals("/economy/account", sent.path);
    assertEquals("test", sent.header("me_env"));
  }
}
