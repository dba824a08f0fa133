package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.util.DateUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseTrackingEvent extends TrackingEvent {

    //Each of the members is represented by a json key
    private String mPurchaseId = null;
    /**
     * Fields left null here are omitted from the serialized x_data.
     */
    private String mItemCode = null;
    private String mItemVariant = null;
    private String mItemSku = null;
    private String mTimeStamp = null;
    private String mOccurredFirst = null;
    private String mOccurredLast = null;
    private HashMap<String, Integer> mErrors = null;
    private String mStorefrontId = null;
    private String mLocale = null;
    /**
     * Count is the number of merged occurrences and quantity the number of items; both start at 1.
     */
    private int mCount = 1;
    private int mQuantity = 1;
    private String mTotalPriceAmount = null;
    private String mLocalizedTotalPriceAmount = null;
    private String mLocalizedUnitPriceCurrencyCode = null;
    private String mReceiptData = null;


    public enum PurchaseEventName implements EventName {
        /**
         * The event has not been initialized properly.
         */
        UNKNOWN,

        /**
         * The user opened the transaction screen
         */
        SCREEN_ON,

        /**
         * The user closed the transaction screen
         */
        SCREEN_OFF,

        /**
         * The user initiated a transaction that could not be verified at initiation time
         */
        SCREEN_REJECTED,

        /**
         * The user successfully purchased an item without any followup
         */
        SCREEN_SUCCEEDED,

        /**
         * The user closed a transaction that was not completed - closed screen
         */
        SCREEN_TIMED_OUT_OR_FAILED,

        /**
         * The user initialized a transaction which failed prior to the vendor payment step
         */
        PAYMENT_INITIATE_FAILED,

        /**
         * The user started a payment and its now been stored in our queue to be processed
         */
        PAYMENT_INITIATED,

        /**
         * The user's transaction payment has failed transiently
         */
        PAYMENT_FAILED_TRANSIENTLY,

        /**
         * pre-authorization failed
         */
        PAYMENT_FAILED,

        /**
         * vendor popup encountered with payment cancelled
         */
        PAYMENT_CANCELLED,

        /**
         * the vendor has purchased the item, now verifying with backend
         */
        PAYMENT_COMPLETED,

        /**
         * our backend has purchased the item, now the app store is finishing
         */
        PURCHASE_SUCCEEDED,

        PURCHASE_REJECTED,

        CREATE_PURCHASE_FAILED_TRANSIENTLY,

        FINISH_PURCHASE_SUCCEEDED,

        /**
         * An item rewarded through the servers
         * has been successfully redeemed
         */
        GRANT_QUEUE_SUCCEEDED,

        FINISH_PURCHASE_FAILED_TRANSIENTLY,

        HANDLE_PURCHASE_TIMED_OUT_TRANSIENTLY,

        GRANT_QUEUE_FAILED_OR_TIMED_OUT_TRANSIENTLY,

        REFUNDED,

        CHARGED_BACK;

        /**
         * Returns the full event name string.
         *
         * @return Returns the full event name string.
         */
        @Override
        public String toString() {
            String name;

            switch (this) {
                case UNKNOWN:
                    name = "unknown";
                    break;

                case SCREEN_ON:
                    name = "screen_on";
                    break;

                case SCREEN_OFF:
                    name = "screen_off";
                    break;

                case SCREEN_REJECTED:
                    name = "screen_rejected";
                    break;

                case SCREEN_SUCCEEDED:
                    name = "screen_succeeded";
                    break;

                case SCREEN_TIMED_OUT_OR_FAILED:
                    name = "screen_timed_out_or_failed";
                    break;

                case PAYMENT_INITIATE_FAILED:
                    name = "payment_initiate_failed";
                    break;

                case PAYMENT_FAILED:
                    name = "payment_failed";
                    break;

                case PAYMENT_INITIATED:
                    name = "payment_initiated";
                    break;

                case PAYMENT_FAILED_TRANSIENTLY:
                    name = "payment_failed_transiently";
                    break;

                case PAYMENT_CANCELLED:
                    name = "payment_cancelled";
                    break;

                case PAYMENT_COMPLETED:
                    name = "payment_completed";
                    break;

                case PURCHASE_SUCCEEDED:
                    name = "purchase_succeeded";
                    break;

                case PURCHASE_REJECTED:
                    name = "purchase_rejected";
                    break;

                case CREATE_PURCHASE_FAILED_TRANSIENTLY:
                    name = "create_purchase_failed_transiently";
                    break;

                case FINISH_PURCHASE_SUCCEEDED:
                    name = "finish_purchase_succeeded";
                    break;

                case GRANT_QUEUE_SUCCEEDED:
                    name = "grant_queue_succeeded";
                    break;

                case FINISH_PURCHASE_FAILED_TRANSIENTLY:
                    name = "finish_purchase_failed_transiently";
                    break;

                case HANDLE_PURCHASE_TIMED_OUT_TRANSIENTLY:
                    name = "handle_purchase_timed_out_transiently";
                    break;

                case GRANT_QUEUE_FAILED_OR_TIMED_OUT_TRANSIENTLY:
                    name = "grant_queue_failed_or_timed_out_transiently";
                    break;

                case REFUNDED:
                    name = "refunded";
                    break;

                case CHARGED_BACK:
                    name = "charged_back";
                    break;

                default:
                    name = "null";
                    break;
            }

            return name;
        }
    }

    /**
     * Overloaded constructor of the PurchaseTrackingEvent class.
     *
     * @param purchaseId                 The identifier of the purchase for which the event is being tracked.
     * @param eventName                  The human-readable event name.
     * @param eventIdentifier            The event identifier.
     * @param xData                      The x_data associated with the event.
     * @param itemCode                   The item code.
     * @param itemSku                    The item SKU.
     * @param itemVariant                The item variant.
     * @param timeStamp                  The timestamp.
     * @param occurredFirst              The oldest time the event occurred.
     * @param occurredLast               The newest time the event occurred.
     * @param errors                     The errors that occurred.
     * @param storefrontId               The identifier of the storefront.
     * @param locale                     Locale.
     * @param count                      Count.
     * @param quantity                   Quantity.
     * @param totalPriceAmount           The total price amount.
     * @param localizedTotalPriceAmount  The localized total price amount.
     * @param localizedUnitPriceCurrency Currency code of the localized unit price.
     * @param receiptData                The receipt data of the purchase.
     */
    public PurchaseTrackingEvent(String purchaseId, EventName eventName,
                                 String eventIdentifier, JSONObject xData, String itemCode,
                                 String itemSku, String itemVariant, String timeStamp, String occurredFirst,
                                 String occurredLast, HashMap<String, Integer> errors, String storefrontId,
                                 String locale, int count, int quantity, String totalPriceAmount,
                                 String localizedTotalPriceAmount, String localizedUnitPriceCurrency,
                                 String receiptData) {

        super(eventName, Classification.PURCHASETRACKING, eventIdentifier);

        mPurchaseId = (purchaseId == null) ? generateUUID() : purchaseId;
        mItemCode = itemCode;
        mItemVariant = itemVariant;
        mItemSku = itemSku;
        // A missing timestamp falls back to the current server time string.
        mTimeStamp = (timeStamp == null) ? DateUtils.getServerTimeString() : timeStamp;
        mOccurredFirst = occurredFirst;
        mOccurredLast = occurredLast;
        mErrors = errors;
        mStorefrontId = storefrontId;
        mLocale = locale;
        // Non-positive count and quantity are forced to 1 here, while the convenience constructors
        // below only replace negatives, so a quantity of 0 is kept there.
        mCount = (count <= 0) ? 1 : count;
        mQuantity = (quantity <= 0) ? 1 : quantity;
        mTotalPriceAmount = totalPriceAmount;
        mLocalizedTotalPriceAmount = localizedTotalPriceAmount;
        mLocalizedUnitPriceCurrencyCode = localizedUnitPriceCurrency;
        mReceiptData = receiptData;

        // x_data is never left null by the constructors; serialization also adds keys directly to
        // this object.
        mXData = xData;
        if (mXData == null) {
            mXData = new JSONObject();
        }

        // mPurchaseId was already defaulted above, so this branch never runs.
        if (getPurchaseId() == null) {
            mPurchaseId = generateUUID();
        }
    }

    /**
     * Convenience constructor of the PurchaseTrackingEvent class.
     *
     * @param purchaseId         The id of the purchase for which the event is being tracked.
     * @param eventName          The human-readable event name.
     * @param xData              The x_data associated with the event.
     * @param error              The error that occurred.
     * @param item               The item.
     * @param quantity           The number of the items purchased.
     * @param storefrontLocation The current location from which the purchase flow was initiated.
     */
    public PurchaseTrackingEvent(String purchaseId, EventName eventName,
                                 JSONObject xData, String error,
                                 Item item, int quantity, String storefrontLocation) {

        // These constructors always generate a fresh event identifier; merging later replaces it
        // with the queued event's one.
        super(eventName, Classification.PURCHASETRACKING, generateUUID());
        HashMap<String, Integer> errors = new HashMap<String, Integer>();

        // A single error is recorded with a count of 1 so it can be summed with other maps in
        // mergeEvents.
        if (error != null) {
            errors.put(error, 1);
        }

        mErrors = errors;

        mPurchaseId = (purchaseId == null) ? generateUUID() : purchaseId;

        if (item != null) {
            mItemCode = item.getCode();
            mItemSku = item.getSku();
            mItemVariant = item.getVariantName();
        }

        mStorefrontId = storefrontLocation;

        mXData = (xData == null) ? new JSONObject() : xData;
        // Negative quantity becomes 1; zero is kept and then left out of the JSON, since only
        // positive quantities are written.
        mQuantity = (quantity < 0) ? 1 : quantity;
        mCount = 1;
        mTimeStamp = DateUtils.getServerTimeString();
    }

    /**
     * Convenience constructor of the PurchaseTrackingEvent class.
     *
     * @param purchaseId         The id of the purchase for which the event is being tracked.
     * @param eventName          The human-readable event name.
     * @param xData              The x_data associated with the event.
     * @param errors             The errors that occurred.
     * @param itemCode           The item code.
     * @param itemSKU            The item SKU.
     * @param itemVariant        The item variant.
     * @param quantity           The number of the items purchased.
     * @param storefrontLocation The current location from which the purchase flow was initiated.
     */
    public PurchaseTrackingEvent(String purchaseId, EventName eventName,
                                 JSONObject xData, HashMap<String, Integer> errors,
                                 String itemCode, String itemSKU, String itemVariant, int quantity,
                                 String storefrontLocation) {

        super(eventName, Classification.PURCHASETRACKING, generateUUID());
        mErrors = errors;
        mPurchaseId = (purchaseId == null) ? generateUUID() : purchaseId;
        mItemCode = itemCode;
        mItemSku = itemSKU;
        mItemVariant = itemVariant;
        mStorefrontId = storefrontLocation;

        mXData = (xData == null) ? new JSONObject() : xData;
        mQuantity = (quantity < 0) ? 1 : quantity;
        mCount = 1;
        mTimeStamp = DateUtils.getServerTimeString();
    }

    /**
     * Sets the X_DATA with the given JSONObject.
     *
     * @param xData The xdata to set.
     */
    public void setXData(JSONObject xData) {
        mXData = xData;
    }

    /**
     * This method provides access to the JSONObject representation of the PurchaseTrackingEvent object
     *
     * @return Returns the JSONObject with the structure and values of the PurchaseTrackingEvent object
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        return this.toJSONObject();
    }

    /**
     * This method provides access to the String representation of the PurchaseTrackingEvent object
     *
     * @return Returns the String with JSON representation of the PurchaseTrackingEvent object
     */
    @Override
    public String toJsonString() throws JSONException {
        return this.toJsonObject().toString();
    }

    /**
     * Main public function to determine if two purchase tracking events can be merged
     *
     * @param generic The event object to be merged with this object
     * @return Returns true if the two purchase tracking events were successfully merged.
     * Returns false if the event is null or either event has no errors map.
     */
    @Override
    public boolean mergeEvents(TrackingEvent generic) {
        boolean result = false;

        if (generic != null) {
            // The cast throws ClassCastException if a different TrackingEvent subclass is passed.
            PurchaseTrackingEvent objectToMerge = (PurchaseTrackingEvent) generic;

            HashMap<String, Integer> errorsOriginal = this.getErrors();
            HashMap<String, Integer> errorsMerge = objectToMerge.getErrors();
            HashMap<String, Integer> errorsNew = new HashMap<String, Integer>();

            // Merging needs both error maps; if either is null nothing changes and false is
            // returned.
            if (errorsOriginal != null && errorsMerge != null) {

                //first run through all of the errors of this object.
                //If the merged object contains the same error, the counts are added together
                //and the error is removed from errorsMerge, so that afterwards errorsMerge
                //only holds the errors unique to the merged object.

                Set<String> keys = errorsOriginal.keySet();
                // Error counts are summed per key, for example {a:2,b:1} merged with {a:1,c:4}
                // gives {a:3,b:1,c:4}.
                for (String skuIdentifier : keys) {
                    int finalErrorCount = 0;
                    if (errorsOriginal.get(skuIdentifier) == null) {
                        finalErrorCount = 0;
                    } else {
                        finalErrorCount = errorsOriginal.get(skuIdentifier) + finalErrorCount;
                    }
                    if (errorsMerge.containsKey(skuIdentifier)) {
                        finalErrorCount = errorsMerge.get(skuIdentifier) + finalErrorCount;
                        // This removes entries from the other event's own map, so the merged-in
                        // event is altered as a side effect.
                        errorsMerge.remove(skuIdentifier);
                    }

                    errorsNew.put(skuIdentifier, finalErrorCount);
                }

                //Now just run through all of the error skuIdentifiers which are unique to the merge list
                Set<String> mergeSet = errorsMerge.keySet();
                for (String skuIdentifier : mergeSet) {
                    errorsNew.put(skuIdentifier, errorsMerge.get(skuIdentifier));
                }

                this.setErrors(errorsNew);

                int originalCount = this.getCount();
                int mergeCount = objectToMerge.getCount();
                setCount(originalCount + mergeCount);

                // The first occurrence comes from the queued event, falling back to its timestamp
                // when it has not been merged before.
                String occurredFirst = (objectToMerge.getOccurredFirst() != null) ?
                        objectToMerge.getOccurredFirst() : objectToMerge.getTimeStamp();
                setOccurredFirst(occurredFirst);
                // The last occurrence is this event's timestamp, since this is the newer event
                // being added.
                setOccurredLast(this.getTimeStamp());

                //we keep the second object's event identifier since it will be
                //the same event that exists in the queue when we call update, and thus will be replaced
                this.mEventIdentifier = objectToMerge.mEventIdentifier;

                result = true;
            }
        }

        return result;
    }

    /**
     * Returns the purchase ID.
     *
     * @return Returns the purchase ID.
     */
    public String getPurchaseId() {
        return mPurchaseId;
    }

    /**
     * Returns the timestamp.
     *
     * @return Returns the timestamp.
     */
    public String getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * Returns the oldest occurrence time of the event
     *
     * @return Returns the oldest occurrence time of the event
     */
    public String getOccurredFirst() {
        return mOccurredFirst;
    }

    /**
     * Sets the occurred first field
     *
     * @param occurredFirst The oldest occurrence time of the event.
     */
    public void setOccurredFirst(String occurredFirst) {
        mOccurredFirst = occurredFirst;
    }

    /**
     * Used to set the occurred last field
     *
     * @param occurredLast The newest occurrence time of the event
     */
    public void setOccurredLast(String occurredLast) {
        mOccurredLast = occurredLast;
    }

    /**
     * Used to retrieve the errors hash
     *
     * @return Returns the errors array
     */
    public HashMap<String, Integer> getErrors() {
        return mErrors;
    }

    /**
     * Used to set the errors hash
     *
     * @param updatedErrors The errors to set.
     */
    public void setErrors(HashMap<String, Integer> updatedErrors) {
        mErrors = updatedErrors;
    }

    /**
     * Returns the number of merged occurrences of the event
     *
     * @return Returns count
     */
    public int getCount() {
        return mCount;
    }

    /**
     * Function used to set updated event count
     *
     * @param count The count to set.
     */
    public void setCount(int count) {
        mCount = count;
    }

    /**
     * Returns the JSONObject representation of the purchasetrackingevent object
     *
     * @return Returns the JSONObject with event data in valid format
     * @throws JSONException Could occur if the JSONObject encounters it to be malformed
     */
    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("event_id", this.mEventIdentifier);
        jsonObject.put("event_type", this.getEventName().toString());
        jsonObject.put("classification", this.getClassification().toString());

        //fall back to an empty object when no x_data is set
        JSONObject xdata = this.mXData;
        if (xdata == null) {
            xdata = new JSONObject();
        }

        if (mPurchaseId != null) {
            xdata.putOpt("purchase_id", this.mPurchaseId);
        }

        if (mItemCode != null) {
            xdata.putOpt("item_code", this.mItemCode);
        }

        if (mItemVariant != null) {
            xdata.putOpt("item_variant", this.mItemVariant);
        }

        if (mItemSku != null) {
            xdata.putOpt("item_sku", this.mItemSku);
        }

        if (mTimeStamp != null) {
            xdata.putOpt("occurred_at", this.mTimeStamp);
        }

        if (mOccurredFirst != null) {
            xdata.putOpt("occurred_first", this.mOccurredFirst);
        }

        if (mOccurredLast != null) {
            xdata.putOpt("occurred_last", this.mOccurredLast);
        }

        // An empty error map is omitted rather than written as an empty object.
        if (mErrors != null && mErrors.size() > 0) {
            JSONObject errors = new JSONObject(mErrors);
            xdata.putOpt("errors", errors);
        }

        if (mStorefrontId != null) {
            xdata.putOpt("storefront_id", this.mStorefrontId);
        }

        if (mLocale != null) {
            xdata.putOpt("locale", this.mLocale);
        }

        if (mCount > 0) {
            xdata.putOpt("count", mCount);
        }

        if (mQuantity > 0) {
            xdata.putOpt("quantity", mQuantity);
        }

        if (mTotalPriceAmount != null) {
            xdata.putOpt("total_price_amount", this.mTotalPriceAmount);
        }

        if (mLocalizedTotalPriceAmount != null) {
            xdata.putOpt("localized_total_price_amount", this.mLocalizedTotalPriceAmount);
        }

        if (mLocalizedUnitPriceCurrencyCode != null) {
            xdata.putOpt("localized_unit_price_currency_code", this.mLocalizedUnitPriceCurrencyCode);
        }

        if (mReceiptData != null) {
            xdata.putOpt("receipt_data", mReceiptData);
        }

        jsonObject.put("x_data", xdata);

        return jsonObject;
    }

    /**
     * Public convenience method to add a purchase tracking event to the queue.
     * A queued event of the same purchase is merged with this one and replaced.
     *
     * @return True if the add or merge occurred, false otherwise
     */
    @Override
    public boolean addToEventQueue() {
        //Check the queue for an event to combine with
        List<TrackingEvent> currentQueue = LocalStorage.getInstance().getAllEvents();

        // A queued event only merges when classification, event name and purchase ID all match and
        // mergeEvents succeeds; the first such match wins.
        for (TrackingEvent queueItem : currentQueue) {
            if (queueItem.mClassification == this.mClassification &&
                    queueItem.mEventName == this.mEventName &&
                    queueItem instanceof PurchaseTrackingEvent &&
                    this instanceof PurchaseTrackingEvent &&
                    ((PurchaseTrackingEvent) queueItem).getPurchaseId().equals(this.getPurchaseId()) &&
                    this.mergeEvents(queueItem)) {
                // we can simply replace this event into the queue.
                return LocalStorage.getInstance().updateEventInQueue(this);
            }
        }

        //no event to merge with, so the current event is added as a new one
        return LocalStorage.getInstance().addEventToQueue(this);
    }
}
