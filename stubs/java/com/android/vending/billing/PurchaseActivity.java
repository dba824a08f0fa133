// Stand-in for the Play Store's purchase screen (not rebuilt), opened through the buy intent of
// the stand-in InAppBillingService. It answers at once: cancelled, as a flow nobody paid for,
// unless a test's own call (InAppBillingService.addPurchase) paid for the SKU.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
  private static final int RESULT_USER_CANCELED = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String[] purchase = InAppBillingService.findPurchase("productId", getIntent().getStringExtra("sku"));
    Intent result = new Intent();
    if (purchase == null) {
      result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
      setResult(RESULT_CANCELED, result);
    } else {
      result.putExtra("RESPONSE_CODE", InAppBillingService.RESULT_OK);
      result.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
      result.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
      setResult(RESULT_OK, result);
    }
    finish();
  }
}
