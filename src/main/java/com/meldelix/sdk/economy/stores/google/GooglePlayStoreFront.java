/*
 * Connects the SDK's economy layer to Google Play in-app billing through an IabHelper. startup
 * binds the billing service and, once setup succeeds, refreshes catalog prices and replays owned
 * in-app purchases. purchase stores a random developer payload in LocalStorage with the item's
 * variant code, extra properties and tracking id before launching the store flow, and the later
 * callbacks use that payload to rebuild a RealMoneyPurchase and hand it to createPurchase. The
 * host activity must forward its results to handleActivityResult so the helper can finish a flow,
 * and onDestroy disposes the helper so the store front behaves as not started until startup runs
 * again.
 */
package com.meldelix.sdk.economy.stores.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyEventManager;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayStoreFront extends BaseStoreFront {
    private static final String LOG_TAG = GooglePlayStoreFront.class.getSimpleName();
    /**
     * Passed as the request code to both purchase launch flows; activity results for the flow come
     * back under it.
     */
    public static final int DEFAULT_PURCHASE_ACTIVITY_CODE = 10001;
    /**
     * Null before startup, when no public key was configured, and after onDestroy; most entry
     * points check it together with isSetupDone before use.
     */
    private IabHelper mHelper;
    /**
     * Tracking id of the flow in progress: set by purchase, read by OnIabPurchaseFinishedHelper
     * only when Google Play returns no Purchase, and cleared there. It is a single slot, so a
     * second purchase started before the first finishes replaces it.
     */
    String mCurrentTrackingId;

    @Override
    public void startup() {

        String key = EconomyConfiguration.sharedConfiguration().getGooglePlayBase64EncodedPublicKey();
        // Without the key purchases cannot be verified, so billing is not started. This runs on
        // the start-up thread, so it logs rather than throws.
        if (key == null) {
            EconomyLog.e(LOG_TAG, "Must provide Google Play Base 64 Encoded Public Key before calling startup; billing not started");
            return;
        }

        // An existing helper is reused so repeated startup calls do not create a second one; debug
        // logging follows the SDK log switch only at creation time.
        if (mHelper == null) {
            mHelper = new IabHelper(getContext(), key);
            if (EconomyLog.isEnabled()) {
                mHelper.enableDebugLogging(true);
            }
        }

        // Setup is asynchronous, so the listener runs later; if setup already finished, a repeated
        // startup does nothing further.
        if (!mHelper.isSetupDone()) {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        EconomyLog.d(LOG_TAG, "Service binding successfull");
                        // Only a successful binding leads here. updateItemPrices posts its query
                        // to the main looper, while reattemptPurchases starts its inventory query
                        // straight away.
                        updateItemPrices();
                        reattemptPurchases();
                    } else {
                        EconomyLog.d(LOG_TAG, "Service binding failed");
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the field after dispose sends later purchase, restore and price calls down their
        // not-started branches.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * Rebuilds a RealMoneyPurchase from a Google Play Purchase, with quantity fixed at 1 and the
     * purchase time turned into a Date. The developer payload is the key for every LocalStorage
     * lookup here, the same UUID purchase stored its rows under.
     */
    private RealMoneyPurchase getRealMoneyPurchase(Purchase purchaseInfo) {

        // Only items of type "inapp" carry a consume token; subscriptions get null.
        String consumeToken = purchaseInfo.getItemType().equals("inapp") ? purchaseInfo.getToken() : null;

        //Read data from local storage
        String itemVariantCode = LocalStorage.getInstance().getItemPurchaseVariantCode(purchaseInfo.getDeveloperPayload());
        String eventTrackingIdentifier = LocalStorage.getInstance().getEventTrackingIdentifierFromQueueTable(purchaseInfo.getDeveloperPayload());
        JSONObject additionalItemPurchaseProperties = LocalStorage.getInstance().getItemPurchaseAdditionalProperties(purchaseInfo.getDeveloperPayload());

        //Create purchase Object
        RealMoneyPurchase purchase = new RealMoneyPurchase(purchaseInfo.getSku(), itemVariantCode, 1,
                new Date(purchaseInfo.getPurchaseTime()), purchaseInfo.getDeveloperPayload(),
                purchaseInfo.getOriginalJson(), purchaseInfo.getSignature(), purchaseInfo.getOrderId(),
                consumeToken, additionalItemPurchaseProperties, eventTrackingIdentifier);

        return purchase;
    }

    /**
     * Rebuilds a Purchase from the stored receipt JSON and signature so the helper can consume it;
     * a receipt that fails to parse yields null, which closePurchase treats as nothing to consume.
     */
    private Purchase createPurchaseFromRealMoney(RealMoneyPurchase realMoneyPurchase) {
        try {
            String type;

            /*Determine if it is not a subscription by checking if a notification ID exists.
             * Without a notification ID the purchase is treated as a subscription.
             */
            if (realMoneyPurchase.getNotificationId() == null) {
                type = "subs";
            } else {
                type = "inapp";
            }

            // The Purchase constructor parses the receipt JSON and throws JSONException when it
            // cannot.
            return new Purchase(type, realMoneyPurchase.getReceiptData(),
                    realMoneyPurchase.getReceiptSignature());
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Error loading RealMoneyPurchase", e);
            return null;
        }
    }

    /**
     * Starts one Google Play purchase. Failures before launch go out as a PAYMENT_INITIATE_FAILED
     * event plus a listener error; otherwise the payload rows are stored, a PAYMENT_INITIATED
     * event is queued, and the result arrives later in OnIabPurchaseFinishedHelper.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void purchase(Item item, Activity activity, Map<String, String> itemPurchaseAdditionalProperties, String trackingIdentifier) {
        // A missing activity is reported without creating a failed purchase record, unlike the
        // not-started case below.
        if (activity == null) {
            EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(trackingIdentifier, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_INITIATE_FAILED, null, "Activity must be specified", item, 1, null));
            getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Activity must be specified");
            return;
        }

        // Before startup, after onDestroy or without a public key there is no helper.
        if (mHelper == null || !mHelper.isSetupDone()) {
            // A failed purchase record with no storefront reference is created before the event
            // and listener are notified.
            createFailedPurchase(null, item.getSku(), item, "Billing not supported or not started properly", trackingIdentifier);
            EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(trackingIdentifier, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_INITIATE_FAILED, null, "Billing not supported or started incorrectly", item, 1, null));
            getListener().onPurchaseError(item.getSku(), EconomyErrorCode.BillingNotSupported, "Billing was not started properly");
            return;
        }

        // A fresh UUID per purchase becomes the developer payload; Google Play returns it inside
        // the Purchase, and it is the only key that links the result back to the rows saved below.
        String itemPurchaseDeveloperPayload = UUID.randomUUID().toString();

        JSONObject ItemPurchaseAdditionalPropertiesJson = null;
        if (itemPurchaseAdditionalProperties != null) {
            ItemPurchaseAdditionalPropertiesJson = new JSONObject(itemPurchaseAdditionalProperties);
        }

        // Saved before the flow launches so both the finish callback and a later inventory replay
        // can find the variant code, properties and tracking id by payload.
        LocalStorage.getInstance().addItemPurchaseInfo(item.getSku(), item.getVariantCode(), itemPurchaseDeveloperPayload, ItemPurchaseAdditionalPropertiesJson, trackingIdentifier);
        mCurrentTrackingId = trackingIdentifier;

        // The subscription flow is chosen when the stereotype is SUBSCRIPTION or xData holds a
        // true "subscription" flag; for example xData {"subscription":true} on a non-subscription
        // stereotype still selects it. A flag getBoolean cannot read throws, which is logged and
        // leaves the flag false.
        boolean isSubscription = false;
        try {
            if (item.getStereotype() == Item.Stereotype.SUBSCRIPTION ||
                    (item.getXData() != null && item.getXData().has("subscription") && item.getXData().getBoolean("subscription"))) {
                isSubscription = true;
            }
        } catch (JSONException e) {
            EconomyLog.w(LOG_TAG, "item's subscription user data misconfigured");
        }

        EconomyLog.d(LOG_TAG, "subscription user data is " + String.valueOf(isSubscription));
        EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(trackingIdentifier, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_INITIATED, null, null, item, 1, null));

        // Both flows share the request code and get a listener bound to the requested SKU, which
        // the listener reports errors against.
        if (isSubscription) {
            mHelper.launchSubscriptionPurchaseFlow(activity, item.getSku(),
                    DEFAULT_PURCHASE_ACTIVITY_CODE, new OnIabPurchaseFinishedHelper(item.getSku()), itemPurchaseDeveloperPayload);
        } else {
            mHelper.launchPurchaseFlow(activity, item.getSku(),
                    DEFAULT_PURCHASE_ACTIVITY_CODE, new OnIabPurchaseFinishedHelper(item.getSku()), itemPurchaseDeveloperPayload);
        }

    }


    /**
     * Consumes an in-app purchase so the item can be bought again; purchases without a
     * notification id, including subscriptions rebuilt here, are left alone.
     */
    @Override
    public void closePurchase(RealMoneyPurchase realMoneyPurchase) {
        if (realMoneyPurchase.getNotificationId() != null) {
            EconomyLog.d(LOG_TAG, "Consume Purchase");

            //create Purchase from realMoneyPurchase
            Purchase purchase = createPurchaseFromRealMoney(realMoneyPurchase);
            if (purchase != null) {
                try {
                    // Failure is reported only by IabException and is just logged, so the purchase
                    // stays owned on Google Play and is returned again by later inventory queries,
                    // which reattemptPurchases replays.
                    mHelper.consume(purchase);
                } catch (IabException e) {
                    //if issue, don't clear
                    EconomyLog.e(LOG_TAG, "consume purchase failed", e);
                }
            }
        }
    }

    @Override
    public void restoreNonConsumablePurchases() {
        // Start is logged and announced before the billing check, so the initiated callback is
        // followed either by the error callback below or by the asynchronous inventory query.
        EconomyTrackHelper.logPurchaseRestoreInitiated();
        getListener().onRestoreNonConsumablePurchasesInitiated();

        if (mHelper == null || !mHelper.isSetupDone()) {
            getListener().onRestoreNonConsumablePurchasesError(EconomyErrorCode.BillingNotSupported, "Billing was not started properly");
            return;
        }

        mHelper.queryInventoryAsync(mRestoreNonConsumablePurchasesAdapter);
    }

    /**
     * Restore handler: a failed query is logged, tracked and reported to the listener as a server
     * error; otherwise each owned subscription is rebuilt from its payload and passed to
     * createPurchase. In-app purchases are skipped here because mReattemptPurchasesAdapter handles
     * them.
     */
    private IabHelper.QueryInventoryFinishedListener mRestoreNonConsumablePurchasesAdapter = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (result.isFailure()) {
                EconomyLog.e(LOG_TAG, "mRestoreNonConsumablePurchasesAdapter failed: " + result.getMessage());
                EconomyTrackHelper.logPurchaseRestoreFailure(EconomyErrorCode.ServerCommunicationError.toString());
                getListener().onRestoreNonConsumablePurchasesError(EconomyErrorCode.ServerCommunicationError, "Could not connect to server");
                return;
            }

            List<Purchase> purchases = inv.getAllPurchases();
            for (Purchase purchase : purchases) {
                if (purchase.mItemType.equals("subs")) {
                    RealMoneyPurchase realPurchase = getRealMoneyPurchase(purchase);
                    createPurchase(realPurchase, realPurchase.getDeveloperPayload());
                }
            }
        }
    };


    /**
     * Replays owned in-app purchases through createPurchase so any that were paid for but not yet
     * consumed still get delivered. It runs after setup succeeds and after an item-already-owned
     * error; any throwable from starting the query is logged and dropped.
     */
    private void reattemptPurchases() {
        EconomyLog.d(LOG_TAG, "calling reattemptPurchases");
        if (!mHelper.isSetupDone()) {
            EconomyLog.w(LOG_TAG, "reattemptPurchases failed - billing not yet started");
            return;
        }

        try {
            mHelper.queryInventoryAsync(mReattemptPurchasesAdapter);
        } catch (Throwable t) {
            EconomyLog.w(LOG_TAG, "reattemptPurchases failed - " + t.getLocalizedMessage());
        }
    }

    /**
     * Counterpart of the restore handler for in-app items: failures are only logged and tracked,
     * with no listener callback, since nobody asked for this replay.
     */
    private IabHelper.QueryInventoryFinishedListener mReattemptPurchasesAdapter = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (result.isFailure()) {
                EconomyLog.e(LOG_TAG, "mReattemptPurchasesAdapter failed: " + result.getMessage());
                EconomyTrackHelper.logReattemptPurchasesFailure(EconomyErrorCode.ServerCommunicationError.toString());
                return;
            }
            EconomyLog.d(LOG_TAG, "Reattempt purchases completed: " + inv.getAllPurchases().size());
            List<Purchase> purchases = inv.getAllPurchases();
            for (Purchase purchase : purchases) {
                EconomyLog.d(LOG_TAG, "Purchase " + purchase.getOrderId());
                if (purchase.mItemType.equals("inapp")) {
                    RealMoneyPurchase realPurchase = getRealMoneyPurchase(purchase);
                    createPurchase(realPurchase, realPurchase.getDeveloperPayload());
                }
            }

        }
    };

    /**
     * Meant to be called from the host activity's onActivityResult; false means billing was not
     * set up and the result was not handled here, otherwise the helper's own answer is returned.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null || !mHelper.isSetupDone()) {
            EconomyLog.w(LOG_TAG, "IabHelper was not initialized or was not done with setup");
            return false;
        }

        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public int getActivityRequestCode() {
        // -1 signals that billing is not set up yet.
        return (mHelper != null && mHelper.isSetupDone() ? mHelper.getRequestCode() : -1);
    }


    /**
     * Collects the SKUs of catalog items that allow real-money purchase, skipping null entries,
     * then queries their prices unless the helper is not set up or already running an async
     * operation; in those cases it only logs and no prices change.
     */
    @Override
    public void updateItemPrices() {
        EconomyLog.i(LOG_TAG, "fetchItemInfo method called");

        List<String> items = new ArrayList<String>();
        List<Item> catalog = LocalStorage.getInstance().getCatalog().getItems();
        for (Item i : catalog) {
            if (i != null && i.isRealPurchaseAvailable()) {
                items.add(i.getSku());
            }
        }

        if (mHelper == null || !mHelper.isSetupDone()) {
            EconomyLog.i(LOG_TAG, "fetchItemInfo failed - billing not yet started");
        } else if (mHelper.isAsyncInProgress()) {
            EconomyLog.i(LOG_TAG, "fetchItemInfo failed - operation already in progress");
        } else {
            // The query is started from a Runnable posted to the main looper rather than on the
            // calling thread.
            Handler mainHandler = new Handler(getContext().getMainLooper());
            // Bound to a final local so the anonymous Runnable can capture the list.
            final List<String> itemSkus = items;
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The true flag asks for SKU details for the listed SKUs, which
                        // FetchPricesHelper reads back from the Inventory.
                        mHelper.queryInventoryAsync(true, itemSkus, new FetchPricesHelper(itemSkus));
                    } catch (Throwable t) {
                        EconomyLog.w(LOG_TAG, t.getLocalizedMessage());
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * Turns SKU details into a sku-to-price map of display price strings. SKUs with no details are
     * left out, so of three requested SKUs with only two known, LocalStorage receives two entries;
     * on a failed query nothing is written.
     */
    private class FetchPricesHelper implements IabHelper.QueryInventoryFinishedListener {

        private List<String> mItemSkus;

        private FetchPricesHelper(List<String> itemSkus) {
            mItemSkus = itemSkus;
        }

        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (result.isFailure()) {
                EconomyLog.w(LOG_TAG, "Fetch Prices failed.");
            } else {
                Map<String, String> prices = new HashMap<String, String>();

                for (String sku : mItemSkus) {
                    SkuDetails skuDetails = inv.getSkuDetails(sku);
                    if (skuDetails != null) {
                        EconomyLog.w(LOG_TAG, "Fetch Sku: " + sku + " with Price: " + skuDetails.getPrice());
                        prices.put(sku, skuDetails.getPrice());
                    }
                }

                LocalStorage.getInstance().updatePricesFromPaymentProvider(prices);
            }

        }
    }

    /**
     * Completes one purchase flow. mItemSku is the SKU that was requested, so listener callbacks
     * name it even when Google Play returns no Purchase.
     */
    private class OnIabPurchaseFinishedHelper implements IabHelper.OnIabPurchaseFinishedListener {

        private String mItemSku;

        private OnIabPurchaseFinishedHelper(String itemSku) {
            mItemSku = itemSku;
        }

        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            // Tracking id order: the id stored under the returned payload, then mCurrentTrackingId
            // only when no Purchase came back, then "unknown". A Purchase whose payload has no
            // stored id therefore ends up as "unknown".
            String eventTrackingIdentifier = null;
            if (info != null) {
                if (info.mDeveloperPayload != null) {
                    eventTrackingIdentifier = LocalStorage.getInstance().getEventTrackingIdentifierFromQueueTable(info.mDeveloperPayload);
                }
            }

            if (eventTrackingIdentifier == null && info == null) {
                eventTrackingIdentifier = mCurrentTrackingId;
            }


            if (eventTrackingIdentifier == null) {
                eventTrackingIdentifier = "unknown";
            }
            // Cleared on every result so an old id cannot be attached to a later flow.
            mCurrentTrackingId = null;

            // On success a PAYMENT_COMPLETED event with the order id and raw store JSON is queued,
            // and only after it does createPurchase receive the rebuilt purchase and its payload.
            if (result.isSuccess()) {
                EconomyLog.d(LOG_TAG, "onIabPurchaseFinished with purchase state: " + info.getPurchaseState() + " and signed data: " + info.getOriginalJson());
                EconomyTrackHelper.logRealMoneyPurchaseSuccess();

                String itemVariantCode = null;
                if (info != null) {
                    itemVariantCode = LocalStorage.getInstance().getItemPurchaseVariantCode(info.getDeveloperPayload());
                }
                // Catalog lookup by SKU plus the variant code stored for this payload, so the
                // event refers to the exact variant bought.
                Item item = info == null ? null : LocalStorage.getInstance().getCatalog().getItemBySkuAndVariantCode(info.getSku(), itemVariantCode);

                RealMoneyPurchase realPurchase = getRealMoneyPurchase(info);

                // Storefront data for the event; if a put fails the event is still queued with
                // whatever was added.
                JSONObject data = new JSONObject();
                try {

                    data.put("storefront_id", info.getOrderId());
                    data.put("storefront_response", info.getOriginalJson());

                } catch (JSONException e) {
                    EconomyLog.w(LOG_TAG, "Store Front ID could not be added to event");
                }

                EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(eventTrackingIdentifier, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_COMPLETED, data, (String) null, item, 1, info.getOrderId()));
                createPurchase(realPurchase, info.getDeveloperPayload());
            } else {
                // Every failure first records a failed purchase, then maps the response code to a
                // listener error and an event description; for example 3 or -1009 becomes
                // BillingNotSupported and 4 becomes InvalidItemSKU.
                int errorCode = result.getResponse();

                String itemVariantCode = null;
                if (info != null) {
                    itemVariantCode = LocalStorage.getInstance().getItemPurchaseVariantCode(info.getDeveloperPayload());
                }

                createFailedPurchase(null, info == null ? null : info.getSku(),
                        info == null ? null : LocalStorage.getInstance().getCatalog().getItemBySkuAndVariantCode(info.getSku(), itemVariantCode),
                        result.getResponse() + " - " + result.getMessage(), eventTrackingIdentifier);

                String eventDescription = null;
                PurchaseTrackingEvent.PurchaseEventName eventName = null;

                // Response codes: positive values come from Google Play billing, negative values from IabHelper
                if (errorCode == 1 || errorCode == -1005) {
                    EconomyLog.d(LOG_TAG, "onIabPurchaseFinished User Cancelled encountered");
                    eventDescription = "User Cancelled encountered";
                    eventName = PurchaseTrackingEvent.PurchaseEventName.PAYMENT_CANCELLED;
                    getListener().onPurchaseCancel(mItemSku, null);
                } else if (errorCode == 3 || errorCode == -1009) {
                    eventDescription = "Failed to purchase item:  Billing/subscriptions not supported";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.BillingNotSupported,
                            "Failed to purchase item:  Billing/subscriptions not supported");
                } else if (errorCode == 4) {
                    eventDescription = "Failed to purchase item:  Item not available";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.InvalidItemSKU,
                            "Failed to purchase item:  Item not available");
                } else if (errorCode == 5 || errorCode == -1007) {
                    eventDescription = "Failed to purchase item:  Developer configuration error";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.DeveloperError,
                            "Failed to purchase item:  Developer configuration error");
                } else if (errorCode == 6 ||
                        errorCode == -1008 ||
                        errorCode == -1006) {
                    // The three codes share the UnknownError callback, but each keeps its own code
                    // name in the event description.
                    if (errorCode == 6) {
                        eventDescription = "Failed to purchase item:  Unknown error. Response Code: " + errorCode + " (BILLING_RESPONSE_RESULT_ERROR)";
                    }
                    if (errorCode == -1008) {
                        eventDescription = "Failed to purchase item:  Unknown error. Response Code: " + errorCode + " (IABHELPER_UNKNOWN_ERROR)";
                    }
                    if (errorCode == -1006) {
                        eventDescription = "Failed to purchase item:  Unknown error. Response Code: " + errorCode + " (IABHELPER_UNKNOWN_PURCHASE_RESPONSE)";
                    }
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.UnknownError,
                            "Failed to purchase item:  Unknown error");
                } else if (errorCode == -1002) {
                    eventDescription = "Failed to purchase item:  Bad response";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.ParseError,
                            "Failed to purchase item:  Bad response");
                } else if (errorCode == -1001 ||
                        errorCode == -1004) {
                    // Both codes report ServerCommunicationError to the listener and differ only
                    // in the message text.
                    if (errorCode == -1001) {
                        eventDescription = "Failed to purchase item:  Server communication error";
                        getListener().onPurchaseError(mItemSku, EconomyErrorCode.ServerCommunicationError,
                                "Failed to purchase item:  Server communication error");
                    } else {
                        eventDescription = "Failed to purchase item:  Send intent failed";
                        getListener().onPurchaseError(mItemSku, EconomyErrorCode.ServerCommunicationError,
                                "Failed to purchase item:  Send intent failed");
                    }
                } else if (errorCode == 7) {
                    // Besides the error, an already-owned result posts reattemptPurchases to the
                    // main looper so an owned in-app purchase that was never consumed can still be
                    // delivered.
                    eventDescription = "Failed to purchase item:  Item already owned";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.DeveloperError,
                            "Failed to purchase item:  Item already owned");
                    Handler mainHandler = new Handler(getContext().getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            reattemptPurchases();
                        }
                    };

                    mainHandler.post(myRunnable);
                } else if (errorCode == 8) {
                    eventDescription = "Failed to purchase item:  Item not owned";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.DeveloperError,
                            "Failed to purchase item:  Item not owned");
                } else {

                    // Any code without a branch is reported as UnknownError with the raw code, for
                    // example code 2 gives "Failed to purchase item: Error Code is 2".
                    eventDescription = "Failed to purchase item: Error Code is " + errorCode;
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.UnknownError,
                            "Failed to purchase item: Error Code is " + errorCode);
                }

                if(eventName == null) {
                    eventName = PurchaseTrackingEvent.PurchaseEventName.PAYMENT_FAILED;
                }

                // The item is looked up again for the event; it stays null when Google Play
                // returned no Purchase.
                Item item = info == null ? null : LocalStorage.getInstance().getCatalog().getItemBySkuAndVariantCode(info.getSku(), itemVariantCode);
                EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(eventTrackingIdentifier, eventName, null, eventDescription, item, 1, null));


            }
        }
    }

}
