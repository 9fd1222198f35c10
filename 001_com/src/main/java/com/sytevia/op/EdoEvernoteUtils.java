/*
 * Checks whether an Evernote-linked user is premium and requests a premium upgrade, each as an
 * asynchronous HTTP call whose outcome reaches an EdoOpHelperCallback as a result code.
 * checkAccount sends a signed JSON-RPC "isPremiumUser" body to the service URL, and
 * checkAccountCallback turns the reply into 0, -1 or -4. upgradeUser posts a JSON body to the
 * persistence endpoint, and upgradeUserCallback reports 0 for HTTP 200 and -1 otherwise. Each
 * request stores its callback in a field that its response handler reads later, so the matching
 * request method must run before its handler fires.
 */
package com.sytevia.op;

import android.text.TextUtils;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class EdoEvernoteUtils {

	private final String TAG = "EdoEvernoteUtils";
	private EdoOpHelperCallback mCallback = null;
	private String mAccountId;
	private String mAccessToken;
	private String mPackageName;

	/**
	 * Result codes: 0 only when a 200 reply has a "result" object, whose message is passed on; an
	 * "error" object keeps -1 but passes its message; a body that fails to parse, or a "result"
	 * that is not an object, leaves -1 because the exception is swallowed before ret is set; codes
	 * -101, -102 and -103 map to -4.
	 */
	EdoAjaxCallback checkAccountCallback = new EdoAjaxCallback() {
		@Override
		public void callback(String url,  String resultObject, AjaxStatus status) {
			int ret = -1;
			int resCode = status.getCode();
			String errMsg = "";

            if (resCode == 200) {
            	if (resultObject != null && resultObject.length() > 0) {
                    try {
                    	JSONObject jobj = new JSONObject(resultObject);
                    	if(jobj.has("result")){
                    		errMsg = jobj.optJSONObject("result").optString("message");
                        	ret = 0;
                    	}else if (jobj.has("error")){
                    		errMsg = jobj.optJSONObject("error").optString("message");
                    	}
                    } catch (Exception e) {}
            	}
            } else if (resCode == -101 || resCode == -102 || resCode == -103) {
            	ret = -4;
            } else {
            	ret = -1;
            }
            mCallback.callback(0, ret, errMsg, null);
		}

	};

	/**
	 * Without a package name, upgradeUser sends a null packageName.
	 */
	public EdoEvernoteUtils(String accoutId, String accessToken) {
		mAccountId = accoutId;
		mAccessToken = accessToken;
	}
	
	public EdoEvernoteUtils(String accoutId, String accessToken, String packageName) {
		mAccountId = accoutId;
		mAccessToken = accessToken;
		mPackageName = packageName;
	}

	public void checkAccount(EdoOpHelperCallback callback) {
		mCallback = callback;
		String method = "isPremiumUser";
		
		HashMap<String, Object> reqData = new HashMap<String, Object>();
		// An empty account id is replaced with "1" and written back to the field, so later calls
		// on this instance send "1" as well.
		if (TextUtils.isEmpty(mAccountId)) {
			mAccountId = "1";
		}
		reqData.put("id", mAccountId);
		reqData.put("jsonrpc", "2.0");
		reqData.put("method", method);
		Map<String, String> evernoteCredentials = new HashMap<String, String>();
		evernoteCredentials.put("accessToken", mAccessToken);
		
		HashMap<String, Object> paramsObj = new HashMap<String, Object>();
		paramsObj.put("accessToken", UserManager.getInstance().getEdoAccessToken());
		paramsObj.put("userName", UserManager.getInstance().getUserName());
		paramsObj.put("evernoteCredentials", evernoteCredentials);
		reqData.put("params", paramsObj);
		String executionData = null;
		try {
			executionData = EdoUtilities.objToJsonString(reqData);
			// The request token is the MD5 of the exact serialized body with the security key
			// appended, so the body sent below must be this same string; serializing the map again
			// after this point could produce a body that no longer matches the header.
			String tokenStr = EdoUtilities.Md5(executionData + EdoEnvironment.getEdoSecurityKey());
			checkAccountCallback.header("EdoRequestToken", tokenStr);
	
			String url = EdoEnvironment.getServiceUrl() + "/service/evernote";
	
			StringEntity reqEntity = new StringEntity(executionData,HTTP.UTF_8);
			HashMap<String, Object> params = new HashMap<String, Object>();
			// AQuery treats the "%entity" key as the raw request body rather than as a form field.
			params.put("%entity", reqEntity);

			// uiCallback(true) makes AQuery run checkAccountCallback on the UI thread.
			checkAccountCallback.url(url).type(String.class).params(params).uiCallback(true);
			checkAccountCallback.async(AQUtility.getContext());
		} catch (Exception e1) {
			e1.printStackTrace();
			// When building the request fails, the caller gets -1 at once, before any network
			// call, with no message.
			mCallback.callback(0, -1, null, null);
		}
	}

	EdoAjaxCallback upgradeUserCallback = new EdoAjaxCallback() {
		@Override
		public void callback(String url, String object, AjaxStatus status) {
			int statusCode = status.getCode();
			if (statusCode == 200) {
				mUpgradeUserCb.callback(0, 0, null, null);
			} else {
				mUpgradeUserCb.callback(0, -1, null, null);
			}
		}
	};

	/**
	 * Kept apart from mCallback so an upgrade and an account check in flight on the same instance
	 * report to their own callers.
	 */
	private EdoOpHelperCallback mUpgradeUserCb = null;

	public void upgradeUser(EdoOpHelperCallback callback) {
		mUpgradeUserCb = callback;

		String url = EdoEnvironment.getServerUrl() + "/persistence/upgradeUser";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userName", UserManager.getInstance().getEdoAccessToken());
		// the receiptId field carries the access token
		params.put("receiptId", mAccessToken);
		params.put("storeId", "4");
		params.put("productId", "EDOPremiumAnnual");
		params.put("packageName", mPackageName);

		StringEntity reqEntity = null;
		try {
			String reqData = EdoUtilities.objToJsonString(params);
			reqEntity = new StringEntity(reqData,HTTP.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			mCallback.callback(0, -1, null, null);
			return;
		}

		HashMap<String, Object> ajaxParams = new HashMap<String, Object>();
		ajaxParams.put("%entity", reqEntity);

		upgradeUserCallback.url(url).type(String.class).uiCallback(true).params(ajaxParams);
		// Memory and file caching are off, so every upgrade call reaches the server instead of
		// reusing an earlier answer.
		upgradeUserCallback.memCache(false).fileCache(false).expire(1000);
		upgradeUserCallback.async(AQUtility.getContext());
	}
}
