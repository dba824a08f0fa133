/*
 * Connects the native billing layer to the Google Play in-app billing service and reports outcomes
 * as JSON strings through native callbacks tagged with callbacksIndex. initialize must run first
 * to store the static Context and Activity; bindService binds, and onServiceConnected calls setup,
 * which checks billing support, registers a PURCHASES_UPDATED receiver once per process and fires
 * the initialization callback. Product queries, owned-purchase queries and consumption run on a
 * three-thread pool, while purchase starts the buy flow on the caller's thread and handleActivity
 * turns its result into a purchase callback. Purchase data is RSA-verified before success is
 * reported.
 */
package com.meldelix.payments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.meldelix.game.GameActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds its own callbacksIndex, public key and pool, but shares the static Activity,
 * Context and serviceConnected flag with every other instance, so a second instance skips receiver
 * registration in setup.
 */
public class GooglePlayBillingService implements BillingService {
    private final static String LOG_TAG = "GooglePlayBillingService";

    /**
     * Copied from the static mainContext at construction; every binding, package-manager and
     * receiver call in this class goes through it.
     */
    private Context context;
    /**
     * Set only by initialize; purchase launches the Play buy flow from it, so if it is null
     * purchase throws and reports errorCode 10000.
     */
    private static Activity mainActivity;
    private static Context mainContext;
    /**
     * A fixed pool of POOL_SIZE (3) threads, so getItemSkus, getPurchases and consume tasks may
     * run concurrently and their callbacks can interleave.
     */
    private Executor executor;

    /**
     * Passed as the first argument of every native callback this class makes.
     */
    private int callbacksIndex;
    /**
     * Base64 X.509 RSA public key handed to verifyPurchase; it stays null if neither the
     * constructor argument nor the manifest meta-data supplies it.
     */
    private String publicKey;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected; most operations call it
     * without a null check, so a call while it is null raises NullPointerException, which their
     * catch blocks report as errorCode 10000.
     */
    private IInAppBillingService inAppBillingService;
    /**
     * Static, so the PURCHASES_UPDATED receiver and the GameActivity registration happen once per
     * process even if setup runs again or another instance is created; nothing in this class sets
     * it back to false.
     */
    private static boolean serviceConnected = false;

    /**
     * Must be called before any instance is constructed, since the constructor reads mainContext
     * and purchase uses mainActivity.
     */
    public static void initialize(Context context, Activity activity) {
        Log.i(LOG_TAG, "Initialized");

        mainActivity = activity;
        mainContext = context;
    }

    /**
     * Throws NullPointerException when initialize has not stored a context. Construction does not
     * bind; bindService has to be called afterwards before any query or purchase can reach the
     * service.
     */
    public GooglePlayBillingService(String publicKey, int callbacksIndex) {
        this.publicKey = publicKey;
        this.callbacksIndex = callbacksIndex;

        if (mainContext == null) {
            throw new NullPointerException("Context cannot be null. GooglePlayBillingService failed to initialize properly");
        }

        context = mainContext;

        executor = Executors.newFixedThreadPool(POOL_SIZE);

        // A null or zero-length key falls back to the GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY
        // meta-data entry, which may itself be absent and leave the key null.
        if (this.publicKey == null || this.publicKey.length() == 0) {
            Log.w(LOG_TAG, "GooglePublicKey is undefined. Fallbacking back to GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY in androidmanifest.xml");
            this.publicKey= getMetadata("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");
        }
    }

    /**
     * Returns null instead of throwing when the package lookup fails, when the application has no
     * meta-data bundle (getString on a null bundle throws NullPointerException, caught below) or
     * when the name is not present.
     */
    private String getMetadata(String name) {
        String value = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            value = bundle.getString(name);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Failed to load meta-data, NameNotFound", e);
        }
        catch (NullPointerException e) {
            Log.e(LOG_TAG, "Failed to load meta-data, NullPointer", e);
        }
        return value;
    }

    /* Billing API version that this implementation uses */
    private static final int API_VERSION_3 = 3;

    /* Billing Response Codes */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Non-OK service codes are forwarded unchanged as errorCode by getItemSkus and purchase, so
     * the native side sees these raw values.
     */
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;// Network connection is down
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;// Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6; // Fatal error during the API action
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /* Billing response type */
    private static final String IN_APP_TYPE = "inapp";

    /* Constants for methods calls */
    private static final int POOL_SIZE = 3;
    /**
     * Request code given to startIntentSenderForResult in purchase; handleActivity ignores every
     * other request code, so the activity result must reach handleActivity with this value intact.
     */
    static final int PURCHASE_REQUEST_CODE = 19810610;
    /**
     * Key of the product array in the getItemSkus reply; absent when no SKUs were requested.
     */
    private static final String PRODUCTS = "products";
    private static final String BUY_INTENT = "BUY_INTENT";
    /**
     * These keys are read from the activity result Intent and copied under the same names into
     * purchase callbacks, including purchases replayed by getPurchases.
     */
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /* Callbacks constants */
    private static final String STATUS = "status";
    /**
     * Used both to read the response code from service Bundles and to report it in callbacks;
     * RESULT_CODE instead carries the Activity result code, or -1 (the value of
     * Activity.RESULT_OK) for purchases replayed by getPurchases.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Values under this key are either raw billing response codes or the 10000-series codes from
     * setup (10003), signature checks (10004) and ExceptionToErrorCodeMap.
     */
    private static final String ERROR_CODE = "errorCode";
    private static final String RESULT_CODE = "RESULT_CODE";

    /**
     * True once context.bindService succeeded; a later bindService then skips binding and calls
     * setup directly, and unbindService resets it so the next call binds again.
     */
    private boolean isServiceBinded = false;

    /* Diagnostics */
    private boolean serviceDisconnectedCalled = false;
    /**
     * These flags are set and never cleared; getDiagnostics is their only reader, adding them to
     * error messages.
     */
    private boolean serviceConnectedCalled = false;
    private boolean unbindServiceCalled = false;
    private boolean bindServiceCalled = false;

    /**
     * On connect it wraps the binder and runs setup, so the initialization callback fires only
     * after the asynchronous binding completes; on disconnect it only clears the reference and
     * sends nothing to the native side.
     */
    private ServiceConnection serviceConnection =
            new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceDisconnectedCalled = true;
                    // The service either crashed or was killed; drop the stale reference
                    inAppBillingService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    serviceConnectedCalled = true;
                    inAppBillingService = IInAppBillingService.Stub.asInterface(service);
                    // Try and perform some basic initialization
                    Log.i(LOG_TAG, "Service connected. Attempting to complete initialization");
                    // Runs on each connection, so the native initialization callback can fire more
                    // than once per instance.
                    setup();
                }
            };

    /**
     * Created and registered once per process in setup; its listener calls getPurchases(null) so
     * every owned purchase is reported again whenever Play broadcasts an update.
     */
    private IabBroadcastReceiver broadcastReceiver;

    /**
     * Implemented in native code; each call receives callbacksIndex and a JSON object string whose
     * "status" boolean separates success from failure.
     */
    private native static void nativeOnInitializationCallback(int index, String result);

    private native static void nativeOnGetProductsCallback(int index, String json);

    private native static void nativeOnPurchaseCallback(int index, String json);

    /**
     * Returns whether a binding exists, not whether billing works; success arrives later through
     * nativeOnInitializationCallback. When Play's billing service cannot be resolved it returns
     * false and no initialization callback is sent.
     */
    @Override
    public boolean bindService() {
        bindServiceCalled = true;

        /* Check if the service has been bound previously. If it has then don't attempt again */
        if(!isServiceBinded){
            Log.i(LOG_TAG, "Service has not been binded. Attempting to bind");
            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Restricts resolution to the Play Store package so the intent can only reach its
            // billing service.
            serviceIntent.setPackage("com.android.vending");

            // An empty or null result skips binding and leaves isServiceBinded false, so the
            // method returns false.
            List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(serviceIntent, 0);

            /* if resolveInfos were found then it's safe to bind the service */
            if (resolveInfos != null && !resolveInfos.isEmpty()) {
                isServiceBinded = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } else {
            Log.i(LOG_TAG, "Service was previously binded. Attempting to complete initialization");
            // The binding already exists, so this re-runs the support check and re-sends the
            // initialization callback without waiting for onServiceConnected.
            setup();
        }

        return isServiceBinded;
    }

    @Override
    public void unbindService() {
        unbindServiceCalled = true;
        // Both conditions are needed; after a disconnect inAppBillingService is null, so the
        // binding is left in place and isServiceBinded stays true.
        if (inAppBillingService != null && isServiceBinded) {
            context.unbindService(serviceConnection);
            isServiceBinded = false;
        }
    }

    /**
     * Sends one nativeOnInitializationCallback per call: {status:true} when isBillingSupported
     * returns OK, otherwise status false, errorCode 10003 and the raw code in errorMessage, e.g.
     * "Billing is not supported. Response code: -1" when the service reference is null or the
     * remote call threw.
     */
    private void setup() {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        /* Check if the API is supported */
        int res = isBillingSupportedCheck();
        if (res == BILLING_RESPONSE_RESULT_OK) {
            /* Initialize service-only once, so that purchase, consume, getPurchases and getItems callbacks can be replied correctly */
            if (!serviceConnected){
                broadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener() {
                    @Override
                    public void receivedBroadcast() {
                        Log.i(LOG_TAG, "received broadcast message from PURCHASES_UPDATED");
                        // A null payload means no continuation token, so the query starts from the
                        // first page of owned purchases.
                        getPurchases(null);
                    }
                });

                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                context.registerReceiver(broadcastReceiver, broadcastFilter);
                GameActivity.registerBillingService(this);
                serviceConnected = true;
            }

            /* Notify billing Manager that the service has initialized and we can make payments */
            resultMap.put(STATUS, true);
            nativeOnInitializationCallback(callbacksIndex, new JSONObject(resultMap).toString());

        } else {
            /* Propagate failure to billing manager */
            resultMap.put(STATUS, false);
            resultMap.put(ERROR_CODE, 10003);
            resultMap.put("errorMessage", "Billing is not supported. Response code: " + res);
            nativeOnInitializationCallback(callbacksIndex, new JSONObject(resultMap).toString());
        }
    }

    /**
     * Builds a one-line snapshot of binding state and the diagnostic flags, appended to error
     * messages by getItemSkus, getPurchases, purchase and consume; handleActivity writes
     * "Diagnostics=none" instead.
     */
    private String getDiagnostics(){
        String objectDiagnostics = "[onServiceConnected invoked: " + serviceConnectedCalled +
                ", onServiceDisconnected invoked: " + serviceDisconnectedCalled +
                ", serviceConnected: " + serviceConnected +
                ", bindService called: " +  bindServiceCalled +
                ", unbindService called: " + unbindServiceCalled +
                ", serviceBinded: " + isServiceBinded +
                ", inAppBillingService: " + inAppBillingService + "]";
        return objectDiagnostics;
    }

    /* Check if the Google Play Billing supports the current API */
    public int isBillingSupportedCheck() {
        // -1 is returned when the service is not connected or the remote call throws, and setup
        // reports it as unsupported billing.
        int result = -1;
        if (inAppBillingService != null) {
            try {
                result = this.inAppBillingService.isBillingSupported(API_VERSION_3, context.getPackageName(), IN_APP_TYPE);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "RemoteException occurred when checking isBillingSupported", e);
            }
        }
        return result;
    }

    /**
     * payload must be a JSON array of SKU strings, e.g. ["a","b"]. On the pool it gathers SKU
     * details and sends one nativeOnGetProductsCallback: the details under "products", an error
     * status with the first non-OK response code, or an exception report. An empty array gives
     * status true with no "products" key, since JSONObject.put with a null value leaves the key
     * out.
     */
    @Override
    public void getItemSkus(final String payload) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> itemSkusList = new ArrayList<String>();
                    JSONArray jsonObject = new JSONArray(payload);

                    for (int i = 0; i < jsonObject.length(); i++) {
                        itemSkusList.add(jsonObject.getString(i));
                    }

                    if (itemSkusList.size() == 0) {
                        Log.d(LOG_TAG, "getItemSkus: nothing to query");
                        JSONObject resultMap = new JSONObject();
                        resultMap.put(STATUS, true);
                        resultMap.put(PRODUCTS, null);
                        nativeOnGetProductsCallback(callbacksIndex, resultMap.toString());
                        return;
                    }

                    JSONArray products = new JSONArray();

                    final int MAX_ITEMS_PER_QUERY = 19;
                    /* Query the products in batches of at most MAX_ITEMS_PER_QUERY items */
                    while (itemSkusList.size() > 0) {
                        // Copies the head of the list before removeAll so the batch is not a live
                        // view of the list being changed. Example: 45 distinct SKUs are queried as
                        // batches of 19, 19 and 7.
                        List<String> skuList = new ArrayList<String>(itemSkusList.subList(0, Math.min(MAX_ITEMS_PER_QUERY, itemSkusList.size())));
                        // removeAll drops every occurrence of each batched SKU, so a duplicate
                        // further down the list is not queried a second time.
                        itemSkusList.removeAll(skuList);

                        Bundle querySkus = new Bundle();
                        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skuList));
                        // Blocks this worker thread on the remote call; a null inAppBillingService
                        // throws here and the catch block reports it.
                        Bundle skuDetails = inAppBillingService.getSkuDetails(API_VERSION_3, context.getPackageName(), IN_APP_TYPE, querySkus);

                        int response = skuDetails.getInt(RESPONSE_CODE);
                        // A non-OK batch ends the whole query, and details already gathered from
                        // earlier batches are not sent.
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                            for (String thisResponse : responseList) {
                                JSONObject object = new JSONObject(thisResponse);
                                products.put(object);
                            }
                        } else {
                            Log.i(LOG_TAG, "skuDetails errored out");
                            Map<String, Object> resultMap = new HashMap<String, Object>();
                            resultMap.put(STATUS, false);
                            resultMap.put(ERROR_CODE, response);
                            nativeOnGetProductsCallback(callbacksIndex,
                                    new JSONObject(resultMap).toString());
                            return;

                        }
                    }

                    JSONObject resultMap = new JSONObject();
                    resultMap.put(STATUS, true);
                    resultMap.put(PRODUCTS, products);
                    nativeOnGetProductsCallback(callbacksIndex, resultMap.toString());

                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception occurred during purchase", e);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    PrintWriter pw = new PrintWriter(baos);
                    e.printStackTrace(pw);
                    pw.flush();
                    String errorMessage = "message=" + e.getMessage() + " Stacktrace=" + baos.toString() + " Diagnostics=" +  getDiagnostics();
                    Map<String, Object> resultMap = new HashMap<String, Object>();
                    resultMap.put(STATUS, false);
                    // The message joins the exception text, the full stack trace and
                    // getDiagnostics; the code comes from ExceptionToErrorCodeMap, e.g. a payload
                    // that is not a JSON array raises JSONException and gives 10002.
                    resultMap.put(ERROR_CODE, ExceptionToErrorCodeMap(e));
                    resultMap.put("errorMessage", errorMessage);
                    nativeOnGetProductsCallback(callbacksIndex, new JSONObject(resultMap).toString());
                }
            }
        });
    }

    /**
     * Reports each owned in-app purchase in its own nativeOnPurchaseCallback, in the same shape
     * handleActivity uses for a completed buy. payload is null or empty for the first page, or
     * {"token": ...} to continue from a continuation token.
     */
    @Override
    public void getPurchases(final String payload) {
        Log.i(LOG_TAG, "getPurchases with payload=" + payload);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    /* continuationToken allows query for user's inventory over time similar to how we
                       do pagination for lists of data
                    */
                    String continuationToken = null;
                    // TextUtils.isEmpty is true for null and zero-length strings, so the broadcast
                    // listener's null call takes this path; a non-empty payload must contain
                    // "token" or getString throws JSONException (10002).
                    if(!TextUtils.isEmpty(payload)) {
                        JSONObject jsonObject = new JSONObject(payload);
                        continuationToken = jsonObject.getString("token");
                    }

                    Bundle ownedItems = inAppBillingService.getPurchases(API_VERSION_3, context.getPackageName(), IN_APP_TYPE, continuationToken);
                    int response = ownedItems.getInt(RESPONSE_CODE);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        // The three lists are read together by index, so the loop relies on the
                        // service returning them with equal lengths.
                        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        String continuationTokenCallback = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                        /* Verify Signatures with the provided public key */
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            String purchaseData = purchaseDataList.get(i);
                            String signature = signatureList.get(i);
                            String sku = ownedSkus.get(i);
                            // Each item is checked on its own: a valid one is reported with
                            // RESULT_CODE -1 plus the signed data and signature, an invalid one
                            // only as status false with errorCode 10004 and no purchase data.
                            if (verifyPurchase(publicKey, purchaseData, signature)) {
                                JSONObject resultMap = new JSONObject();
                                resultMap.put(STATUS, true);
                                resultMap.put(RESULT_CODE, -1);
                                resultMap.put(RESPONSE_CODE, response);
                                resultMap.put(INAPP_PURCHASE_DATA, purchaseData);
                                resultMap.put(INAPP_DATA_SIGNATURE, signature);
                                nativeOnPurchaseCallback(callbacksIndex, resultMap.toString());
                            } else {
                                Map<String, Object> resultMap = new HashMap<String, Object>();
                                resultMap.put(STATUS, false);
                                resultMap.put(ERROR_CODE, 10004);
                                nativeOnPurchaseCallback(callbacksIndex, new JSONObject(resultMap).toString());
                            }
                        }

                        /* Process next batch */
                        if(continuationTokenCallback != null) {
                            JSONObject newPayload = new JSONObject();
                            newPayload.put("token", continuationTokenCallback);
                            getPurchases(newPayload.toString());
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception occurred during purchase", e);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    PrintWriter pw = new PrintWriter(baos);
                    e.printStackTrace(pw);
                    pw.flush();
                    String errorMessage = "message=" + e.getMessage() + " Stacktrace=" + baos.toString() + " Diagnostics=" + getDiagnostics();
                    Map<String, Object> resultMap = new HashMap<String, Object>();
                    resultMap.put(STATUS, false);
                    resultMap.put(ERROR_CODE, ExceptionToErrorCodeMap(e));
                    resultMap.put("errorMessage", errorMessage);
                    nativeOnPurchaseCallback(callbacksIndex, new JSONObject(resultMap).toString());
                }
            }
        });


    }

    /**
     * Returns true only when the Base64 key decodes to an X.509 RSA public key and the Base64
     * signature verifies over signedData with SHA1withRSA; a null argument, malformed key or
     * failed signature ends in false, never in an exception.
     */
    public boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        boolean verificationResult = false;

        try {
            Log.d(LOG_TAG, "verifying purchase with publicKey=" + base64PublicKey + ", signedData=" + signedData + ", signature=" + signature);
            byte[] key = Base64.decode(base64PublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(key));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, so these bytes must match how the
            // purchase JSON was encoded when it was signed.
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.e(LOG_TAG, "Signature verification failed.");
            } else {
                verificationResult = true;
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception occurred when verifying purchase", e);
        }
        return verificationResult;
    }

    /**
     * Runs on the caller's thread, not the pool, and starts an activity from mainActivity. payload
     * must hold "product_id" and "developer_payload" strings. On OK no callback is sent yet, since
     * the result comes later through handleActivity; otherwise the raw code is reported, e.g.
     * errorCode 7 under BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED.
     */
    @Override
    public void purchase(String payload) {
        try {
            Log.d(LOG_TAG, "purchasing with payload=" + payload);
            JSONObject jsonObject = new JSONObject(payload);
            String productId = jsonObject.getString("product_id");
            String developerPayload = jsonObject.getString("developer_payload");

            Bundle buyIntentBundle = this.inAppBillingService.getBuyIntent(API_VERSION_3, context.getPackageName(),
                    productId, IN_APP_TYPE, developerPayload);

            int response = buyIntentBundle.getInt(RESPONSE_CODE);

            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
                // Zero flag masks, zero extra flags and an empty fill-in Intent launch the buy
                // intent unchanged; the outcome comes back as an activity result under
                // PURCHASE_REQUEST_CODE.
                mainActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
            } else {
                /* Failure. Prepare failure message */
                Map<String, Object> resultMap = new HashMap<String, Object>();
                resultMap.put(STATUS, false);
                resultMap.put(ERROR_CODE, response);
                nativeOnPurchaseCallback(callbacksIndex, new JSONObject(resultMap).toString());
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception occurred during purchase.", e);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(baos);
            e.printStackTrace(pw);
            pw.flush();
            String errorMessage = "message=" + e.getMessage() + " Stacktrace=" + baos.toString() + " Diagnostics=" +  getDiagnostics();
            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put(STATUS, false);
            resultMap.put(ERROR_CODE, ExceptionToErrorCodeMap(e));
            resultMap.put("errorMessage", errorMessage);
            nativeOnPurchaseCallback(callbacksIndex, new JSONObject(resultMap).toString());
        }
    }

    /**
     * payload is {"token": purchaseToken}. No callback is sent after consumePurchase returns; only
     * an exception produces one, and it goes through nativeOnPurchaseCallback rather than a
     * consume-specific channel.
     */
    @Override
    public void consume(final String payload) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(LOG_TAG, "consuming products with payload=" + payload);
                    JSONObject entitlementObject = new JSONObject(payload);
                    String purchaseToken = entitlementObject.getString("token");
                    inAppBillingService.consumePurchase(API_VERSION_3, context.getPackageName(), purchaseToken);
                } catch (Exception e) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    PrintWriter pw = new PrintWriter(baos);
                    e.printStackTrace(pw);
                    pw.flush();
                    String errorMessage = "message=" + e.getMessage() + " Stacktrace=" + baos.toString() + " Diagnostics=" + getDiagnostics();
                    Log.e(LOG_TAG, "Exception occurred during purchase", e);

                    Map<String, Object> resultMap = new HashMap<String, Object>();
                    resultMap.put(STATUS, false);
                    resultMap.put(ERROR_CODE, ExceptionToErrorCodeMap(e));
                    resultMap.put("errorMessage", errorMessage);
                    nativeOnPurchaseCallback(callbacksIndex, new JSONObject(resultMap).toString());
                }
            }
        });
    }

    /**
     * Returns true only when a purchase result carrying data was processed or an exception was
     * reported. A PURCHASE_REQUEST_CODE result with null data still sends {status:true,
     * RESULT_CODE:resultCode} but returns false; any other request code returns false with no
     * callback.
     */
    @Override
    public boolean handleActivity(int requestCode, int resultCode, Intent data) {
        boolean handled = false;

        Log.i(LOG_TAG, "handleActivity for requestCode=" + requestCode + " resultCode=" + resultCode);

        try {
            /* Pass to the C++ layer a Google Play specific PURCHASE URI Schema payload for which we need to generate a result code */
            if (requestCode == PURCHASE_REQUEST_CODE) {
                JSONObject resultMap = new JSONObject();
                resultMap.put(STATUS, true);
                resultMap.put(RESULT_CODE, resultCode);

                // With no Intent there is no purchase data or signature, so only resultCode
                // reaches the native side, e.g. 0 (Activity.RESULT_CANCELED) is passed on as it
                // is.
                if (data == null) {
                    /* Pass to C_++ the GooglePlay specific URI scheme payload */
                    nativeOnPurchaseCallback(callbacksIndex, resultMap.toString());
                } else {
                    String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
                    String dataSignature = data.getStringExtra(INAPP_DATA_SIGNATURE);
                    // A missing RESPONSE_CODE extra defaults to OK, so the result code and
                    // signature check decide how the purchase is reported.
                    resultMap.put(RESPONSE_CODE, data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK));
                    resultMap.put(INAPP_PURCHASE_DATA, purchaseData);
                    resultMap.put(INAPP_DATA_SIGNATURE, dataSignature);
                    handled = true;

                    // Only a RESULT_OK result is verified; other result codes are forwarded with
                    // whatever data and signature the Intent held, and status stays true.
                    if (resultCode == Activity.RESULT_OK) {
                        if (verifyPurchase(publicKey, purchaseData, dataSignature)) {
                            /* Pass to C_++ the GooglePlay specific URI scheme payload */
                            nativeOnPurchaseCallback(callbacksIndex, resultMap.toString());
                        } else {
                            // A failed check keeps the purchase data and signature in the reply
                            // but sets status false and errorCode 10004, the same code
                            // getPurchases uses for a bad signature.
                            resultMap.put(STATUS, false);
                            resultMap.put(ERROR_CODE, 10004);
                            /* Pass to C_++ the GooglePlay specific URI scheme payload */
                            nativeOnPurchaseCallback(callbacksIndex, resultMap.toString());
                        }
                    } else {
                        /* Pass to C_++ the GooglePlay specific URI scheme payload */
                        nativeOnPurchaseCallback(callbacksIndex, resultMap.toString());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception occurred during purchase", e);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(baos);
            e.printStackTrace(pw);
            pw.flush();
            String errorMessage = "message=" + e.getMessage() + " Stacktrace=" + baos.toString() + " Diagnostics=none";
            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put(STATUS, false);
            resultMap.put(ERROR_CODE, ExceptionToErrorCodeMap(e));
            resultMap.put("errorMessage", errorMessage);
            nativeOnPurchaseCallback(callbacksIndex, new JSONObject(resultMap).toString());
            handled = true;
        }

        return handled;
    }

    /**
     * Maps exceptions to callback error codes: JSONException gives 10002, RemoteException 10001,
     * and any other Throwable 10000, including the NullPointerException raised when the service
     * reference is null. The first branch returns, so the second if works as an else-if.
     */
    public static int ExceptionToErrorCodeMap(Throwable e) {
        if (e instanceof JSONException) {
            return 10002;
        } if (e instanceof RemoteException) {
            return 10001;
        } else {
            return 10000;
        }
    }
}
