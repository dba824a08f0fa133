/*
 * Sends virtual transactions from the started program and checks both sides: the local account
 * right after each call and the StubServer player's account once the listener hears the result.
 * The base Case supplies economy, wonka, the heard listener, item and startedAfter. heard.next()
 * returns lines such as an id followed by "finished", "warning" or "failed" and an error code, so
 * tests match on those strings. Batched games wait for the periodic sender, which
 * setTransactionSenderDelay speeds up, and checkpoint start-ups hold commits as incurred until
 * commitIncurredTransactions is called.
 */
package com.meldelix.sdk.economy;

import static com.meldelix.sdk.economy.EconomyKit.calls;
import static com.meldelix.sdk.economy.EconomyKit.lastCall;
import static com.meldelix.sdk.economy.EconomyKit.request;
import static com.meldelix.sdk.economy.EconomyKit.started;
import static com.meldelix.sdk.economy.EconomyKit.succeeded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.economy.EconomyKit.Result;
import com.meldelix.sdk.economy.listener.TransactionHistoryListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.stubserver.EconomyStub;
import com.meldelix.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Virtual transactions from the started program: applied at once, sent to the stand-in server
 * (one by one, or in a batch by the periodic sender), and what the listener hears of them.
 */
@RunWith(RobolectricTestRunner.class)
public class EconomyTransactionTest extends EconomyKit.Case {
  /**
   * Reads the local account: coin and gem balances and the booster count.
   */
  private void assertAccount(long coins, long gems, int boosters) {
    assertEquals(coins, economy.getVirtualBalance("coins"));
    assertEquals(gems, economy.getVirtualBalance("gems"));
    assertEquals(boosters, economy.getQuantityInInventory("booster"));
  }

  /**
   * Reads the server's record of the player: balance index 0 holds coins, index 1 gems.
   */
  private static void assertServerAccount(String user, long coins, long gems, int boosters) {
    EconomyStub.Player player = EconomyStub.player(user);
    assertEquals(Arrays.asList(coins, gems), Arrays.asList(player.balance[0], player.balance[1]));
    assertEquals(boosters, (int) player.inventory.get("booster"));
  }

  /**
   * Uses the start-up overload with one more argument; after it, commits are incurred and carry a
   * checkpoint and track when sent.
   */
  private static Result checkpointStartup(String user) {
    Result result = new Result();
    EconomyManager.getSharedManager().startup(Economy.Snid.ANONYMOUS, user, "token-" + user, "zid-" + user, null,
        600000, 1800000, 0, result);
    return succeeded(result.await());
  }

  @Test
  public void oneShotsApplyAtOnceAndThePeriodicSenderSendsThemInOneBatch() throws Exception {
    EconomyStub.catalog().getJSONObject("game_config").put("batch_virtual_transactions", true);
    // alice is the started player whose account is checked below, and the returned id names friend
    // as the gift's receiver.
    String friend = startedAfter("friend", "alice");

    List<String> ids = Arrays.asList(
        economy.purchaseVirtual(item("booster"), "coins", 2),
        economy.rewardVirtual(item("daily_reward"), 1),
        economy.spendVirtual(item("continue"), 1),
        economy.exchangeVirtual(item("gems_to_coins"), 1),
        economy.purchaseVirtualGift(item("booster"), "coins", 1, Economy.Snid.ANONYMOUS, friend));
    // 500 - 200 + 50 + 200 - 100 coins, 5 - 1 - 1 gems, 2 + 2 boosters
    assertAccount(450, 3, 4);
    // Batched, so the transactions above have not been sent yet.
    assertTrue(calls("VirtualGoods.createTransaction").isEmpty());

    economy.setTransactionSenderDelay(100);
    // The listener's results may come in any order, so the expected lines and the heard lines are
    // compared as sets, reading heard once per id.
    Set<String> finished = new HashSet<String>();
    for (String id : ids) {
      finished.add(id + " finished");
    }
    Set<String> heardOf = new HashSet<String>();
    for (int i = 0; i < ids.size(); i++) {
      heardOf.add(heard.next());
    }
    assertEquals(finished, heardOf);
    // The periodic sender sends all five in one createTransaction call.
    assertEquals(1, calls("VirtualGoods.createTransaction").size());
    assertEquals(5, lastCall("VirtualGoods.createTransaction").getJSONArray("transactions").length());
    assertServerAccount("alice", 450, 3, 4);
    // friend got the gifted booster: 2 + 1 = 3, with coins and gems untouched.
    assertServerAccount("friend", 500, 5, 3);
    assertAccount(450, 3, 4);
  }

  @Test
  public void aManualTransactionAppliesAtOnceAndSpendingMoreThanTheBalanceFails() throws Exception {
    EconomyKit.initialize(wonka, heard);
    started("bob");

    // Worked through: coins 500 - 100 = 400, gems 5 + 10 = 15, boosters 2 + 3 - 1 = 4; the
    // vip_pass is granted for a duration and is not counted by assertAccount.
    String id = economy.beginVirtualTransaction("quest");
    economy.grantVirtualCurrency(id, "gems", 10);
    economy.reduceVirtualCurrency(id, "coins", 100);
    economy.grantGood(id, "booster", 3);
    economy.removeGood(id, "booster", 1);
    economy.grantGoodForDuration(id, "vip_pass", 3600000);
    assertTrue(economy.checkBalance(id));
    economy.commitTransaction(id);
    assertAccount(400, 15, 4);
    assertEquals(id + " finished", heard.next());
    JSONObject sent = lastCall("VirtualGoods.createTransaction").getJSONObject("transaction");
    assertEquals("quest", sent.getString("reason"));
    assertServerAccount("bob", 400, 15, 4);
    // The server's expiry: an hour after the transaction.
    assertEquals(new Date(Instant.parse(sent.getString("occurred_at")).toEpochMilli() + 3600000),
        economy.getInventoryExpiry("vip_pass"));

    String tooMuch = economy.beginVirtualTransaction("overspend");
    // 401 is one more than the 400 coins left, so the balance check fails and the commit is
    // refused.
    economy.reduceVirtualCurrency(tooMuch, "coins", 401);
    assertFalse(economy.checkBalance(tooMuch));
    economy.commitTransaction(tooMuch);
    assertEquals(tooMuch + " failed InsufficientCurrency", heard.next());
    // Five boosters at 100 coins each cost 500, more than the 400 held.
    assertFalse(economy.checkBalance(item("booster"), "coins", 5));
    String purchase = economy.purchaseVirtual(item("booster"), "coins", 5);
    assertEquals(purchase + " failed InsufficientCurrency", heard.next());
    // Neither refusal changed the account or reached the server: only the quest's
    // createTransaction call was made.
    assertAccount(400, 15, 4);
    assertEquals(1, calls("VirtualGoods.createTransaction").size());
  }

  @Test
  public void incurredTransactionsApplyAtOnceAndAreSentWhenCommitted() throws Exception {
    EconomyKit.initialize(wonka, heard);
    checkpointStartup("carl");

    String incurred = economy.beginVirtualTransaction("level");
    economy.grantVirtualCurrency(incurred, "coins", 30);
    // Incurring applies the grant locally without sending it.
    economy.incurTransaction(incurred);
    // Under checkpoint sync a commit incurs too.
    String committed = economy.beginVirtualTransaction("bonus");
    economy.grantVirtualCurrency(committed, "gems", 1);
    economy.commitTransaction(committed);
    // 500 + 30 = 530 coins and 5 + 1 = 6 gems are applied locally, while the server has heard
    // nothing yet.
    assertAccount(530, 6, 2);
    assertTrue(calls("VirtualGoods.createTransaction").isEmpty());

    economy.commitIncurredTransactions();
    assertEquals(new HashSet<String>(Arrays.asList(incurred + " finished", committed + " finished")),
        new HashSet<String>(Arrays.asList(heard.next(), heard.next())));
    JSONObject last = lastCall("VirtualGoods.createTransaction").getJSONObject("transaction");
    // Two transactions were committed, giving checkpoint 2 on track 1.
    assertEquals(2, last.getInt("checkpoint"));
    assertEquals(1, last.getInt("track"));
    assertEquals(2, economy.getLastSyncedCheckpoint());
    assertServerAccount("carl", 530, 6, 2);
  }

  @Test
  public void committedIncurredTransactionsAreSentAgainAfterAStop() throws Exception {
    EconomyKit.initialize(wonka, heard);
    checkpointStartup("lou");

    String incurred = economy.beginVirtualTransaction("level");
    economy.grantVirtualCurrency(incurred, "coins", 30);
    economy.incurTransaction(incurred);
    economy.setOverrideApiUrl(StubServer.get().url() + "/economy-down/");
    // The server is down, so the commit is kept and reported as a warning.
    economy.commitIncurredTransactions();
    assertEquals(incurred + " warning", heard.next());

    // Stored as committed, so a start-up from the stored data alone (as in a new process) sends it.
    economy.stop();
    // Clears the manager's memory so that only the stored data can bring the transaction back.
    EconomyTransactionManager.getInstance().clear();
    economy.setOverrideApiUrl(StubServer.get().url() + EconomyStub.PATH);
    checkpointStartup("lou");
    assertEquals(incurred + " finished", heard.next());
    // The resent grant adds 30 coins on the server: 500 + 30 = 530.
    assertServerAccount("lou", 530, 5, 2);
  }

  @Test
  public void aServerOutageWarnsAndARefusalFailsWithTheServersAccount() throws Exception {
    EconomyKit.initialize(wonka, heard);
    started("dora");

    economy.setOverrideApiUrl(StubServer.get().url() + "/economy-down/");
    // The reward (+50 coins) is applied locally even though the send fails: 500 + 50 = 550.
    String reward = economy.rewardVirtual(item("daily_reward"), 1);
    assertEquals(reward + " warning", heard.next());
    assertAccount(550, 5, 2);

    // Kept through a stop, and sent again by a start-up from the stored data.
    economy.stop();
    economy.setOverrideApiUrl(StubServer.get().url() + EconomyStub.PATH);
    started("dora");
    assertEquals(reward + " finished", heard.next());
    assertServerAccount("dora", 550, 5, 2);

    // Coins spent elsewhere: the server refuses the purchase and its account replaces the local one.
    // Held back until the local account is read, then sent by the periodic sender.
    EconomyStub.player("dora").balance[0] = 50;
    // Pausing the sender lets the local result be read before the send: 550 - 100 = 450 coins and
    // 3 boosters.
    EconomyTransactionManager.getInstance().pauseSendingTransactions();
    String purchase = economy.purchaseVirtual(item("booster"), "coins", 1);
    assertAccount(450, 5, 3);
    EconomyTransactionManager.getInstance().unpauseSendingTransactions();
    economy.setTransactionSenderDelay(100);
    assertEquals(purchase + " failed ServerRejectedRequest", heard.next());
    // The server's account replaces the local one after the failure is reported, so the test polls
    // for it: 50 coins and back to 2 boosters.
    EconomyKit.await("server account", () -> economy.getVirtualBalance("coins") == 50);
    assertAccount(50, 5, 2);
  }

  @Test
  public void aRefusalWithoutTheServersAccountStillFailsTheTransaction() throws Exception {
    EconomyKit.initialize(wonka, heard);
    started("ida");

    // The REST transport with the SDK's own HTTP client; its server refuses with a bare 428.
    StubServer.get().route("/economy-refusing/", r -> StubServer.Reply.text(428, "refused\n"));
    economy.setHttpClientBuilder(null);
    economy.setUseTestEnvironment(EconomyManager.TestEnvironment.STAGING_HTTP_DIRECT);
    economy.setOverrideApiUrl(StubServer.get().url() + "/economy-refusing/");
    String reward = economy.rewardVirtual(item("daily_reward"), 1);
    assertEquals(reward + " failed ServerRejectedRequest", heard.next());
  }

  @Test
  public void aCurrencyAnOfflineAccountStartedWithoutIsStoredWhenGranted() throws Exception {
    EconomyKit.initialize(wonka, heard);
    economy.setOverrideApiUrl(StubServer.get().url() + "/economy-down/");
    // Only coins are granted, so the account starts with no gems entry.
    economy.allowOfflineAccountCreation(Arrays.asList("coins", "gems"),
        new HashMap<String, Long>(Collections.singletonMap("coins", 250L)), new HashMap<String, Integer>());
    started("max");

    String reward = economy.beginVirtualTransaction("quest");
    economy.grantVirtualCurrency(reward, "gems", 3);
    economy.commitTransaction(reward);
    // Stored too, not only held in memory.
    assertEquals(3, economy.getVirtualBalance("gems"));
    // The grant must also reach LocalStorage, not only the balance kept in memory.
    assertEquals(Long.valueOf(3), LocalStorage.getInstance().getBalances().get("gems"));
  }

  @Test
  public void transfersMoveToTheReceiverAndAMigrationSetsTheAccount() throws Exception {
    String gus = startedAfter("gus", "hal");

    // hal is the started player sending to gus: hal goes to 500 - 100 = 400 coins and 2 - 1 = 1
    // booster, and gus to 600 coins and 3 boosters.
    String transfer = economy.beginTransferVirtualTransaction("present", Economy.Snid.ANONYMOUS, gus);
    economy.transferVirtualCurrency(transfer, "coins", 100);
    economy.transferGood(transfer, "booster", 1);
    economy.commitTransaction(transfer);
    assertAccount(400, 5, 1);
    assertEquals(transfer + " finished", heard.next());
    assertServerAccount("hal", 400, 5, 1);
    assertServerAccount("gus", 600, 5, 3);

    Map<String, Long> balances = new HashMap<String, Long>();
    balances.put("coins", 42L);
    // Gems are absent from the map, so the migration sets them to 0.
    economy.setBalancesAndInventory(balances, Collections.singletonMap("booster", 7), null, true);
    assertAccount(42, 0, 7);
    assertTrue(heard.next().endsWith(" finished"));
    assertEquals("__migration", lastCall("VirtualGoods.createTransaction").getJSONObject("transaction").getString("reason"));
    assertServerAccount("hal", 42, 0, 7);
  }

  @Test
  public void checkpointsDiscardLocalOrServerTransactions() throws Exception {
    EconomyKit.initialize(wonka, heard);
    checkpointStartup("kim");

    String discarded = economy.beginVirtualTransaction("level");
    economy.grantVirtualCurrency(discarded, "coins", 30);
    economy.incurTransaction(discarded);
    assertAccount(530, 5, 2);
    Result local = new Result();
    // Undoes the incurred +30 by starting again from checkpoint 0, which is why coins return to
    // 500 and the startup call carries checkpoint 0.
    economy.discardLocalTransactions(0, local);
    succeeded(local.await());
    assertAccount(500, 5, 2);
    assertEquals(0, lastCall("VirtualGoods.getStartupData").getInt("checkpoint"));

    // The server goes back to the last synced checkpoint on a new track; incurred ones follow.
    String kept = economy.beginVirtualTransaction("level");
    economy.grantVirtualCurrency(kept, "gems", 2);
    economy.incurTransaction(kept);
    // The server returns to track 1, checkpoint 0, and the incurred +2 gems is then sent on track
    // 2, giving gems 5 + 2 = 7.
    succeeded(request(economy::discardServerTransactionsAndCommitIncurred));
    JSONObject revert = lastCall("VirtualGoods.revertTransaction").getJSONObject("revertTransaction");
    assertEquals(1, revert.getInt("track"));
    assertEquals(0, revert.getInt("checkpoint"));
    assertEquals(kept + " finished", heard.next());
    assertEquals(2, lastCall("VirtualGoods.createTransaction").getJSONObject("transaction").getInt("track"));
    assertServerAccount("kim", 500, 7, 2);

    // A track the server does not know: the local data can't be trusted any more.
    EconomyStub.player("kim").track = 9;
    assertEquals(EconomyErrorCode.InvalidRevertCheckpointError,
        request(economy::discardServerTransactionsAndCommitIncurred).error);
    assertFalse(economy.hasStarted());
  }

  @Test
  public void localHistoriesHoldOnlyTheirOwnKind() throws Exception {
    // Batched, so the virtual transaction stays on the device.
    EconomyStub.catalog().getJSONObject("game_config").put("batch_virtual_transactions", true);
    EconomyKit.initialize(wonka, heard);
    started("pia");
    String reward = economy.rewardVirtual(item("daily_reward"), 1);
    ((BaseStoreFront) economy.getStoreFront()).createFailedPurchase("order-1", "com.meldelix.wonka.coins_small",
        item("coins_small"), "declined", null);

    List<TransactionRecord> virtual = history(economy::getLocalVirtualTransactionHistory);
    assertEquals(1, virtual.size());
    assertEquals(reward, virtual.get(0).getTransactionIdentifier());
    assertEquals(50, virtual.get(0).getAdjustmentRecords().get(0).getAmount());
    List<TransactionRecord> real = history(economy::getLocalRealTransactionHistory);
    assertEquals(1, real.size());
    assertEquals("order-1", real.get(0).getTransactionIdentifier());
  }

  /**
   * Waits up to 20 seconds for either callback; onError adds nothing and returns an empty list,
   * which the callers' size checks then report.
   */
  private static List<TransactionRecord> history(java.util.function.Consumer<TransactionHistoryListener> call)
      throws InterruptedException {
    final List<TransactionRecord> records = new ArrayList<TransactionRecord>();
    final CountDownLatch done = new CountDownLatch(1);
    call.accept(new TransactionHistoryListener() {
      @Override
      public void onSuccess(List<TransactionRecord> transactions) {
        records.addAll(transactions);
        done.countDown();
      }

      @Override
      public void onError(EconomyErrorCode errorCode, String message) {
        done.countDown();
      }
    });
    assertTrue("no history", done.await(20, TimeUnit.SECONDS));
    return records;
  }
}
