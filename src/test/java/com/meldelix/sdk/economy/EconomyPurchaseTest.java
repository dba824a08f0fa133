/*
 * Real-money purchase tests for the Google Play, Amazon and 360 store fronts, run on a launched
 * Wonka with the economy set up for one store and a user started. Each test pays or not through
 * the billing classes' static purchase lists, and drives the store screens on the main looper. It
 * then checks what the game's listener heard, which requests reached the stub server, and local
 * transaction state. Outcomes arrive asynchronously, so Heard queues listener calls as lines and
 * await() keeps idling the main looper until a check yields a value. Google Play starts are also
 * awaited through the store front's log output.
 */
package com.meldelix.sdk.economy;

import static com.meldelix.sdk.economy.EconomyKit.calls;
import static com.meldelix.sdk.economy.EconomyKit.lastCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.meldelix.PlayStore;
import com.meldelix.game.ConfigManager;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.stubserver.EconomyStub;
import com.meldelix.stubserver.StubServer;
import com.meldelix.wonka.Wonka;
import com.qihoopay.insdk.matrix.Matrix;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Real-money purchases through the three store fronts, from the started program, against the
 * billing stand-ins (unpaid unless a test pays) and the economy stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class EconomyPurchaseTest {
  /**
   * Store sku of the catalog item coins_small; listener lines and server params name the purchase
   * by it.
   */
  private static final String COINS_SKU = "com.meldelix.wonka.coins_small";
  /** Play purchase data signed by nobody: no key can verify it. */
  private static final String UNSIGNED = "{\"orderId\":\"order-1\",\"productId\":\"" + COINS_SKU
      + "\",\"purchaseToken\":\"token-1\",\"developerPayload\":\"dp\"}";

  private Wonka wonka;
  private EconomyManager economy;
  private Heard heard;

  @Before
  public void launch() {
    // The kit's launch also clears the stub server's requests and resets its catalog and players.
    wonka = EconomyKit.launch();
    economy = EconomyManager.getSharedManager();
    heard = new Heard();
  }

  @After
  public void tearDown() {
    EconomyKit.close();
    // Logging was enabled by start() and is switched off here so it does not carry over.
    economy.disableLogging();
    // Both billing classes hold purchases statically, so each test's purchases are dropped here.
    InAppBillingService.clearPurchases();
    PurchasingService.clearPurchases();
  }

  /** Sets the economy up for the store as its caller does and starts a user. */
  private void start(EconomyManager.InstallationSource store, String user) {
    economy.enableLogging();
    economy.initialize(wonka, heard, ConfigManager.appConfig.BundleVersion,
        Integer.parseInt(ConfigManager.appConfig.MeldelixAppId), Integer.parseInt(ConfigManager.appConfig.MecoSkuId),
        store, ConfigManager.appConfig.EconomyReceiptKey);
    economy.setOverrideApiUrl(StubServer.get().url() + EconomyStub.PATH);
    // A queue-backed listener, taken through await so the main looper keeps running while start-up
    // completes.
    StartupResult result = new StartupResult();
    economy.startup(Economy.Snid.ANONYMOUS, user, "token-" + user, "zid-" + user, null, 600000, 1800000, result);
    assertEquals("success", result.take());
    // Runs any main-looper work that start-up queued after its success.
    idleMain();
  }

  /**
   * The Play Store on the device and the app's key meta-data present but holding no key, so that
   * billing starts and no purchase can pass the signature check. Returns once the start's billing
   * work (re-delivering owned purchases, fetching prices) is over: one billing call runs at a time.
   */
  private void startGoogle(String user) {
    PlayStore.install();
    // Written into the installed package's metadata before start(), which is where the economy is
    // set up.
    shadowOf(wonka.getPackageManager()).getInternalMutablePackageInfo(wonka.getPackageName())
        .applicationInfo.metaData.putString("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY", "");
    start(EconomyManager.InstallationSource.GOOGLE_PLAY_STORE, user);
    // The billing start ends with reattempted purchases completed and either the sku fetch or its
    // refusal because another billing operation is running; either form counts.
    await(() -> googleLog("Reattempt purchases completed")
        && (googleLog("Fetch Sku: " + COINS_SKU) || googleLog("another billing operation is in progress")));
  }

  private static boolean googleLog(String text) {
    // Scans every captured log line for the tag and matches by substring.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GooglePlayStoreFront")) {
      if (item.msg.contains(text)) {
        return true;
      }
    }
    return false;
  }

  private Item coins() {
    return economy.getCatalog().getItemByCode("coins_small");
  }

  /** Lets the Play Store's purchase screen answer the flow the economy started, as Android does. */
  private void answerPurchaseScreen() {
    // Idles the main looper until the purchase flow has started the store's screen.
    Intent screen = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    ShadowActivity.IntentSenderRequest request = shadowOf(wonka).getLastIntentSenderRequest();
    // The flow must have been started with the economy's own request code for the result to reach
    // it.
    assertEquals(economy.getActivityRequestCode(), request.requestCode);
    Activity store = Robolectric.buildActivity(PurchaseActivity.class, screen).setup().get();
    // Hands the screen's result back to Wonka, as Android would when the screen finishes.
    shadowOf(wonka).callOnActivityResult(request.requestCode, shadowOf(store).getResultCode(),
        shadowOf(store).getResultIntent());
  }

  @Test
  public void googlePlayPurchaseIsScreenedAndStartedAndTheUnpaidStoreCancels() throws Exception {
    startGoogle("gail");
    Map<String, String> props = new HashMap<>();
    props.put("promo", "spring");
    // The props travel with the purchase; the first line heard shows the unpaid store cancelling.
    economy.purchase(coins(), wonka, props);
    answerPurchaseScreen();
    assertEquals("cancel " + COINS_SKU, heard.take());
    // Even a cancelled purchase was screened with the server first, naming the store sku.
    assertEquals(COINS_SKU, lastCall("InAppPurchase.screen").getJSONObject("purchase").getString("processor_sku"));

    // A purchase the test pays for, without a valid signature, is refused before the server.
    InAppBillingService.addPurchase(UNSIGNED, "c2lnbmF0dXJl");
    economy.purchase(coins(), wonka, props);
    answerPurchaseScreen();
    // Error lines read "error <sku> <code>"; here the listener gets UnknownError.
    assertEquals("error " + COINS_SKU + " UnknownError", heard.take());
    // The refusal happens on the device, so no handle call was ever sent.
    assertFalse(called("InAppPurchase.handle"));

    // The periodic sender reports the failed purchase, with its error, to the server.
    economy.setTransactionSenderDelay(200);
    JSONObject failed = await(() -> {
      for (JSONObject call : calls("InAppPurchase.recordFailure")) {
        // Only a recordFailure call for this sku counts; returning null keeps await polling.
        if (COINS_SKU.equals(call.getJSONObject("purchase").optString("processor_sku"))) {
          return call.getJSONObject("purchase");
        }
      }
      return null;
    });
    // The first recorded error entry begins with -1003.
    assertTrue(failed.getJSONArray("errors").getString(0).startsWith("-1003"));
  }

  @Test
  public void amazonPurchaseUnpaidFails() throws Exception {
    start(EconomyManager.InstallationSource.AMAZON_APP_STORE, "amos");
    economy.purchase(coins(), wonka, null);
    // A failed Amazon purchase carries no receipt, so the store front cannot name the sku.
    assertEquals("error UNKNOWN InvalidItemSKU", heard.take());
    // Amazon purchases are also screened by the server before the store is asked.
    assertTrue(called("InAppPurchase.screen"));
    assertFalse(called("InAppPurchase.handle"));
  }

  @Test
  public void aPaidPurchaseIsHandledByTheServerAndFinishedByItsTransactionId() throws Exception {
    JSONObject item = EconomyStub.catalog().getJSONArray("original_items").getJSONObject(0);
    // Item 0 of the catalog gets a localized EUR price before start(), which loads the catalog.
    item.put("localized_unit_price_currency_code", "EUR").put("localized_unit_price_amount", "0.89");
    start(EconomyManager.InstallationSource.AMAZON_APP_STORE, "fay");
    // An owned Amazon purchase; its receipt id comes back to the server as receipt_signature.
    PurchasingService.addPurchase(COINS_SKU, "receipt-1");
    economy.purchase(coins(), wonka, null);
    String handled = heard.take();
    assertTrue(handled, handled.startsWith("handle "));
    // The listener line is "handle <transaction id>", so the id is what follows that prefix.
    String transactionId = handled.substring("handle ".length());
    JSONObject handle = lastCall("InAppPurchase.handle").getJSONObject("purchase");
    assertEquals(transactionId, handle.getString("transaction_identifier"));
    assertEquals("receipt-1", handle.getString("receipt_signature"));
    // The item's own price and the local one, each with its currency; the time in ISO 8601.
    assertEquals("USD", handle.getString("unit_price_currency_code"));
    assertEquals(0.99, handle.getDouble("unit_price_amount"), 1e-9);
    assertEquals("EUR", handle.getString("localized_unit_price_currency_code"));
    assertEquals(0.89, handle.getDouble("localized_unit_price_amount"), 1e-9);
    assertTrue(handle.getString("occurred_at"), handle.getString("occurred_at")
        .matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
    // The server's handling credits 1500 coins and leaves the record PROCESSED until the game
    // finishes it.
    assertEquals(1500, economy.getVirtualBalance("coins"));
    assertEquals(TransactionRecord.Status.PROCESSED, status(transactionId));
    // The server lists it in the history, with the totals paid.
    EconomyKit.Answer history = new EconomyKit.Answer();
    economy.fetchRealMoneyPurchaseHistory(history);
    RealMoneyPurchase listed = history.<List<RealMoneyPurchase>>await().get(0);
    assertEquals(transactionId, listed.getTransactionIdentifier());
    assertEquals("coins_small", listed.getItemCode());
    assertEquals(0.99, listed.getItemPrice().getPriceAsDouble(), 1e-9);
    assertEquals("EUR", listed.getItemLocalizedPrice().getCurrencyCode());

    // finishPurchase tells the listener at once; the finish call to the server and the RECONCILED
    // status follow asynchronously, so both are awaited.
    economy.finishPurchase(transactionId);
    assertEquals("finished " + transactionId, heard.take());
    await(() -> called("InAppPurchase.finish"));
    assertEquals(transactionId, lastCall("InAppPurchase.finish").getJSONObject("purchase").getString("transaction_identifier"));
    await(() -> status(transactionId) == TransactionRecord.Status.RECONCILED);
  }

  @Test
  public void qihooPurchaseUnpaidCancelsAndAFailedPaymentIsAnError() throws Exception {
    start(EconomyManager.InstallationSource.CN_360, "qiu");
    Map<String, String> props = new HashMap<>();
    // Each key gets its own value, for example "accessToken-1".
    for (String key : new String[] {"accessToken", "qihooUserId", "appKey", "privateKey", "appName"}) {
      props.put(key, key + "-1");
    }
    economy.purchase(coins(), wonka, props);
    // With no result set on Matrix, the 360 store front cancels.
    assertEquals("cancel " + COINS_SKU, heard.take());
    assertTrue(called("InAppPurchase.screen"));

    // The next 360 payment answers with an error body, which the listener hears as
    // ServerCommunicationError.
    Matrix.setNextResult("{\"error_code\":1,\"error_msg\":\"declined\"}");
    economy.purchase(coins(), wonka, props);
    assertEquals("error " + COINS_SKU + " ServerCommunicationError", heard.take());
  }

  @Test
  public void storePricesReplaceCatalogPrices() throws Exception {
    start(EconomyManager.InstallationSource.AMAZON_APP_STORE, "pam");
    // On Amazon the display price is there right after start-up.
    assertEquals("$0.99", coins().getLocalizedPrice().getDisplayPrice());
    // Closes the first start so the Google Play start below sets the economy up afresh.
    economy.close();

    startGoogle("pia");
    GenericResult fetched = new GenericResult();
    economy.fetchCatalog(fetched);
    assertEquals("success", fetched.take());
    // On Google Play the price is only replaced after the catalog fetch, asynchronously, so it is
    // awaited.
    await(() -> "$0.99".equals(coins().getLocalizedPrice().getDisplayPrice()));
  }

  @Test
  public void restoreFindsNothingUnpaidAndSaysSoAndRestoresAPaidReceipt() throws Exception {
    start(EconomyManager.InstallationSource.AMAZON_APP_STORE, "rey");
    economy.restoreNonConsumablePurchases();
    // With nothing owned, restoring only reports that it started and sends nothing to handle.
    assertEquals("restore initiated", heard.take());
    assertFalse(called("InAppPurchase.handle"));

    PurchasingService.addPurchase(COINS_SKU, "receipt-2");
    economy.restoreNonConsumablePurchases();
    String first = heard.take();
    String second = heard.take();
    // The two lines may arrive in either order, so both are checked together.
    assertTrue(first + ", " + second, (first + second).contains("restore initiated")
        && (first.startsWith("handle ") || second.startsWith("handle ")));
  }

  private static TransactionRecord.Status status(String transactionId) {
    // Reads the record from the local transaction store, not from the server.
    return LocalStorage.getInstance().getTransactionRecord(transactionId).getStatus();
  }

  private static void idleMain() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles the main looper until the check gives a value (true or non-null), at most 20 s. */
  private static <T> T await(Check<T> check) {
    long end = System.currentTimeMillis() + 20000;
    try {
      while (true) {
        idleMain();
        T value = check.get();
        if (value != null && !Boolean.FALSE.equals(value)) {
          return value;
        }
        // A timeout is an AssertionError, which is not an Exception, so it passes the catch below
        // unwrapped.
        assertTrue("timed out", System.currentTimeMillis() < end);
        Thread.sleep(20);
      }
    } catch (Exception e) {
      // Checked exceptions from a check, and interrupts from sleeping, become test failures.
      throw new AssertionError(e);
    }
  }

  /**
   * Like a Supplier, but get may throw checked exceptions, as calls() does.
   */
  private interface Check<T> {
    T get() throws Exception;
  }

  private static boolean called(String method) throws Exception {
    return !calls(method).isEmpty();
  }

  /** What the game's listener hears, one line per call, taken in order while the main looper runs. */
  private static class Heard extends EconomyKit.Listener {
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    String take() {
      // poll returns null while the queue is empty, so await keeps running the main looper until a
      // line comes and returns the oldest one.
      return await(lines::poll);
    }

    @Override public void onPurchaseError(String sku, EconomyErrorCode code, String message) { lines.add("error " + sku + " " + code); }
    @Override public void onPurchaseCancel(String sku, Map<String, String> receipt) { lines.add("cancel " + sku); }
    @Override public boolean handlePurchase(RealMoneyPurchase purchase, String digest, Map<String, String> receipt) {
      // Answers false after noting the transaction id, which the paid-purchase test extracts.
      lines.add("handle " + purchase.getTransactionIdentifier());
      return false;
    }
    @Override public void onPurchaseFinished(RealMoneyPurchase purchase) { lines.add("finished " + purchase.getTransactionIdentifier()); }
    @Override public void onRestoreNonConsumablePurchasesInitiated() { lines.add("restore initiated"); }
    @Override public void onRestoreNonConsumablePurchasesError(EconomyErrorCode code, String message) { lines.add("restore error " + code); }
    @Override public void onPurchaseSuccessPendingGrant(String sku, Map<String, String> receipt) { lines.add("pending " + sku); }
    @Override public void onPurchaseWarning(String sku, Map<String, String> receipt) { lines.add("warning " + sku); }
  }

  private static class StartupResult implements StartupListener {
    private final BlockingQueue<String> result = new LinkedBlockingQueue<>();

    String take() {
      return await(result::poll);
    }

    @Override public void onSuccess() { result.add("success"); }
    /**
     * Failures are queued as "failed <code>", so a comparison with "success" shows the code.
     */
    @Override public void onError(EconomyErrorCode errorCode, String message) { result.add("failed " + errorCode); }
  }

  /**
   * Reuses the same queue and take() for generic requests, such as the catalog fetch.
   */
  private static class GenericResult extends StartupResult implements GenericRequestListener {
  }
}
