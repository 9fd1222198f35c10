package com.sytevia.op;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;

/**
 * Posts a status update to the user's Twitter account (REST API statuses/update on the social
 * service setting), signed with the account's OAuth token and secret.
 */
public class EdoPostOnTwitter {
    static final String TAG = "EdoPostOnTwitter";

    private final EdoOpHelperCallback mCallBack;
    private final String mMessage;

    public EdoPostOnTwitter(EdoOpHelperCallback callBack, String message) {
        mCallBack = callBack;
        mMessage = message;
    }

    /**
     * Calls back (0, 0, message, null) when posted; -6 without a token or when the token is
     * refused, -4 for a network error, -1 otherwise with the service's message.
     */
    public void execute() {
        UserManager um = UserManager.getInstance();
        String token = um.getAccessToken(5, null);
        String secret = um.getSecretToken(5, null);
        if (EdoUtilities.isEmpty(token) || secret == null) {
            mCallBack.callback(0, -6, null, null);
            return;
        }
        try {
            String url = EdoEnvironment.getSocialUrl() + "/twitter/1.1/statuses/update.json";
            HashMap<String, String> form = new HashMap<String, String>();
            form.put("status", mMessage);
            HashMap<String, Object> params = new HashMap<String, Object>(form);
            callback.header("Authorization", EdoHttpUtils.oauthHeader("POST", url, form,
                    EdoEnvironment.getTwitterConsumerKey(), EdoEnvironment.getTwitterConsumerSecret(), token, secret));
            callback.method(AQuery.METHOD_POST);
            callback.url(url).type(String.class).uiCallback(true).params(params);
            callback.async(AQUtility.getContext());
        } catch (Exception e) {
            e.printStackTrace();
            mCallBack.callback(0, -1, null, null);
        }
    }

    AjaxCallback<String> callback = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String object, AjaxStatus status) {
            int code = status.getCode();
            EdoLog.i(TAG, "post " + code);
            if (code == 200) {
                mCallBack.callback(0, 0, mMessage, null);
            } else if (code == -101 || code == -102 || code == -103) {
                mCallBack.callback(0, -4, null, null);
            } else {
                String message = null;
                try {
                    JsonNode errors = EdoUtilities.jsonMapper().readTree(status.getError()).get("errors");
                    message = errors.get(0).path("message").asText(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mCallBack.callback(0, code == 401 ? -6 : -1, message, null);
            }
        }
    };
}
