// Stand-in for the Play Store's in-app billing service (not rebuilt): what binding the action
// "com.android.vending.billing.InAppBillingService.BIND" reaches. It answers unpaid: billing is
// supported, each queried SKU has plain details (priced $0.99), nothing is owned and a purchase
// flow ends cancelled. Only a test's own call (addPurchase) gives the account a purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {
  static final int RESULT_OK = 0;
  private static final int RESULT_ITEM_NOT_OWNED = 8;

  /** The account's purchases, each {purchase data JSON, signature}. */
  private static final List<String[]> purchases = new ArrayList<>();

  /**
   * Test hook: the account has paid for this purchase (data JSON with "productId" and
   * "purchaseToken"). A purchase flow for its SKU completes with it; it is owned until consumed.
   */
  public static void addPurchase(String purchaseData, String signature) {
    synchronized (purchases) {
      purchases.add(new String[] {purchaseData, signature});
    }
  }

  /** Test hook: the account owns nothing again. */
  public static void clearPurchases() {
    synchronized (purchases) {
      purchases.clear();
    }
  }

  /** The purchase whose data holds this value under the key, or null. */
  static String[] findPurchase(String key, String value) {
    synchronized (purchases) {
      for (String[] purchase : purchases) {
        if (value != null && value.equals(field(purchase[0], key))) {
          return purchase;
        }
      }
    }
    return null;
  }

  private static String field(String purchaseData, String key) {
    try {
      return new JSONObject(purchaseData).optString(key, null);
    } catch (JSONException e) {
      return null;
    }
  }

  private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
      // Always OK, whatever the version or type.
      return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
      ArrayList<String> details = new ArrayList<>();
      // Every listed SKU gets details at a fixed price.
      for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
        details.add(new JSONObject(Map.of("productId", sku, "type", type, "price", "$0.99")).toString());
      }
      Bundle answer = new Bundle();
      answer.putInt("RESPONSE_CODE", RESULT_OK);
      answer.putStringArrayList("DETAILS_LIST", details);
      return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
        String developerPayload) {
      // developerPayload is ignored and an owned SKU is not refused.
      Intent flow = new Intent(InAppBillingService.this, PurchaseActivity.class).putExtra("sku", sku);
      Bundle answer = new Bundle();
      answer.putInt("RESPONSE_CODE", RESULT_OK);
      answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, flow,
          PendingIntent.FLAG_UPDATE_CURRENT));
      return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
        String continuationToken) {
      // type and continuationToken are ignored; everything comes in one page with no continuation
      // token.
      ArrayList<String> skus = new ArrayList<>();
      ArrayList<String> data = new ArrayList<>();
      ArrayList<String> signatures = new ArrayList<>();
      synchronized (purchases) {
        for (String[] purchase : purchases) {
          skus.add(field(purchase[0], "productId"));
          data.add(purchase[0]);
          signatures.add(purchase[1]);
        }
      }
      Bundle answer = new Bundle();
      answer.putInt("RESPONSE_CODE", RESULT_OK);
      answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
      answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
      answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
      return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
      synchronized (purchases) {
        return purchases.remove(findPurchase("purchaseToken", purchaseToken))
            ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }
}
