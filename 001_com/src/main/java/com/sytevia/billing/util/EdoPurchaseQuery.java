/*
 * Checks the user's store purchases for a premium subscription and one in-app item, has the server
 * verify each receipt, and reports the outcome through a caller callback. query stores the SKU
 * lists, request code and callback, then either starts billing setup, whose listener goes on to
 * query inventory, or queries inventory directly once setup has already succeeded. The inventory
 * listener starts two branches: a subscription receipt is posted to the upgradeUser endpoint, and
 * the first in-app SKU's receipt with its stored payload is posted to verifyInAppPurchase and
 * consumed on success. Two flags act as a join, so the caller is called from whichever branch
 * finishes second, with subsPurchase and payloadMap. dispose releases the helper, and listeners
 * that run afterwards see it as null and report a failure instead.
 */
package com.sytevia.billing.util;

import android.content.Context;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.StringEntity;

public class EdoPurchaseQuery {


    /**
     * Result codes given to EdoOpHelperCallback.callback as its second argument; zero is success
     * and every failure code is negative.
     */
    public static final int PURERR_OK = 0;
    public static final int PURERR_FAILED = -1;
    public static final int PURERR_SERVICE_ERROR = -2;
    public static final int PURERR_SERVICE_NOT_SUPPORT = -3;
    public static final int PURERR_SERVICE_DISPOSED = -4;
    public static final int PURERR_USER_CANCELED = -5;
    public static final int PURERR_BILLING_ERR = -6;
    public static final int PURERR_ITEM_UNAVAILABLE = -7;
    public static final int PURERR_ITEM_ALREADY_OWNED = -8;

    public static final String TAG = "EdoPurchaseQuery";

    private IabHelper mHelper;

    /**
     * Set once setup succeeds, so later query calls skip startSetup and go straight to the
     * inventory query.
     */
    private boolean serviceConnected = false;
    /**
     * Join flags: each starts true and is cleared when its branch ends; the caller callback fires
     * from whichever branch clears its flag while the other is already false.
     */
    private boolean validatingSubs = true;
    private boolean validatingInapp = true;
    private String mUserName;
    private int mAccessType;

    private List<String> mSKUSubs;
    private List<String> mSKUInapp;
    /**
     * Starts as PURERR_FAILED and becomes PURERR_OK after a 200 reply from upgradeUser; only the
     * setup-failure paths pass it to the callback.
     */
    private int mUpgradeUserResult = PURERR_FAILED;

    /**
     * Parsed from the preference stored under the in-app SKU, set to null when the server rejects
     * the in-app receipt, and handed to the caller as the last argument.
     */
    private HashMap<String, Object> payloadMap = null;
    /**
     * Sent to the caller as "1" once the server accepted a subscription receipt, otherwise "0".
     */
    private String subsPurchase = "0";

    private EdoOpHelperCallback mPurchaseCallback;
    private int mPurchaseType;

    private int mReqCode;

    private IabHelper.OnIabSetupFinishedListener iabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            // A helper cleared by dispose before setup finished ends the query with the current
            // upgrade result.
            if (mHelper == null){

                mPurchaseCallback.callback(mReqCode, mUpgradeUserResult, null, null);
                return;
            }

            if (result == null || !result.isSuccess()){

                mPurchaseCallback.callback(mReqCode, mUpgradeUserResult, null, null);
            } else {

                serviceConnected = true;
                mHelper.queryInventoryAsync(false, mGotInventoryListener);
            }

        }
    };

    /**
     * The helper is built from the application context rather than the passed context, with the
     * public key read through Security.getPubKey.
     */
    public EdoPurchaseQuery(Context activity, String userName, int accessType){

        mUserName = userName;
        mAccessType = accessType;

        Context context = activity.getApplicationContext();
        String base64EncodedPublicKey = com.sytevia.billing.util.Security.getPubKey(context);
        mHelper = new IabHelper(context, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);
    }

    public void dispose() {

        // Nulling the field is what the listeners check to detect disposal; a second call does
        // nothing.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * Fills in a fixed list of four subscription SKUs and one in-app SKU, then delegates to the
     * list-based overload.
     */
    public void query(int reqCode, EdoOpHelperCallback callback) {


        mSKUSubs = new ArrayList<String>();
        mSKUSubs.add("edo_premium_monthly");
        mSKUSubs.add("edo_premium_annual_01");
        mSKUSubs.add("edo_premium_monthly_s5");
        mSKUSubs.add("edo_premium_annually_s5");

        mSKUInapp = new ArrayList<String>();
        mSKUInapp.add("flashback_01");

        query(0, mSKUSubs, mSKUInapp, callback);
    }

    /**
     * The lists, code and callback go into fields that the listeners read later, so a second call
     * before the first finishes replaces them.
     */
    public void query(int reqCode, List<String> skuSubs, List<String> skuInapp, EdoOpHelperCallback callback) {

        mSKUSubs = skuSubs;
        mSKUInapp = skuInapp;
        mReqCode = reqCode;
        mPurchaseCallback = callback;

        if (serviceConnected){
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } else {
            mHelper.startSetup(iabSetupFinishedListener);
        }
    }

    /**
     * A disposed helper reports PURERR_SERVICE_DISPOSED, a failed result or null inventory reports
     * PURERR_FAILED, and otherwise both the subscription and in-app branches are started.
     */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            if (mHelper == null){

                mPurchaseCallback.callback(mReqCode, PURERR_SERVICE_DISPOSED, null, null);
                return;
            }

            if (result == null || result.isFailure()) {
                mPurchaseCallback.callback(mReqCode, PURERR_FAILED, null, null);
                return;
            }

            if (inventory == null){
                mPurchaseCallback.callback(mReqCode, PURERR_FAILED, null, null);
                return;
            }

            Purchase premiumPurchase = null;

            // look for a subscription bought by this user, unless access type is 1
            if (mAccessType != 1) {
                // SKUs are tried in list order and the loop stops at the first purchase whose
                // payload matches the user; e.g. if the monthly SKU is owned with another payload
                // and the annual one with the user's name, the monthly purchase is discarded and
                // the annual one is validated.
                for (String sku : mSKUSubs) {

                    premiumPurchase = inventory.getPurchase(sku);
                    if (premiumPurchase != null) {

                        if (verifyDeveloperPayload(premiumPurchase)) {
                            break;
                        } else {
                            premiumPurchase = null;
                        }
                    }
                }

                // When nothing matched, premiumPurchase is null after the loop and the
                // subscription branch ends at once.
                if (premiumPurchase != null) {
                    validateSubsPurchaseReceipt(premiumPurchase);
                } else {
                    checkSubsCallback();
                }

            } else {
                checkSubsCallback();
            }

            if (mSKUInapp != null){
                // Only the first in-app SKU is looked up, so the list must hold at least one
                // entry.
                String sku = mSKUInapp.get(0);

                premiumPurchase = inventory.getPurchase(sku);
                if (premiumPurchase != null){

                    // validate sends the receipt to the server and consumes the purchase, clearing
                    // the in-app flag when it finishes.
                    ValidateInAppReceipt valid = new ValidateInAppReceipt(premiumPurchase, mUserName);
                    valid.validate();

                } else {
                    checkInappCallback();
                }
            }
        }
    };

    /**
     * A purchase counts only if its developer payload equals the user name exactly; a null payload
     * does not match.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return mUserName.equals(payload);
    }

    /**
     * Posts the receipt as a JSON body under AQuery's "%entity" key with caching off, and the
     * reply goes to upgradeUserCallback; if serialization fails, the subscription branch ends
     * without sending a request.
     */
    private void validateSubsPurchaseReceipt(Purchase purchase) {

        String query = EdoEnvironment.getServerUrl()
                + "/persistence/upgradeUser";

        HashMap<String, String> params = new HashMap<String, String>();
        // The userName parameter carries the access token from UserManager, not mUserName.
        String userName = UserManager.getInstance().getEdoAccessToken();

        params.put("userName", userName);
        params.put("receiptId", purchase.getToken());
        params.put("storeId", "1");
        params.put("productId", purchase.getSku());
        params.put("orderId", purchase.getOrderId());
        params.put("packageName", purchase.getPackageName());

        StringEntity reqEntity = null;
        try {
            String data = EdoUtilities.objToJsonString(params);

            reqEntity = new StringEntity(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();

            checkSubsCallback();
            return;
        }

        HashMap<String, Object> ajaxParams = new HashMap<String, Object>();
        ajaxParams.put("%entity", reqEntity);

        upgradeUserCallback.url(query).type(String.class).uiCallback(true)
                .params(ajaxParams);
        upgradeUserCallback.memCache(false).fileCache(false).expire(1000 );
        upgradeUserCallback.async(AQUtility.getContext());
    }

    /**
     * Any status other than 200, including network errors, leaves subsPurchase at "0" and still
     * ends the subscription branch.
     */
    EdoAjaxCallback upgradeUserCallback = new EdoAjaxCallback() {

        @Override
        public void callback(String url, String object, AjaxStatus status) {

            int code = status.getCode();
            String message = status.getMessage();

            if (code == 200) {

                subsPurchase = "1";
                mUpgradeUserResult = PURERR_OK;
            }

            checkSubsCallback();
        }
    };

    /**
     * Clears the subscription flag and calls the caller only if the in-app branch has already
     * finished.
     */
    private void checkSubsCallback(){

        validatingSubs = false;
        if (!validatingInapp){

            mPurchaseCallback.callback(mReqCode, PURERR_FAILED, subsPurchase, payloadMap);
        }
    }

    private void checkInappCallback(){

        validatingInapp = false;
        if (!validatingSubs){

            mPurchaseCallback.callback(mReqCode, PURERR_FAILED, subsPurchase, payloadMap);
        }
    }

    /**
     * Sends the given purchase through the upgradeUser request with a new callback; completion
     * goes through checkSubsCallback, so the caller is called only if the in-app flag is already
     * clear.
     */
    public void validateInAppPurchaseReceipt(Purchase purchase, EdoOpHelperCallback callback){

        mPurchaseCallback = callback;
        validateSubsPurchaseReceipt(purchase);
    }

    /**
     * Handles one in-app purchase: it sends the receipt and stored payload to the server, then
     * consumes the purchase, writing the outer payloadMap and using the outer helper.
     */
    public class ValidateInAppReceipt{

        private Purchase mPurchase;
        private String mUsername;

        public ValidateInAppReceipt(Purchase purchase, String username){

            mPurchase = purchase;
            mUsername = username;
        }

        public void validate(){

            String query = EdoEnvironment.getServerUrl()
                    + "/payment/verifyInAppPurchase";

            HashMap<String, Object> params = new HashMap<String, Object>();
            String userName = UserManager.getInstance().getEdoAccessToken();


            params.put("userName", userName);
            params.put("receiptId", mPurchase.getToken());
            params.put("productId", mPurchase.getSku());
            params.put("orderId", mPurchase.getOrderId());
            params.put("storeId", "1");
            params.put("packageName", mPurchase.getPackageName());

            StringEntity reqEntity = null;

            try {

                // The payload is JSON saved as a preference keyed by the SKU; parse errors are
                // ignored, which leaves payloadMap as it was.
                String payloadStr = EdoUtilities.getPref(mPurchase.getSku());
                if (payloadStr != null && payloadStr.length() > 0) {

                    ObjectMapper mapper = EdoUtilities.jsonMapper();
                    JsonNode root = mapper.readTree(payloadStr);

                    payloadMap = EdoUtilities.jsonMapper().convertValue(
                            root, new TypeReference<HashMap<String, Object>>() {
                            });
                }
            } catch (Exception e) {
            }

            // Without a payload no request is built, so the purchase is consumed directly without
            // server verification.
            if (payloadMap != null && !payloadMap.isEmpty()) {

                params.put("payload", payloadMap);

                String data = EdoUtilities.objToJsonString(params);

                try {
                    reqEntity = new StringEntity(data, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            if (reqEntity == null){

                mHelper.consumeAsync(mPurchase, consumeListener);
            } else{

                HashMap<String, Object> ajaxParams = new HashMap<String, Object>();
                ajaxParams.put("%entity", reqEntity);

                validateCallback.url(query).type(String.class).uiCallback(true)
                        .params(ajaxParams);
                validateCallback.memCache(false).fileCache(false).expire(1000);
                validateCallback.async(AQUtility.getContext());
            }
        }

        /**
         * On 200 the purchase is consumed and the branch ends in consumeListener; otherwise the
         * payload is dropped, a purchaseError preference is set to "1", and the branch ends here.
         */
        EdoAjaxCallback validateCallback = new EdoAjaxCallback() {

            @Override
            public void callback(String url, String object, AjaxStatus status) {

                int code = status.getCode();
                String message = status.getMessage();

                if (code == 200) {

                    mHelper.consumeAsync(mPurchase, consumeListener);
                } else {
                    payloadMap = null;
                    EdoUtilities.setPref("purchaseError", "1");
                    checkInappCallback();
                }
            }
        };

        /**
         * Ends the in-app branch whatever the consume result.
         */
        IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {

                checkInappCallback();
            }
        };
    }
}
