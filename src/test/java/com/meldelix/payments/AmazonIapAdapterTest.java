/*
 * Robolectric tests of the Amazon in-app purchase adapter covering product data, failed purchases
 * and purchase updates reported to the engine. The adapter answers through fetchProductsCallback
 * and purchaseCallback lines tagged with its id, 2 here, whose second argument is a JSON object.
 * PurchasingService holds the purchases the adapter can see and is emptied after each test.
 */
package com.meldelix.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.meldelix.EngineLog;
import com.meldelix.payments.iap.AmazonIapAdapter;
import com.meldelix.wonka.Wonka;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonIapAdapterTest {
  /**
   * Both prefixes include the adapter id, so only lines from this adapter match.
   */
  private static final String PRODUCTS = "AmazonIapAdapter.fetchProductsCallback(2, ";
  private static final String PURCHASE = "AmazonIapAdapter.purchaseCallback(2, ";

  private EngineLog engine;
  private AmazonIapAdapter adapter;

  @Before
  public void launch() {
    Robolectric.buildActivity(Wonka.class).setup();
    engine = new EngineLog();
    // As the engine creates it.
    adapter = new AmazonIapAdapter(2);
  }

  @After
  public void clearPurchases() {
    PurchasingService.clearPurchases();
  }

  /** The JSON the engine was handed last through the callback. */
  private JSONObject last(String callback) throws Exception {
    // Callbacks arrive through the main looper, so it is idled before the log is read; the loop
    // keeps the last matching line.
    shadowOf(Looper.getMainLooper()).idle();
    String line = null;
    for (String l : engine.lines()) {
      if (l.contains(callback)) {
        line = l;
      }
    }
    assertNotNull(callback, line);
    // The JSON is everything from after the first comma-space up to the closing parenthesis: for
    // "purchaseCallback(2, {"status":false})" it is {"status":false}.
    return new JSONObject(line.substring(line.indexOf(", ") + 2, line.length() - 1));
  }

  @Test
  public void productDataReachesTheEngine() throws Exception {
    adapter.fetchProducts("{\"products\":[\"gems_10\"]}");
    JSONObject answer = last(PRODUCTS);
    assertTrue(answer.getBoolean("status"));
    JSONObject product = answer.getJSONArray("products").getJSONObject(0);
    assertEquals("gems_10", product.getString("product_identifier"));
    assertEquals("CONSUMABLE", product.getString("product_type"));

    // A request that names no products answers with status false.
    adapter.fetchProducts("{}");
    assertFalse(last(PRODUCTS).getBoolean("status"));
  }

  @Test
  public void purchaseFailsUnpaid() throws Exception {
    adapter.purchase("gems_10");
    JSONObject answer = last(PURCHASE);
    assertFalse(answer.getBoolean("status"));
    // With no purchase in PurchasingService the buy fails, and the message names the response and
    // its FAILED status.
    assertEquals("onPurchaseResponse failed: FAILED", answer.getString("errorMessage"));
  }

  @Test
  public void purchaseUpdatesReportAReceiptUntilItIsFulfilled() throws Exception {
    adapter.getPurchases();
    shadowOf(Looper.getMainLooper()).idle();
    // Before any purchase is added, getPurchases reports nothing.
    assertFalse(engine.has(PURCHASE));

    PurchasingService.addPurchase("gems_10", "receipt-1");
    adapter.getPurchases();
    JSONObject receipt = last(PURCHASE);
    assertTrue(receipt.getBoolean("status"));
    assertEquals("receipt-1", receipt.getString("receipt_id"));
    assertEquals("gems_10", receipt.getString("product_id"));
    // The purchase date is written in UTC to the second, in the form yyyy-MM-ddTHH:mm:ssZ.
    assertTrue(receipt.getString("purchase_date").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));

    // Once the receipt is consumed, a fresh log shows that a later getPurchases no longer reports
    // it.
    adapter.consume("receipt-1");
    engine = new EngineLog();
    adapter.getPurchases();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(engine.has(PURCHASE));
  }
}
