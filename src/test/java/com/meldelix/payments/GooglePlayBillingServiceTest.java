/*
 * Robolectric tests that drive GooglePlayBillingService against the installed Play Store billing
 * service and check what it reports to the engine. Each report is caught as a line in EngineLog,
 * and result() turns its argument into JSON. Purchases are placed in InAppBillingService before
 * the call that should find them, and are cleared after every test. Purchase flows go through the
 * shadowed activity: the service starts the store's screen, the test builds PurchaseActivity from
 * that intent and feeds its result back through Wonka's onActivityResult.
 */
package com.meldelix.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.meldelix.EngineLog;
import com.meldelix.PlayStore;
import com.meldelix.wonka.Wonka;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingServiceTest {
  /**
   * Prefix of the engine line for purchase, restore and consume results; engine.await matches
   * lines against it.
   */
  private static final String PURCHASE = "GooglePlayBillingService.nativeOnPurchaseCallback(1, ";
  /** Purchase data signed by nobody: no key can verify it. */
  private static final String UNSIGNED = "{\"productId\":\"coins_100\",\"purchaseToken\":\"token-1\"}";
  /**
   * Paired with UNSIGNED in addPurchase; no key can verify the pair, so every purchase built from
   * them is refused.
   */
  private static final String SIGNATURE = "c2lnbmF0dXJl";

  /**
   * The launched activity; buy() reads its shadow for the purchase request and hands the result
   * back to it.
   */
  private Wonka wonka;
  private EngineLog engine;

  @Before
  public void launch() {
    wonka = Robolectric.buildActivity(Wonka.class).setup().get();
    // A new log per test; await returns null when no matching line arrives in time, as the restore
    // test relies on.
    engine = new EngineLog();
  }

  @After
  public void clearPurchases() {
    // Purchases added by one test would otherwise still be owned in the next.
    InAppBillingService.clearPurchases();
  }

  /** Created and bound as the engine does it, with no key of its own. */
  private GooglePlayBillingService bind() {
    GooglePlayBillingService billing = new GooglePlayBillingService("", 1);
    // Binding only succeeds once PlayStore.install() has run; the first test shows it failing
    // without it.
    assertTrue(billing.bindService());
    // Runs the queued main-looper work, so the service connection is delivered before the caller
    // goes on.
    shadowOf(Looper.getMainLooper()).idle();
    return billing;
  }

  private static JSONObject result(String engineLine) throws Exception {
    assertNotNull(engineLine);
    // Keeps the text after the first ", " and drops the last character. For example, "X.cb(1,
    // {\"status\":true})" yields {"status":true}.
    return new JSONObject(engineLine.substring(engineLine.indexOf(", ") + 2, engineLine.length() - 1));
  }

  @Test
  public void bindsToThePlayStoreAndTheEngineHearsTheSetUp() throws Exception {
    // No Play Store is installed yet, so there is nothing to bind to.
    assertFalse(new GooglePlayBillingService("", 1).bindService());

    PlayStore.install();
    bind();
    assertTrue(result(engine.await("GooglePlayBillingService.nativeOnInitializationCallback(1, ", 2000))
        .getBoolean("status"));
  }

  @Test
  public void productQueryReachesTheEngineAsProducts() throws Exception {
    PlayStore.install();
    JSONArray skus = new JSONArray();
    // Twenty skus, coins_0 to coins_19, and all twenty must come back in order.
    for (int i = 0; i < 20; i++) {
      skus.put("coins_" + i);
    }
    bind().getItemSkus(skus.toString());

    JSONObject answer = result(engine.await("GooglePlayBillingService.nativeOnGetProductsCallback(1, ", 5000));
    assertTrue(answer.getBoolean("status"));
    JSONArray products = answer.getJSONArray("products");
    assertEquals(20, products.length());
    assertEquals("coins_19", products.getJSONObject(19).getString("productId"));
  }

  @Test
  public void restoringFindsNoneAndRefusesAnUnsignedPurchase() throws Exception {
    PlayStore.install();
    GooglePlayBillingService billing = bind();
    billing.getPurchases(null);
    // With nothing owned, restoring reports no purchase at all within a second.
    assertNull(engine.await(PURCHASE, 1000));

    InAppBillingService.addPurchase(UNSIGNED, SIGNATURE);
    billing.getPurchases(null);
    JSONObject refused = result(engine.await(PURCHASE, 5000));
    assertFalse(refused.getBoolean("status"));
    // The refusal of an unverifiable purchase carries errorCode 10004, here and in the purchase
    // flow.
    assertEquals(10004, refused.getInt("errorCode"));
  }

  @Test
  public void purchaseComesBackThroughOnActivityResultUnpaid() throws Exception {
    PlayStore.install();
    GooglePlayBillingService billing = bind();

    JSONObject unpaid = buy(billing, "coins_100");
    assertTrue(unpaid.getBoolean("status"));
    // The unpaid store screen answers RESULT_CANCELED, yet the engine still gets status true and
    // RESPONSE_CODE 1.
    assertEquals(Activity.RESULT_CANCELED, unpaid.getInt("RESULT_CODE"));
    assertEquals(1, unpaid.getInt("RESPONSE_CODE"));

    InAppBillingService.addPurchase(UNSIGNED, SIGNATURE);
    JSONObject refused = buy(billing, "coins_100");
    // Once a purchase is owned the screen answers RESULT_OK, and the signature check then refuses
    // it.
    assertEquals(Activity.RESULT_OK, refused.getInt("RESULT_CODE"));
    assertFalse(refused.getBoolean("status"));
    assertEquals(10004, refused.getInt("errorCode"));
  }

  /** Starts a purchase, lets the store's purchase screen answer and hands its result back. */
  private JSONObject buy(GooglePlayBillingService billing, String sku) throws Exception {
    // A local log shadows the field, so the await below reads from this one.
    EngineLog engine = new EngineLog();
    billing.purchase(new JSONObject().put("product_id", sku).put("developer_payload", "dp").toString());
    // The shadow records the IntentSender request that purchase() started, together with its
    // request code.
    ShadowActivity.IntentSenderRequest request = shadowOf(wonka).getLastIntentSenderRequest();
    Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // Runs the store's purchase screen on the intent it was started with, so it sets its own
    // result.
    Activity store = Robolectric.buildActivity(PurchaseActivity.class, screen).setup().get();
    // Returns that result under the original request code, as Android would, which routes it back
    // to the billing service.
    shadowOf(wonka).callOnActivityResult(request.requestCode, shadowOf(store).getResultCode(),
        shadowOf(store).getResultIntent());
    return result(engine.await(PURCHASE, 2000));
  }

  @Test
  public void consumeUsesUpThePurchase() throws Exception {
    IInAppBillingService store = PlayStore.install();
    GooglePlayBillingService billing = bind();
    InAppBillingService.addPurchase(UNSIGNED, SIGNATURE);

    billing.consume("{\"token\":\"token-1\"}");
    // Consumption is asynchronous, so the test polls the store's owned list every 20 ms for up to
    // 5 s until it is empty.
    long end = System.currentTimeMillis() + 5000;
    while (!store.getPurchases(3, wonka.getPackageName(), "inapp", null)
        .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty()) {
      assertTrue("still owned", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }

    // Text that is not JSON is rejected with errorCode 10002.
    billing.consume("no json");
    assertEquals(10002, result(engine.await(PURCHASE, 2000)).getInt("errorCode"));
  }
}
