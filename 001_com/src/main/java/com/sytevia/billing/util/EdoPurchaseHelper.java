package com.sytevia.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoConstants;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;

import org.apache.http.entity.StringEntity;

/**
 * Buys premium subscriptions and the in-app "flashback" item through Google Play, then has the
 * server confirm them; also asks the server for the free upgrade. The user's SyteVia name is the
 * purchase's developer payload. Results reach the callback on the UI thread with the request code
 * given: 0 on success, or one of the EdoPurchaseQuery.PURERR_* codes, or PURERR_SERVER_ERROR when
 * the server could not confirm (with a message to show).
 */
public class EdoPurchaseHelper {
    public static final String TAG = "EdoPurchaseHelper";

    /** The store or the upgrade went through but the server did not confirm it; resultObject holds the message. */
    public static final int PURERR_SERVER_ERROR = -10;

    /** Request code of the store's purchase screen. */
    private static final int RC_PURCHASE = 10001;

    private final Activity mActivity;
    private final String mUserName;
    private IabHelper mHelper;
    private EdoOpHelperCallback mCallback;
    private int mReqCode;
    private boolean mDisposed = false;

    public EdoPurchaseHelper(Activity activity, String userName) {
        mActivity = activity;
        mUserName = userName;
        Context context = activity.getApplicationContext();
        String base64EncodedPublicKey = com.sytevia.billing.util.Security.getPubKey(context);
        mHelper = new IabHelper(context, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);
    }

    /** Subscribes to the SKU, then upgrades the user on the server (POST upgradeUser, store "1"). */
    public void subsPurchase(String sku, int reqCode, EdoOpHelperCallback callback) {
        mReqCode = reqCode;
        mCallback = callback;
        startPurchase(sku, IabHelper.ITEM_TYPE_SUBS);
    }

    /**
     * Buys the in-app SKU for the given accounts ({accountId: account}), has the server verify it
     * and consumes it. The accounts are kept in pref [sku] as {"emailAccounts": accounts}, which is
     * sent as the payload and re-read by a later purchase query.
     */
    public void inappPurchase(String sku, int reqCode, EdoOpHelperCallback callback, HashMap<String, Object> accounts) {
        mReqCode = reqCode;
        mCallback = callback;
        HashMap<String, Object> payload = new HashMap<String, Object>();
        payload.put("emailAccounts", accounts);
        EdoUtilities.setPref(sku, EdoUtilities.objToJsonString(payload));
        startPurchase(sku, IabHelper.ITEM_TYPE_INAPP);
    }

    /** The free upgrade: the server checks the receipt (store EDO_VERIFY_ID) and upgrades the user. */
    public void upgradeUser(String receiptId, int reqCode, EdoOpHelperCallback callback) {
        mReqCode = reqCode;
        mCallback = callback;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userName", UserManager.getInstance().getEdoAccessToken());
        params.put("receiptId", receiptId);
        params.put("storeId", EdoConstants.EDO_VERIFY_ID);
        params.put("packageName", mActivity.getPackageName());
        postUpgradeUser(params);
    }

    /** Has the server confirm a subscription purchase (POST upgradeUser, store "1"). */
    public void validateInAppPurchaseReceipt(Purchase purchase, EdoOpHelperCallback callback) {
        mCallback = callback;
        validateSubsPurchaseReceipt(purchase);
    }

    /** Passes the store's purchase screen result on; true when it belonged to this helper. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null) {
            return false;
        }
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
        dispose();
    }

    /** Stops the purchase: no result is reported afterwards. Safe to call more than once. */
    public void dispose() {
        mDisposed = true;
        mCallback = null;
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    private void startPurchase(final String sku, final String itemType) {
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (mDisposed) {
                    return;
                }
                if (!result.isSuccess()) {
                    EdoLog.e(TAG, "Problem setting up in-app billing: " + result);
                    deliver(toPurchaseError(result), result.getMessage(), null);
                    return;
                }
                if (IabHelper.ITEM_TYPE_SUBS.equals(itemType)) {
                    mHelper.launchSubscriptionPurchaseFlow(mActivity, sku, RC_PURCHASE, purchaseFinishedListener, mUserName);
                } else {
                    mHelper.launchPurchaseFlow(mActivity, sku, RC_PURCHASE, purchaseFinishedListener, mUserName);
                }
            }
        });
    }

    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (mDisposed) {
                return;
            }
            if (result.isFailure()) {
                EdoLog.e(TAG, "Purchase failed: " + result);
                deliver(toPurchaseError(result), result.getMessage(), null);
                return;
            }
            if (!mUserName.equals(purchase.getDeveloperPayload())) {
                EdoLog.e(TAG, "Purchase made for another user: " + purchase.getDeveloperPayload());
                deliver(EdoPurchaseQuery.PURERR_FAILED, "The purchase belongs to another account.", null);
                return;
            }
            if (IabHelper.ITEM_TYPE_SUBS.equals(purchase.getItemType())) {
                validateSubsPurchaseReceipt(purchase);
            } else {
                new ValidateInAppReceipt(purchase).validate();
            }
        }
    };

    private void validateSubsPurchaseReceipt(Purchase purchase) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userName", UserManager.getInstance().getEdoAccessToken());
        params.put("receiptId", purchase.getToken());
        params.put("storeId", "1");
        params.put("productId", purchase.getSku());
        params.put("orderId", purchase.getOrderId());
        params.put("packageName", purchase.getPackageName());
        postUpgradeUser(params);
    }

    /** POST /persistence/upgradeUser: HTTP 200 upgrades the user (result 0, "1"). */
    private void postUpgradeUser(HashMap<String, String> params) {
        String query = EdoEnvironment.getServerUrl() + EdoConstants.API_UPGRADE_USER;

        StringEntity reqEntity = null;
        try {
            String data = EdoUtilities.objToJsonString(params);
            reqEntity = new StringEntity(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            deliver(EdoPurchaseQuery.PURERR_FAILED, "Oops! Purchase failed!", null);
            return;
        }

        HashMap<String, Object> ajaxParams = new HashMap<String, Object>();
        ajaxParams.put("%entity", reqEntity);

        EdoAjaxCallback upgradeUserCallback = new EdoAjaxCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                int code = status.getCode();
                EdoLog.d(TAG, "upgradeUser: " + code + " " + status.getMessage());
                if (code == 200) {
                    deliver(EdoPurchaseQuery.PURERR_OK, "1", null);
                } else {
                    deliver(PURERR_SERVER_ERROR, serverErrorMessage(status), null);
                }
            }
        };
        upgradeUserCallback.url(query).type(String.class).uiCallback(true).params(ajaxParams);
        upgradeUserCallback.memCache(false).fileCache(false).expire(1000);
        upgradeUserCallback.async(AQUtility.getContext());
    }

    /** Verifies an in-app purchase with the server, with its saved payload, then consumes it. */
    private class ValidateInAppReceipt {
        private final Purchase mPurchase;
        private HashMap<String, Object> mPayloadMap = null;

        ValidateInAppReceipt(Purchase purchase) {
            mPurchase = purchase;
        }

        void validate() {
            String query = EdoEnvironment.getServerUrl() + EdoConstants.API_PAYMENT_VERIFY;

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("userName", UserManager.getInstance().getEdoAccessToken());
            params.put("receiptId", mPurchase.getToken());
            params.put("productId", mPurchase.getSku());
            params.put("orderId", mPurchase.getOrderId());
            params.put("storeId", "1");
            params.put("packageName", mPurchase.getPackageName());

            StringEntity reqEntity = null;
            try {
                String payloadStr = EdoUtilities.getPref(mPurchase.getSku());
                if (payloadStr != null && payloadStr.length() > 0) {
                    mPayloadMap = EdoUtilities.jsonMapper().readValue(payloadStr,
                            new TypeReference<HashMap<String, Object>>() {
                            });
                    params.put("payload", mPayloadMap);
                }
                reqEntity = new StringEntity(EdoUtilities.objToJsonString(params), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                EdoUtilities.setPref("purchaseError", "1");
                deliver(PURERR_SERVER_ERROR, serverErrorMessage(null), null);
                return;
            }

            HashMap<String, Object> ajaxParams = new HashMap<String, Object>();
            ajaxParams.put("%entity", reqEntity);

            EdoAjaxCallback validateCallback = new EdoAjaxCallback() {
                @Override
                public void callback(String url, String object, AjaxStatus status) {
                    int code = status.getCode();
                    EdoLog.d(TAG, "verifyInAppPurchase: " + code + " " + status.getMessage());
                    if (mDisposed) {
                        return;
                    }
                    if (code == 200) {
                        mHelper.consumeAsync(mPurchase, consumeListener);
                    } else {
                        // The next purchase query re-verifies the item.
                        EdoUtilities.setPref("purchaseError", "1");
                        deliver(PURERR_SERVER_ERROR, serverErrorMessage(status), null);
                    }
                }
            };
            validateCallback.url(query).type(String.class).uiCallback(true).params(ajaxParams);
            validateCallback.memCache(false).fileCache(false).expire(1000);
            validateCallback.async(AQUtility.getContext());
        }

        /** The server has the purchase; a failed consume leaves the item to the next purchase query. */
        IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                if (result.isFailure()) {
                    EdoLog.e(TAG, "Consume failed: " + result);
                }
                deliver(EdoPurchaseQuery.PURERR_OK, null, mPayloadMap);
            }
        };
    }

    /** The message to show when the server did not confirm: its own reason ("errorMessage") when it gave one. */
    private static String serverErrorMessage(AjaxStatus status) {
        int code = status == null ? 0 : status.getCode();
        if (code == AjaxStatus.NETWORK_ERROR || code == AjaxStatus.AUTH_ERROR || code == AjaxStatus.TRANSFORM_ERROR) {
            return "Network error. Your purchase could not be confirmed; please try again later.";
        }
        try {
            String reason = EdoUtilities.jsonMapper().readTree(status.getError()).path("errorMessage").asText("");
            if (reason.length() > 0) {
                return "Your purchase could not be confirmed: " + reason;
            }
        } catch (Exception e) {
            // no readable reason in the answer
        }
        return "Server error. Your purchase could not be confirmed; please try again later.";
    }

    /** Google Play's answer as one of the EdoPurchaseQuery.PURERR_* codes. */
    private static int toPurchaseError(IabResult result) {
        switch (result.getResponse()) {
            case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
            case IabHelper.HELPER_USER_CANCELLED:
                return EdoPurchaseQuery.PURERR_USER_CANCELED;
            case IabHelper.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
            case IabHelper.HELPER_SERVICE_UNAVAILABLE:
            case IabHelper.HELPER_REMOTE_EXCEPTION:
                return EdoPurchaseQuery.PURERR_SERVICE_ERROR;
            case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
            case IabHelper.HELPER_SUBSCRIPTIONS_NOT_AVAILABLE:
                return EdoPurchaseQuery.PURERR_SERVICE_NOT_SUPPORT;
            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return EdoPurchaseQuery.PURERR_ITEM_UNAVAILABLE;
            case IabHelper.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
            case IabHelper.BILLING_RESPONSE_RESULT_ERROR:
                return EdoPurchaseQuery.PURERR_BILLING_ERR;
            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return EdoPurchaseQuery.PURERR_ITEM_ALREADY_OWNED;
            case IabHelper.HELPER_NOT_SET_UP:
                return EdoPurchaseQuery.PURERR_SERVICE_DISPOSED;
            default:
                return EdoPurchaseQuery.PURERR_FAILED;
        }
    }

    /** Reports to the callback on the UI thread, unless the helper was disposed. */
    private void deliver(final int result, final String resultObject, final HashMap<String, Object> extras) {
        final EdoOpHelperCallback cb = mCallback;
        if (mDisposed || cb == null) {
            return;
        }
        AQUtility.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    cb.callback(mReqCode, result, resultObject, extras);
                }
            }
        });
    }
}
