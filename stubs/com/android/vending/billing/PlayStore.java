package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's billing service (no store here). It sells the products in its
 * catalogue, answers with the response codes of billing API version 3, and is unpaid: its buy
 * screen never pays. Only a test's own call to pay, with a key pair that the test makes, completes
 * a purchase; that purchase is then owned until consumed.
 */
public class PlayStore extends IInAppBillingService.Stub {
    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> catalogue = new LinkedHashMap<>();
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private int queryError = OK;
    private String buyingSku = null;
    private String buyingPayload = null;
    private int orders = 0;

    public PlayStore(Context context) {
        this.context = context;
    }

    /** Adds a product, given in the SKU-details JSON, to the catalogue. */
    public void addProduct(String json) throws JSONException {
        catalogue.put(new JSONObject(json).getString("productId"), json);
    }

    /** Makes product queries answer with this response code (OK answers them). */
    public void setQueryError(int response) {
        queryError = response;
    }

    /**
     * For tests only: pays for the product on the buy screen, signing the purchase with the
     * test's key, and returns the screen's result data. Null when no buy screen is open.
     */
    public Intent pay(PrivateKey key) throws GeneralSecurityException, JSONException {
        if (buyingSku == null) return null;
        orders++;
        String json = new JSONObject().put("orderId", "GPA.0000-" + orders).put("packageName", context.getPackageName())
                .put("productId", buyingSku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", buyingPayload).put("purchaseToken", "token-" + orders).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(buyingSku, new String[] {json, signature, "token-" + orders});
        buyingSku = null;
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", queryError);
        if (queryError != OK) return answer;
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) details.add(catalogue.get(sku));
        }
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!catalogue.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
        } else if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        } else {
            buyingSku = sku;
            buyingPayload = developerPayload;
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
            answer.putInt("RESPONSE_CODE", OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            skus.add(purchase.getKey());
            data.add(purchase.getValue()[0]);
            signatures.add(purchase.getValue()[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            if (purchase.getValue()[2].equals(purchaseToken)) {
                owned.remove(purchase.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }
}
