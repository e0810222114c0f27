/*
 * Holds the fields of one purchase read from the store's purchase JSON, with the JSON text itself
 * kept as received for display.
 */
package com.brareto.IAP;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, parsed from the purchase JSON the Play Store signed.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    /**
     * Only malformed JSON throws; a missing field becomes an empty string through optString, so
     * getToken returns an empty string, not null, for a purchase without purchaseToken.
     */
    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // The order id is the key Inventory stores the purchase under.
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }

    /**
     * Prints the whole original JSON, the purchase token included.
     */
    @Override
    public String toString() { return "Purchase: " + mOriginalJson; }
}
