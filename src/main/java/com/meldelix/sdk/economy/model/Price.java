package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Price implements JsonSerializable, JsonSerializingConstants {

    protected double mPrice;
    protected String mCurrencyCode;
    protected boolean mIsRealMoney;
    protected String mDisplayPrice;

    /**
     * Factory method. Returns a default, zero price object.
     * <p/>
     * Static Factory Pattern
     *
     * @return Returns the default price object.
     */
    public static Price getDefaultPriceObject() {
        return new Price(0.0, "USD", true);
    }

    /**
     * Constructor with pricing and currency.
     *
     * @param price        The price.
     * @param currencyCode The currency code.
     * @param isRealMoney  Determines whether this price is in real money or not.
     */
    public Price(double price, String currencyCode, boolean isRealMoney) {
        mPrice = price;
        mCurrencyCode = currencyCode;
        mIsRealMoney = isRealMoney;
        mDisplayPrice = null;
    }

    public Price(double price, String currencyCode, boolean isRealMoney, String displayPrice) {
        mPrice = price;
        mCurrencyCode = currencyCode;
        mIsRealMoney = isRealMoney;
        mDisplayPrice = displayPrice;
    }


    /**
     * Returns the json object associated with the price.
     *
     * @return Returns the json object associated with the price.
     * @throws JSONException If creating the json object fails.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("class", this.getClass().getName());
        json.put("code", mCurrencyCode);

        json.put("price", mPrice);

        json.put("isRealMoney", mIsRealMoney);
        json.put("displayPrice", mDisplayPrice);

        return json;
    }

    /**
     * Returns the json string associated with the price.
     *
     * @return Returns the json string associated with the price.
     * @throws JSONException If creating the json object fails.
     */
    @Override
    public String toJsonString() throws JSONException {
        return this.toJsonObject().toString();
    }


    /**
     * Static method, which takes a json object and returns a new Price object.
     *
     * @param json The JSONObject representing the price to initialize.
     * @return Returns the new Price object.
     */
    public static Price fromJsonObject(JSONObject json) throws JSONException {
        Price price = null;

        if (json != null) {
            // A missing "code", "price" or "isRealMoney" key throws JSONException; a null json
            // returns null instead.
            String code = json.getString("code");

            String strPrice = json.getString("price");
            // The price is read as a string and a comma becomes a dot before parsing, so "1,99"
            // parses as 1.99; a value with a thousands separator such as "1,000.50" becomes
            // "1.000.50" and throws NumberFormatException.
            strPrice = strPrice.replace(',', '.'); // accept a comma as decimal separator

            double price_in_double = Double.parseDouble(strPrice);
            boolean isRealMoney = json.getBoolean("isRealMoney");

            // The display price is optional; when the key is absent it stays null rather than
            // becoming an empty string.
            String displayPrice = json.optString("displayPrice", null);
            price = new Price(price_in_double, code, isRealMoney, displayPrice);

        }

        return price;
    }

    /**
     * Static method, which takes a json string and returns a new Price object.
     *
     * @param jsonString The string representation of the json object.
     * @return Returns the new Price object.
     * @throws JSONException If creating the Price object fails.
     */
    public static Price fromJsonString(String jsonString) throws JSONException {
        // Null or empty input yields null rather than an exception, matching fromJsonObject's
        // handling of a null object.
        if (jsonString == null || jsonString.length() == 0) {
            return null;
        }

        JSONObject json = new JSONObject(jsonString);
        return Price.fromJsonObject(json);
    }


    // price methods
    //--------------

    /**
     * Returns the currency object associated with the price.
     *
     * @return Returns the currency object associated with the price.
     */
    public Currency getCurrency() {
        Currency ret = null;

        // Only virtual currencies are looked up in the in-memory cache; real-money prices always
        // return null here.
        if (mCurrencyCode != null && !mIsRealMoney) {
            ret = LocalStorage.getInstance().getInMemoryCache().getCurrency(mCurrencyCode);
        }

        return ret;
    }

    /**
     * Returns the currency code.
     *
     * @return Returns the currency code.
     */
    public String getCurrencyCode() {
        return mCurrencyCode;
    }


    // basic methods
    //-------------

    /**
     * Returns the price in double format.
     *
     * @return Returns the pricein double format.
     */
    public double getPriceAsDouble() {
        return mPrice;
    }

    /**
     * Returns the price display string.
     *
     * @return Returns the price display string.
     */
    public String getPriceDisplayString() {
        String display;
        // An exact zero is shown as "FREE" whatever the currency, before any currency lookup
        // happens.
        if (mPrice == 0.0) {
            display = "FREE";
        } else {
            if (this.isRealMoney()) {
                display = Double.toString(mPrice) + " " + mCurrencyCode;
            } else {
                // Virtual prices are truncated toward zero, so 2.9 displays as "2" with the plural
                // name and 1.5 as "1" with the singular name.
                int priceInt = (int) mPrice;
                // getCurrency() is dereferenced directly, so a virtual price whose code is not in
                // the cache throws NullPointerException here.
                display = (priceInt == 1) ?
                        Integer.toString(priceInt) + " " + this.getCurrency().getNameSingular() :
                        Integer.toString(priceInt) + " " + this.getCurrency().getNamePlural();
            }
        }

        return display;
    }

    /**
     * Returns the nicely formatted display price as provided by the server.
     *
     * @return the server provided display price
     */
    public String getDisplayPrice() {
        return mDisplayPrice;
    }

    /**
     * Allows the display price to be updated.
     *
     * @param displayPrice the new display price to set
     */
    public void setDisplayPrice(String displayPrice) {
        mDisplayPrice = displayPrice;
    }

    /**
     * Returns true if real money.
     *
     * @return Returns true if real money.
     */
    public boolean isRealMoney() {
        return mIsRealMoney;
    }

    // overrides
    //----------

    /**
     * Override indicating whether some other object is "equal to" this one.
     *
     * @param o the reference object with which to compare
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        // Equality ignores the real-money flag and display price; only the numeric price and the
        // case-insensitive currency code are compared.
        if (o != null && o instanceof Price) {
            Price aStoreItem = (Price) o;
            if (this == aStoreItem) {
                result = true;
            } else {
                // code and price must both match for two prices to be equal
                result = ((aStoreItem.getPriceAsDouble()
                        == this.getPriceAsDouble()) &&
                        (aStoreItem.mCurrencyCode.equalsIgnoreCase(this.mCurrencyCode)));
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Override of hashcode method.
     *
     * @return Returns the hash code.
     */
    @Override
    public int hashCode() {
        // real money prices have no currency object
        Currency currency = getCurrency();
        // The hash is built from the display string, so hashing a virtual price also needs its
        // currency in the cache.
        return HashCodeUtils.hash(23, getPriceDisplayString() + (currency != null ? currency.getNameSingular() : ""));
    }

    /**
     * Override of toString method.
     *
     * @return Returns the Price object as a string.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(this.getClass().getSimpleName());
        builder.append(" (price: ").append(mPrice);
        builder.append("; currencyCode: ").append(mCurrencyCode);
        builder.append("; isRealMoney: ").append(mIsRealMoney).append(")]");

        return builder.toString();
    }
}
