/*
 * Runs the account requests for sign-up, login, account upgrade, logout and mail-server validation
 * as asynchronous JSON POSTs. Each public method builds a parameter map, serialises it to a UTF-8
 * StringEntity and attaches it as the raw request body under AQuery's "%entity" key. It then hands
 * the request to a nested EdoAjaxCallback subclass. Each subclass turns the HTTP status and body
 * into an integer result and calls the caller's EdoOpHelperCallback with request id 0, that
 * result, a string (access token or error message) and an extras map. Login can first run
 * EdoStoreDataHelper and send its request only once that step reports back.
 */
package com.sytevia.op;

import android.text.TextUtils;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

public final class EdoUserAuthHelper {
	static final String		TAG								= "Login";

	public static final int ACCOUNT_SUCCESS				= 0;
    /**
     * Result codes for EdoOpHelperCallback; several share 1 (and the two successes share 0), so a
     * receiver cannot tell, for example, a bad password from an unavailable user name by the code
     * alone.
     */
    public static final int AUTH_SUCCESS                	= 0;
    public static final int AUTH_AUTHERROR              	= 1;
    public static final int AUTH_BADUSERPWD             	= 1;
    public static final int AUTH_BADUSER                	= 1;
    public static final int AUTH_BADPASSWD               	= 1;
    public static final int AUTH_USERNAME_UNAVAILABLE	 	= 1;
    public static final int AUTH_UNACCEPTABLE_PASSWD     	= 2;
	/**
	 * Selectors for validateAccount, numbered apart from the result codes: AUTH_VALIDATE_POP
	 * equals AUTH_FAILED_TEMPACCOUNTT only by value.
	 */
	public static final int AUTH_VALIDATE_IMAP           	= 1;
    public static final int AUTH_VALIDATE_EXCHANGE			= 2; 
    public static final int AUTH_VALIDATE_POP           	= 3;
	public static final int AUTH_FAILED_TEMPACCOUNTT		= 3;
    /**
     * 704, 801, 802 and 901 are what ValidateAccountCallback reports for a non-200 response,
     * HTTP-level success with server code 401, server code 404, and any other outcome.
     */
    public static final int AUTH_SERVERERROR            	= 704;
    public static final int AUTH_ACTPENDING            		= 705;
	public static final int AUTH_ACCOUNTERROR				= 901;
	public static final int AUTH_INVALIDACCOUNT				= 801;
	public static final int AUTH_INVALIDHOST				= 802;
	
    /**
     * Sent as connectionId and used to pick request fields: 2 and 21 send an account id plus OAuth
     * token, every other value sends userName/password.
     */
    public static final int ACCT_TYPE_DEVICEID				= 0;
    public static final int ACCT_TYPE_EMAIL					= 17;
    public static final int ACCT_TYPE_FACEBOOK				= 2;
	public static final int ACCT_TYPE_GOOGLE				= 21;

	static String 	mAccessToken=null;



	/**
	 * For Facebook and Google, username carries the provider account id and password the OAuth
	 * access token; empty or null credentials call back -1 without sending anything.
	 */
	public final static void create(String username, String password, HashMap<String, Object> extras, EdoOpHelperCallback callback, int acctType){
		String url = EdoEnvironment.getServerUrl() + "/authentication/createAccount";
		CreateAjaxCallback mCallback;
		Map<String, Object> params;
		HashMap<String, Object> mExtras;

		// Works on a copy so the caller's map is untouched while the callback later adds
		// errorMessage or userName; caller-supplied userName/loginType win over the arguments,
		// e.g. extras {email} with type 17 gives {email, userName, loginType=17}.
		mExtras = new HashMap<String, Object>();
		if ( extras != null)
			mExtras.putAll(extras);
		if (true != mExtras.containsKey("userName"))
			mExtras.put("userName", username);
		if (true != mExtras.containsKey("loginType"))
			mExtras.put("loginType", acctType);

        // Checked only after the extras copy is built; a null callback simply means nothing is
        // reported.
        if(username == null || password == null || username.length() == 0 || password.length() == 0) {
            if (callback != null)
                callback.callback(0, -1, null, null);
            return;
        }
		mCallback = new CreateAjaxCallback(callback, acctType, mExtras);

		StringEntity reqEntity;
		params = new HashMap<String, Object>();
		if(acctType == ACCT_TYPE_FACEBOOK) {
			params.put("accountId", username);
			params.put("oauthAccessToken", password);
		}
		else if(acctType == ACCT_TYPE_GOOGLE) {
			params.put("accountId", username);
			params.put("oauthAccessToken", password);							//	access token
			// The refresh token is optional and read from the caller's original extras.
			if (extras != null && extras.containsKey("refreshToken"))
				params.put("oauthRefreshToken", extras.get("refreshToken"));	//	refresh token
		}
		else
		{
			params.put("userName", username);
			params.put("password", password);
		}
		// connectionId is the account type as text, e.g. ACCT_TYPE_EMAIL becomes "17".
		params.put("connectionId", String.valueOf(acctType));
		params.put("locale", EdoUtilities.getLocale());
		params.put("deviceId", EdoUtilities.getDeviceId());
		String pushToken = EdoUtilities.getPushToken();
		// Only a non-empty push token is sent, so the key is absent rather than blank.
		if(pushToken!=null && pushToken.length()>0)
			params.put("pushToken", pushToken);
		// Profile fields are copied only when present in extras; missing ones are omitted from the
		// body.
		if (extras != null)
		{
			if(extras.containsKey("email"))
				params.put("email", extras.get("email"));
			if(extras.containsKey("firstName"))
				params.put("firstName", extras.get("firstName"));
			if(extras.containsKey("lastName"))
				params.put("lastName", extras.get("lastName"));
		}
		String reqData = EdoUtilities.objToJsonString(params);
		// If the entity cannot be built the caller gets -1 and no request is made.
		try {
			reqEntity = new StringEntity(reqData, HTTP.UTF_8);
		} catch(Exception e) {
			e.printStackTrace();
			if (callback != null)
				callback.callback(0, -1, null, null);
			return;
		}
		HashMap<String, Object> paramArray = new HashMap<String, Object>();
		// "%entity" makes AQuery post this entity as the whole body instead of form fields.
		paramArray.put("%entity", reqEntity);
		mCallback.url(url).type(String.class).uiCallback(true).params(paramArray);
		// Caching is switched off so every authentication hits the server.
		mCallback.memCache(false).fileCache(false).expire(1000);
		mCallback.async(AQUtility.getContext());
	}

	/**
	 * Builds the same credential fields as create but without locale, device or profile data;
	 * extras carry loginType and userName back to the caller.
	 */
	public final static void login(final String username, String password, final EdoOpHelperCallback callback, int loginType, boolean store){
		String url = EdoEnvironment.getServerUrl() + "/authentication/login";
		HashMap<String, Object> extras = new HashMap<String, Object>();
		extras.put("loginType", loginType);
		extras.put("userName", username);
		final LoginAjaxCallback mCallback = new LoginAjaxCallback(callback, extras);

		StringEntity reqEntity;
		Map<String, String> params = new HashMap<String, String>();
		if(loginType == ACCT_TYPE_FACEBOOK) {
			params.put("accountId", username);
			params.put("oauthAccessToken", password);
		}
		else if(loginType == ACCT_TYPE_GOOGLE) {
			params.put("accountId", username);
			params.put("oauthAccessToken", password);
		}
		else
		{
			params.put("userName", username);
			params.put("password", password);
		}
		params.put("connectionId", String.valueOf(loginType));
		String reqData = EdoUtilities.objToJsonString(params);
		try {
			reqEntity = new StringEntity(reqData, HTTP.UTF_8);
		} catch(Exception e) {
			e.printStackTrace();
			if (callback != null)
				callback.callback(0, -1, null, null);
			return;
		}
		HashMap<String, Object> paramArray = new HashMap<String, Object>();
		paramArray.put("%entity", reqEntity);
		mCallback.url(url).type(String.class).uiCallback(true).params(paramArray);
		mCallback.memCache(false).fileCache(false).expire(1000);
		// With store set, the login request waits for EdoStoreDataHelper; mCallback is final so
		// the inner callback can start it.
		if (store) {
			EdoOpHelperCallback storeDataCb = new EdoOpHelperCallback() {
				@Override
				public void callback(int req, final int result, String resultObject, HashMap<String, Object> extras) {
					// -7 ends the flow silently: no login request and no call to the caller.
					if (result == -7)
						return;
					EdoLog.d(TAG, "storeDataCallback result = " + result);
					// -4 is passed straight to the caller and the login request is not sent.
					if (result == -4) {
						if (callback != null)
							callback.callback(req, result, null, null);
					} else
						mCallback.async(AQUtility.getContext());
				}
			};

			EdoStoreDataHelper op = new EdoStoreDataHelper(storeDataCb);
			op.execute();
		}
		else
			mCallback.async(AQUtility.getContext());
	}
	
	/**
	 * Like create but posts to registerAccount with the current edoAccessToken, and no
	 * empty-credential check is made.
	 */
	public final static void upgrade(String username, String password, String edoAccessToken, HashMap<String, Object> extras, EdoOpHelperCallback callback, int acctType){
		Map<String, Object> params;
		String url = EdoEnvironment.getServerUrl() + "/authentication/registerAccount";
		HashMap<String, Object> mExtras = new HashMap<String, Object>();
		if ( extras != null)
			mExtras.putAll(extras);
		if (true != mExtras.containsKey("userName"))
			mExtras.put("userName", username);
		if (true != mExtras.containsKey("loginType"))
			mExtras.put("loginType", acctType);

		UpgradeAjaxCallback mCallback = new UpgradeAjaxCallback(callback, acctType, mExtras);
		// Google upgrades log no event; Facebook and every other type each log their own.
		if (acctType == ACCT_TYPE_FACEBOOK) {
			EdoReporting.logEvent("I_FbConnect_2_Register");
		} else if (acctType != ACCT_TYPE_GOOGLE) {
			EdoReporting.logEvent("I_Connect_2_Register");
		}
			
		StringEntity reqEntity;
		params = new HashMap<String, Object>();
		if(acctType == ACCT_TYPE_FACEBOOK) {
			params.put("accountId", username);
			params.put("oauthAccessToken", password);
		}
		else if(acctType == ACCT_TYPE_GOOGLE) {
			params.put("accountId", username);
			params.put("oauthAccessToken", password);
			if (extras != null && extras.containsKey("refreshToken"))
				params.put("oauthRefreshToken", extras.get("refreshToken"));
		}
		else
		{
			params.put("userName", username);
			params.put("password", password);
		}
		params.put("connectionId", String.valueOf(acctType));
		params.put("accessToken", edoAccessToken);
		params.put("locale", EdoUtilities.getLocale());
		params.put("deviceId", EdoUtilities.getDeviceId());
		String pushToken = EdoUtilities.getPushToken();
		if(pushToken!=null && pushToken.length()>0)
			params.put("pushToken", pushToken);
		if (extras != null)
		{
			if(extras.containsKey("email"))
				params.put("email", extras.get("email"));
			if(extras.containsKey("firstName"))
				params.put("firstName", extras.get("firstName"));
			if(extras.containsKey("lastName"))
				params.put("lastName", extras.get("lastName"));
		}
		String reqData = EdoUtilities.objToJsonString(params);
		try {
			reqEntity = new StringEntity(reqData, HTTP.UTF_8);
		} catch(Exception e) {
			e.printStackTrace();
			if (callback != null)
				callback.callback(0, -1, null, null);
			return;
		}
		HashMap<String, Object> paramArray = new HashMap<String, Object>();
		paramArray.put("%entity", reqEntity);
		mCallback.url(url).type(String.class).uiCallback(true).params(paramArray);

		mCallback.memCache(false).fileCache(false).expire(1000);
		mCallback.async(AQUtility.getContext());
	}	
	
	/**
	 * Sends the token both in the JSON body and as the EDOUserToken header; the result is 0 for
	 * HTTP 200 and 1 otherwise.
	 */
	public final static void logout(String edoAccessToken, EdoOpHelperCallback callback){
		StringEntity reqEntity;
		String url = EdoEnvironment.getServerUrl() + "/authentication/logout";
		String deviceId = EdoUtilities.getDeviceId();

		LogoutAjaxCallback mCallback = new LogoutAjaxCallback(callback);
		Map<String, String> params = new HashMap<String, String>();
		params.put("accessToken", edoAccessToken);
		params.put("deviceId", deviceId);
		String reqData = EdoUtilities.objToJsonString(params);
		try {
			reqEntity = new StringEntity(reqData, HTTP.UTF_8);
		} catch(Exception e) {
			e.printStackTrace();
			if (callback != null)
				callback.callback(0, -1, null, null);
			return;
		}
		HashMap<String, Object> paramArray = new HashMap<String, Object>();
		paramArray.put("%entity", reqEntity);
		mCallback.header("EDOUserToken", edoAccessToken);
		mCallback.url(url).type(String.class).uiCallback(true).params(paramArray);
		mCallback.memCache(false).fileCache(false).expire(1000);
		mCallback.async(AQUtility.getContext());
	}	

    /**
     * Posts a JSON-RPC 2.0 "auth" call to the service URL; acctType chooses both the path suffix
     * and which fields go into params.
     */
    public static void validateAccount(String email, String userName, String passwd, String hostName, String domain, int acctType, EdoOpHelperCallback callback) {
        String url = EdoEnvironment.getServiceUrl();
        HashMap<String, Object> subParams = new HashMap<String, Object>();

        // A type other than 1, 2 or 3 leaves the bare service URL and params holding only
        // userName.
        if(acctType == AUTH_VALIDATE_EXCHANGE)
            url += "/service/exchange";
        else if(acctType == AUTH_VALIDATE_IMAP)
            url += "/service/imap";
        else if (acctType == AUTH_VALIDATE_POP)
            url += "/service/pop";

        if(acctType == AUTH_VALIDATE_EXCHANGE) {
            subParams.put("email", email);
            subParams.put("account", userName);
            subParams.put("host", hostName);
            subParams.put("password", passwd);
            subParams.put("domain", domain);
            subParams.put("autoDiscover", true);
        }
        else if(acctType == AUTH_VALIDATE_IMAP) {
            // IMAP sends the email address as the account name.
            subParams.put("account", email);
            subParams.put("host", hostName);
            subParams.put("password", passwd);
            subParams.put("autoDiscover", true);
        }
        else if (acctType == AUTH_VALIDATE_POP) {
            subParams.put("email", email);
            subParams.put("host", hostName);
            subParams.put("password", passwd);
            if (!TextUtils.isEmpty(userName)) {
                subParams.put("account", userName);
            }
            // For POP the domain argument carries the port, added only when non-empty, as is the
            // optional account name.
            if (!TextUtils.isEmpty(domain)) {
                subParams.put("port", domain);
            }
        }

        subParams.put("userName", UserManager.getInstance().getUserName());

        Map<String, Object> rootParams = new HashMap<String, Object>();
        // Envelope is {"id":1,"jsonrpc":"2.0","method":"auth","params":{...}}.
        rootParams.put("id", 1);
        rootParams.put("jsonrpc", "2.0");
        rootParams.put("method", "auth");
        rootParams.put("params", subParams);

        HashMap<String, Object> params = new HashMap<String, Object>();
        StringEntity reqEntity;
        try {
            String reqData = EdoUtilities.objToJsonString(rootParams);
            reqEntity = new StringEntity(reqData, HTTP.UTF_8);
        } catch(Exception e) {
            e.printStackTrace();
            callback.callback(0, -1, null, null);
            return;
        }

        params.put("%entity", reqEntity);

        // subParams is handed on so the response can be returned to the caller in the same map,
        // with server corrections applied.
        ValidateAccountCallback aqCallback = new ValidateAccountCallback(acctType, callback, subParams);
        aqCallback.url(url).type(String.class).params(params);
        aqCallback.memCache(false).fileCache(false).expire(1000);
        aqCallback.async(AQUtility.getContext());
    }

	/**
	 * Maps the login response to a result via EdoAuthResult and passes the access token and extras
	 * on; mExtras is always the map built by login.
	 */
	static class LoginAjaxCallback extends EdoAjaxCallback{
		EdoOpHelperCallback mCallback = null;
		String				mAccessToken = null;
		HashMap<String, Object>	mExtras;

		public LoginAjaxCallback(EdoOpHelperCallback callback, HashMap<String, Object> extras){
			mCallback = callback;
			this.mExtras = extras;
		}
		public void callback(String url, String responseBody, AjaxStatus status){
			status.getMessage();
			int statusCode = status.getCode();

			// EdoAuthResult.parse combines the HTTP code and body into code, accessToken, userName
			// and errorMessage.
			EdoAuthResult ar = EdoAuthResult.parse(statusCode, responseBody);
			if (ar.code == 0) {
				EdoReporting.logEvent("I_Login_2_Success");
			}

			EdoLog.i(TAG, "ar.code = " + ar.code);

			// A non-empty server error message and user name are added to extras; the server's
			// user name replaces the one sent.
			if (ar.errorMessage != null && ar.errorMessage.length() > 0)
				mExtras.put("errorMessage", ar.errorMessage);
			if (!TextUtils.isEmpty(ar.userName) && mExtras != null)
				mExtras.put("userName", ar.userName);
			mCallback.callback(0, ar.code, ar.accessToken, mExtras);
		}
	}
	
	/**
	 * Same mapping as LoginAjaxCallback but logs registration events on code 0.
	 */
	static class CreateAjaxCallback extends EdoAjaxCallback{
		EdoOpHelperCallback		mCallback = null;
		HashMap<String, Object>	mExtras;

		public CreateAjaxCallback(EdoOpHelperCallback callback, int acctType, HashMap<String, Object> extras){
			mCallback = callback;
			this.mExtras = extras;
		}
		public void callback(String url, String responseBody, AjaxStatus status){
			status.getMessage();
			int statusCode = status.getCode();

			EdoAuthResult ar = EdoAuthResult.parse(statusCode, responseBody);
			if (ar.code == 0) {
				EdoReporting.logEvent("U_Registered_ED");	//	ED registration
				EdoReporting.logEvent("U_Registered");
			}

			EdoLog.i(TAG, "ar.code = " + ar.code);

			if (ar.errorMessage != null && ar.errorMessage.length() > 0)
				mExtras.put("errorMessage", ar.errorMessage);
			if (!TextUtils.isEmpty(ar.userName) && mExtras != null)
				mExtras.put("userName", ar.userName);
			mCallback.callback(0, ar.code, ar.accessToken, mExtras);
		}
	}
	
	/**
	 * Same mapping as the other auth callbacks, logging the login success event on code 0.
	 */
	static class UpgradeAjaxCallback extends EdoAjaxCallback{
		EdoOpHelperCallback		mCallback = null;
		int						mType;
		HashMap<String, Object>	mExtras;

		public UpgradeAjaxCallback(EdoOpHelperCallback callback, int loginType, HashMap<String, Object> extras){
			mCallback = callback;
			mType = loginType;
			mExtras = extras;
		}
		public void callback(String url, String responseBody, AjaxStatus status){
			status.getMessage();
			int statusCode = status.getCode();

			EdoAuthResult ar = EdoAuthResult.parse(statusCode, responseBody);
			if (ar.code == 0) {
				EdoReporting.logEvent("I_Login_2_Success");
			}

			EdoLog.i(TAG, "ar.code = " + ar.code);

			if (ar.errorMessage != null && ar.errorMessage.length() > 0)
				mExtras.put("errorMessage", ar.errorMessage);
			if (!TextUtils.isEmpty(ar.userName) && mExtras != null)
				mExtras.put("userName", ar.userName);
			mCallback.callback(0, ar.code, ar.accessToken, mExtras);
		}
	}	
	
	static class LogoutAjaxCallback extends EdoAjaxCallback{
		EdoOpHelperCallback mCallback = null;
		String				mAccessToken = null;

		public LogoutAjaxCallback(EdoOpHelperCallback callback){
			mCallback = callback;
		}
		public void callback(String url, String responseBody, AjaxStatus status){
			status.getMessage();
			int statusCode = status.getCode();

			int result;
			// Any status other than 200, including network failures, reports 1.
			if (statusCode == 200)
				result = 0;
			else
				result = 1;
			mCallback.callback(0, result, null, null);
		}
	}
	
	/**
	 * Reads the JSON-RPC reply: HTTP 200 is split by result.code, while other HTTP outcomes are
	 * mapped by status alone.
	 */
	static class ValidateAccountCallback extends EdoAjaxCallback{
        EdoOpHelperCallback		mCallback = null;
        int						mAcctType;
        HashMap<String, Object> mParams;

        ValidateAccountCallback(int acctType, EdoOpHelperCallback callback, HashMap<String, Object> params) {
            mAcctType = acctType;
            mCallback = callback;
            mParams = params;
        }

		@Override
		public void callback(String url, String responseBody, AjaxStatus status) {
            int responseCode = status.getCode();
			// 901 stays when HTTP is 200 but the server code is missing, unparsable or not 200,
			// 401 or 404.
			int statusCode = 901;
            String errMsg = "";

			if (responseCode == 200) {
				ObjectMapper jsMapper = EdoUtilities.jsonMapper();
                int serverCode = 0;

				try {
					JsonNode jn = jsMapper.readTree(responseBody);
					JsonNode jnResult = jn.get("result");
					JsonNode jobj;
                    // If the body or result is missing, the exception leaves serverCode at 0,
                    // giving 901.
                    serverCode = jnResult.get("code").asInt();

					// On a non-200 server code only the message is read; if it is absent the
					// exception is caught and errMsg stays "", but the already-read code is still
					// mapped.
					if(serverCode != 200)
                        errMsg = jnResult.get("message").asText();
                    else {
                        // On success the server may return the account and host it resolved; these
                        // overwrite the values sent.
                        jobj = jnResult.get("account");
                        if (jobj != null)
                            mParams.put("account", jobj.asText());
                        jobj = jnResult.get("host");
                        if (jobj != null)
                            mParams.put("host", jobj.asText());
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Example: {"result":{"code":404,"message":"..."}} yields 802 with that message.
				if (serverCode == 200)
					statusCode = 0;			//success
                else if(serverCode == 401)
                    statusCode = 801;     	//invalid account
                else if(serverCode == 404)
                    statusCode = 802;       //invalid host
			} else if (responseCode == -101 || responseCode == -102 || responseCode == -103) {
				// These negative AQuery status codes report -4, the same value login treats as a
				// failed request.
				statusCode = -4;			//request failed
            } else {
				statusCode = 704;			//server error
            }

            // Internal request fields are removed, so the caller gets back the fields it sent
            // (password included) plus any server corrections.
            mParams.remove("userName");
            mParams.remove("autoDiscover");
            // The third argument is the error message, "" on success.
            mCallback.callback(0, statusCode, errMsg, mParams);
		}
	}
}
