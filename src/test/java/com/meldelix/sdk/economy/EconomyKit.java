/*
 * Shared helpers for the economy tests. They launch Wonka with the stub server's state reset, set
 * up EconomyManager's shared instance with the app's config, and point its API at the stub server
 * path. Start-ups and requests hand a Result to the economy and block on its latch for up to 20 s.
 * calls() reads back what the server received by decoding each request's payload form field. Case
 * gives a test class a fresh launch per test and closes the shared manager afterwards, since the
 * same EconomyManager instance outlives each test.
 */
package com.meldelix.sdk.economy;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.meldelix.game.ConfigManager;
import com.meldelix.sdk.economy.listener.ApplyCouponListener;
import com.meldelix.sdk.economy.listener.CustomAttributesListener;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.listener.RealMoneyPurchaseHistoryListener;
import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.stubserver.EconomyStub;
import com.meldelix.stubserver.StubServer;
import com.meldelix.wonka.Wonka;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * What the economy tests share: the economy set up and started as its caller does, with the
 * app's settings, against the stand-in server; the calls the stand-in received; awaited results.
 */
final class EconomyKit {
  private EconomyKit() {
  }

  /** Launches the program, with the stand-in's catalog and players as they start and no requests. */
  static Wonka launch() {
    // Requests are cleared before the launch, so calls() only sees traffic from this test onwards.
    StubServer.get().clearRequests();
    EconomyStub.reset();
    return Robolectric.buildActivity(Wonka.class).setup().get();
  }

  /** Sets the economy up as its caller does, with the app's settings, pointed at the stand-in. */
  static void initialize(Activity activity, EconomyListener listener) {
    EconomyManager economy = EconomyManager.getSharedManager();
    // The app id and sku id are held as strings in the config and parsed here; a non-numeric value
    // throws NumberFormatException.
    economy.initialize(activity, listener, ConfigManager.appConfig.BundleVersion,
        Integer.parseInt(ConfigManager.appConfig.MeldelixAppId), Integer.parseInt(ConfigManager.appConfig.MecoSkuId),
        EconomyManager.InstallationSource.GOOGLE_PLAY_STORE, ConfigManager.appConfig.EconomyReceiptKey);
    // Set after initialize, so the economy's requests go to the stub server's economy path.
    economy.setOverrideApiUrl(StubServer.get().url() + EconomyStub.PATH);
  }

  /** Clears and closes the economy for the next test. */
  static void close() {
    EconomyManager economy = EconomyManager.getSharedManager();
    // tearDown is only called when initialize has completed; the next two calls run either way.
    if (economy.hasInitialized()) {
      economy.tearDown();
    }
    economy.disallowOfflineAccountCreation();
    economy.onDestroy();
  }

  /** Start-up with ten-minute and half-hour sync intervals. */
  static Result startup(String user) {
    // Token and zid come from the user name: "ann" starts as "token-ann" with zid "zid-ann".
    Result result = new Result();
    EconomyManager.getSharedManager().startup(Economy.Snid.ANONYMOUS, user, "token-" + user, "zid-" + user, null,
        600000, 1800000, result);
    // Blocks until the listener hears success or error, failing after 20 s.
    return result.await();
  }

  static Result started(String user) {
    return succeeded(startup(user));
  }

  static Result succeeded(Result result) {
    // On error, success stays false, and the message carries the error code and text.
    assertTrue("failed: " + result.error + " " + result.message, result.success);
    return result;
  }

  static Result request(Consumer<GenericRequestListener> call) {
    Result result = new Result();
    // The call gets the Result as its listener, so it must pass it to an economy request that
    // answers exactly once.
    call.accept(result);
    return result.await();
  }

  /** The params of every call of this method the stand-in received, oldest first. */
  static List<JSONObject> calls(String method) throws Exception {
    // Requests without a payload= field are skipped. Only the first entry of each batch's calls
    // array is matched against the method.
    List<JSONObject> params = new ArrayList<JSONObject>();
    for (StubServer.Request r : StubServer.get().requests(EconomyStub.PATH)) {
      String body = r.bodyText();
      if (!body.contains("payload=")) {
        continue;
      }
      // "payload=" is 8 characters, so the substring starts just after the field name and runs to
      // the end of the body, which is then URL-decoded as ISO-8859-1.
      String payload = URLDecoder.decode(body.substring(body.indexOf("payload=") + 8), StandardCharsets.ISO_8859_1.name());
      JSONArray sent = new JSONObject(payload).getJSONArray("calls");
      if (sent.getJSONObject(0).getString("method").equals(method)) {
        params.add(sent.getJSONObject(0).getJSONObject("params"));
      }
    }
    return params;
  }

  /** The params of the last call of this method the stand-in received. */
  static JSONObject lastCall(String method) throws Exception {
    List<JSONObject> params = calls(method);
    // Fails the test, rather than throwing IndexOutOfBounds, when no such call was sent.
    assertTrue("no " + method + " call", !params.isEmpty());
    return params.get(params.size() - 1);
  }

  static void await(String what, BooleanSupplier condition) throws InterruptedException {
    // Polls every 25 ms for up to 20 s; unlike the purchase test's await, it does not run the main
    // looper.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("no " + what, System.currentTimeMillis() < end);
      Thread.sleep(25);
    }
  }

  /** A test class's set-up: the program launched for each test, the game's listener hearing, the economy closed after. */
  abstract static class Case {
    /**
     * Field initialisers run for each new test instance that JUnit creates, so every test gets its
     * own launch and listener.
     */
    final Wonka wonka = EconomyKit.launch();
    final EconomyManager economy = EconomyManager.getSharedManager();
    final Heard heard = new Heard();

    @After
    public void tearDown() {
      // Closes the shared manager so the next test can initialise it again.
      close();
    }

    Item item(String code) {
      return economy.getCatalog().getItemByCode(code);
    }

    /** Sets the economy up, starts the other player and then the user; answers the other's zid. */
    String startedAfter(String other, String user) {
      EconomyKit.initialize(wonka, heard);
      started(other);
      String zid = EconomyStub.player(other).zid;
      started(user);
      return zid;
    }
  }

  /** A start-up or request result, awaited. */
  static class Result implements StartupListener, GenericRequestListener {
    /**
     * Counted down once by whichever of onSuccess or onError comes first.
     */
    final CountDownLatch done = new CountDownLatch(1);
    /**
     * Volatile because the economy's callback thread writes these fields and the test thread reads
     * them after the latch.
     */
    volatile boolean success;
    volatile EconomyErrorCode error;
    volatile String message;

    @Override
    public void onSuccess() {
      success = true;
      done.countDown();
    }

    @Override
    public void onError(EconomyErrorCode errorCode, String message) {
      error = errorCode;
      this.message = message;
      done.countDown();
    }

    Result await() {
      try {
        assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
      } catch (InterruptedException e) {
        // An interrupt becomes a test failure, so callers need no throws clause.
        throw new AssertionError(e);
      }
      return this;
    }
  }

  /** A listener's answer, awaited. */
  static class Answer implements ApplyCouponListener, CustomAttributesListener, RealMoneyPurchaseHistoryListener {
    final CountDownLatch done = new CountDownLatch(1);
    volatile Object value;
    volatile EconomyErrorCode error;

    @Override public void onSuccess(TransactionRecord record) { answer(record); }
    @Override public void onSuccess(Map<String, Map<String, String>> attributes) { answer(attributes); }
    @Override public void onSuccess(List<RealMoneyPurchase> purchases) { answer(purchases); }

    @Override
    public void onError(EconomyErrorCode errorCode, String message) {
      error = errorCode;
      done.countDown();
    }

    private void answer(Object answer) {
      value = answer;
      done.countDown();
    }

    /**
     * The caller picks T, for example history.<List<RealMoneyPurchase>>await(); a wrong T only
     * fails where the value is used. On error, value stays null.
     */
    @SuppressWarnings("unchecked")
    <T> T await() throws InterruptedException {
      assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
      return (T) value;
    }
  }

  /** The game's economy listener, keeping what it hears of transactions ("<id> finished") and syncs. */
  static class Heard extends Listener {
    /**
     * Lines such as "t-7 finished" or "t-7 failed <code>", in the order they were heard.
     */
    final BlockingQueue<String> transactions = new LinkedBlockingQueue<String>();
    final AtomicInteger syncs = new AtomicInteger();
    final AtomicInteger fullSyncs = new AtomicInteger();

    @Override public void onTransactionFinished(TransactionRecord record) { transactions.add(record.getTransactionIdentifier() + " finished"); }
    @Override public void onTransactionWarning(TransactionRecord record) { transactions.add(record.getTransactionIdentifier() + " warning"); }
    @Override public void onTransactionFailed(TransactionRecord record, EconomyErrorCode errorCode, String message) {
      transactions.add(record.getTransactionIdentifier() + " failed " + errorCode);
    }
    /**
     * Full and partial syncs are counted separately.
     */
    @Override public void onSync(boolean fullSync) { (fullSync ? fullSyncs : syncs).incrementAndGet(); }

    String next() throws InterruptedException {
      // Waits up to 20 s for the next line and fails when none comes.
      String heard = transactions.poll(20, TimeUnit.SECONDS);
      assertNotNull("no transaction heard of", heard);
      return heard;
    }
  }

  /** The game's economy listener, hearing nothing; tests override what they look at. */
  static class Listener implements EconomyListener {
    @Override public void onSync(boolean fullSync) { }
    @Override public void onSyncFailed(EconomyErrorCode errorCode, String message) { }
    @Override public void onTransactionFailed(TransactionRecord record, EconomyErrorCode errorCode, String message) { }
    @Override public void onTransactionWarning(TransactionRecord record) { }
    @Override public void onTransactionFinished(TransactionRecord record) { }
    @Override public void onRestoreNonConsumablePurchasesError(EconomyErrorCode errorCode, String message) { }
    @Override public void onRestoreNonConsumablePurchasesInitiated() { }
    @Override public void onPurchaseError(String sku, EconomyErrorCode errorCode, String message) { }
    @Override public void onPurchaseSuccessPendingGrant(String sku, Map<String, String> receipt) { }
    @Override public void onPurchaseCancel(String sku, Map<String, String> receipt) { }
    @Override public void onPurchaseWarning(String sku, Map<String, String> receipt) { }
    /**
     * Returns false, like handlePurchase in the purchase test's listener.
     */
    @Override public boolean handlePurchase(RealMoneyPurchase purchase, String digest, Map<String, String> receipt) { return false; }
    @Override public void onPurchaseFinished(RealMoneyPurchase purchase) { }
  }
}
