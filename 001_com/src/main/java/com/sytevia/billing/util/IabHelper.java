package com.sytevia.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.androidquery.util.AQUtility;
import com.sytevia.utils.EdoLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API 3): binds to it, starts purchases, reads what
 * the user owns and consumes in-app items. Every purchase is checked against the app's licence key
 * (Security) before it is reported. Listeners are called on the UI thread.
 */
public class IabHelper {
    public static final String TAG = "IabHelper";

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    // Google Play's response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // This helper's own results
    public static final int HELPER_REMOTE_EXCEPTION = -1001;
    public static final int HELPER_BAD_RESPONSE = -1002;
    public static final int HELPER_VERIFICATION_FAILED = -1003;
    public static final int HELPER_SEND_INTENT_FAILED = -1004;
    public static final int HELPER_USER_CANCELLED = -1005;
    public static final int HELPER_NOT_SET_UP = -1006;
    public static final int HELPER_SERVICE_UNAVAILABLE = -1007;
    public static final int HELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1008;
    public static final int HELPER_INVALID_CONSUMPTION = -1009;

    private static final int API_VERSION = 3;
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        /** The purchase is null unless the result is a success (or a failed signature check). */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    private boolean mDebugLog = false;

    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private volatile boolean mSetupDone = false;
    private volatile boolean mSubscriptionsSupported = false;

    /** The purchase waiting for the store's purchase screen to return. */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param base64PublicKey the app's licence key that purchase signatures are checked against
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds to the billing service and checks that it supports in-app items (and whether it
     * supports subscriptions). The listener is told on the UI thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mSetupDone) {
            post(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            return;
        }
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    post(listener, new IabResult(HELPER_SERVICE_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                String packageName = mContext.getPackageName();
                try {
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        post(listener, new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
                    mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
                    logDebug("Subscriptions " + (mSubscriptionsSupported ? "" : "not ") + "available.");
                    mSetupDone = true;
                } catch (RemoteException e) {
                    post(listener, new IabResult(HELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                post(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
                mSetupDone = false;
            }
        };
        Intent serviceIntent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            post(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** Unbinds from the billing service. Safe to call more than once. */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
    }

    /** Buys an in-app item; extraData becomes the purchase's developer payload. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    /** Subscribes to a subscription SKU; extraData becomes the purchase's developer payload. */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Opens the store's purchase screen for the SKU; its answer comes back through
     * {@link #handleActivityResult}, which tells the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (!mSetupDone || mService == null) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_NOT_SET_UP, "In-app billing is not set up."), null);
            return;
        }
        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                EdoLog.e(TAG, "Unable to buy item, Error response: " + response);
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            EdoLog.e(TAG, "SendIntentException while launching purchase flow for sku " + sku);
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(HELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            EdoLog.e(TAG, "RemoteException while launching purchase flow for sku " + sku);
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(HELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the store's answer to the purchase screen. Returns false when the request code is not
     * the running purchase's, so the caller handles the result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled.");
            listener.onIabPurchaseFinished(new IabResult(HELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int response = getResponseCode(data.getExtras());
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK
                    ? HELPER_BAD_RESPONSE : response, "Problem purchasing item."), null);
            return true;
        }
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        if (purchaseData == null || signature == null) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_BAD_RESPONSE,
                    "IAB returned null purchaseData or dataSignature"), null);
            return true;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        if (!Security.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
            EdoLog.e(TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
            listener.onIabPurchaseFinished(new IabResult(HELPER_VERIFICATION_FAILED,
                    "Signature verification failed for sku " + purchase.getSku()), purchase);
            return true;
        }
        logDebug("Purchase signature successfully verified.");
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    /** Same as queryInventoryAsync(true, listener). */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, listener);
    }

    /**
     * Reads on a worker thread which in-app items and subscriptions the user owns (only purchases
     * whose signature verifies count) and, with querySkuDetails, the store details of those items.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                Inventory inventory = null;
                if (!mSetupDone || mService == null) {
                    result = new IabResult(HELPER_NOT_SET_UP, "In-app billing is not set up.");
                } else {
                    try {
                        inventory = new Inventory();
                        int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                        if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                            response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                        }
                        if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                            response = querySkuDetails(inventory);
                        }
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Inventory refresh successful." : "Error refreshing inventory.");
                    } catch (RemoteException e) {
                        result = new IabResult(HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                    } catch (JSONException e) {
                        result = new IabResult(HELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                    }
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = result.isSuccess() ? inventory : null;
                AQUtility.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }, "IabQueryInventory").start();
    }

    /** Uses up an owned in-app item on a worker thread, so it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                String token = purchase.getToken();
                if (!mSetupDone || mService == null) {
                    result = new IabResult(HELPER_NOT_SET_UP, "In-app billing is not set up.");
                } else if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
                    result = new IabResult(HELPER_INVALID_CONSUMPTION,
                            "Items of type '" + purchase.getItemType() + "' can't be consumed.");
                } else if (token == null || token.length() == 0) {
                    result = new IabResult(HELPER_BAD_RESPONSE, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    try {
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " + purchase.getSku()
                                : "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(HELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
                    }
                }
                final IabResult finalResult = result;
                AQUtility.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }, "IabConsume").start();
    }

    /** Adds the owned items of the type whose signature verifies; follows continuation tokens. */
    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) || purchaseDataList == null || signatureList == null) {
                return HELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                if (Security.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    inventory.addPurchase(new Purchase(itemType, purchaseData, signature));
                } else {
                    EdoLog.w(TAG, "Purchase signature verification FAILED, the item is not counted: " + purchaseData);
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && continueToken.length() > 0);
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Adds the store details of the owned items, asked per item type. */
    private int querySkuDetails(Inventory inventory) throws RemoteException, JSONException {
        for (String itemType : new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
            ArrayList<String> skus = new ArrayList<String>();
            for (Purchase purchase : inventory.getPurchases().values()) {
                if (itemType.equals(purchase.getItemType())) {
                    skus.add(purchase.getSku());
                }
            }
            if (skus.isEmpty()) {
                continue;
            }
            Bundle query = new Bundle();
            query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
            int response = getResponseCode(details);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            List<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (detailsList == null) {
                return HELPER_BAD_RESPONSE;
            }
            for (String json : detailsList) {
                inventory.addSkuDetails(new JSONObject(json).getString("productId"), json);
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** RESPONSE_CODE of a store answer; the store sends it as an Integer or a Long, and a missing one means OK. */
    private static int getResponseCode(Bundle bundle) {
        if (bundle == null) {
            return HELPER_BAD_RESPONSE;
        }
        Object code = bundle.get(RESPONSE_CODE);
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        EdoLog.e(TAG, "Unexpected type for bundle response code: " + code.getClass().getName());
        return HELPER_BAD_RESPONSE;
    }

    private static void post(final OnIabSetupFinishedListener listener, final IabResult result) {
        AQUtility.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            EdoLog.d(TAG, msg);
        }
    }
}
