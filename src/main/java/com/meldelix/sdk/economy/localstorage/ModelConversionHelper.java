/*
 * Converts the economy's model objects to and from SQLite rows. Each getContentValues overload
 * flattens one model into ContentValues keyed by column name, and the matching getX(Cursor) reads
 * the cursor's current row back into a new model. Nested values that have no columns of their own,
 * such as prices, price lists, adjustment lists, tags, experiment variants and x_data objects, are
 * stored as JSON text and parsed back by the private helpers near the end. On failure those
 * helpers log and return null rather than throw. Column names, JSON keys and the 1/0 encoding of
 * flags must match exactly between each writer and its reader.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord.Type;
import com.meldelix.sdk.economy.model.Campaign;
import com.meldelix.sdk.economy.model.Category;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Experiment;
import com.meldelix.sdk.economy.model.ExperimentVariant;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.PlayerMessage.PlayerMessageType;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent.PurchaseEventName;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TrackingEvent;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.TransactionRecord.Status;
import com.meldelix.sdk.economy.model.VirtualPurchase;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the log tag is the only field. The unchecked suppression covers the
 * raw HashMap of error counts built in getTrackingEvent.
 */
@SuppressWarnings("unchecked")
/*package*/ class ModelConversionHelper implements LocalStorageConstants {
	
	/**
	 * Passed to every EconomyLog call in this class, so failures from any converter are logged
	 * under one tag.
	 */
	private static final String LOG_TAG = ModelConversionHelper.class.getSimpleName();
	
	/*********************************************************
	 * Convert to ContentValues
	 *********************************************************/

	/*package*/ static ContentValues getContentValues(Category category) {
		// meta_data holds the x_data object as JSON text, or SQL NULL when there is none;
		// getCategory reads the same four columns back.
		ContentValues cv = new ContentValues();
		cv.put("identifier", category.getCode());
		cv.put("meta_data", category.getXData() != null ? category.getXData().toString() : null);
		cv.put("name", category.getName());
		cv.put("description", category.getDescription());

		return cv;
	}

	/*package*/static ContentValues getContentValues(TrackingEvent event) {
		ContentValues cv = new ContentValues();

		// event_type holds the event's name string; getTrackingEvent converts it to capitals with
		// underscores and resolves it as a PurchaseEventName.
		cv.put("event_type", event.getEventNameString());
		cv.put("event_identifier", event.getIdentifier());
		cv.put("event_classification", event.getClassificationString());
		// Only the nested x_data object of the event's JSON is stored, and getTrackingEvent later
		// pulls the purchase fields back out of it. If toJSONObject throws, the x_data key is left
		// out and the rest of the values are still returned.
		try {
			String json = event.toJSONObject().optJSONObject("x_data").toString();
			cv.put("x_data", json);
		}
		catch (JSONException e) {
			EconomyLog.w(LOG_TAG, "Tracking Event could not be parsed into JSON");
		}

		return cv;
	}

	/*package*/ static ContentValues getContentValues(Campaign campaign) {
		// Release and expiry dates are stored as the campaign's own strings, and getCampaign hands
		// those strings back to the constructor unparsed.
		ContentValues cv = new ContentValues();
		cv.put("identifier", campaign.getCode());
		cv.put("meta_data", campaign.getXData() != null ? campaign.getXData().toString() : null);
		cv.put("name", campaign.getName());
		cv.put("description", campaign.getDescription());
		cv.put("releasesAt", campaign.getReleasesAtAsString());
		cv.put("expiresAt", campaign.getExpiresAtAsString());

		return cv;
	}

	/*package*/ static ContentValues getContentValues(Experiment experiment) {
		ContentValues cv = new ContentValues();
		cv.put("name", experiment.getName());
		cv.put("variants_count", experiment.getVariantsCount());
		cv.put("x_data", experiment.getXData() != null ? experiment.getXData().toString() : null);

		cv.put("active_variant_number", experiment.getActiveVariantNumber());

		// Variants are stored as a JSON array whose elements are each variant's JSON text rather
		// than nested objects, so getExperiment reads each element with getString and parses it
		// again. The active variant is a single JSON object string, or NULL when none is set.
		cv.put("variants", jsonFromExperimentVariants(experiment.getVariants()));
		cv.put("active_variant", experiment.getActiveVariant() != null ? jsonFromExperimentVariant(experiment.getActiveVariant()) : null);

		return cv;
	}

	/**
	 * The category code comes from the caller, not from the item. Prices, price lists, tags and
	 * adjustments become JSON text, and each flag becomes 1 or 0, which getItem reads back with
	 * getInt(...) != 0.
	 */
	public static ContentValues getContentValues(Item item, String categoryCode, boolean saveLocalizedPrice, boolean saveLocalizedDefaultPrice) {
		ContentValues cv = new ContentValues();
		
		cv.put("sku", item.getSku());
		cv.put("original_sku", item.getOriginalSku());
		// Stored with toString() and restored with Item.Stereotype.fromString in getItem, so those
		// two conversions must stay inverse.
		cv.put("stereotype", item.getStereotype().toString());
		cv.put("real_price", jsonFromPrice(item.getPrice()));
		cv.put("default_real_price", jsonFromPrice(item.getOriginalPrice()));

		// When a flag is false, its localized price key is left out of the values entirely. The
		// write then does not touch that column, so an update keeps whatever value is already
		// stored there.
		if (saveLocalizedPrice) {
			cv.put("localized_real_price", jsonFromPrice(item.getLocalizedPrice()));
		}

		if (saveLocalizedDefaultPrice) {
			cv.put("default_localized_real_price", jsonFromPrice(item.getOriginalLocalizedPrice()));
		}

		cv.put("code", item.getCode());
		cv.put("name", item.getName());
		cv.put("description", item.getDescription());
		cv.put("real_purchase_required", item.isRealPurchaseRequired() ? 1 : 0);
		cv.put("real_purchase_available", item.isRealPurchaseAvailable() ? 1 : 0);
		cv.put("virtual_purchase_required", item.isVirtualPurchaseRequired() ? 1 : 0);
		cv.put("virtual_purchase_available", item.isVirtualPurchaseAvailable() ? 1 : 0);
		cv.put("tags", jsonFromTags(item.getTags()));
		cv.put("user_meta_data", item.getXData() != null ? item.getXData().toString() : null);
		// A null adjustment list fails inside jsonFromAdjustmentsList's loop and is stored as
		// NULL. getItem then reads that back as an empty list, because adjustmentListFromJson maps
		// a null string to an empty list.
		cv.put("adjustments", jsonFromAdjustmentsList(item.getAllAdjustments()));
		cv.put("virtual_prices", jsonFromPriceList(item.getVirtualPrices()));
		cv.put("default_virtual_prices", jsonFromPriceList(item.getOriginalVirtualPrices()));
		cv.put("free", item.isFree() ? 1 : 0);
        cv.put("updatedAt", item.getUpdatedAtAsString());
        cv.put("deleted", item.isDeleted() ? 1 : 0);
        cv.put("priority", item.getPriority());

		cv.put("category_code", categoryCode);
		cv.put("campaign_code", item.getCampaignCode());
		cv.put("variant_code", item.getVariantCode());
		cv.put("variant_name", item.getVariantName());
		cv.put("variant_description", item.getVariantDescription());
		// These two are put as Boolean rather than 1 or 0. Android's SQLite binding stores a
		// Boolean as 1 or 0, which getItem reads with getInt(...) != 0.
		cv.put("price_from_payment_source", item.isPriceFromPaymentSource());
		cv.put("original_price_from_payment_source", item.isOriginalPriceFromPaymentSource());
		cv.put("original", item.isOriginal() ? 1 : 0);
		cv.put("original_adjustments", jsonFromAdjustmentsList(item.getOriginalCurrencyAdjustments()));
		
		return cv;
	}
	
	public static ContentValues getContentValues(Good good) {
		ContentValues cv = new ContentValues();
		
		cv.put("code", good.getCode());
		cv.put("name", good.getName());
		cv.put("type", good.getType());
		cv.put("x_data", good.getXData() != null ? good.getXData().toString() : null);
		cv.put("durable", good.isDurable() ? 1 : 0);
		
		return cv;
	}
	
	/**
	 * The ordinal is supplied by the caller and stored next to the currency, but getCurrency does
	 * not read it back.
	 */
	public static ContentValues getContentValues(Currency currency, int ordinal) {
		ContentValues cv = new ContentValues();
		
		cv.put("ordinal", ordinal);
		cv.put("identifier", currency.getCode());
		cv.put("singular_name", currency.getNameSingular());
		cv.put("plural_name", currency.getNamePlural());
		
		return cv;
	}
	
	public static ContentValues getContentValues(TransactionRecord tr) {
		ContentValues cv = new ContentValues();
		cv.put("guid", tr.getTransactionIdentifier());
		// The date is stored as ISO 8601 text and parsed back with DateUtils.dateFromISO8601. The
		// status is the enum's name(), which toUppercaseWithUnderscores returns unchanged when it
		// is already in capitals.
		cv.put("date", DateUtils.dateToISO8601(tr.getDate()));
		cv.put("status", tr.getStatus().name());
		cv.put("reason", tr.getReason());
		
		// A negative checkpoint or track counts as unset, so its column is left out of the write
		// instead of storing the negative value.
		if(tr.getCheckpoint() >= 0) {
			cv.put("integer_checkpoint", tr.getCheckpoint());
		}
		
		if(tr.getTrack() >= 0) {
			cv.put("track", tr.getTrack());
		}
		
		// The receiver snid is kept as an int, so its string form must be a decimal integer or
		// Integer.valueOf throws. A null snid is stored as 0, which getTransactionRecord turns
		// back into null. Example: an snid that prints as "7" is stored as 7 and rebuilt with
		// Economy.createSnid("7").
		cv.put("receiver_snid", tr.getReceiverSnid() != null ? Integer.valueOf(tr.getReceiverSnid().toString()) : 0);
		cv.put("receiver_zid_string", tr.getReceiverZid());
		cv.put("transfer", tr.isTransfer() ? 1 : 0);
		cv.put("economy_digest", tr.getEconomyDigest());
		// The real and virtual histories are told apart by this column.
		cv.put("is_real", tr.isRealPurchase() ? 1 : 0);
		
		return cv;
	}
	
	/**
	 * Writes the fields every purchase shares, then adds the columns of whichever subclass the
	 * purchase is. The other subclass's columns are not put at all.
	 */
	public static ContentValues getContentValues(Purchase purchase) {
		ContentValues cv = new ContentValues();
		cv.put("transaction_guid", purchase.getTransactionIdentifier());
		cv.put("item_sku", purchase.getItemSku());
		cv.put("item_identifier", purchase.getItemCode());
		cv.put("item_name", purchase.getItemName());
		// This column key is spelled the same way in getPurchase. Both places must change
		// together, or the description no longer round-trips.
		cv.put("item_descripiton", purchase.getItemDescription());
		cv.put("quantity", purchase.getQuantity());
		cv.put("timestamp", DateUtils.dateToISO8601(purchase.getTimestamp()));
		cv.put("item_user_meta_data", purchase.getItemXData() != null ? purchase.getItemXData().toString() : null);
		cv.put("is_restore", purchase.isRestore() ? 1 : 0);
		
		//If it's a real money purchase, get more info
		if (purchase instanceof RealMoneyPurchase) {
			RealMoneyPurchase rmPurchase = (RealMoneyPurchase)purchase;
			
			// Real-money prices use the same JSON price format as the item table and are read back
			// with priceFromJson.
			cv.put("item_real_price", jsonFromPrice(rmPurchase.getItemPrice()));
			cv.put("item_localized_real_price", jsonFromPrice(rmPurchase.getItemLocalizedPrice()));
			cv.put("receipt_data", rmPurchase.getReceiptData());
			cv.put("receipt_signature", rmPurchase.getReceiptSignature());
			cv.put("developer_payload", rmPurchase.getDeveloperPayload());
			cv.put("notification_id", rmPurchase.getNotificationId());
			// purchase_state is always written as an empty string, and getPurchase does not read
			// it.
			cv.put("purchase_state", "");
			cv.put("receipt_user", rmPurchase.getReceiptUser());
			cv.put("x_data", rmPurchase.getXData() != null ? rmPurchase.getXData().toString() : null);
			cv.put("tracking_identifier", rmPurchase.getTrackingId());
		}
		
		//If it's a virtual purchase, get more info
		if (purchase instanceof VirtualPurchase) {
			VirtualPurchase vPurchase = (VirtualPurchase)purchase;
			
			// A virtual purchase adds only its price. Because it writes none of the receipt fields
			// or x_data, getPurchase rebuilds such a row as a VirtualPurchase.
			cv.put("virtual_price", jsonFromPrice(vPurchase.getItemPrice()));
		}
		
		return cv;
	}
	
	/**
	 * One adjustment row, linked to its transaction by the guid the caller passes in. The duration
	 * is not stored, and getAdjustmentRecord builds the record without one.
	 */
	public static ContentValues getContentValues(AccountAdjustmentRecord aar, String transactionGuid) {
		ContentValues cv = new ContentValues();
		cv.put("transaction_guid", transactionGuid);
		cv.put("type", aar.getType().name());
		cv.put("identifier", aar.getCode());
		cv.put("amount", aar.getAmount());
		
		return cv;
	}
	
	/**
	 * sender_snid uses the same encoding as receiver_snid, with 0 meaning none. The type column
	 * holds name(), which getPlayerMessage passes straight to valueOf without case conversion.
	 */
	public static ContentValues getContentValues(PlayerMessage pm) {
		ContentValues cv = new ContentValues();
		cv.put("code", pm.getCode());
		cv.put("type", pm.getType().name());
		cv.put("date", DateUtils.dateToISO8601(pm.getDate()));
		cv.put("title", pm.getTitle());
		cv.put("message", pm.getMessage());
		cv.put("sender_zid", pm.getSenderZid());
		cv.put("sender_snid", pm.getSenderSnid() != null ? Integer.valueOf(pm.getSenderSnid().toString()) : 0);
		cv.put("acknowledged", pm.isAcknowledged() ? 1 : 0);
		cv.put("currency_adjustments", jsonFromAdjustmentsList(pm.getCurrencyAdjustments()));
		cv.put("good_adjustments", jsonFromAdjustmentsList(pm.getGoodAdjustments()));
		cv.put("economy_digest", pm.getEconomyDigest());
		
		return cv;
	}
	
	/*********************************************************
	 * Convert from Cursor
	 *********************************************************/
	
	public static Category getCategory(Cursor cursor) {
		// Reads the cursor's current row, so the caller must position the cursor first. Every
		// column looked up with getColumnIndex here must be in the query's projection.
		String code = cursor.getString(cursor.getColumnIndex("identifier"));
		// NULL or invalid JSON in meta_data gives a category with null x_data instead of an error.
		JSONObject xData = jsonObjectOrNull(cursor.getString(cursor.getColumnIndex("meta_data")));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String description = cursor.getString(cursor.getColumnIndex("description"));

        return new Category(code, xData, name, description);
	}

	public static Campaign getCampaign(Cursor cursor) {
		String code = cursor.getString(cursor.getColumnIndex("identifier"));
		JSONObject metaData = jsonObjectOrNull(cursor.getString(cursor.getColumnIndex("meta_data")));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String description = cursor.getString(cursor.getColumnIndex("description"));
		// Dates are read as raw strings and reach the Campaign constructor in the same form
		// getContentValues stored them.
		String releasesAtString = cursor.getString(cursor.getColumnIndex("releasesAt"));
		String expiresAtString = cursor.getString(cursor.getColumnIndex("expiresAt"));
		return new Campaign(code, metaData, name, description, releasesAtString, expiresAtString);
	}

	public static Experiment getExperiment(Cursor cursor) {
		String name = cursor.getString(cursor.getColumnIndex("name"));
		JSONObject xData = jsonObjectOrNull(cursor.getString(cursor.getColumnIndex("x_data")));
		int variantsCount = cursor.getInt(cursor.getColumnIndex("variants_count"));
		int variantNumber = cursor.getInt(cursor.getColumnIndex("active_variant_number"));
		// Both columns are JSON text written by jsonFromExperimentVariants and
		// jsonFromExperimentVariant. Invalid JSON yields null from the helpers, which below
		// becomes an empty variant list or a null active variant.
		JSONArray variants = jsonArrayOrNull(cursor.getString(cursor.getColumnIndex("variants")));
		JSONObject activeVariant = jsonObjectOrNull(cursor.getString(cursor.getColumnIndex("active_variant")));

		List<ExperimentVariant> experimentVariants = new ArrayList<ExperimentVariant>();
		if (variants != null && variants instanceof JSONArray) {
			// The try wraps the whole loop, so one element that fails to parse stops it and keeps
			// only the variants before it. For example, a failure on the third of five leaves two.
			try {
				for (int i = 0; i < variants.length(); i++) {
					experimentVariants.add(ExperimentVariant.fromJsonString(variants.getString(i)));
				}
			} catch(JSONException e) {
				EconomyLog.e(LOG_TAG, "Could not parse Experiment data!", e);
			}
		}

		ExperimentVariant activeExperiment = null;
		if (activeVariant != null) {
			try {
				activeExperiment = ExperimentVariant.fromJsonObject(activeVariant);
			} catch (JSONException e) {
				EconomyLog.e(LOG_TAG, "Could not parse Experiment data!", e);
			}
		}

		return new Experiment(name, variantsCount, variantNumber, xData, experimentVariants, activeExperiment);
	}

	/**
	 * Reads every column that getContentValues(Item, ...) writes, including the category code
	 * passed in there, and hands the values to the Item constructor in its positional order.
	 * Adding a column means changing both methods and this argument list.
	 */
	public static Item getItem(Cursor cursor) {
		List<AccountAdjustmentRecord> adjustments = adjustmentListFromJson(cursor.getString(cursor.getColumnIndex("adjustments")));
		String sku = cursor.getString(cursor.getColumnIndex("sku"));
		String originalSku = cursor.getString(cursor.getColumnIndex("original_sku"));
		Item.Stereotype stereotype = Item.Stereotype.fromString(cursor.getString(cursor.getColumnIndex("stereotype")));
		Price realPrice = priceFromJson(cursor.getString(cursor.getColumnIndex("real_price")));
		Price defaultRealPrice = priceFromJson(cursor.getString(cursor.getColumnIndex("default_real_price")));
		Price localizedRealPrice = priceFromJson(cursor.getString(cursor.getColumnIndex("localized_real_price")));
		Price localizedDefaultRealPrice = priceFromJson(cursor.getString(cursor.getColumnIndex("default_localized_real_price")));
		String code = cursor.getString(cursor.getColumnIndex("code"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String description = cursor.getString(cursor.getColumnIndex("description"));
		// priceListFromJson drops elements it cannot parse, so these lists can be shorter than
		// what was stored. A malformed column gives null rather than an empty list.
		List<Price> virtualPrices = priceListFromJson(cursor.getString(cursor.getColumnIndex("virtual_prices")));
		List<Price> defaultVirtualPrices = priceListFromJson(cursor.getString(cursor.getColumnIndex("default_virtual_prices")));
		// Flags were written as 1 or 0, and any non-zero value reads as true.
		boolean isRealPurchaseRequired = cursor.getInt(cursor.getColumnIndex("real_purchase_required")) != 0;
		boolean isRealPurhcaseAvailable = cursor.getInt(cursor.getColumnIndex("real_purchase_available")) != 0;
		boolean isVirtualPurchaseRequried = cursor.getInt(cursor.getColumnIndex("virtual_purchase_required")) != 0;
		boolean isVirtuaPurchaseAvailable = cursor.getInt(cursor.getColumnIndex("virtual_purchase_available")) != 0;
		Set<String> tags = tagsFromJson(cursor.getString(cursor.getColumnIndex("tags")));
		JSONObject userMetaData = jsonObjectOrNull(cursor.getString(cursor.getColumnIndex("user_meta_data")));
		boolean isFree = cursor.getInt(cursor.getColumnIndex("free")) != 0;
        String updatedAt = cursor.getString(cursor.getColumnIndex("updatedAt"));
        int priority = cursor.getInt(cursor.getColumnIndex("priority"));
		String categoryCode = cursor.getString(cursor.getColumnIndex("category_code"));
		String campaignCode = cursor.getString(cursor.getColumnIndex("campaign_code"));
		String variantCode = cursor.getString(cursor.getColumnIndex("variant_code"));
		String variantName = cursor.getString(cursor.getColumnIndex("variant_name"));
		String variantDescription = cursor.getString(cursor.getColumnIndex("variant_description"));
		boolean isPriceFromPaymentSource = cursor.getInt(cursor.getColumnIndex("price_from_payment_source")) != 0;
		boolean isOriginalPriceFromPaymentSource = cursor.getInt(cursor.getColumnIndex("original_price_from_payment_source")) != 0;
		boolean isOriginal = cursor.getInt(cursor.getColumnIndex("original")) != 0;
		boolean isDeleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
        List<AccountAdjustmentRecord> originalAdjustments = adjustmentListFromJson(cursor.getString(cursor.getColumnIndex("original_adjustments")));
        
		return new Item(adjustments, sku, originalSku, stereotype, realPrice, defaultRealPrice, localizedRealPrice, localizedDefaultRealPrice, code, name, description,
				virtualPrices, defaultVirtualPrices, isRealPurchaseRequired, isRealPurhcaseAvailable, isVirtualPurchaseRequried, isVirtuaPurchaseAvailable,
				categoryCode, campaignCode, variantCode, variantName, variantDescription, tags, userMetaData, isFree, updatedAt, priority, isDeleted,
				isPriceFromPaymentSource, isOriginalPriceFromPaymentSource, isOriginal, originalAdjustments);
	}
	
	public static Good getGood(Cursor cursor) {
		String code = cursor.getString(cursor.getColumnIndex("code"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String type = cursor.getString(cursor.getColumnIndex("type"));
		boolean isDurable = cursor.getInt(cursor.getColumnIndex("durable")) != 0;
		JSONObject xData = jsonObjectOrNull(cursor.getString(cursor.getColumnIndex("x_data")));
		
		// The last constructor argument is always false for goods loaded here.
		return new Good(code, name, xData, isDurable, type, false);
	}
	
	public static Currency getCurrency(Cursor cursor) {
		String code = cursor.getString(cursor.getColumnIndex("identifier"));
		String nameSingular = cursor.getString(cursor.getColumnIndex("singular_name"));
		String namePlural = cursor.getString(cursor.getColumnIndex("plural_name"));
		
		return new Currency(code, nameSingular, namePlural);
	}
	
	public static TransactionRecord getTransactionRecord(Cursor cursor) {
		String guid = cursor.getString(cursor.getColumnIndex("guid"));
		Date date = DateUtils.dateFromISO8601(cursor.getString(cursor.getColumnIndex("date")));
		// The stored status goes through toUppercaseWithUnderscores before valueOf, so both a
		// constant name and its camelCase form resolve; for example, "fooBar" becomes "FOO_BAR". A
		// value with no matching constant makes valueOf throw IllegalArgumentException, which is
		// not caught here.
		Status status = Status.valueOf(toUppercaseWithUnderscores(cursor.getString(cursor.getColumnIndex("status"))));
		String reason = cursor.getString(cursor.getColumnIndex("reason"));
		int checkpoint = cursor.getInt(cursor.getColumnIndex("integer_checkpoint"));
		int track = cursor.getInt(cursor.getColumnIndex("track"));
		int snid = cursor.getInt(cursor.getColumnIndex("receiver_snid"));
		String zid = cursor.getString(cursor.getColumnIndex("receiver_zid_string"));
		boolean isTransfer = cursor.getInt(cursor.getColumnIndex("transfer")) != 0;
		String economyDigest = cursor.getString(cursor.getColumnIndex("economy_digest"));
		
		// The fourth constructor argument is always null here. An snid of 0 means none was stored;
		// any other value is turned back into a string and passed to Economy.createSnid.
		return new TransactionRecord(guid, date, status, null, reason, checkpoint, track, snid == 0 ? null : Economy.createSnid(""+snid), zid, isTransfer, economyDigest);
	}

	/**
	 * Only purchase tracking events are restored. The method returns null when x_data is NULL or
	 * invalid JSON, or when x_data has no purchase_id.
	 */
	public static TrackingEvent getTrackingEvent(Cursor cursor) throws JSONException {
		TrackingEvent returnEvent = null;

		String identifier = cursor.getString(cursor.getColumnIndex("event_identifier"));
		JSONObject xData = jsonObjectOrNull(cursor.getString(cursor.getColumnIndex("x_data")));
		if (xData == null) {
			return null;
		}

		// Remove the fields that go into the PurchaseTrackingEvent class's constructor
		String purchaseId = (String)xData.remove("purchase_id");
		// Each removed value is cast to String, so a stored value of another JSON type throws
		// ClassCastException. A missing key gives null.
		String itemCode = (String)xData.remove("item_code");
		String itemVariant = (String)xData.remove("item_variant");
		String itemSKU = (String)xData.remove("item_sku");
		String occurredAt = (String)xData.remove("occurred_at");
		String occurredFirst = (String)xData.remove("occurred_first");
		String occurredLast = (String)xData.remove("occurred_last");
		// errors is a nested object mapping each error key to an integer count; for example,
		// {"timeout":2} becomes a map holding timeout -> 2. A non-integer count makes getInt throw
		// the JSONException this method declares.
		JSONObject errorsObject = (JSONObject)xData.remove("errors");
		HashMap errors = null;
		if (null != errorsObject) {
			Iterator<?> keys = errorsObject.keys();
			errors = new HashMap<String,Integer>();
			while(keys.hasNext()) {
				String key = (String)keys.next();
				errors.put(key, errorsObject.getInt(key));
			}
		}
		String storefrontId = (String) xData.remove("storefront_id");
		String locale = (String)xData.remove("locale");
		// count and quantity are read with optInt before removal. optInt turns a missing or
		// non-numeric value into 0 and accepts a number stored as a string.
		int count = xData.optInt("count");
		xData.remove("count");
		int quantity = xData.optInt("quantity");
		xData.remove("quantity");
		String totalPriceAmount = (String)xData.remove("total_price_amount");
		String localizedTotalPriceAmount = (String)xData.remove("localized_total_price_amount");
		String localizedUnitPriceCurrency = (String)xData.remove("localized_unit_price_currency_code");
		String receiptData = (String)xData.remove("receipt_data");

		if (null != purchaseId) {
			// event_type holds the string written by getContentValues(TrackingEvent). It is
			// converted to capitals with underscores before valueOf, and a name with no matching
			// constant throws IllegalArgumentException.
			PurchaseEventName eventName = PurchaseEventName.valueOf(toUppercaseWithUnderscores(cursor.getString(cursor.getColumnIndex("event_type"))));

			// Every key not removed above stays in xData and is passed to the event as its
			// remaining extra data.
			returnEvent = new PurchaseTrackingEvent(purchaseId, eventName, identifier, xData, itemCode, itemVariant, itemSKU, occurredAt, occurredFirst, occurredLast, errors, storefrontId, locale, count, quantity, totalPriceAmount, localizedTotalPriceAmount, localizedUnitPriceCurrency, receiptData);
		}
		return returnEvent;
	}
	
	/**
	 * Reads the columns every purchase shares first, then the real-money columns, which decide
	 * whether a RealMoneyPurchase or a VirtualPurchase is built.
	 */
	public static Purchase getPurchase(Cursor cursor) {
		String sku = cursor.getString(cursor.getColumnIndex("item_sku"));
		String variantCode = cursor.getString(cursor.getColumnIndex("variant_code"));
		String identifier = cursor.getString(cursor.getColumnIndex("item_identifier"));
		String item_name = cursor.getString(cursor.getColumnIndex("item_name"));
		String item_description = cursor.getString(cursor.getColumnIndex("item_descripiton"));
		int quantity = cursor.getInt(cursor.getColumnIndex("quantity"));
		Date timestamp = DateUtils.dateFromISO8601(cursor.getString(cursor.getColumnIndex("timestamp")));
		String transactionGuid = cursor.getString(cursor.getColumnIndex("transaction_guid"));
		JSONObject itemUserMetaData = jsonObjectOrNull(cursor.getString(cursor.getColumnIndex("item_user_meta_data")));
		boolean isRestore = cursor.getInt(cursor.getColumnIndex("is_restore")) != 0;
		
		//If it's a real money purchase, return  with the extra info
		String itemPrice = cursor.getString(cursor.getColumnIndex("item_real_price"));
		String itemLocalizedPrice = cursor.getString(cursor.getColumnIndex("item_localized_real_price"));
		String receiptData = cursor.getString(cursor.getColumnIndex("receipt_data"));
		String receiptUser = cursor.getString(cursor.getColumnIndex("receipt_user"));
		String receiptSignature = cursor.getString(cursor.getColumnIndex("receipt_signature"));
		String trackingId = cursor.getString(cursor.getColumnIndex("tracking_identifier"));
		JSONObject xData = jsonObjectOrNull(cursor.getString(cursor.getColumnIndex("x_data")));
		// A row counts as a real-money purchase when any one of the receipt fields or its x_data
		// (which only real-money purchases store, e.g. a failed one's error) is non-null.
		// Otherwise it is rebuilt as a VirtualPurchase, whose virtual price may be null.
		if (receiptData != null || receiptUser != null || receiptSignature != null || xData != null) {
			// A malformed price column gives a null price instead of failing the whole purchase,
			// because priceFromJson logs and returns null.
			Price realPrice = priceFromJson(itemPrice);
			Price localizedPrice = priceFromJson(itemLocalizedPrice);
			String developerPayload = cursor.getString(cursor.getColumnIndex("developer_payload"));
			String notificationId = cursor.getString(cursor.getColumnIndex("notification_id"));
			return new RealMoneyPurchase(identifier, variantCode, item_name, item_description, quantity, timestamp, transactionGuid, itemUserMetaData, isRestore, sku,
																								realPrice, localizedPrice, receiptData, receiptSignature,
																								developerPayload, notificationId, receiptUser, xData, trackingId);
		}
		
		//If it's a virtual purchase, return  with the extra info
		Price virtualPrice = null;
		// The virtual price stays null when the column is NULL, and priceFromJson also returns
		// null for invalid JSON.
		String virtualPriceString = cursor.getString(cursor.getColumnIndex("virtual_price"));
		if (virtualPriceString != null) {
			virtualPrice = priceFromJson(virtualPriceString);
		}
		return new VirtualPurchase(sku, identifier, variantCode, item_name, item_description, quantity, timestamp, transactionGuid, itemUserMetaData, isRestore, virtualPrice);
	}
	
	public static AccountAdjustmentRecord getAdjustmentRecord(Cursor cursor) {
		// Uses the same name-to-enum conversion as the transaction status. The amount is read as a
		// long, and the record is built with no duration.
		Type type = Type.valueOf(toUppercaseWithUnderscores(cursor.getString(cursor.getColumnIndex("type"))));
		String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
		long amount = cursor.getLong(cursor.getColumnIndex("amount"));
		return new AccountAdjustmentRecord(type, identifier, amount);
	}
	
	public static PlayerMessage getPlayerMessage(Cursor cursor) throws JSONException {
		String code = cursor.getString(cursor.getColumnIndex("code"));
		// Unlike the other enum columns, this one skips toUppercaseWithUnderscores. The stored
		// value must therefore equal a constant name exactly, as name() in
		// getContentValues(PlayerMessage) writes it.
		PlayerMessageType messageType = PlayerMessageType.valueOf(cursor.getString(cursor.getColumnIndex("type")));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		String message = cursor.getString(cursor.getColumnIndex("message"));
		Date date = DateUtils.dateFromISO8601(cursor.getString(cursor.getColumnIndex("date")));
		boolean isAcknowledged = cursor.getInt(cursor.getColumnIndex("acknowledged")) != 0;
		int senderSnid = cursor.getInt(cursor.getColumnIndex("sender_snid"));
		String senderZid = cursor.getString(cursor.getColumnIndex("sender_zid"));
		// NULL adjustment columns come back as empty lists; malformed JSON comes back as null.
		List<AccountAdjustmentRecord> currencyAdjustments = adjustmentListFromJson(cursor.getString(cursor.getColumnIndex("currency_adjustments")));
		List<AccountAdjustmentRecord> goodAdjustments = adjustmentListFromJson(cursor.getString(cursor.getColumnIndex("good_adjustments")));
		String economyDigest = cursor.getString(cursor.getColumnIndex("economy_digest"));
		
		return new PlayerMessage(code, messageType, date, title, message, senderSnid == 0 ? null : Economy.createSnid(""+senderSnid), senderZid, currencyAdjustments, goodAdjustments, isAcknowledged, economyDigest);
	}
	
	/*********************************************************
	 * Convert from JSON
	 *********************************************************/
	
	public static List<AccountAdjustmentRecord> currencyAdjustmentsFromJsonArray(JSONArray adjustmentListJson) throws JSONException {
		// The array holds bare amounts, and position i is paired with the currency code at index i
		// of the in-memory cache, so the cache must already hold the currencies in the array's
		// order. Example: [100, 5] gives a GRANT_CURRENCY record of 100 for currency 0 and one of
		// 5 for currency 1. A non-numeric entry makes getLong throw.
		List<AccountAdjustmentRecord> adjustmentList = new ArrayList<AccountAdjustmentRecord>();
		
		for (int i = 0; i < adjustmentListJson.length(); i++) {
			AccountAdjustmentRecord adjustmentRecord = new AccountAdjustmentRecord(Type.GRANT_CURRENCY,
																					LocalStorage.getInstance().getInMemoryCache().getCurrencyCode(i),
																					adjustmentListJson.getLong(i));
			adjustmentList.add(adjustmentRecord);
		}
		
		return adjustmentList;
	}
	
	/**
	 * Each array element is an object mapping good codes to amounts, and every key becomes its own
	 * GRANT_GOOD record. Example: [{"a":1,"b":2},{"c":3}] gives three records. Within one object,
	 * the order follows its key iterator.
	 */
	public static List<AccountAdjustmentRecord> goodAdjustmentsFromJsonArray(JSONArray adjustmentListJson) throws JSONException {
		List<AccountAdjustmentRecord> adjustmentList = new ArrayList<AccountAdjustmentRecord>();
		
		for (int i = 0; i < adjustmentListJson.length(); i++) {
			JSONObject adjustmentJson = adjustmentListJson.getJSONObject(i);
			Iterator<?> keys = adjustmentJson.keys();
			
			while(keys.hasNext() ) {
				String code = (String)keys.next();
				long amount = adjustmentJson.getLong(code);
				AccountAdjustmentRecord adjustmentRecord = new AccountAdjustmentRecord(Type.GRANT_GOOD, code, amount);
				adjustmentList.add(adjustmentRecord);
			}
		}
		
		return adjustmentList;
	}
	
	/**
	 * A null string gives null silently, and invalid JSON is logged and also gives null, so
	 * callers treat both as no data.
	 */
	private static JSONObject jsonObjectOrNull(String json) {
		JSONObject ret = null;
		
		if(json != null) {
			try {
				ret = new JSONObject(json);
			} catch(JSONException e) {
				EconomyLog.e(LOG_TAG, "Could not parse json", e);
			}
		}
		
		return ret;
	}
	
	/**
	 * Same contract as jsonObjectOrNull, but for arrays; used only for the stored experiment
	 * variants.
	 */
	private static JSONArray jsonArrayOrNull(String json) {
		JSONArray ret = null;
		
		if(json != null) {
			try {
				ret = new JSONArray(json);
			} catch(JSONException e) {
				EconomyLog.e(LOG_TAG, "Could not parse json", e);
			}
		}
		
		return ret;
	}
	
	/**
	 * Accepts either a JSONObject or its JSON text, since jsonFromPriceList stores each element as
	 * a string. currencyIdentifier, price and isRealMoney are required; a missing key, a bad cast
	 * or invalid JSON is logged and gives null. The displayPrice key that jsonFromPrice writes is
	 * not read back.
	 */
	private static Price priceFromJson(Object json) {
		try {
			if(json != null) {
				JSONObject jsonObject = null;
				if(json instanceof JSONObject) {
					jsonObject = (JSONObject)json;
				}
				else {
					jsonObject = new JSONObject((String)json);
				}

				String currencyCode = jsonObject.getString("currencyIdentifier");
				double price = jsonObject.getDouble("price");
				boolean isRealMoney = jsonObject.getBoolean("isRealMoney");
				// Optional; defaults to null when the key is absent.
				String displayedPrice = jsonObject.optString("paymentSourceDisplayPrice", null);
				
				return new Price(price, currencyCode, isRealMoney, displayedPrice);
			}
		} catch(Exception e) {
			EconomyLog.e(LOG_TAG, "Could not parse Price from json: "+json, e);
		}
		
		return null;
	}
	
	/**
	 * Produces the JSON text that priceFromJson reads back. A null price yields null, so the
	 * column is stored as NULL.
	 */
	public static String jsonFromPrice(Price price) {
		String ret = null;
		
		if(price != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("currencyIdentifier", price.getCurrencyCode());
				json.put("displayPrice", price.getPriceDisplayString());
				json.put("price", price.getPriceAsDouble());
				json.put("isRealMoney", price.isRealMoney());
				json.put("paymentSourceDisplayPrice", price.getDisplayPrice());
				ret = json.toString();
			} catch(Exception e) {
				EconomyLog.e(LOG_TAG, "Could not convert Price to json: "+price, e);
			}
		}
		
		return ret;
	}

	/**
	 * Each variant is serialized to its own JSON string before being added, so the column holds an
	 * array of strings, which getExperiment relies on when it reads elements with getString. A
	 * null list yields null.
	 */
	private static String jsonFromExperimentVariants(List<ExperimentVariant> experimentVariantList) {
		if(experimentVariantList != null) {
			try {
				JSONArray jsonArray = new JSONArray();
				for (ExperimentVariant experimentVariant : experimentVariantList) {
					jsonArray.put(jsonFromExperimentVariant(experimentVariant));
				}
				return jsonArray.toString();
			} catch(Exception e) {
				EconomyLog.e(LOG_TAG, "Could not convert ExperimentVariant list to json: " + experimentVariantList, e);
			}
		}

		return null;
	}

	/**
	 * Writes number, name and xData. A null variant yields null, which
	 * getContentValues(Experiment) also guards against for the active variant.
	 */
	public static String jsonFromExperimentVariant(ExperimentVariant ev) {
		String ret = null;

		if(ev != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("number", ev.getNumber());
				json.put("name", ev.getName());
				json.put("xData", ev.getXData());
				ret = json.toString();
			} catch(Exception e) {
				EconomyLog.e(LOG_TAG, "Could not convert ExperimentVariant to json: "+ev, e);
			}
		}

		return ret;
	}
	
	/**
	 * Returns null for a null or unparsable string; otherwise it returns a list holding only the
	 * elements priceFromJson could parse. Example: three stored prices with one malformed give a
	 * list of two.
	 */
	private static List<Price> priceListFromJson(String json) {
		if(json != null) {
			try {
				List<Price> ret = new ArrayList<Price>();
				JSONArray jsonArray = new JSONArray(json);
				
				for(int i = 0; i < jsonArray.length(); i++) {
					Price price = priceFromJson(jsonArray.get(i));
					if(price != null) {
						ret.add(price);
					}
				}
				
				return ret;
			} catch(Exception e) {
				EconomyLog.e(LOG_TAG, "Could not parse Price list from json: "+json, e);
			}
		}
		
		return null;
	}
	
	/**
	 * Elements are the JSON strings from jsonFromPrice rather than nested objects, and
	 * priceFromJson accepts that form when reading them back. A null list yields null.
	 */
	private static String jsonFromPriceList(List<Price> priceList) {
		if(priceList != null) {
			try {
				JSONArray json = new JSONArray();
				
				for(Price price : priceList) {
					json.put(jsonFromPrice(price));
				}
				
				return json.toString();
			} catch(Exception e) {
				EconomyLog.e(LOG_TAG, "Could not convert Price list to json: "+priceList, e);
			}
		}
		
		return null;
	}
	
	/**
	 * Accepts a JSONObject or its text. The type is converted with toUppercaseWithUnderscores, so
	 * "grantGood" and "GRANT_GOOD" both map to Type.GRANT_GOOD. Duration is optional and reads as
	 * 0 when missing. Any failure is logged and gives null.
	 */
	private static AccountAdjustmentRecord adjustmentFromJson(Object json) {
		try {
			JSONObject jsonObject = null;
			if(json instanceof JSONObject) {
				jsonObject = (JSONObject)json;
			}
			else {
				jsonObject = new JSONObject((String)json);
			}
			
			Type type = Type.valueOf(toUppercaseWithUnderscores(jsonObject.getString("type")));
			String identifier = jsonObject.getString("identifier");
			long amount = jsonObject.getLong("amount");
			long duration = jsonObject.optLong("duration");
			
			return new AccountAdjustmentRecord(type, identifier, amount, duration);
		} catch(Exception e) {
			EconomyLog.e(LOG_TAG, "Could not parse AccountAdjustmentRecord from json: "+json, e);
		}
		
		return null;
	}
	
	/**
	 * Writes all four fields, including the duration that the adjustment table row does not keep.
	 * A null adjustment fails on getType, is logged and yields null.
	 */
	private static String jsonFromAdjustment(AccountAdjustmentRecord adjustment) {
		String ret = null;
		
		try {
			JSONObject json = new JSONObject();
			
			json.put("type", adjustment.getType().name());
			json.put("identifier", adjustment.getCode());
			json.put("amount", adjustment.getAmount());
			json.put("duration", adjustment.getDuration());
			
			ret = json.toString();
		} catch(Exception e) {
			EconomyLog.e(LOG_TAG, "Could not convert AccountAdjustmentRecord to json: "+adjustment, e);
		}
		
		return ret;
	}
	
	/**
	 * A null string gives an empty list rather than null, and an exception while parsing gives
	 * null. Each element goes through adjustmentFromJson, which takes both string and object
	 * entries.
	 */
	private static List<AccountAdjustmentRecord> adjustmentListFromJson(String json) {
		try {
			List<AccountAdjustmentRecord> ret = new ArrayList<AccountAdjustmentRecord>();
			
			if (json != null) {
				JSONArray jsonArray = new JSONArray(json);
			
				for(int i = 0; i < jsonArray.length(); i++) {
					ret.add(adjustmentFromJson(jsonArray.get(i)));
				}
			}
			
			return ret;
		} catch(Exception e) {
			EconomyLog.e(LOG_TAG, "Could not parse AccountAdjustmentRecord list from json: "+json, e);
		}
		
		return null;
	}
	
	/**
	 * Each record becomes a JSON string element that adjustmentListFromJson reads back. A null
	 * list throws inside the loop; the exception is caught and logged, and the method returns
	 * null.
	 */
	private static String jsonFromAdjustmentsList(List<AccountAdjustmentRecord> adjustmentList) {
		String ret = null;
		
		try {
			JSONArray json = new JSONArray();
			
			for(AccountAdjustmentRecord adjustment : adjustmentList) {
				json.put(jsonFromAdjustment(adjustment));
			}
			
			ret = json.toString();
		} catch(Exception e) {
			EconomyLog.e(LOG_TAG, "Could not convert AccountAdjustmentRecord list to json: "+adjustmentList, e);
		}
		
		return ret;
	}
	
	/**
	 * Duplicate tags in the array collapse into one set entry, and any parse error is logged and
	 * gives null.
	 */
	private static Set<String> tagsFromJson(String json) {
		try {
			HashSet<String> ret = new HashSet<String>();
			JSONArray jsonArray = new JSONArray(json);
			
			for(int i = 0; i < jsonArray.length(); i++) {
				ret.add(jsonArray.getString(i));
			}
			
			return ret;
		} catch(Exception e) {
			EconomyLog.e(LOG_TAG, "Could not parse tags from json: "+json, e);
		}
		
		return null;
	}
	
	/**
	 * Writes the tags as a JSON array of strings in the set's iteration order. A null set fails in
	 * the loop and yields null.
	 */
	private static String jsonFromTags(Set<String> tags) {
		String ret = null;
		
		try {
			JSONArray json = new JSONArray();
			
			for(String tag : tags) {
				json.put(tag);
			}
			
			ret = json.toString();
		} catch(Exception e) {
			EconomyLog.e(LOG_TAG, "Could not convert tags to json: "+tags, e);
		}
		
		return ret;
	}
	
	/* Turns camelCase into UPPER_CASE with underscores between words */
	private static String toUppercaseWithUnderscores(String str) {
		// Inserts an underscore only where an upper-case letter follows a lower-case one, then
		// upper-cases every character. "grantCurrency" becomes "GRANT_CURRENCY", while
		// "GRANT_CURRENCY" passes through unchanged. A null string throws NullPointerException.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			// Checking the previous character keeps runs of capitals together: "URLPath" becomes
			// "URLPATH", not "U_R_L_PATH".
			if(i > 0 && Character.isUpperCase(str.charAt(i)) && Character.isLowerCase(str.charAt(i-1))) {
				sb.append('_');
			}
			sb.append(Character.toUpperCase(str.charAt(i)));
		}
		
		return sb.toString();
	}
}
