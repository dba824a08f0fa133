/*
 * Wraps the Play in-app billing service for one app context. startSetup binds the service and
 * records whether in-app items and subscriptions are supported; every later call goes through the
 * bound service held in mService. A purchase starts in launchPurchaseFlow and ends in
 * handleActivityResult, which parses the returned data and checks its signature.
 * queryInventoryAsync reads owned purchases and product details on a worker thread and reports on
 * the main thread, while consume runs on the caller's thread. The purchase flow and the inventory
 * query share one in-progress flag, and starting either while it is set throws
 * IllegalStateException.
 */
package com.meldelix.sdk.economy.stores.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play billing service (API version 3): binds to it, queries purchases and product
 * details, runs the purchase flow and consumes purchases. Every purchase's signature is checked
 * with the app's public key; purchases that fail the check are not accepted.
 */
public class IabHelper {
    private static final String LOG_TAG = "IabHelper";

    // Play billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * These codes come from the store; the helper's own codes below are all negative, so a result
     * code alone tells which side produced it.
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // IabHelper's own codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    /**
     * Raised only by consume, before the service is contacted.
     */
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Every service call passes this version, both in the support checks and in the purchase and
     * query requests.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    /**
     * Every reply bundle carries its result under this key; Bundle.getInt returns 0 (OK) when the
     * key is absent.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * The purchase is null on every failure except a failed signature check, which still passes
     * the parsed purchase.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final Context mContext;
    private final String mPublicKey;
    /**
     * Bound to the main looper, so inventory results reach the listener on the main thread
     * whichever thread started the query.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Becomes true only after in-app billing is reported supported; dispose sets it back to false.
     */
    private boolean mSetupDone = false;
    /**
     * Checked before a subscription purchase is launched and before subscriptions are queried for
     * the inventory.
     */
    private boolean mSubscriptionsSupported = false;
    /**
     * Read and written only through synchronized methods, because the inventory worker thread
     * clears it.
     */
    private boolean mAsyncInProgress = false;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConnection;

    /**
     * These three fields describe the single purchase in flight; launchPurchaseFlow sets them and
     * handleActivityResult reads them. Before any purchase the request code is 0.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // Keeps the application context rather than the one passed in, so the helper holds no
        // reference to an activity.
        mContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            EconomyLog.d(LOG_TAG, msg);
        }
    }

    /**
     * Binds to the billing service; the listener hears whether in-app billing is available.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Android calls this on the main thread once bindService succeeds; setup finishes
                // here rather than in startSetup.
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    // In-app support is required: any non-OK code ends setup with that store code
                    // and leaves mSetupDone false.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "In-app billing not supported"));
                        return;
                    }
                    // Subscription support is optional and only recorded; a non-OK answer still
                    // lets setup succeed.
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    mSetupDone = true;
                    logDebug("Setup done; subscriptions supported: " + mSubscriptionsSupported);
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing"));
                }
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package limits the intent to the Play Store's own billing service.
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        // Fails at once when no service resolves or bindService refuses; otherwise the result
        // arrives later through onServiceConnected. On this failure path mService stays null.
        if (services == null || services.isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
        }
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /**
     * Unbinds from the billing service; the helper cannot be used afterwards.
     */
    public void dispose() {
        mSetupDone = false;
        // The service is unbound only if it actually connected, that is, when mService is
        // non-null.
        if (mServiceConnection != null && mService != null) {
            mContext.unbindService(mServiceConnection);
        }
        mServiceConnection = null;
        mService = null;
        // With the listener gone, a later handleActivityResult returns false.
        mPurchaseListener = null;
    }

    public synchronized boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * The check and the set happen under the object's lock, so two threads cannot both start an
     * operation.
     */
    private synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Cannot start " + operation + ": another billing operation is in progress");
        }
        mAsyncInProgress = true;
    }

    private synchronized void flagEndAsync() {
        mAsyncInProgress = false;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, developerPayload);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, developerPayload);
    }

    /**
     * Starts the store's purchase screen; its result comes back through handleActivityResult.
     */
    private void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String developerPayload) {
        // This check runs before the flag is set, so this failure leaves no operation marked in
        // progress.
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available"), null);
            return;
        }
        // The flag is set before the service call; every failure path below clears it, and on
        // success it stays set until handleActivityResult runs.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, developerPayload);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the purchase screen starts, so handleActivityResult can match the
            // result and know the item type.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        } catch (Exception e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
        }
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    /**
     * Takes the purchase screen's result; false when the request code is not the purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Both conditions are needed: without the listener check, a stray result with request code
        // 0 would match before any purchase had started.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener and the flag are cleared first, so each path below reports exactly once and
        // the helper is free for the next operation.
        mPurchaseListener = null;
        flagEndAsync();

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK, so success then depends on resultCode and on
        // the data and signature being present.
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "Purchase data or signature missing"), null);
                return true;
            }
            Purchase purchase;
            try {
                // The data is parsed before verification so that a failed check can name the sku
                // and still hand over the purchase.
                purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Could not parse purchase data"), null);
                return true;
            }
            if (!verifyPurchase(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item"), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled"), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response"), null);
        }
        return true;
    }

    /**
     * Tells the store that the purchase was delivered, so it can be bought again.
     */
    public void consume(Purchase purchase) throws IabException {
        // A null or empty token fails with IABHELPER_MISSING_TOKEN without contacting the service.
        String token = purchase.getToken();
        if (token == null || token.length() == 0) {
            throw new IabException(new IabResult(IABHELPER_MISSING_TOKEN, "Purchase has no token"));
        }
        try {
            // Any non-OK store code is thrown as an IabException carrying that code.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(new IabResult(response, "Error consuming sku " + purchase.getSku()));
            }
        } catch (RemoteException e) {
            throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming"));
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Reads owned purchases only, with no product details.
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Reads the player's purchases, and the details of their skus and of moreSkus when asked,
     * on a background thread; the listener is called on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // The flag is set on the caller's thread before the worker starts, so a second query or
        // purchase throws immediately.
        flagStartAsync("queryInventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                int response;
                try {
                    // The steps run in order, and each runs only if the previous one returned OK;
                    // the first failing code becomes the result. For example, if in-app returns OK
                    // and subs returns 6, sku details are skipped and the result code is 6.
                    response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                        response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                    }
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inventory, moreSkus);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                // Cleared on the worker thread before posting, so the listener can start the next
                // operation.
                flagEndAsync();
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful" : "Error refreshing inventory");
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The inventory is delivered even on error and holds whatever was read
                        // before the failing step.
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        String continuationToken = null;
        // Pages through the results with the continuation token, adding each page's purchases,
        // until the store returns no token.
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continuationToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (purchaseData == null || signatures == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchaseData.size(); i++) {
                // Purchase data and signatures are paired by index; a purchase that fails
                // verification is logged and skipped without failing the query.
                if (verifyPurchase(purchaseData.get(i), signatures.get(i))) {
                    inventory.addPurchase(new Purchase(itemType, purchaseData.get(i), signatures.get(i)));
                } else {
                    EconomyLog.w(LOG_TAG, "Purchase signature verification failed; not adding it");
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null);
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
        ArrayList<String> skus = new ArrayList<String>();
        // Skus of owned purchases come first, followed by any moreSkus not already listed. For
        // example, owned a with moreSkus a and b queries a and b.
        for (Purchase purchase : inventory.getAllPurchases()) {
            skus.add(purchase.getSku());
        }
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // With no skus to ask about, the method returns OK without calling the service.
        if (skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        // Details are requested only for the in-app item type, even for skus that came from owned
        // subscriptions.
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        // A missing DETAILS_LIST adds no details but still returns OK.
        if (detailsList != null) {
            for (String json : detailsList) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Checks the SHA1withRSA signature of the purchase data with the app's public key (Base64
     * X.509); any failure counts as not verified.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded and rebuilt on every call; it is not cached.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the exact purchase JSON string, so the
            // string must reach here unchanged from the store.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            EconomyLog.w(LOG_TAG, "Could not verify purchase signature: " + e);
            return false;
        }
    }
}
