package com.sytevia.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What the user owns, as found by IabHelper.queryInventoryAsync: the verified purchases by SKU,
 * and (when asked for) the store details of those items.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();
    private final Map<String, String> mSkuDetails = new HashMap<String, String>();

    /** The user's purchase of the SKU, or null when the user does not own it. */
    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    /** The store's details (JSON) of an owned SKU, or null when they were not asked for. */
    public String getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(String sku, String detailsJson) {
        mSkuDetails.put(sku, detailsJson);
    }

    Map<String, Purchase> getPurchases() {
        return mPurchases;
    }
}
