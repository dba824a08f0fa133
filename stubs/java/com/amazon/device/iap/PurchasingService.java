// Stand-in for Amazon's in-app purchasing service (not rebuilt). It answers unpaid, on the main
// thread to the listener registered last: each queried SKU is a plain consumable product priced
// $0.99, a purchase fails and there are no receipts. Only a test's own call (addPurchase) gives the
// account a receipt.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class PurchasingService {
  public static final boolean IS_SANDBOX_MODE = true;

  private static final UserData USER = new UserData("stand-in-user", "US");
  /** Receipts the account holds until they are fulfilled. */
  private static final List<Receipt> receipts = new ArrayList<>();
  private static PurchasingListener listener;

  private PurchasingService() {
  }

  /**
   * Test hook: the account has paid for the SKU. A purchase of it succeeds with this receipt, and
   * purchase updates report it until it is fulfilled.
   */
  public static synchronized void addPurchase(String sku, String receiptId) {
    receipts.add(new Receipt(receiptId, sku, ProductType.CONSUMABLE, new Date()));
  }

  /** Test hook: the account holds no receipts again. */
  public static synchronized void clearPurchases() {
    receipts.clear();
  }

  /**
   * The context is ignored here.
   */
  public static void registerListener(Context context, PurchasingListener purchasingListener) {
    listener = purchasingListener;
  }

  public static RequestId getProductData(Set<String> skus) {
    RequestId requestId = new RequestId();
    Map<String, Product> products = new HashMap<>();
    for (String sku : skus) {
      // Any SKU is found, at a fixed price; none is unavailable.
      products.put(sku, new Product(sku, ProductType.CONSUMABLE, sku, null, "$0.99", null));
    }
    ProductDataResponse response = new ProductDataResponse(requestId,
        ProductDataResponse.RequestStatus.SUCCESSFUL, products, new HashSet<String>());
    answer(l -> l.onProductDataResponse(response));
    return requestId;
  }

  public static synchronized RequestId purchase(String sku) {
    RequestId requestId = new RequestId();
    Receipt paid = null;
    for (Receipt receipt : receipts) {
      if (paid == null && receipt.getSku().equals(sku)) {
        paid = receipt;
      }
    }
    PurchaseResponse response = new PurchaseResponse(requestId, paid != null
        ? PurchaseResponse.RequestStatus.SUCCESSFUL : PurchaseResponse.RequestStatus.FAILED, paid, USER);
    answer(l -> l.onPurchaseResponse(response));
    return requestId;
  }

  /**
   * reset is ignored: every held receipt comes back, in one page.
   */
  public static synchronized RequestId getPurchaseUpdates(boolean reset) {
    RequestId requestId = new RequestId();
    PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId,
        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<>(receipts), USER, false);
    answer(l -> l.onPurchaseUpdatesResponse(response));
    return requestId;
  }

  /**
   * result is ignored: the receipt is removed even when not FULFILLED.
   */
  public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
    receipts.removeIf(receipt -> receipt.getReceiptId().equals(receiptId));
  }

  private static void answer(Consumer<PurchasingListener> delivery) {
    new Handler(Looper.getMainLooper()).post(() -> {
      PurchasingListener current = listener;
      if (current != null) {
        delivery.accept(current);
      }
    });
  }
}
