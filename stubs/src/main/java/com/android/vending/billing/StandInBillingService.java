// Stand-in for Google Play's in-app billing service (the binder behind IInAppBillingService).
// Billing is not rebuilt and the stand-in answers unpaid: it supports billing API 3 for "inapp" and
// "subs", has no products in its catalogue, sells nothing (getBuyIntent answers ITEM_UNAVAILABLE,
// so a purchase never completes) and owns nothing for anyone.
//
// Only a test's own call makes it report a purchase:
//
//     standIn.addPurchase(String packageName, String itemType, String sku, String developerPayload)
//
// The stand-in holds no Play signing key, so the purchases it reports carry an empty signature,
// which the app's signature check refuses.
//
// Under Robolectric the app reaches it through the bind intent its billing helper uses, which the
// test (or the start code) registers once:
//
//     shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
//         new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
//         new ComponentName("com.android.vending", StandInBillingService.class.getName()),
//         new StandInBillingService());
//
// Without it, binding yields no service and the app reports billing as unavailable.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/** Answers the billing calls as a store with nothing for sale (see the note at the top). */
public class StandInBillingService extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    /** Purchases reported through {@link #addPurchase}. */
    private final List<OwnedItem> mOwned = new ArrayList<OwnedItem>();

    private static final class OwnedItem {
        final String packageName;
        final String itemType;
        final String sku;
        final String token;
        final String json;

        OwnedItem(String packageName, String itemType, String sku, String token, String json) {
            this.packageName = packageName;
            this.itemType = itemType;
            this.sku = sku;
            this.token = token;
            this.json = json;
        }
    }

    /**
     * Test hook: from now on the store reports that the user owns the item, bought with the given
     * developer payload. Returns the purchase data (JSON) it reports.
     */
    public synchronized String addPurchase(String packageName, String itemType, String sku, String developerPayload) {
        String token = UUID.randomUUID().toString();
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "standin." + UUID.randomUUID());
            purchase.put("packageName", packageName);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", developerPayload);
            purchase.put("purchaseToken", token);
            String json = purchase.toString();
            mOwned.add(new OwnedItem(packageName, itemType, sku, token, json));
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        boolean knownType = ITEM_TYPE_INAPP.equals(type) || ITEM_TYPE_SUBS.equals(type);
        return apiVersion >= 3 && knownType ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /** The catalogue is empty: no details for any product. */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        if (skusBundle == null || !skusBundle.containsKey("ITEM_ID_LIST")) {
            result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return result;
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return result;
    }

    /** Nothing is for sale, so no purchase screen is offered. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        return result;
    }

    /** The items of the type that a test reported for the package, all in one page. */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (OwnedItem item : mOwned) {
            if (item.packageName.equals(packageName) && item.itemType.equals(type)) {
                skus.add(item.sku);
                data.add(item.json);
                signatures.add("");
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    /** Removes an owned in-app item; anything else is not owned. */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Iterator<OwnedItem> it = mOwned.iterator();
        while (it.hasNext()) {
            OwnedItem item = it.next();
            if (item.packageName.equals(packageName) && ITEM_TYPE_INAPP.equals(item.itemType)
                    && item.token.equals(purchaseToken)) {
                it.remove();
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
