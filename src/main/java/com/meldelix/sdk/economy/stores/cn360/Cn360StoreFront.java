/*
 * Sells items through the Qihoo 360 payment SDK. purchase asks getPayIntent to turn the caller's
 * params and item data into an Intent, then launches it with Matrix.invokeActivity and a fresh
 * Cn360IDispatcherCallback that carries the item's sku and tracking id. The SDK reports the
 * outcome to that callback's onFinished, which parses the JSON result and notifies the listener
 * and the event queue. startup, updateItemPrices and closePurchase do nothing, and a restore
 * request is always reported as an error.
 */
package com.meldelix.sdk.economy.stores.cn360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;
import com.qihoopay.sdk.protocols.IDispatcherCallback;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyEventManager;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent.PurchaseEventName;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store front for the Qihoo 360 payment system
 */
public class Cn360StoreFront extends BaseStoreFront {
  /**
   * Shared static array passed as pay_type_definition in every pay bundle built by getPayIntent.
   */
  private static final String[] mPayTypeList = new String[]{"zfb", "jcard", "qihucard", "mobile_card"};

  @Override
  public void startup() {
    //Do nothing
  }

  @Override
  public int getActivityRequestCode(){
    // Return an invalid request code as we never callback a handleActivityResult
    return -1;
  }

  @Override
  public void purchase(Item item, Activity activity, Map<String, String> params, String trackingId) {
    // With no activity there is nothing to launch from, so the error goes straight to the listener
    // and no intent is built.
    if (activity == null)
    {
      getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Activity is a required parameter");
    }
    else
    {
      Intent intent = getPayIntent(activity, item, params);
      // A null intent means getPayIntent has already reported the error, so nothing is launched
      // and no second callback fires.
      if (intent != null) {
        // Each purchase gets its own callback so that its result is tied to this item's sku and
        // tracking id.
        IDispatcherCallback callback = new Cn360IDispatcherCallback(item.getSku(), trackingId);
        Matrix.invokeActivity(activity, intent, callback);
      }
    }
  }

  @Override
  public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
    // Purchase results arrive through the dispatcher callback instead
    return false;
  }

  @Override
  public void updateItemPrices() {
    //Do nothing
  }

  @Override
  public void closePurchase(RealMoneyPurchase receipt) {
    //Do nothing
  }

  @Override
  public void restoreNonConsumablePurchases() {
    // The failure is tracked before the listener hears that restoring is unsupported.
    EconomyTrackHelper.logPurchaseRestoreFailure(EconomyErrorCode.DeveloperError.toString());
    getListener().onRestoreNonConsumablePurchasesError(EconomyErrorCode.DeveloperError, "Restore non consumable purchases not supported.");
  }

  /**
   * Checks the required params in a fixed order (accessToken, qihooUserId, appKey, privateKey,
   * appName). The first one missing is reported to the listener, and null is returned. appKey and
   * privateKey are only checked for presence and neither is placed in the bundle.
   */
  private Intent getPayIntent(Context context, Item item, Map<String, String> params){
    Intent intent = null;

    boolean isLandscape = false;
    String isLandscapeText = params.get("isLandscape");
    if(isLandscapeText != null){
      // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1" both
      // mean portrait.
      isLandscape = Boolean.parseBoolean(isLandscapeText); // defaults to false
    }

    String accessToken = params.get("accessToken");
    if (accessToken == null)
    {
      getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Access token is a required parameter");
    }
    else
    {
      String qihooUserId = params.get("qihooUserId");
      if (qihooUserId == null)
      {
        getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Qihoo User Id is a required parameter");
      }
      else
      {
        String appKey = params.get("appKey");
        if (appKey == null)
        {
          getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "App Key is a required parameter");
        }
        else
        {
          String privateKey = params.get("privateKey");
          if (privateKey == null)
          {
            getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Private key is a required parameter");
          }
          else
          {
            String appName = params.get("appName");
            if (appName == null)
            {
              getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "App name is a required parameter");
            }
            else {
              // The shared manager's zid is used both as the app user id and as app_ext_1.
              String appUserId = EconomyManager.getSharedManager().getZid();
              String appUserName = params.get("appUserName"); // May be null
              String productName = item.getLocalizedName();
              String productId = item.getSku();
              // Math.round rounds half up before the int cast. For example, 5.5 becomes "6" and
              // 5.49 becomes "5".
              String amount = (int) Math.round(item.getLocalizedPrice().getPriceAsDouble()) + ""; // Sent as a whole number
              // Ensure only one currency is granted
              java.util.List<AccountAdjustmentRecord> currencyAdjustments = item.getCurrencyAdjustments();
              // Both an item granting no currency and one granting two currencies are rejected. An
              // item priced 6 that grants 100 of one currency sends amount "6" and rate "100".
              if(currencyAdjustments.size() != 1){
                getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Item must only grant one type of currency");
              }
              else{
                String rate = currencyAdjustments.get(0).getAmount() + ""; // Currency amount
                Bundle bundle = new Bundle();
                bundle.putBoolean("screen_orientation", isLandscape);
                bundle.putString("access_token", accessToken);
                bundle.putString("qihoo_user_id", qihooUserId);
                bundle.putString("product_name", productName);
                bundle.putString("product_id", productId);
                bundle.putString("amount", amount);
                bundle.putString("rate", rate);
                bundle.putString("app_name", appName);
                // When no appUserName is supplied, the app_user_name key is left out of the bundle
                // entirely.
                if (appUserName != null) bundle.putString("app_user_name", appUserName);
                bundle.putString("app_user_id", appUserId);
                bundle.putString("notify_uri", "http://notify.example");
                bundle.putString("app_ext_1", EconomyManager.getSharedManager().getZid());
                // Appending to "" turns the snid into a string, whatever its numeric type.
                bundle.putString("app_ext_2", EconomyManager.getSharedManager().getSnid() + "");
                bundle.putStringArray("pay_type_definition", mPayTypeList);
                bundle.putInt("function_code", 2);
                // Every pay value travels to ContainerActivity as an intent extra.
                intent = new Intent(context, ContainerActivity.class);
                intent.putExtras(bundle);
              }
            }
          }
        }
      }
    }

    return intent;
  }

  /**
   * Inner, non-static class, so it reports through the enclosing store front's getListener.
   */
  private class Cn360IDispatcherCallback implements IDispatcherCallback{
    private String mItemSku;
    private String mTrackingId;

    private Cn360IDispatcherCallback(String itemSku, String trackingId){
      super();
      this.mItemSku = itemSku;
      this.mTrackingId = trackingId;
    }

    @Override
    public void onFinished(String data) {
      EconomyLog.d("Cn360", "mPayCallback, data is " + data);
      int resultCode;
      String resultMessage;
      try{
        // Malformed JSON, or a missing error_code or error_msg, throws JSONException, which is
        // reported as a ParseError.
        JSONObject jsonRes = new JSONObject(data);

        // error_code 0 for success, 1 for failure, -1 for cancelled
        resultCode = jsonRes.getInt("error_code");
        resultMessage = jsonRes.getString("error_msg");

        EconomyLog.d("Cn360", "error code is " + resultCode);
        EconomyLog.d("Cn360", "error message is " + resultMessage);

        // Success queues PAYMENT_COMPLETED and then PURCHASE_SUCCEEDED. The listener is told the
        // purchase is pending a grant, not that the currency was granted.
        if(resultCode == 0) {
          EconomyTrackHelper.LogRealMoneyPurchaseSuccessPendingGrant();
          EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(this.mTrackingId, PurchaseEventName.PAYMENT_COMPLETED, null, null, null, 0, null));
          EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(this.mTrackingId, PurchaseEventName.PURCHASE_SUCCEEDED, null, null, null, 0, null));
          getListener().onPurchaseSuccessPendingGrant(this.mItemSku, null);
        }
        else if(resultCode == 1)
        {
          // A fixed text is used as the failure reason when no message is present. An error_code
          // other than 0, 1 or -1 matches no branch, so nothing is queued and the listener gets no
          // call.
          EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(this.mTrackingId, PurchaseEventName.PAYMENT_FAILED, null, resultMessage != null ? resultMessage : "Server Communication Error", null, 0, null));
          getListener().onPurchaseError(this.mItemSku, EconomyErrorCode.ServerCommunicationError, resultMessage);
        }
        else if(resultCode == -1)
        {
          // A cancel queues PAYMENT_CANCELLED and notifies the listener through onPurchaseCancel
          // rather than onPurchaseError.
          EconomyTrackHelper.LogRealMoneyPurchaseSuccessPendingGrant();
          EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(this.mTrackingId, PurchaseEventName.PAYMENT_CANCELLED, null, null, null, 0, null));
          getListener().onPurchaseCancel(this.mItemSku, null);
        }
      }
      catch (JSONException je) {
        getListener().onPurchaseError(this.mItemSku, EconomyErrorCode.ParseError, je.getLocalizedMessage());
      }
    }
  }
}
