/*
 * Parses one product's SKU-details JSON once, in the constructor, into final fields that the
 * getters return unchanged. Only text that is not a JSON object throws; a missing key becomes an
 * empty string, or 0 for the price amount.
 */
package com.brareto.IAP;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, parsed from the SKU-details JSON the Play Store answers with.
 */
public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mPrice;
    /**
     * Price in millionths of the currency unit: COINS in IAPTest gives 990000 for a price of 0.99.
     */
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;
    private final String mDescription;

    /**
     * Parsing {"productId":"coins_100"} succeeds with an empty title, price and description and a
     * price amount of 0, because every field is read with opt rather than get.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mPrice = o.optString("price");
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mDescription = o.optString("description");
    }

    public String getSku() { return mSku; }
    public String getTitle() { return mTitle; }
    public String getPrice() { return mPrice; }
    public long getPriceAmountMicros() { return mPriceAmountMicros; }
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
    public String getDescription() { return mDescription; }
}
