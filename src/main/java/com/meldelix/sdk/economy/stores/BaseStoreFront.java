/*
 * Runs the real-money purchase lifecycle for a platform store. Each purchase is tracked by a local
 * TransactionRecord keyed by its transaction identifier, moving from PENDING to PROCESSED,
 * FINISHED or FAILED, and finally to RECONCILED, while the remote service is called to create,
 * finish or fail the purchase on the server. createPurchase either replays, skips or sends a
 * purchase depending on the stored status; finishPurchase and recordFailedPurchase close out later
 * stages. initialize must supply the context and listener before any listener-using method runs,
 * and onDestroy clears the listener. Subclasses provide the store-specific purchase, restore and
 * closePurchase steps.
 */
package com.meldelix.sdk.economy.stores;

import android.app.Activity;
import android.content.Context;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyEventManager;
import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.EconomyTransactionManager;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.localstorage.PlayerData;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.util.AdditionalCurrencyGranter;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseStoreFront implements StoreFront {
	
	private static final String LOG_TAG = BaseStoreFront.class.getSimpleName();
	
	private EconomyListener mListener;
	
	private Context mContext;
	
	/**
	 * Starts true and is protected so subclasses can change it; here it is only read through
	 * isBillingSupported.
	 */
	protected boolean mIsBillingSupported = true;
	
	@Override
	public void initialize(Context context, EconomyListener listener) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null");
		}
		
		if (listener == null) {
			throw new IllegalArgumentException("Listener cannot be null");
		}
		
		// Only the application context is kept, so this object holds no reference to an Activity
		// that may be destroyed.
		mContext = context.getApplicationContext();
		mListener = listener;
	}
	
	@Override
	public void onDestroy() {
		mListener = null;
	}
	
	protected EconomyListener getListener() {
		return mListener;
	}
	
	protected Context getContext() {
		return mContext;
	}
	
	protected boolean isBillingSupported() {
		return mIsBillingSupported;
	}
	
	/**
	 * Marks the record FINISHED before notifying the listener, then reconciles with the server; a
	 * successful reconcile later moves the same record to RECONCILED.
	 */
	@Override
	public void finishPurchase(final RealMoneyPurchase realMoneyPurchase) {
		// When a plat store purchase is complete, update the transaction state
		LocalStorage.getInstance().updateTransactionStatus(realMoneyPurchase.getTransactionIdentifier(), TransactionRecord.Status.FINISHED);
		EconomyTrackHelper.logRealMoneyPurchaseFinished();
		
		getListener().onPurchaseFinished(realMoneyPurchase);

		//reconcile the finished transaction with the service
		reconcileFinishedPurchase(realMoneyPurchase);		
	}
	
	@Override
	public void reconcileFinishedPurchase(final RealMoneyPurchase purchase) {
		// The same payload built for creation is sent again, so the server can match it by
		// transaction_identifier.
		JSONObject jsonParams = getTransactionData(purchase);

		final String transId = purchase.getTransactionIdentifier();
		// The item may be null when the code is not in the catalog; it is passed into the tracking
		// events as is.
		final Item item = LocalStorage.getInstance().getCatalog().getItemByCode(purchase.getItemCode());
		
		RemoteService.getInstance().finishIAPPurchase(jsonParams, new RemoteRequestListener() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {
				EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(purchase.getTrackingId(), 
						PurchaseTrackingEvent.PurchaseEventName.FINISH_PURCHASE_SUCCEEDED,
						null, (String) null, item, purchase.getQuantity(), purchase.getTransactionIdentifier()));					
				LocalStorage.getInstance().updateTransactionStatus(transId, TransactionRecord.Status.RECONCILED);
			}
			
			// A failed finish only queues a transient-failure event; the record keeps its FINISHED
			// status.
			@Override
			public void onError(int errorCode, final String errorMessage, JSONObject jsonResponse) {
				EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(purchase.getTrackingId(), 
						PurchaseTrackingEvent.PurchaseEventName.FINISH_PURCHASE_FAILED_TRANSIENTLY,
						null, errorMessage, item, purchase.getQuantity(), purchase.getTransactionIdentifier()));					
			}
		});
	}
	
	@Override
	public void recordFailedPurchase(RealMoneyPurchase purchase) {
		// Only purchases whose xData carries error_message are reported to the server;
		// getTransactionData then adds that message under "errors".
		if (purchase.getXData() != null && purchase.getXData().has("error_message")) {
			JSONObject jsonParams = getTransactionData(purchase);
			final String transId = purchase.getTransactionIdentifier();
			
			RemoteService.getInstance().failIAPPurchase(jsonParams, new RemoteRequestListener() {
				
				@Override
				public void onSuccess(JSONObject jsonResponse) {
					LocalStorage.getInstance().updateTransactionStatus(transId, TransactionRecord.Status.RECONCILED);
				}
				
				// On error the record keeps its earlier status, such as the FAILED status set by
				// createFailedPurchase.
				@Override
				public void onError(int errorCode, String errorMessage,
						JSONObject jsonResponse) {
					//do nothing
				}
			});
		} else {
			// Without an error message there is nothing to report, so the record is closed out
			// locally with no server call.
			EconomyLog.i(LOG_TAG, "no error messages found in xData: " + purchase.getXData());
			LocalStorage.getInstance().updateTransactionStatus(purchase.getTransactionIdentifier(), TransactionRecord.Status.RECONCILED);
		}
	}
	
	@Override
	public void createPurchase(final RealMoneyPurchase purchase, final String requestID) {

		// Attempt to fill out the SKU info.
		final Item item = EconomyManager.getSharedManager().getCatalog().getItemBySkuAndVariantCode(purchase.getItemSku(), purchase.getItemVariantCode());

		// If no catalog item matches the SKU and variant code, the purchase keeps whatever fields
		// it already had.
		if (item != null) {
			purchase.populatePurchaseFromItem(item);
		}

		AdditionalCurrencyGranter.applySignature(purchase);
		
		// The stored status picks the path: no record leads to a new PENDING one, PENDING is sent
		// again, PROCESSED is replayed to the listener, FINISHED, FAILED or RECONCILED is dropped,
		// and any other status is logged and sent.
		TransactionRecord transactionRecord = LocalStorage.getInstance().getTransactionRecord(purchase.getTransactionIdentifier());
		if (transactionRecord == null) {
			transactionRecord = new TransactionRecord(purchase.getTransactionIdentifier(), purchase.getTimestamp(), TransactionRecord.Status.PENDING, purchase, "Purchase", -1, -1, null, null, false, null);
			LocalStorage.getInstance().addTransactionRecord(transactionRecord);
			// With duplicateCreateIap on, a brand-new record is saved and the listener is warned,
			// but no server request goes out; the record stays PENDING, so the next call with the
			// same transaction identifier reaches the server.
			if (EconomyConfiguration.sharedConfiguration().getGameConfig().duplicateCreateIap()) {
				EconomyTrackHelper.logRealMoneyPurchaseWarning();
				mListener.onPurchaseWarning(purchase.getItemSku(), null);
				return;
			}
		} 
		else if (transactionRecord.getStatus() != TransactionRecord.Status.PENDING) {

			// The transaction is past the PENDING state.

			if (transactionRecord.getStatus() == TransactionRecord.Status.PROCESSED) {

				// The transaction was already processed; notify the listener and finish off.
	
				EconomyLog.w(LOG_TAG, "Transaction (" + transactionRecord.getTransactionIdentifier() + ") found in processed state (" + transactionRecord.getStatus() + ").  Retry handle.");
				EconomyTrackHelper.logRealMoneyPurchaseRetryHandle();
				// The replay hands back the economy digest saved when the purchase was first
				// processed, then clears the request info and closes the store purchase without
				// contacting the server.
				mListener.handlePurchase(purchase, transactionRecord.getEconomyDigest(), null);
				LocalStorage.getInstance().deleteItemPurchaseInfo(requestID);
				closePurchase(purchase);
				
				return;
			} 
			else if (transactionRecord.getStatus() == TransactionRecord.Status.FINISHED || transactionRecord.getStatus() == TransactionRecord.Status.FAILED || transactionRecord.getStatus() == TransactionRecord.Status.RECONCILED) {
				// the transaction has finished processing, remove it from the list of pending purchases
				LocalStorage.getInstance().deleteItemPurchaseInfo(requestID);
				closePurchase(purchase);

				EconomyLog.w(LOG_TAG, "Transaction (" + transactionRecord.getTransactionIdentifier() + ") found in completed state (" + transactionRecord.getStatus() + ").  Skipping.");
				
				return;
			}
			else {
				// An unrecognized state, warn.
				EconomyLog.w(LOG_TAG, "Transaction (" + transactionRecord.getTransactionIdentifier() + ") found in unrecognized state: " + transactionRecord.getStatus());
			}
		}

		// getTransactionData throws IllegalStateException on a JSON failure, so nothing is sent in
		// that case.
		JSONObject jsonParams = getTransactionData(purchase);
		
		final String transId = purchase.getTransactionIdentifier();
		RemoteService.getInstance().createIAPPurchase(jsonParams, new RemoteRequestListener() {

			@Override
			public void onSuccess(JSONObject jsonResponse) {
				
				String transactionIdentifier = null;
				List<AccountAdjustmentRecord> currencies = null;
				List<AccountAdjustmentRecord> goods = null;
				String signature = null;
				String economyDigest;

				try {
					// When "transaction" is missing, the signature check is skipped here, but the
					// later getJSONObject call throws and the catch reports the purchase as
					// rejected.
					JSONObject transactionObject = jsonResponse.optJSONObject("transaction");
					if (transactionObject != null) {
						transactionIdentifier = transactionObject.optString("transaction_identifier");
						currencies = Item.parseCurrencyAdjustments(transactionObject.optJSONArray("virtual_currency_adjustments"));
						goods = Item.parseGoodAdjustments(transactionObject.optJSONArray("good_adjustments"), 
								transactionObject.optJSONArray("good_adjustment_expiries"));
	
						signature = transactionObject.optString("transaction_verification_signature");
	
						// Checks the server's transaction identifier, adjustments and signature
						// against the local transaction id; on a mismatch the record stays PENDING
						// and the store purchase is not closed.
						if (!EconomyTransactionManager.getInstance().verifyTransaction(transId, transactionIdentifier, currencies, goods, signature, true)) {
							EconomyLog.w(LOG_TAG, "Transaction Signature (" + signature + ") does not match signature");
							EconomyTrackHelper.logRealMoneyPurchaseWarning();
							EconomyTrackHelper.logSignatureError("transaction");
							final Item item = LocalStorage.getInstance().getCatalog().getItemByCode(purchase.getItemCode());
							EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(purchase.getTrackingId(), 
									PurchaseTrackingEvent.PurchaseEventName.PURCHASE_REJECTED,
									null, "Transaction Signature could not be verified", item, purchase.getQuantity(), purchase.getTransactionIdentifier()));
							mListener.onPurchaseWarning(purchase.getItemSku(), null);
							return;
						}
					}
	
					// getJSONObject throws JSONException when "player" is absent, which sends
					// control to the catch below.
					JSONObject playerDataObject = jsonResponse.getJSONObject("player");
	
					PlayerData newPlayerData = LocalStorage.getInstance().parsePlayerData(playerDataObject);
					// Player data is signature-checked before any of it is applied or stored.
					if (!LocalStorage.getInstance().checkPlayerDataSignatures(newPlayerData)) {
						EconomyTrackHelper.logSignatureError("playerData");
						EconomyTrackHelper.logRealMoneyPurchaseWarning();
						final Item item = LocalStorage.getInstance().getCatalog().getItemByCode(purchase.getItemCode());
						EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(purchase.getTrackingId(), 
								PurchaseTrackingEvent.PurchaseEventName.PURCHASE_REJECTED,
								null, "Player Signature could not be verified", item, purchase.getQuantity(), purchase.getTransactionIdentifier()));
						mListener.onPurchaseWarning(purchase.getItemSku(), null);
						return;
					}
	
					// newPlayerData passes through applyLocalTransactions before it replaces the
					// stored player data.
					EconomyTransactionManager.getInstance().applyLocalTransactions(newPlayerData);
					
					LocalStorage.getInstance().setPlayerData(newPlayerData, true);
	
					// The Zid is only filled from the response when none is configured, so an
					// existing one is never overwritten.
					if (EconomyConfiguration.sharedConfiguration().getZid() == null) {
	
						EconomyConfiguration.sharedConfiguration().setZid(newPlayerData.getZid());
	
					}
	
				
					// Both getJSONObject and getString throw when the key is missing; at that
					// point the new player data has already been stored, but the record stays
					// PENDING.
					transactionObject = jsonResponse.getJSONObject("transaction");
					economyDigest = transactionObject.getString("economy_digest");
					LocalStorage.getInstance().updateTransactionEconomyDigest(purchase.getTransactionIdentifier(), economyDigest);
							
	
				} catch (JSONException e) {
					// A parse failure is treated like a signature failure: a rejection event and a
					// warning, with the record left PENDING and the request info kept.
					EconomyLog.e(LOG_TAG, "Could not parse real money purchase verification response", e);
					final Item item = LocalStorage.getInstance().getCatalog().getItemByCode(purchase.getItemCode());
					EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(purchase.getTrackingId(), 
							PurchaseTrackingEvent.PurchaseEventName.PURCHASE_REJECTED,
							null, "Transaction Signature could not be verified", item, purchase.getQuantity(), purchase.getTransactionIdentifier()));
					EconomyTrackHelper.logRealMoneyPurchaseWarning();
					mListener.onPurchaseWarning(purchase.getItemSku(), null);
					return;
				}

				final Item item = LocalStorage.getInstance().getCatalog().getItemByCode(purchase.getItemCode());
				// These stay null when the item code is not in the catalog, so the event is still
				// queued without item details.
				String itemCode = null, itemSku = null, itemVariantName = null;
				if (item != null) {
					itemCode = item.getCode();
					itemSku = item.getSku();
					itemVariantName = item.getVariantName();
				}
				EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(purchase.getTrackingId(), 
						PurchaseTrackingEvent.PurchaseEventName.PURCHASE_SUCCEEDED,
						null, (JSONObject) null, itemCode, itemSku, itemVariantName, null, null, null, null, purchase.getTransactionIdentifier(),
						null, 1, purchase.getQuantity(), purchase.getItemPrice().getDisplayPrice(),
						purchase.getItemLocalizedPrice().getDisplayPrice(), purchase.getItemLocalizedPrice().getCurrencyCode(), purchase.getReceiptData()));
				// PROCESSED is written before cleanup and the listener call, so a later
				// createPurchase with the same identifier takes the replay path instead of sending
				// again.
				LocalStorage.getInstance().updateTransactionStatus(purchase.getTransactionIdentifier(), TransactionRecord.Status.PROCESSED);
				LocalStorage.getInstance().deleteItemPurchaseInfo(requestID);
				closePurchase(purchase);
				EconomyTrackHelper.logRealMoneyPurchaseHandle();
				mListener.handlePurchase(purchase, economyDigest, null);
			}

			@Override
			public void onError(int errorCode, final String errorMessage, JSONObject jsonResponse) {
				
				// A 428 response is final: the record becomes FAILED, the request info is removed
				// and the purchase is closed before the listener gets ServerRejectedRequest.
				if (errorCode == RemoteService.getServerRejectedRequestCode()) {
					EconomyTrackHelper.logRealMoneyPurchaseReceiptRejected();
					LocalStorage.getInstance().updateTransactionStatus(purchase.getTransactionIdentifier(), TransactionRecord.Status.FAILED);
					LocalStorage.getInstance().deleteItemPurchaseInfo(requestID);
					closePurchase(purchase);
					
					mListener.onPurchaseError(purchase.getItemSku(), EconomyErrorCode.ServerRejectedRequest, errorMessage);
					final Item item = LocalStorage.getInstance().getCatalog().getItemByCode(purchase.getItemCode());
					EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(purchase.getTrackingId(), 
							PurchaseTrackingEvent.PurchaseEventName.PURCHASE_REJECTED,
							null, "Server rejected the purchase", item, purchase.getQuantity(), purchase.getTransactionIdentifier()));					
				} else {
					// Any other error code is transient; nothing is cleared and the record stays
					// PENDING, so a later createPurchase sends the purchase again.
					EconomyTrackHelper.logRealMoneyPurchaseWarning();
					final Item item = LocalStorage.getInstance().getCatalog().getItemByCode(purchase.getItemCode());
					EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(purchase.getTrackingId(), 
							PurchaseTrackingEvent.PurchaseEventName.HANDLE_PURCHASE_TIMED_OUT_TRANSIENTLY, null, (String) null, item, purchase.getQuantity(), purchase.getTransactionIdentifier()));
					mListener.onPurchaseWarning(purchase.getItemSku(), null);
				}
			}
		});
	}
	
	/**
	 * Builds the request body shared by the create, finish and fail calls. Android's
	 * JSONObject.put removes the key when given a null value, so absent fields such as a missing
	 * receipt signature are left out rather than sent as null.
	 */
	public static JSONObject getTransactionData(RealMoneyPurchase purchase) {
		
		JSONObject dictionary = new JSONObject();
		
		try {
			dictionary.put("processor_sku", purchase.getItemSku());
			dictionary.put("variant_code", purchase.getItemVariantCode());
			dictionary.put("item_code", purchase.getItemCode());
			
			// Price fields are written only when a price object exists, since a failed purchase
			// can carry no price.
			if (purchase.getItemPrice() != null) {
				dictionary.put("unit_price_currency_code", purchase.getItemPrice().getCurrencyCode());
				dictionary.put("unit_price_amount", purchase.getItemPrice().getPriceAsDouble());
			}
			
			if (purchase.getItemLocalizedPrice() != null) {
				dictionary.put("localized_unit_price_currency_code", purchase.getItemLocalizedPrice().getCurrencyCode());
				dictionary.put("localized_unit_price_amount", purchase.getItemLocalizedPrice().getPriceAsDouble());
			}
			
			dictionary.put("quantity", purchase.getQuantity());
			dictionary.put("occurred_at", DateUtils.dateToISO8601(purchase.getTimestamp()));
			
			dictionary.put("receipt_data", purchase.getReceiptData());
			dictionary.put("receipt_signature", purchase.getReceiptSignature());
			dictionary.put("transaction_identifier", purchase.getTransactionIdentifier());
			dictionary.put("receipt_user", purchase.getReceiptUser());
			
			dictionary.put("x_data", purchase.getXData());
			
			dictionary.put("tracking_id", purchase.getTrackingId());
			
			// The single error message is wrapped in an array: xData {"error_message":"timeout"}
			// yields "errors":["timeout"].
			if (purchase.getXData() != null && purchase.getXData().has("error_message")) {
				JSONArray errorMessages = new JSONArray();
				errorMessages.put(purchase.getXData().get("error_message"));
				dictionary.put("errors", errorMessages);
			}
			
		} 
		catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Unable to serialize transaction create request for " + purchase.getItemSku(), e);
			// Rethrowing as unchecked lets the callers above use the result without handling
			// JSONException.
			throw new IllegalStateException("Could not create JSON object", e);
		}
		
		return dictionary;
	}	
	
	/**
	 * Records a purchase that failed before reaching the server, with quantity 1, the current time
	 * and a random UUID when no transaction id is given. It only saves a FAILED record;
	 * recordFailedPurchase is what later reports it, since the error_message placed in xData makes
	 * it eligible.
	 */
	public void createFailedPurchase(String transactionId, String itemSku, Item item, String errorMessage, String trackingId) {
			
		Map<String, String> xDataMap = new HashMap<String, String>();
		xDataMap.put("error_message", errorMessage);
		JSONObject xData = new JSONObject(xDataMap);
		
		RealMoneyPurchase realMoneyPurchase = new RealMoneyPurchase(itemSku, null, 1, new Date(), null, null, null, 
				transactionId == null ? UUID.randomUUID().toString() : transactionId, null, xData, trackingId);
		
		// With no catalog item the purchase keeps only the SKU, xData and tracking id given here.
		if (item != null) {
			realMoneyPurchase.populatePurchaseFromItem(item);
		}
		
		TransactionRecord transactionRecord = new TransactionRecord(realMoneyPurchase.getTransactionIdentifier(), realMoneyPurchase.getTimestamp(), TransactionRecord.Status.FAILED, realMoneyPurchase, "Purchase", -1, -1, null, null, false, null);
		LocalStorage.getInstance().addTransactionRecord(transactionRecord);
	}
	

	@Override
	public abstract void restoreNonConsumablePurchases();

	/**
	 * Called by createPurchase after each outcome that ends a purchase: a replay, a skip, a
	 * success or a server rejection.
	 */
	public abstract void closePurchase(RealMoneyPurchase purchase);

	@Override
	public abstract void purchase(Item item, Activity activity, Map<String, String> customAttributes, String referenceId);
	
}
