package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item object representing a unit of value that can be purchased with virtual or real
 * currencies.
 */
public class Item implements Comparable<Item>, JsonSerializable, JsonSerializingConstants {

    /**
     * The log tag
     */
    private static final String LOG_TAG = Item.class.getSimpleName();

    /**
     * Enum for item stereotypes - item use type determinant
     */
    public enum Stereotype {
        PURCHASABLE,
        REWARD,
        SPEND,
        EXCHANGE,
        SUBSCRIPTION;

        /**
         *
         * @param value value string
         * @return enum value
         */
        public static Stereotype fromString(String value) {
            if (value != null) {
                for (Stereotype stereotype : Stereotype.values()) {
                    if (stereotype.toString().equals(value.toLowerCase(Locale.US))) {
                        return stereotype;
                    }
                }
            }
            // fallback to PURCHASABLE stereotype
            return PURCHASABLE;
        }

        /**
         * Overriding default toString for the stereotype
         * @return lowercase stereotype name.
         */
        @Override
        public String toString() {
            return super.toString().toLowerCase(Locale.US);
        }

        /**
         * We use different reason strings depending on the stereotype.
         * @return Reason string for the type (lowercase)
         */
        public String toReasonString() {
            String result;
            if (this == PURCHASABLE) {
                result = "purchase";
            } else if (this == REWARD) {
                result = "reward";
            } else if (this == SPEND) {
                result = "spend";
            } else if (this == EXCHANGE) {
                result = "exchange";
            } else if (this == SUBSCRIPTION) {
                result = "subscription";
            } else {
                throw new IllegalStateException("Unknown Reason String: " + this);
            }
            return result;
        }
    }

    protected List<AccountAdjustmentRecord> mAdjustments; // adjustment records (currency and goods)
    protected String mSku; // SKU, code used by processors to identify their IAP items, order definitions, prices, etc
    protected String mOriginalSku; // original SKU, code used by processors to identify their IAP items, order definitions, prices, etc
    protected Price mPrice = Price.getDefaultPriceObject(); // unit price (real money)
    protected Price mOriginalPrice = Price.getDefaultPriceObject(); // original unit price (real money)
    protected Price mLocalizedPrice = Price.getDefaultPriceObject(); // localized price (used to show user)
    protected Price mOriginalLocalizedPrice = Price.getDefaultPriceObject(); // original localized price
    protected String mCode; // item code
    protected String mName; // localized, user facing item name
    protected String mDescription; // localized, user facing item description
    protected List<Price> mVirtualPrices; // unit price (virtual currencies)
    protected List<Price> mOriginalVirtualPrices; // original unit price (virtual currencies)
    protected Stereotype mStereotype; // item stereotype
    protected boolean mRealPurchaseRequired; // indicates if the IAP is required for this item
    protected boolean mRealPurchaseAvailable; // indicates if the IAP is available for this item
    protected boolean mVirtualPurchaseRequired; // indicates if the purchase with virtual currencies is required for this item
    protected boolean mVirtualPurchaseAvailable; // indicates if purchases with virtual currencies are possible for this item
    protected String mCategoryCode; // category code
    protected String mCampaignCode; // campaign code
    protected String mVariantCode; // variant code
    protected String mVariantName; // localized, user facing variant name
    protected String mVariantDescription; // localized, user facing variant description
    protected Set<String> mTags; // item tags
    protected JSONObject mXData; // metadata associated with the item - json object
    protected Category mCategory; // Category that the item belongs to
    protected Campaign mCampaign; // Campaign that the item belongs to
    protected boolean mFree; // indicates if the item is free
    protected String mUpdatedAt;
    protected int mPriority;
    protected boolean mDeleted;
    protected boolean mOriginal;
    protected List<AccountAdjustmentRecord> mOriginalAdjustments;
    protected boolean mIsPriceFromPaymentSource; // Price {mPrice} is from the payment source.
    protected boolean mIsOriginalPriceFromPaymentSource; // Price {mOriginalPrice} is from the payment source.

    /**
     * Constructor that initializes just the SKU and the prices.
     *
     * @param sku In-App Billing product identifier
     * @param price The price of the item in real money (ex.: US$ 100.00)
     * @param localizedPrice The localized price of the item in real money (ex.: R$ 100.00)
     */
    public Item(String sku, Price price, Price localizedPrice) {
        // Setting the item's SKU
        this.mSku = sku;

        // Setting the item's price
        this.mPrice = price;

        // the original price is the same as the price
        this.mOriginalPrice = price;

        // Setting the item's localized price
        this.mLocalizedPrice = localizedPrice;

        // the original localized price is the same as the localized price
        this.mOriginalLocalizedPrice = localizedPrice;
    }

    /**
     * Public constructor used when creating a unit of value with real money and/or
     * virtual price set
     *
     * @param adjustments List of currency/good adjustments
     * @param sku In-App Billing product identifier
     * @param originalSku iap product identifier for processor ident
     * @param stereotype Item stereotype
     * @param price The price of item in real money (ex.: US$ 100.00)
     * @param originalPrice The original price of item in real money (ex.: US$ 100.00)
     * @param localizedPrice The localized price of item in real money (ex.: R$ 100.00)
     * @param originalLocalizedPrice The original and localized price of item in real money (ex.: R$ 100.00)
     * @param itemCode Item Code
     * @param name Displayable name of item
     * @param description Displayable description of item name
     * @param virtualPrices List of prices, possibly in different virtual currencies
     * @param originalVirtualPrices List of prices, possibly in different virtual currencies
     * @param realPurchaseRequired If cash is a required price
     * @param realPurchaseAvailable If cash is an available price
     * @param virtualPurchaseRequired If virtual currency is a required price
     * @param virtualPurchaseAvailable If virtual currency is an available price
     * @param categoryCode Category for this item
     * @param campaignCode Campaign for this item
     * @param variantCode Variant code
     * @param variantName Variant name
     * @param variantDescription Variant description
     * @param tags List of tags associated with the item
     * @param xData JSON-formatted metadata associated with the item
     * @param free Is item free?
     * @param updatedAt Updated date of the item
     * @param priority The priority as an integer
     * @param deleted If the item is deleted.
     * @param isPriceFromPaymentSource If the price is from the payment processor.
     * @param isOriginalPriceFromPaymentSource If the original price is from the payment processor.
     * @param isOriginal If the original list of items was returned.
     * @param originalAdjustments Original list of adjustments
     */
    public Item(List<AccountAdjustmentRecord> adjustments, String sku, String originalSku, Stereotype stereotype, Price price, Price originalPrice,
                Price localizedPrice, Price originalLocalizedPrice, String itemCode, String name, String description, List<Price> virtualPrices, List<Price> originalVirtualPrices,
                boolean realPurchaseRequired, boolean realPurchaseAvailable, boolean virtualPurchaseRequired, boolean virtualPurchaseAvailable,
                String categoryCode, String campaignCode, String variantCode, String variantName, String variantDescription,
                Set<String> tags, JSONObject xData, boolean free, String updatedAt, int priority, boolean deleted, boolean isPriceFromPaymentSource, boolean isOriginalPriceFromPaymentSource, boolean isOriginal, List<AccountAdjustmentRecord> originalAdjustments) {

        // Setting the item's adjustments
        this.mAdjustments = adjustments;

        // Setting the item's SKU
        this.mSku = sku;

        // Setting the original sku
        this.mOriginalSku = originalSku;

        // Setting the item's stereotype
        this.mStereotype = stereotype;

        // Setting the item's price
        this.mPrice = price;

        // Setting the item's original price
        this.mOriginalPrice = originalPrice;

        // Setting the item's localized price
        this.mLocalizedPrice = localizedPrice;

        // Setting the item's original localized price
        this.mOriginalLocalizedPrice = originalLocalizedPrice;

        // Setting the item's code
        this.mCode = itemCode;

        // Setting the item's name
        this.mName = name;

        // Setting the item's description
        this.mDescription = description;

        // Setting the item's virtual prices
        this.mVirtualPrices = virtualPrices;

        // Setting the item's original virtual prices
        this.mOriginalVirtualPrices = originalVirtualPrices;

        // Setting the requirement of cash as a price
        this.mRealPurchaseRequired = realPurchaseRequired;

        // Setting the availability of cash as a price
        this.mRealPurchaseAvailable = realPurchaseAvailable;

        // Setting the requirement of virtuals as a price
        this.mVirtualPurchaseRequired = virtualPurchaseRequired;

        // Setting the availability of virtuals as a price
        this.mVirtualPurchaseAvailable = virtualPurchaseAvailable;

        // Setting the item's category code
        this.mCategoryCode = categoryCode;

        // Setting the item's campaign code
        this.mCampaignCode = campaignCode;

        // Setting the item's variant code
        this.mVariantCode = variantCode;

        // Setting the item's variant name
        this.mVariantName = variantName;

        // Setting the item's variant description
        this.mVariantDescription = variantDescription;

        // Setting tags
        this.mTags = tags;

        // Setting item's xData
        this.mXData = xData;

        // Set if item is (or not) free
        this.mFree = free;

        // Set the updated at
        this.mUpdatedAt = updatedAt;

        // Set the priority
        this.mPriority = priority;

        // Set the deleted status
        this.mDeleted = deleted;

        // Set the original list adjustments
        this.mOriginalAdjustments = originalAdjustments;

        // set if price is from iap store
        this.mIsPriceFromPaymentSource = isPriceFromPaymentSource;
        this.mIsOriginalPriceFromPaymentSource = isOriginalPriceFromPaymentSource;

        // Set if this is an original or a patched item
        this.mOriginal = isOriginal;
    }

    /**
     * Builds an item from its API json format.
     *
     * @param itemObj Item JSON object
     * @param isOriginal If this item was unpatched
     */
    /* package */ Item(JSONObject itemObj, boolean isOriginal) throws JSONException {

        // fall back to an empty json object when none is given
        if (itemObj == null) {
            itemObj = new JSONObject();
        }

        // A null or empty object fails here with JSONException, because processor_sku, item_code,
        // name and category_code are all read with getString and so must be present.
        this.mSku = itemObj.getString("processor_sku");
        // Without original_processor_sku the original SKU is the same as the current SKU.
        this.mOriginalSku = itemObj.optString("original_processor_sku", this.mSku);
        // A missing or unknown stereotype falls back to PURCHASABLE inside fromString, so
        // mStereotype is never null on this path.
        this.mStereotype = Stereotype.fromString(itemObj.optString("stereotype", Stereotype.PURCHASABLE.toString()));
        this.mCode = itemObj.getString("item_code");
        this.mName = itemObj.getString("name");
        this.mDescription = itemObj.optString("description", "");
        this.mCategoryCode = itemObj.getString("category_code");
        this.mCampaignCode = itemObj.optString("campaign_code", null);
        this.mVariantCode = itemObj.optString("variant_code", null);
        this.mVariantName = itemObj.optString("variant_name", null);
        this.mVariantDescription = itemObj.optString("variant_description", null);
        this.mUpdatedAt = itemObj.optString("updated_at");
        this.mRealPurchaseRequired = itemObj.optBoolean("real_purchase_required", false);
        this.mRealPurchaseAvailable = itemObj.optBoolean("real_purchase_available", false);
        this.mVirtualPurchaseRequired = itemObj.optBoolean("virtual_purchase_required", false);
        this.mVirtualPurchaseAvailable = itemObj.optBoolean("virtual_purchase_available", false);
        this.mFree = itemObj.optBoolean("free", false);
        // A missing priority becomes Integer.MAX_VALUE, the largest possible value, instead of 0.
        this.mPriority = itemObj.optInt("priority", Integer.MAX_VALUE);

        // The literal string "null" is the default, so a missing deleted_at and a deleted_at of
        // "null" both leave the item not deleted; any other value marks it deleted.
        final String deletedAt = itemObj.optString("deleted_at", "null");
        this.mDeleted = deletedAt != null && !deletedAt.equals("null");

        // Real money prices are parsed only when real purchase is available; otherwise all four
        // stay null, so callers must handle a null price.
        if (this.mRealPurchaseAvailable) {
            // Each price that cannot be parsed is logged and left null on its own, without
            // stopping the other three.
            this.mPrice = parseIAPPrice(itemObj, "unit_price_currency_code", "unit_price_amount");
            this.mOriginalPrice = parseIAPPrice(itemObj, "original_unit_price_currency_code", "original_unit_price_amount");
            this.mLocalizedPrice = parseIAPPrice(itemObj, "localized_unit_price_currency_code", "localized_unit_price_amount");
            this.mOriginalLocalizedPrice = parseIAPPrice(itemObj, "original_localized_unit_price_currency_code", "original_localized_unit_price_amount");
        } else {
            this.mPrice = null;
            this.mOriginalPrice = null;
            this.mLocalizedPrice = null;
            this.mOriginalLocalizedPrice = null;
        }

        // When virtual purchase is unavailable the lists are empty rather than null, so they can
        // be iterated without a null check.
        if (this.mVirtualPurchaseAvailable) {
            this.mVirtualPrices = parseVirtualPrices(itemObj.optJSONArray("virtual_prices"));
            this.mOriginalVirtualPrices = parseVirtualPrices(itemObj.optJSONArray("original_virtual_prices"));
        } else {
            this.mVirtualPrices = new ArrayList<>();
            this.mOriginalVirtualPrices = new ArrayList<>();
        }

        // Current and original adjustments come from separate key sets, and an absent array just
        // gives an empty list.
        this.mAdjustments = parseAdjustments(
                itemObj.optJSONArray("virtual_currency_adjustments"),
                itemObj.optJSONArray("good_adjustments"),
                itemObj.optJSONArray("good_adjustment_expiries"));

        this.mOriginalAdjustments = parseAdjustments(
                itemObj.optJSONArray("original_virtual_currency_adjustments"),
                itemObj.optJSONArray("original_good_adjustments"),
                itemObj.optJSONArray("original_good_adjustment_expiries"));

        // Tags stay null when the tags key is absent, and hasTag then returns false; an empty array gives
        // an empty set.
        JSONArray tagList = itemObj.optJSONArray("tags");

        if (tagList != null) {

            // The loop runs backwards, but the tags go into a HashSet, so order is lost and
            // duplicate tags collapse into one.
            this.mTags = new HashSet<>();

            // iterating the json array backwards
            for (int i = tagList.length() - 1; i >= 0; i--) {

                String tagString = tagList.optString(i);

                if (tagString != null) {
                    this.mTags.add(tagString);
                }
            }
        }

        // The constructor argument decides whether the item counts as original or patched.
        this.mXData = EconomyHelper.parseJsonMetaData(itemObj, "x_data");
        this.mOriginal = isOriginal;
    }

    /**
     * Method used for getting a json object
     * @return JsonObject Json object representing an item
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // The concrete class name is stored alongside the data, so a subclass can be told apart
        // when the JSON is read back.
        jsonObject.put("class", this.getClass().getName());
        // name() gives the upper case constant, for example "REWARD"; fromString lowercases its
        // input, so either case reads back.
        jsonObject.put("stereotype", this.mStereotype != null ? this.mStereotype.name() : Stereotype.PURCHASABLE.name());
        jsonObject.put("processorSku", this.mSku);
        jsonObject.put("originalProcessorSku", this.mOriginalSku);
        // A free item writes null for every real money price, even if one was set.
        jsonObject.put("price", this.mPrice != null && !this.isFree() ? this.mPrice.toJsonObject() : null);
        jsonObject.put("variantCode", this.mVariantCode);
        jsonObject.put("variantName", this.mVariantName);
        jsonObject.put("variantDescription", this.mVariantDescription);
        jsonObject.put("originalPrice", this.mOriginalPrice != null && !this.isFree() ? this.mOriginalPrice.toJsonObject() : null);
        jsonObject.put("localizedPrice", this.mLocalizedPrice != null && !this.isFree() ? this.mLocalizedPrice.toJsonObject() : null);
        jsonObject.put("originalLocalizedPrice", this.mOriginalLocalizedPrice != null && !this.isFree() ? this.mOriginalLocalizedPrice.toJsonObject() : null);
        jsonObject.put("code", this.mCode);
        jsonObject.put("name", this.mName);
        jsonObject.put("description", this.mDescription);
        jsonObject.put("realPurchaseAvailable", this.mRealPurchaseAvailable);
        jsonObject.put("realPurchaseRequired", this.mRealPurchaseRequired);
        jsonObject.put("virtualPurchaseAvailable", this.mVirtualPurchaseAvailable);
        jsonObject.put("virtualPurchaseRequired", this.mVirtualPurchaseRequired);
        jsonObject.put("categoryCode", this.mCategoryCode);
        jsonObject.put("campaignCode", this.mCampaignCode);
        jsonObject.put("tags", JsonSerializingHelper.tagsToJsonArray(this.mTags));
        jsonObject.put("xData", this.mXData);
        jsonObject.put("adjustments", JsonSerializingHelper.jsonArrayFromObjects(this.mAdjustments));
        jsonObject.put("virtualPrices", JsonSerializingHelper.jsonArrayFromObjects(this.mVirtualPrices));
        jsonObject.put("originalVirtualPrices", JsonSerializingHelper.jsonArrayFromObjects(this.mOriginalVirtualPrices));
        jsonObject.put("free", this.mFree);
        jsonObject.put("updatedAt", this.mUpdatedAt);
        jsonObject.put("priority", this.mPriority);
        jsonObject.put("originalAdjustments", JsonSerializingHelper.jsonArrayFromObjects(this.mOriginalAdjustments));

        return jsonObject;
    }

    /**
     * Method used for getting string in json format.
     * @return String String in json format representing an item
     */
    @Override
    public String toJsonString() throws JSONException {
        return this.toJsonObject().toString();
    }

    /**
     * Method used for reverting a json object into an Item object.
     *
     * @return Item an item object
     */
    public static Item fromJsonObject(JSONObject jsonObject) throws JSONException {

        // The keys here are the camelCase ones written by toJsonObject, not the snake_case API
        // keys read by the JSON constructor.
        Stereotype stereotype = Stereotype.fromString(jsonObject.optString("stereotype"));

        String sku = jsonObject.getString("processorSku");
        String originalSku = jsonObject.optString("originalProcessorSku");
        String variantCode = jsonObject.optString("variantCode");
        String variantName = jsonObject.optString("variantName");
        String variantDescription = jsonObject.optString("variantDescription");
        // Each price is read with optJSONObject, so a price written as null arrives here as null.
        Price price = Price.fromJsonObject(jsonObject.optJSONObject("price"));
        Price originalPrice = Price.fromJsonObject(jsonObject.optJSONObject("originalPrice"));
        Price localizedPrice = Price.fromJsonObject(jsonObject.optJSONObject("localizedPrice"));
        Price originalLocalizedPrice = Price.fromJsonObject(jsonObject.optJSONObject("originalLocalizedPrice"));
        String code = jsonObject.getString("code");
        String name = jsonObject.getString("name");
        String description = jsonObject.optString("description", null);
        // The four purchase flags, tags, both adjustment arrays, free and priority use the
        // throwing getters, so JSON without them fails with JSONException.
        boolean realPurchaseAvailable = jsonObject.getBoolean("realPurchaseAvailable");
        boolean realPurchaseRequired = jsonObject.getBoolean("realPurchaseRequired");
        boolean virtualPurchaseAvailable = jsonObject.getBoolean("virtualPurchaseAvailable");
        boolean virtualPurchaseRequired = jsonObject.getBoolean("virtualPurchaseRequired");
        String categoryCode = jsonObject.optString("categoryCode", null);
        String campaignCode = jsonObject.optString("campaignCode", null);
        Set<String> tags = JsonSerializingHelper.tagsFromJsonArray(jsonObject.getJSONArray("tags"));
        JSONObject xData = jsonObject.optJSONObject("xData");
        List<AccountAdjustmentRecord> adjustments = (List<AccountAdjustmentRecord>) JsonSerializingHelper.objectsFromJsonArray(jsonObject.getJSONArray("adjustments"));
        List<AccountAdjustmentRecord> originalAdjustments = (List<AccountAdjustmentRecord>) JsonSerializingHelper.objectsFromJsonArray(jsonObject.getJSONArray("originalAdjustments"));
        List<Price> virtualPrices = (List<Price>) JsonSerializingHelper.objectsFromJsonArray(jsonObject.optJSONArray("virtualPrices"));
        List<Price> originalVirtualPrices = (List<Price>) JsonSerializingHelper.objectsFromJsonArray(jsonObject.optJSONArray("originalVirtualPrices"));
        boolean free = jsonObject.getBoolean("free");

        // This reads the snake_case deleted_at key with the same "null" default as the API
        // constructor.
        final String deletedAt = jsonObject.optString("deleted_at", "null");
        boolean deleted = deletedAt != null && !deletedAt.equals("null");

        String updatedAt = jsonObject.optString("updatedAt", null);
        int priority = jsonObject.getInt("priority");
        // Both payment source flags default to false when absent.
        boolean isPriceFromPaymentSource = jsonObject.optBoolean("priceFromPaymentSource", false);
        boolean isOriginalPriceFromPaymentSource = jsonObject.optBoolean("originalPriceFromPaymentSource", false);

        // Items rebuilt from stored JSON are always marked original (the true argument).
        return new Item(adjustments, sku, originalSku, stereotype, price, originalPrice, localizedPrice, originalLocalizedPrice,
                code, name, description, virtualPrices, originalVirtualPrices, realPurchaseRequired,
                realPurchaseAvailable, virtualPurchaseRequired, virtualPurchaseAvailable, categoryCode, campaignCode, variantCode, variantName, variantDescription, tags,
                xData, free, updatedAt, priority, deleted, isPriceFromPaymentSource, isOriginalPriceFromPaymentSource, true, originalAdjustments);
    }

    /**
     * Method used for reverting a json string into an item object.
     *
     * @param jsonString Json string
     * @return Item an item object
     */
    public static Item fromJsonString(String jsonString) throws JSONException {
        return fromJsonObject(new JSONObject(jsonString));
    }

    /**
     * Parses IAP price as json for our internal api usage
     *
     * @param unitPriceJson json obj converted from json string
     * @param currencyCodeJsonKey the key of the currency code
     * @param amountJsonKey the key of the currency value
     *
     * @return IAP price, or null if it could not be parsed
     */
    private Price parseIAPPrice(JSONObject unitPriceJson, String currencyCodeJsonKey, String amountJsonKey) {

        Price price = null;

        try {

            // Both keys must be present; a missing key throws, gets logged, and the method returns
            // null.
            String currencyCode = unitPriceJson.getString(currencyCodeJsonKey);
            String unitPriceFormattedAmount = unitPriceJson.getString(amountJsonKey);
            // A decimal comma becomes a dot before parsing, so "4,99" reads as 4.99; "1,234.50"
            // becomes "1.234.50", which fails to parse and yields null.
            unitPriceFormattedAmount = unitPriceFormattedAmount.replace(',', '.');
            double unitPriceAmount = Double.parseDouble(unitPriceFormattedAmount);
            // The true flag marks this as a real money price, unlike the false used for virtual
            // prices.
            price = new Price(unitPriceAmount, currencyCode, true);

        } catch(Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse real money price!", e);
        }

        return price;
    }

    /**
     * Parses virtual prices
     *
     * @param virtualPricesJson api return json array
     *
     * @return virtual currency prices as a list of price objects
     */
    private List<Price> parseVirtualPrices(JSONArray virtualPricesJson) {

        List<Price> prices = new ArrayList<Price>();

        if (virtualPricesJson != null) {

            // The array is positional: the value at index i is priced in the currency whose code
            // the in-memory cache holds for index i, so both orders must agree.
            for (int i = 0; i < virtualPricesJson.length(); i++) {
                try {
                    // A JSON null at a position means no price in that currency and is skipped
                    // without moving later positions.
                    if (!virtualPricesJson.isNull(i)) {

                        double currencyValue = virtualPricesJson.getDouble(i);
                        // The code can be null here if the cache has no currency at this index;
                        // the price is still added.
                        String currencyCode = LocalStorage.getInstance().getInMemoryCache().getCurrencyCode(i);

                        prices.add(new Price(currencyValue, currencyCode, false));
                    }

                } catch (JSONException e) {
                    // A bad entry is logged and skipped, and the remaining indices are still
                    // parsed.
                    EconomyLog.e(LOG_TAG, "Could not parse price at index " + i, e);
                }
            }
        }

        return prices;
    }

    /**
     * Parses both currency adjustments and good adjustments
     *
     * @param currencyAdjustmentsJsonArray Currency Adjustment Details - Json Array
     * @param goodAdjustmentsJsonArrayOrObject Good Adjustment Details - Json Object or Array
     * @param goodAdjustmentExpiriesJsonArrayOrObject Good Adjustment Expiries - Json Object or Array
     * @return merged list of currency and good adjustments
     */
    public static List<AccountAdjustmentRecord> parseAdjustments(JSONArray currencyAdjustmentsJsonArray, Object goodAdjustmentsJsonArrayOrObject, Object goodAdjustmentExpiriesJsonArrayOrObject) {

        // list of adjustment records
        List<AccountAdjustmentRecord> adjs = new ArrayList<AccountAdjustmentRecord>();

        // mapping adjustment expiries
        Map<String, Long> goodAdjustmentExpiries = new HashMap<String, Long>();

        // read all currency adjustments
        if (currencyAdjustmentsJsonArray != null) {
            // processing currency adjustments
            for (int i = 0; i < currencyAdjustmentsJsonArray.length(); i++) {
                // Each index has its own try block, so one bad amount does not drop the others.
                try {
                    if (!currencyAdjustmentsJsonArray.isNull(i)) {
                        // As with virtual prices, position i maps to the currency at index i in
                        // the in-memory cache.
                        long currencyAmount = currencyAdjustmentsJsonArray.getLong(i);

                        // skipping amounts that are zero
                        if (currencyAmount != 0) {

                            // getting the code
                            String code = LocalStorage.getInstance().getInMemoryCache().getCurrencyCode(i);

                            // Amounts at indices with no known currency code are dropped.
                            if (code != null) {
                                // setting type and code
                                AccountAdjustmentRecord.Type adjustmentRecordType = currencyAmount > 0 ? AccountAdjustmentRecord.Type.GRANT_CURRENCY : AccountAdjustmentRecord.Type.REDUCE_CURRENCY;

                                // create the adjustment record object
                                AccountAdjustmentRecord adjustment = new AccountAdjustmentRecord(adjustmentRecordType, code, Math.abs(currencyAmount));

                                // adding to the adjustment list
                                adjs.add(adjustment);
                            }
                        }
                    }
                } catch(Exception e) {
                    // Logged and skipped; the loop continues with the next index.
                    EconomyLog.e(LOG_TAG, "Could not parse currency grant at index " + i, e);
                }
            }
        }

        // not null good adjustment expiries
        if (goodAdjustmentExpiriesJsonArrayOrObject != null) {
            // Expiries are read before the goods so the map is filled when the grants look up
            // their expiry.
            try {

                // just support JSONObject and JSONArray
                if (goodAdjustmentExpiriesJsonArrayOrObject instanceof JSONObject) {

                    // In object form only the first key is read; any further keys are ignored.
                    JSONObject goodAdjustmentExpiriesJsonObject = (JSONObject) goodAdjustmentExpiriesJsonArrayOrObject;
                    Iterator<String> keys = goodAdjustmentExpiriesJsonObject.keys();

                    // adding the good code
                    String goodCode = keys.next();
                    goodAdjustmentExpiries.put(goodCode, goodAdjustmentExpiriesJsonObject.getLong(goodCode));

                } else if (goodAdjustmentExpiriesJsonArrayOrObject instanceof JSONArray) {

                    JSONArray goodAdjustmentExpiriesJsonArray = (JSONArray) goodAdjustmentExpiriesJsonArrayOrObject;

                    // In array form each element is an object holding one good code and its
                    // expiry, for example [{"gold_bar": 3600}].
                    for (int i = 0; i < goodAdjustmentExpiriesJsonArray.length(); i++) {

                        if (!goodAdjustmentExpiriesJsonArray.isNull(i)) {

                            Iterator<String> keys = goodAdjustmentExpiriesJsonArray.getJSONObject(i).keys();

                            // loops throught the adjustment expiries
                            // adding the good code
                            String goodCode = keys.next();
                            // A good code that appears twice keeps the later expiry, since put
                            // replaces the earlier value.
                            goodAdjustmentExpiries.put(goodCode, goodAdjustmentExpiriesJsonArray.getJSONObject(i).getLong(goodCode));
                        }
                    }
                }
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse adjustment expiries", e);
            }
        }

        // not null goods adjustments
        if (goodAdjustmentsJsonArrayOrObject != null) {

            // A failure inside the array loop stops processing of the remaining elements, but
            // records already added stay in the list.
            try {

                // just support JSONObject and JSONArray
                if (goodAdjustmentsJsonArrayOrObject instanceof JSONObject) {

                    // reference the good adjustments as json object
                    JSONObject goodAdjustmentsJsonObject = (JSONObject) goodAdjustmentsJsonArrayOrObject;

                    // adding all good grants as a new adjustment
                    addGoodGrantsFromJsonToAdjustmentsList(goodAdjustmentsJsonObject, goodAdjustmentExpiries, adjs);

                } else if (goodAdjustmentsJsonArrayOrObject instanceof JSONArray) {

                    // In array form each element is an object of good code to amount, handled like
                    // the object form.
                    JSONArray goodAdjustmentsJsonArray = (JSONArray) goodAdjustmentsJsonArrayOrObject;

                    // loops throught the good adjustments
                    for (int i = 0; i < goodAdjustmentsJsonArray.length(); i++) {

                        if (!goodAdjustmentsJsonArray.isNull(i)) {

                            JSONObject goodAdjustmentsJsonObject = goodAdjustmentsJsonArray.getJSONObject(i);

                            // adding all good grants as a new adjustment
                            addGoodGrantsFromJsonToAdjustmentsList(goodAdjustmentsJsonObject, goodAdjustmentExpiries, adjs);
                        }
                    }
                }
            } catch (Exception e) {
                // Any other type of input, for example a string, is silently ignored since neither
                // branch matches.
                EconomyLog.e(LOG_TAG, "Could not parse good grants", e);
            }
        }

        // return the record list of adjustments
        return adjs;
    }

    /**
     * Parses currency adjustments
     *
     * @param currencyAdjustmentsJsonArray Currency Adjustment Details - Json Array
     * @return list of currency adjustments
     */
    public static List<AccountAdjustmentRecord> parseCurrencyAdjustments(JSONArray currencyAdjustmentsJsonArray) {

        // list of adjustment records
        List<AccountAdjustmentRecord> adjs = new ArrayList<AccountAdjustmentRecord>();

        // read all currency adjustments
        if (currencyAdjustmentsJsonArray != null) {

            // processing currency adjustments
            for (int i = 0; i < currencyAdjustmentsJsonArray.length(); i++) {
                // Same rules as the currency part of parseAdjustments: zero amounts and indices
                // without a cache currency are dropped.
                try {
                    if (!currencyAdjustmentsJsonArray.isNull(i)) {
                        long currencyAmount = currencyAdjustmentsJsonArray.getLong(i);

                        // skipping amounts that are zero
                        if (currencyAmount != 0) {

                            // getting the code
                            String code = LocalStorage.getInstance().getInMemoryCache().getCurrencyCode(i);

                            if (code != null) {

                                // setting type and code
                                AccountAdjustmentRecord.Type adjustmentRecordType = currencyAmount > 0 ? AccountAdjustmentRecord.Type.GRANT_CURRENCY : AccountAdjustmentRecord.Type.REDUCE_CURRENCY;

                                // create the adjustment record object
                                AccountAdjustmentRecord adjustment = new AccountAdjustmentRecord(adjustmentRecordType, code, Math.abs(currencyAmount));

                                // adding to the adjustment list
                                adjs.add(adjustment);
                            }
                        }
                    }
                } catch(Exception e) {
                    EconomyLog.e(LOG_TAG, "Could not parse currency grant at index " + i, e);
                }
            }
        }

        // return the record list of adjustments
        return adjs;
    }

    /**
     * Parses good adjustments
     *
     * @param goodAdjustmentsJsonArrayOrObject Good Adjustment Details - Json Object or Array
     * @param goodAdjustmentExpiriesJsonArrayOrObject Good Adjustment Expiries - Json Object or Array
     * @return list of good adjustments
     */
    public static List<AccountAdjustmentRecord> parseGoodAdjustments(Object goodAdjustmentsJsonArrayOrObject, Object goodAdjustmentExpiriesJsonArrayOrObject) {

        // list of adjustment records
        List<AccountAdjustmentRecord> adjs = new ArrayList<AccountAdjustmentRecord>();

        // mapping adjustment expiries
        Map<String, Long> goodAdjustmentExpiries = new HashMap<String, Long>();

        // not null good adjustment expiries
        if (goodAdjustmentExpiriesJsonArrayOrObject != null) {
            // Same expiry rules as in parseAdjustments: only the first key of each object is read.
            try {

                // just support JSONObject and JSONArray
                if (goodAdjustmentExpiriesJsonArrayOrObject instanceof JSONObject) {

                    JSONObject goodAdjustmentExpiriesJsonObject = (JSONObject) goodAdjustmentExpiriesJsonArrayOrObject;
                    Iterator<String> keys = goodAdjustmentExpiriesJsonObject.keys();

                    // adding the good code
                    String goodCode = keys.next();
                    goodAdjustmentExpiries.put(goodCode, goodAdjustmentExpiriesJsonObject.getLong(goodCode));

                } else if (goodAdjustmentExpiriesJsonArrayOrObject instanceof JSONArray) {

                    JSONArray goodAdjustmentExpiriesJsonArray = (JSONArray) goodAdjustmentExpiriesJsonArrayOrObject;

                    for (int i = 0; i < goodAdjustmentExpiriesJsonArray.length(); i++) {

                        if (!goodAdjustmentExpiriesJsonArray.isNull(i)) {

                            Iterator<String> keys = goodAdjustmentExpiriesJsonArray.getJSONObject(i).keys();

                            // loops throught the adjustment expiries
                            // adding the good code
                            String goodCode = keys.next();
                            goodAdjustmentExpiries.put(goodCode, goodAdjustmentExpiriesJsonArray.getJSONObject(i).getLong(goodCode));
                        }
                    }
                }
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse adjustment expiries", e);
            }
        }

        // not null goods adjustments
        if (goodAdjustmentsJsonArrayOrObject != null) {

            // Same goods handling as in parseAdjustments, but without currency adjustments.
            try {

                // just support JSONObject and JSONArray
                if (goodAdjustmentsJsonArrayOrObject instanceof JSONObject) {

                    // reference the good adjustments as json object
                    JSONObject goodAdjustmentsJsonObject = (JSONObject) goodAdjustmentsJsonArrayOrObject;

                    // adding all good grants as a new adjustment
                    addGoodGrantsFromJsonToAdjustmentsList(goodAdjustmentsJsonObject, goodAdjustmentExpiries, adjs);

                } else if (goodAdjustmentsJsonArrayOrObject instanceof JSONArray) {

                    JSONArray goodAdjustmentsJsonArray = (JSONArray) goodAdjustmentsJsonArrayOrObject;

                    // loops throught the good adjustments
                    for (int i = 0; i < goodAdjustmentsJsonArray.length(); i++) {

                        if (!goodAdjustmentsJsonArray.isNull(i)) {

                            JSONObject goodAdjustmentsJsonObject = goodAdjustmentsJsonArray.getJSONObject(i);

                            // adding all good grants as a new adjustment
                            addGoodGrantsFromJsonToAdjustmentsList(goodAdjustmentsJsonObject, goodAdjustmentExpiries, adjs);
                        }
                    }
                }
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse good grants", e);
            }
        }

        // return the record list of adjustments
        return adjs;
    }

    /**
     * Adds the non-zero good adjustments of a json object to the adjustments list
     *
     * @param goodAdjustmentsJsonObject Good Adjustment Details - Json Object
     * @param goodAdjustmentExpiriesMap Good Adjustment Expiries
     * @param adjustmentList List of the current adjustments
     */
    private static void addGoodGrantsFromJsonToAdjustmentsList(JSONObject goodAdjustmentsJsonObject, Map<String, Long> goodAdjustmentExpiriesMap, List<AccountAdjustmentRecord> adjustmentList) {

        // adding all good adjustments
        Iterator<String> keys = goodAdjustmentsJsonObject.keys();
        // Every key of the object is a good code, with a signed amount as its value.
        while (keys.hasNext()) {

            // getting the adjustment code
            String goodCode = keys.next();
            // Each good has its own try block, so one non-numeric amount only drops that good.
            try {

                long goodAmount = goodAdjustmentsJsonObject.getLong(goodCode);
                // Goods without an entry in the expiry map get an expiry of 0.
                long goodExpiry = 0;

                // getting the adjustment expiry
                if (goodAdjustmentExpiriesMap.containsKey(goodCode)) {
                    goodExpiry = goodAdjustmentExpiriesMap.get(goodCode);
                }

                // skipping amounts that are zero
                if (goodAmount != 0) {

                    // setting type and code
                    AccountAdjustmentRecord.Type adjustmentRecordType = goodAmount > 0 ? AccountAdjustmentRecord.Type.GRANT_GOOD : AccountAdjustmentRecord.Type.REMOVE_GOOD;

                    // create the adjustment record object
                    AccountAdjustmentRecord adjustment = new AccountAdjustmentRecord(adjustmentRecordType, goodCode, Math.abs(goodAmount), goodExpiry);

                    // adding to the adjustment list
                    adjustmentList.add(adjustment);
                }
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse good grant with identifier " + goodCode, e);
            }
        }
    }

    /**
     * Check if current item has a tag defined
     * @param tag for consideration
     * @return true if item has the tag, otherwise returns false
     */
    public boolean hasTag(String tag) {
        // Returns false when the item was built with no tags.
        return this.getTags() != null && this.getTags().contains(tag);
    }

    /**
     * Item code (identifier). May not be unique!
     *
     * @return String Item code
     */
    public String getCode() {
        return this.mCode;
    }

    /**
     * Item name (name localized)
     *
     * @return String Name
     */
    public String getName() {
        return this.mName;
    }

    /**
     * Item localized name
     *
     * @return String Localized name
     */
    public String getLocalizedName() {
        return this.mName;
    }

    /**
     * Item localized description.
     *
     * @return String Localized description
     */
    public String getLocalizedDescription() {
        return this.mDescription;
    }

    /**
     * Item description.
     *
     * @return String Description
     */
    public String getDescription() {
        return this.mDescription;
    }

    /**
     * Item Unique Identifier made up of item code and variant code.
     *
     * @return String Unique identifier for an item
     */
    public String getUniqueIdentifier() {
        // A null variant code gives text such as "sword-null".
        return this.mCode + "-" + this.mVariantCode;
    }

    /**
     * Real purchase required?
     *
     * @return Boolean Is real purchase required?
     */
    public boolean isRealPurchaseRequired() {
        return this.mRealPurchaseRequired;
    }

    /**
     * Real purchase available?
     *
     * @return Boolean Is real purchase available?
     */
    public boolean isRealPurchaseAvailable() {
        return this.mRealPurchaseAvailable;
    }

    /**
     * Is virtual purchase required?
     *
     * @return Boolean Is virtual purchase required?
     */
    public boolean isVirtualPurchaseRequired() {
        return this.mVirtualPurchaseRequired;
    }

    /**
     * Is virtual purchase available?
     *
     * @return Boolean Is virtual purchase available?
     */
    public boolean isVirtualPurchaseAvailable() {
        return this.mVirtualPurchaseAvailable;
    }

    /**
     * Category code
     *
     * @return String Category code
     */
    public String getCategoryCode() {
        return this.mCategoryCode;
    }

    /**
     * Campaign Code
     *
     * @return String Campaign code
     */
    public String getCampaignCode() {
        return this.mCampaignCode;
    }

    /**
     * Variant code
     *
     * @return String Variant code
     */
    public String getVariantCode() {
        return this.mVariantCode;
    }

    /**
     * Variant name
     *
     * @return String Variant name
     */
    public String getVariantName() {
        return this.mVariantName;
    }

    /**
     * Variant description
     *
     * @return String Variant description
     */
    public String getVariantDescription() {
        return this.mVariantDescription;
    }

    /**
     * Returns a set of tags attached to the item
     *
     * @return Set of tags
     */
    public Set<String> getTags() {
        return this.mTags;
    }

    /**
     * XData metadata.
     *
     * @return JSONObject xData metadata
     */
    public JSONObject getXData() {
        return this.mXData;
    }

    /**
     * Item stereotype
     *
     * @return the Item stereotype
     */
    public Stereotype getStereotype() {
        return this.mStereotype;
    }

    /**
     * Processor SKU
     *
     * @return String IAP product identifier for store purchases
     */
    public String getSku() {
        return this.mSku;
    }

    /**
     * Processor Original SKU
     *
     * @return String IAP product identifier for store purchases
     */
    public String getOriginalSku() {
        return this.mOriginalSku;
    }

    /**
     * Real price
     *
     * @return Price object associated with the price
     */
    public Price getPrice() {
        return this.mPrice;
    }

    public Price getOriginalPrice() {
        return this.mOriginalPrice;
    }

    /**
     * Localized Real price
     *
     * @return Price object associated with the price
     */
    public Price getLocalizedPrice() {
        return this.mLocalizedPrice;
    }

    /**
     * Original localized real price
     *
     * @return {@link Price} object associated with the original localized price
     */
    public Price getOriginalLocalizedPrice() {
        return mOriginalLocalizedPrice;
    }

    /**
     * If the item was marked as deleted.
     *
     * @return If the item was marked as deleted
     */
    public boolean isDeleted() {
        return mDeleted;
    }

    /**
     * If the price is from the payment source.
     *
     * @return If the price is from the payment source.
     */
    public boolean isPriceFromPaymentSource() {
        return this.mIsPriceFromPaymentSource;
    }

    /**
     * If the original price is from the payment source.
     *
     * @return If the original price is from the payment source.
     */
    public boolean isOriginalPriceFromPaymentSource() {
        return this.mIsOriginalPriceFromPaymentSource;
    }

    /**
     * All adjustments
     *
     * @return List that includes adjustments' data (good or currency)
     */
    public List<AccountAdjustmentRecord> getAllAdjustments() {
        // The list is a read-only view, so callers see later changes to the item's list but cannot
        // modify it; null stays null.
        return this.mAdjustments == null ? null : Collections.unmodifiableList(this.mAdjustments);
    }

    /**
     * All original adjustments
     *
     * @return List that includes original adjustments' data (good or currency)
     */
    public List<AccountAdjustmentRecord> getAllOriginalAdjustments() {
        return this.mOriginalAdjustments == null ? null : Collections.unmodifiableList(this.mOriginalAdjustments);
    }

    /**
     * Get only good adjustments
     *
     * @return List that includes good adjustments data (only goods)
     */
    public List<AccountAdjustmentRecord> getGoodAdjustments() {

        List<AccountAdjustmentRecord> goodAdjustments = new ArrayList<AccountAdjustmentRecord>();

        // Iterates the current adjustments directly, so mAdjustments must not be null here.
        for (AccountAdjustmentRecord adjustment : this.mAdjustments) {
            if (adjustment.isGoodAdjustment()) {
                goodAdjustments.add(adjustment);
            }
        }

        return goodAdjustments;
    }

    /**
     * Get only currency adjustments
     *
     * @return List that includes currency adjustments data (only currencies)
     */
    public List<AccountAdjustmentRecord> getCurrencyAdjustments() {

        List<AccountAdjustmentRecord> currencyAdjustments = new ArrayList<AccountAdjustmentRecord>();

        for (AccountAdjustmentRecord adjustment : this.mAdjustments) {
            if (adjustment.isCurrencyAdjustment()) {
                currencyAdjustments.add(adjustment);
            }
        }

        return currencyAdjustments;
    }

    /**
     * Get only original good adjustments
     *
     * @return List that includes original good adjustments data (only original goods)
     */
    public List<AccountAdjustmentRecord> getOriginalGoodAdjustments() {

        List<AccountAdjustmentRecord> goodAdjustments = new ArrayList<AccountAdjustmentRecord>();

        // Iterates the original adjustments directly, so mOriginalAdjustments must not be null
        // here.
        for (AccountAdjustmentRecord adjustment : this.mOriginalAdjustments) {
            if (adjustment.isGoodAdjustment()) {
                goodAdjustments.add(adjustment);
            }
        }

        return goodAdjustments;
    }

    /**
     * Get only original currency adjustments
     *
     * @return List that includes original currency adjustments data (only original currencies)
     */
    public List<AccountAdjustmentRecord> getOriginalCurrencyAdjustments() {

        List<AccountAdjustmentRecord> currencyAdjustments = new ArrayList<AccountAdjustmentRecord>();

        for (AccountAdjustmentRecord adjustment : this.mOriginalAdjustments) {
            if (adjustment.isCurrencyAdjustment()) {
                currencyAdjustments.add(adjustment);
            }
        }

        return currencyAdjustments;
    }

    /**
     * Virtual prices associated with this item, possibly in different currencies.
     * Use {@link #getVirtualPrice(String)} to look up the price in a single currency.
     *
     * @return List of virtual prices
     */
    public List<Price> getVirtualPrices() {
        return this.mVirtualPrices == null ? null : Collections.unmodifiableList(this.mVirtualPrices);
    }

    /**
     * Original virtual prices associated with this item, possibly in different currencies.
     * Use {@link #getOriginalVirtualPrice(String)} to look up the price in a single currency.
     *
     * @return List of virtual prices
     */
    public List<Price> getOriginalVirtualPrices() {
        return this.mOriginalVirtualPrices == null ? null : Collections.unmodifiableList(this.mOriginalVirtualPrices);
    }

    /**
     * Virtual price associated with a deck.
     *
     * @param currencyCode deck identifier code
     * @return Price object for a particular denomination
     */
    public Price getVirtualPrice(String currencyCode) {
        if (this.mVirtualPrices != null) {
            for (Price p : this.mVirtualPrices) {
                // The first price with a matching code wins; each price's currency code is
                // dereferenced, so a stored price with a null code throws here.
                if (p.getCurrencyCode().equals(currencyCode)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Original Virtual price associated with a deck.
     *
     * @param currencyCode deck identifier code
     * @return Price object for a particular denomination
     */
    public Price getOriginalVirtualPrice(String currencyCode) {
        if (this.mOriginalVirtualPrices != null) {
            for (Price p : this.mOriginalVirtualPrices) {
                if (p.getCurrencyCode().equals(currencyCode)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * The method verifies if the item is free.
     *
     * @return True if the item is free. Otherwise, false.
     */
    public boolean isFree() {
        return this.mFree;
    }

    /**
     * Updated at as string in the ISO8601 format
     *
     * @return Updated at as string in the ISO8601 format
     */
    public String getUpdatedAtAsString() {
        return this.mUpdatedAt;
    }

    /**
     * Get the priority of the item
     *
     * @return The priority of the item
     */
    public int getPriority() {
        return mPriority;
    }

    /**
     * Updated at as date
     *
     * @return Updated at as date
     */
    public Date getUpdatedAt() {
        // Parses on each call, so the stored string stays the single source of the date.
        return DateUtils.dateFromISO8601(this.mUpdatedAt);
    }

    /**
     * Compare two items by comparing their names in alphabetical order.
     *
     * @param another The item to compare to.
     * @return 1 if another is null, 0 if the items are equal, -1 if this item has no name,
     *         otherwise the comparison of the names
     */
    @Override
    public int compareTo(Item another) {
        // Items with equal codes (ignoring case) compare as 0 before names are looked at; a null
        // name sorts before any other.
        return (another == null) ? 1 : another.equals(this) ? 0 : (getName() == null) ? -1 : getName()
                .compareTo(another.getName());
    }

    /**
     * A Category object that the item belongs to.
     *
     * @return Category object or null if is not defined
     */
    public Category getCategory() {
        return this.mCategory;
    }

    /**
     * Use this method to relate a category with item.
     *
     * @param category Related Category object
     */
    public void setCategory(Category category) {
        this.mCategory = category;
    }

    /**
     * A Campaign object that the item belongs to.
     *
     * @return Campaign object or null if not available
     */
    public Campaign getCampaign() {
        return this.mCampaign;
    }

    /**
     * Use this method to relate a campaign with item.
     *
     * @param campaign Related Campaign object
     */
    public void setCampaign(Campaign campaign) {
        this.mCampaign = campaign;
    }

    /**
     * This method verifies if this item is an original item or a modified one.
     *
     * @return if this item is an original item or a modified one
     */
    public boolean isOriginal() {
        return this.mOriginal;
    }

    /**
     * Get current amount for an adjustment
     *
     * @param currencyCode Code of the adjustment
     * @return Positive or negative amount for the adjustment, 0 if not found
     */
    public long getAdjustmentAmount(String currencyCode) {
        for (AccountAdjustmentRecord adjustment : this.mAdjustments) {
            // Returns the first adjustment with this code, signed: a currency reduction of 5
            // yields -5.
            if (adjustment.getCode().equals(currencyCode)) {
                return adjustment.getAmountPlusOrMinus();
            }
        }
        // No match returns 0, the same as a zero net adjustment.
        return 0;
    }

    /**
     * Get original adjustment amount
     *
     * @param currencyCode Code of the adjustment
     * @return Positive or negative value, 0 if not found
     */
    public long getOriginalAdjustmentAmount(String currencyCode) {
        for (AccountAdjustmentRecord adjustment : this.mOriginalAdjustments) {
            if (adjustment.getCode().equals(currencyCode)) {
                return adjustment.getAmountPlusOrMinus();
            }
        }
        return 0;
    }

    /**
     * This method verifies if this item is visible in the current time.
     *
     * @return true if this item does not have a campaign code.
     */
    public boolean isCampaignActive() {
        // Only the presence of a campaign code is checked; no campaign dates are consulted.
        return this.mCampaignCode == null;
    }

    /**
     * Method used when comparing Item objects
     *
     * @param o Item object for consideration
     * @return Boolean result of the comparison, true when objects are equal
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if ((o == null) || !(o instanceof Item)) {
            result = false;
        } else {
            Item item = (Item) o;
            // Equality rests only on the item code, ignoring case, so variants of one code are
            // equal; a null code throws NullPointerException.
            result = (this == item) ? true : item.getCode().equalsIgnoreCase(this.getCode());
        }
        return result;
    }

    /**
     * Method used on hash classes (ex.: HashMap)
     *
     * @return Integer hash code value for the target object
     */
    @Override
    public int hashCode() {
        // The hash uses only the code, in line with equals, which also looks only at the code.
        return HashCodeUtils.hash(23, this.getCode());
    }

    /**
     * toString implementation
     *
     * @return a string representation of the object.
     */
    @Override
    public String toString() {
        return "Name:" + mName + "Code:" + mCode + "Description:" + mDescription;
    }

    /**
     * Checks if two items are an exact match, comparing their adjustments and values.
     *
     * @return If all the values are exactly same.
     */
    public boolean isExactMatch(Item l) {
        boolean result = false;

        // processing adjustments
        if (this.mAdjustments != null || l.mAdjustments != null) {
            // A null list and an empty list do not match each other.
            if (this.mAdjustments == null || l.mAdjustments == null || this.mAdjustments.size() != l.mAdjustments.size()) {
                return result;
            } else {
                // check details
                for (int i = 0; i < this.mAdjustments.size(); i++) {
                    AccountAdjustmentRecord adj = this.mAdjustments.get(i);
                    if (!l.mAdjustments.get(i).isExactMatch(adj)) {
                        return result;
                    }
                }
            }
        }
        // processing original adjustments
        if (this.mOriginalAdjustments != null || l.mOriginalAdjustments != null) {
            if (this.mOriginalAdjustments == null || l.mOriginalAdjustments == null || this.mOriginalAdjustments.size() != l.mOriginalAdjustments.size()) {
                return result;
            } else {
                // check details
                for (int i = 0; i < this.mOriginalAdjustments.size(); i++) {
                    AccountAdjustmentRecord adj = this.mOriginalAdjustments.get(i);
                    if (!l.mOriginalAdjustments.get(i).isExactMatch(adj)) {
                        return result;
                    }
                }
            }
        }
        // comparing the remaining values
        result = EqualsUtils.areEqual(this.mSku, l.mSku) &&
                EqualsUtils.areEqual(this.mPrice, l.mPrice) &&
                EqualsUtils.areEqual(this.mOriginalPrice, l.mOriginalPrice) &&
                EqualsUtils.areEqual(this.mLocalizedPrice, l.mLocalizedPrice) &&
                EqualsUtils.areEqual(this.mOriginalLocalizedPrice, l.mOriginalLocalizedPrice) &&
                EqualsUtils.areEqual(this.mCode, l.mCode) &&
                EqualsUtils.areEqual(this.mName, l.mName) &&
                EqualsUtils.areEqual(this.mDescription, l.mDescription) &&
                EqualsUtils.areEqual(this.mVariantCode, l.mVariantCode) &&
                EqualsUtils.areEqual(this.mVariantName, l.mVariantName) &&
                EqualsUtils.areEqual(this.mVariantDescription, l.mVariantDescription) &&
                EqualsUtils.areEqual(this.mVirtualPrices, l.mVirtualPrices) &&
                EqualsUtils.areEqual(this.mOriginalVirtualPrices, l.mOriginalVirtualPrices) &&
                EqualsUtils.areEqual(this.mRealPurchaseRequired, l.mRealPurchaseRequired) &&
                EqualsUtils.areEqual(this.mRealPurchaseAvailable, l.mRealPurchaseAvailable) &&
                EqualsUtils.areEqual(this.mOriginal, l.mOriginal) &&
                EqualsUtils.areEqual(this.mVirtualPurchaseRequired, l.mVirtualPurchaseRequired) &&
                EqualsUtils.areEqual(this.mVirtualPurchaseAvailable, l.mVirtualPurchaseAvailable) &&
                EqualsUtils.areEqual(this.mTags, l.mTags) &&
                EqualsUtils.areEqual(this.mCategoryCode, l.mCategoryCode) &&
                EqualsUtils.areEqual(this.mCampaignCode, l.mCampaignCode) &&
                EqualsUtils.areEqual(String.valueOf(this.mXData), String.valueOf(l.mXData));

        return result;
    }
}
