package com.brareto.IAP;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Products' details keyed by SKU, and owned purchases keyed by order id, the transactionID that
 * native code gets back.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

    public Purchase getPurchase(String orderId) { return mPurchaseMap.get(orderId); }

    public List<Purchase> getAllPurchases() { return new ArrayList<>(mPurchaseMap.values()); }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }

    void addPurchase(Purchase p) { mPurchaseMap.put(p.getOrderId(), p); }

    void removePurchase(String orderId) { mPurchaseMap.remove(orderId); }
}
