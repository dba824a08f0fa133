/*
 * Connects the SDK's storefront layer to the Amazon in-app purchasing service. startup registers
 * one PurchasingListener and asks for prices of the catalog's real-money SKUs. purchase and
 * restoreNonConsumablePurchases start asynchronous requests, and the listener callbacks turn the
 * responses into price updates, purchase records, tracking events and listener notifications. The
 * request id from the latest purchase or restore call is kept in mRequestId, which keys the
 * purchase info saved in LocalStorage and read back when a receipt arrives. startup must run
 * before a purchase so that responses have a listener, and onDestroy clears the listener so that a
 * later startup registers a fresh one.
 */
package com.meldelix.sdk.economy.stores.amazon;

import android.app.Activity;
import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyEventManager;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Amazon implementation of BaseStoreFront.
 */
public class AmazonStoreFront extends BaseStoreFront {
    private static final String LOG_TAG = AmazonStoreFront.class.getSimpleName();
    /**
     * Merged into every purchase's additional properties in processReceipt, so each stored
     * purchase records the store SDK version.
     */
    private static final String AMAZON_SDK_VERSION_KEY = "amazon_sdk_version";
    private static final String AMAZON_SDK_VERSION = "2.0";

    /**
     * Null until startup builds it and null again after onDestroy; startup uses this null check to
     * build and register the listener only once.
     */
    private PurchasingListener purchasingListener;

    private static final String AMAZON_CONFIG_JSON = "amazon_config.json";

    /**
     * Holds only the most recent request id, set by both purchase and
     * restoreNonConsumablePurchases; processReceipt keys its lookups on this field rather than on
     * the response's own id.
     */
    private String mRequestId;
    /**
     * Only assigned here, so every purchase-updates request in this class passes false.
     */
    private boolean reset = false;

    /**
     * Amazon purchases finish through the listener callbacks, not through an activity result, so
     * no request code is claimed and handleActivityResult consumes nothing.
     */
    @Override public int getActivityRequestCode() {
        return -1;
    }

    @Override public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        return false;
    }

    /**
     * synchronized so two threads calling startup at once cannot both see a null listener and
     * register twice.
     */
    @Override public synchronized void startup() {
        if (this.purchasingListener == null) {
            this.loadConfig();

            this.purchasingListener = new PurchasingListener() {
                @Override public void onUserDataResponse(final UserDataResponse userDataResponse) {
                    // A null or unsuccessful user-data response turns billing off; a successful
                    // one leaves the flag as it was.
                    if (userDataResponse == null || userDataResponse.getRequestStatus() != UserDataResponse.RequestStatus.SUCCESSFUL) {
                        AmazonStoreFront.this.mIsBillingSupported = false;
                    }
                }

                @Override public void onProductDataResponse(final ProductDataResponse productDataResponse) {
                    // Builds one sku-to-price entry per returned product and hands the whole map
                    // to LocalStorage in a single call; the prices are the strings the store
                    // returns.
                    if (productDataResponse != null && productDataResponse.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
                        Map<String, String> prices = new HashMap<>();
                        Map<String, Product> data = productDataResponse.getProductData();
                        for (Product product : data.values()) {
                            prices.put(product.getSku(), product.getPrice());
                        }
                        LocalStorage.getInstance().updatePricesFromPaymentProvider(prices);
                    } else {
                        EconomyLog.i(AmazonStoreFront.LOG_TAG, "Amazon returned with no SKUS");
                    }
                }

                @Override public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
                    // A null response is reported as an unknown error with no sku.
                    if(purchaseResponse == null) {
                        onError(null);
                        return;
                    }
                    final RequestId requestId = purchaseResponse.getRequestId();

                    // Compares this response's id with the latest stored request id; on a mismatch
                    // the error is reported, and the status switch below still runs.
                    if (AmazonStoreFront.this.mRequestId == null || requestId == null || !AmazonStoreFront.this.mRequestId.equals(requestId.toString())) {
                        onError(purchaseResponse == null ? null : purchaseResponse.getReceipt());
                    }

                    final Receipt receipt = purchaseResponse.getReceipt();
                    // This tracking lookup uses the response's own request id, while
                    // processReceipt looks up by mRequestId.
                    String eventTrackingIdentifer = LocalStorage.getInstance().getEventTrackingIdentifierFromQueueTable(purchaseResponse.getRequestId().toString());
                    switch (purchaseResponse.getRequestStatus()) {
                        case SUCCESSFUL:
                            this.processReceipt(receipt.getReceiptId(), receipt.getSku(), purchaseResponse.getUserData().getUserId());
                            break;
                        case INVALID_SKU:
                        // INVALID_SKU and FAILED share this branch; when there is no receipt the
                        // sku falls back to "UNKNOWN", which is then used for the catalog lookup.
                        case FAILED: {
                            String failedSku = "UNKNOWN";
                            if (receipt != null) {
                                failedSku = receipt.getSku();
                            }

                            EconomyLog.d(AmazonStoreFront.LOG_TAG, "Amazon Purchase Response failed due to INVALID_SKU");
                            Item item = null;
                            // The variant code saved by purchase under this request id decides
                            // between a variant-aware lookup and a plain sku lookup; item stays
                            // null if the catalog has no match.
                            String variantCode = LocalStorage.getInstance().getItemPurchaseVariantCode(purchaseResponse.getRequestId().toString());
                            if (variantCode != null) {
                                item = LocalStorage.getInstance().getCatalog().getItemBySkuAndVariantCode(failedSku, variantCode);
                            } else {
                                item = LocalStorage.getInstance().getCatalog().getItemBySku(failedSku);
                            }
                            /**
                             * Track Failed Purchase Event
                             */
                            EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(eventTrackingIdentifer,
                                    PurchaseTrackingEvent.PurchaseEventName.PAYMENT_FAILED, null,
                                    "Amazon Purchase Response failed due to INVALID_SKU", null, -1, null));

                            // The request status name is passed as the reason, so the failed
                            // purchase record tells INVALID_SKU apart from FAILED, although the
                            // listener gets InvalidItemSKU for both.
                            AmazonStoreFront.this.createFailedPurchase(null, failedSku, item, purchaseResponse.getRequestStatus().toString(), eventTrackingIdentifer);

                            AmazonStoreFront.this.getListener().onPurchaseError(failedSku, EconomyErrorCode.InvalidItemSKU,
                                    "Amazon Purchase Response failed due to INVALID_SKU");
                            break;
                        }
                        // Any other request status is reported as an unknown error with no sku.
                        default:
                            onError(null);
                            break;
                    }
                }

                @Override public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
                    // A null or FAILED response reports a restore error and returns before the
                    // config is written or the restore is marked as initiated.
                    if (purchaseUpdatesResponse == null ||
                            PurchaseUpdatesResponse.RequestStatus.FAILED == purchaseUpdatesResponse.getRequestStatus()) {

                        AmazonStoreFront.this.getListener().onRestoreNonConsumablePurchasesError(
                                EconomyErrorCode.FailedToRestore, "An unknown server error occurred" );
                        return;
                    }

                    // Restored receipts go through the same processReceipt path as new purchases,
                    // so they are keyed by the id stored by restoreNonConsumablePurchases.
                    for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                        this.processReceipt(receipt.getReceiptId(), receipt.getSku(), purchaseUpdatesResponse.getUserData().getUserId());
                    }
                    // With more pages pending, this requests the next page and the callback fires
                    // again; only the last page writes the config and notifies the listener.
                    if (purchaseUpdatesResponse.hasMore()) {
                        PurchasingService.getPurchaseUpdates(AmazonStoreFront.this.reset);
                    } else {
                        AmazonStoreFront.this.writeConfig();

                        AmazonStoreFront.this.getListener().onRestoreNonConsumablePurchasesInitiated();
                    }
                }

                // Reports a generic purchase error, with the receipt's sku when a receipt is given
                // and null otherwise.
                private void onError(final Receipt receipt) {
					AmazonStoreFront.this.getListener().onPurchaseError(receipt == null ? null : receipt.getSku(),
							EconomyErrorCode.UnknownError, "Error completing purchase");
                }

                // Reads the variant code, additional properties and tracking id stored under
                // mRequestId, queues a PAYMENT_COMPLETED event, then builds a RealMoneyPurchase
                // and passes it to createPurchase.
                private void processReceipt(final String receiptId, final String itemSku, final String userId) {
                    EconomyLog.d(AmazonStoreFront.LOG_TAG, "Amazon Purchase Response successful! sku: " + itemSku + " receiptId: " + receiptId);
                    /**
                     * Track Successful Purchase
                     */
                    EconomyTrackHelper.logRealMoneyPurchaseSuccess();

                    // Create the Purchase object from the new data.
                    String variantCode =  LocalStorage.getInstance().getItemPurchaseVariantCode(AmazonStoreFront.this.mRequestId);

                    JSONObject addPps = LocalStorage.getInstance().getItemPurchaseAdditionalProperties(AmazonStoreFront.this.mRequestId);

                    String trackingId = LocalStorage.getInstance().getEventTrackingIdentifierFromQueueTable(AmazonStoreFront.this.mRequestId);

                    // The first attempt attaches the receipt id as storefront_response; if
                    // building that JSON throws, the same event is queued with no data.
                    try {
                        EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(trackingId,
                                PurchaseTrackingEvent.PurchaseEventName.PAYMENT_COMPLETED, new JSONObject().put("storefront_response", receiptId),
                                "Amazong Purchase Response failed due to INVALID_SKU",
                                null, -1, null));
                    } catch (JSONException e) {
                        EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(trackingId,
                                PurchaseTrackingEvent.PurchaseEventName.PAYMENT_COMPLETED, null, "Amazon Purchase Response failed due to INVALID_SKU",
                                null, -1, null));
                    }

                    // Purchases made without additional properties get an empty object, so the SDK
                    // version key can still be added.
                    if (addPps == null) {
                        addPps = new JSONObject();
                    }

                    try {
                        addPps.put(AMAZON_SDK_VERSION_KEY, AMAZON_SDK_VERSION);
                    } catch (JSONException jse) {
                        EconomyLog.e(LOG_TAG, "Could not add Amazon SDK version to additionalProperties", jse);
                    }

                    // Both the stored request id and the Amazon receipt id go into the purchase,
                    // and createPurchase receives the request id again as its second argument.
                    RealMoneyPurchase purchase = new RealMoneyPurchase(itemSku, variantCode, AmazonStoreFront.this.mRequestId,
                            null, receiptId, userId, addPps,
                            trackingId);
                    AmazonStoreFront.this.createPurchase(purchase, AmazonStoreFront.this.mRequestId);
                }
            };


            // Registration needs the context from the base class, and it comes before the price
            // refresh so the product-data response has a listener to reach.
            PurchasingService.registerListener(this.getContext(), this.purchasingListener);

            // Refresh the items in the local catalog with their latest pricing.
            this.updateItemPrices();
        }

    }

    @Override
    public void onDestroy()
    {
        // The listener is cleared after the base cleanup, so the next startup passes its null
        // check and builds and registers a new one.
        super.onDestroy();

        this.purchasingListener = null;
    }


    @Override public void purchase(final Item item, final Activity host, final Map<String, String> additionalProperties,
            String eventTrackingIdentifer) {
        // The base flag is switched off in this class only by an unsuccessful user-data response.
        if (this.isBillingSupported()) {
            // The request id is stored before addItemPurchaseInfo runs, because the listener later
            // reads the saved info back by this same id.
            this.mRequestId = PurchasingService.purchase(item.getSku()).toString();

            JSONObject pps = null;
            // Without additional properties pps stays null; processReceipt later substitutes an
            // empty object.
            if (additionalProperties != null) {
                pps = new JSONObject(additionalProperties);
            }

            /**
             * Track Purchase Initiated
             */
            EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(eventTrackingIdentifer,
                    PurchaseTrackingEvent.PurchaseEventName.PAYMENT_INITIATED, null, null, item, 1, null));

            // Saves the sku, variant code, properties and tracking id keyed by the request id, for
            // the purchase callbacks to find.
            LocalStorage.getInstance().addItemPurchaseInfo(item.getSku(), item.getVariantCode(), this.mRequestId, pps, eventTrackingIdentifer);
        } else {
            // item is checked for null only here, where it is needed just for the sku in the error
            // report.
            this.getListener().onPurchaseError(item != null ? item.getSku() : null, EconomyErrorCode.BillingNotSupported,
                    "Billing is not supported");
        }
    }

    @Override public void closePurchase(final RealMoneyPurchase purchase) {
        // The value from getReceiptSignature is sent as the fulfillment id; when it is null,
        // nothing is sent to the store.
        final String requestId = purchase.getReceiptSignature();
        if (requestId != null) {
            PurchasingService.notifyFulfillment(requestId, FulfillmentResult.FULFILLED);
        }
    }

    @Override public void restoreNonConsumablePurchases() {
        // Replaces mRequestId, so receipts delivered to onPurchaseUpdatesResponse are processed
        // under this restore request's id.
        this.mRequestId = PurchasingService.getPurchaseUpdates(this.reset).toString();
    }

    private void loadConfig() {
        // The file lives in the app cache directory. If it exists it is parsed, and any failure is
        // ignored; writeConfig then runs whether or not the file existed.
        File amazonConfig = new File(this.getContext().getCacheDir(), AMAZON_CONFIG_JSON);
        if (amazonConfig.exists()) {
            try {
                final JSONObject configJson = new JSONObject(this.readFile(amazonConfig));
            } catch (final Exception e) {
            }
        }
        this.writeConfig();
    }

    /**
     * Replaces the file with an empty JSON object, "{}". Any exception, from deleting, creating or
     * writing, is swallowed, so callers never see a failure.
     */
    private void writeConfig() {
        try {
            final File amazonConfig = new File(this.getContext().getCacheDir(), AMAZON_CONFIG_JSON);
            if (amazonConfig.exists()) {
                amazonConfig.delete();
                amazonConfig.createNewFile();
            }
            final FileWriter writer = new FileWriter(amazonConfig);
            try {
                final JSONObject obj = new JSONObject();
                writer.write(obj.toString());
                writer.flush();
            } finally {
                writer.close();
            }

        } catch (final Exception e) {
        }
    }

    /**
     * Appends the platform line separator after every line, including the last; for example, the
     * lines a and b give "a\nb\n" on Android. The reader is closed in finally even when reading
     * throws.
     */
    private String readFile(final File file) throws IOException {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(file));
            String line = null;
            StringBuilder stringBuilder = new StringBuilder();
            String ls = System.getProperty("line.separator");

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(ls);
            }

            return stringBuilder.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    @Override
    public void updateItemPrices()
    {
        EconomyLog.i(LOG_TAG, "fetchItemInfo method called");
        // A set, so duplicate SKUs are sent once. The request is made even if the set is empty,
        // and the prices arrive later in onProductDataResponse.
        Set<String> itemSkus = new HashSet<String>();

        for (final Item item : LocalStorage.getInstance().getCatalog().getItems())
        {
            // Null catalog entries and items without real-money purchase are left out of the price
            // request.
            if( item != null && item.isRealPurchaseAvailable() )
            {
                itemSkus.add(item.getSku());
            }
        }

        PurchasingService.getProductData(itemSkus );
    }
}
