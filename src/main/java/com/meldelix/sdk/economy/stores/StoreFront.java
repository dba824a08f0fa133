/*
 * Contract for a store that sells for real money. It covers setup with a context and an
 * EconomyListener, teardown, and buying from an activity with a tracking id and extra properties.
 * It also covers the later steps of finishing, reconciling, recording failure and creating with a
 * request id, as well as restoring non-consumables, handling activity results and refreshing
 * prices.
 */
package com.meldelix.sdk.economy.stores;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;

import java.util.Map;

/**
 * A store that sells items for real money (Google Play, Amazon, Qihoo 360).
 */
public interface StoreFront {

	void initialize(Context context, EconomyListener listener);

	void onDestroy();

	void startup();

	void purchase(Item item, Activity activity, Map<String, String> additionalProperties, String trackingId);

	void finishPurchase(RealMoneyPurchase purchase);

	void reconcileFinishedPurchase(RealMoneyPurchase purchase);

	void recordFailedPurchase(RealMoneyPurchase purchase);

	void createPurchase(RealMoneyPurchase purchase, String requestId);

	void restoreNonConsumablePurchases();

	boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	int getActivityRequestCode();

	void updateItemPrices();
}
