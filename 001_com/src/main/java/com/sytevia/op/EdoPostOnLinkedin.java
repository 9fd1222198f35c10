package com.sytevia.op;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;

import org.apache.http.entity.StringEntity;

/**
 * Shares a message on the user's LinkedIn account (share API people/~/shares on the social service
 * setting), signed with the account's OAuth token and secret.
 */
public class EdoPostOnLinkedin {
    static final String TAG = "EdoPostOnLinkedin";

    private final EdoOpHelperCallback mCallBack;
    private final String mMessage;

    public EdoPostOnLinkedin(EdoOpHelperCallback callBack, String message) {
        mCallBack = callBack;
        mMessage = message;
    }

    /**
     * Calls back (0, 0, message, null) when shared; -6 without a token or when the token is
     * refused, -4 for a network error, -1 otherwise with the service's message.
     */
    public void execute() {
        UserManager um = UserManager.getInstance();
        String token = um.getAccessToken(14, null);
        String secret = um.getSecretToken(14, null);
        if (EdoUtilities.isEmpty(token) || secret == null) {
            mCallBack.callback(0, -6, null, null);
            return;
        }
        try {
            String url = EdoEnvironment.getSocialUrl() + "/linkedin/v1/people/~/shares";
            HashMap<String, Object> share = new HashMap<String, Object>();
            share.put("comment", mMessage);
            HashMap<String, Object> visibility = new HashMap<String, Object>();
            visibility.put("code", "anyone");
            share.put("visibility", visibility);
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("%entity", new StringEntity(EdoUtilities.objToJsonString(share), "UTF-8"));
            callback.header("Authorization", EdoHttpUtils.oauthHeader("POST", url, null,
                    EdoEnvironment.getLinkedinConsumerKey(), EdoEnvironment.getLinkedinConsumerSecret(), token, secret));
            callback.header("x-li-format", "json");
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
            EdoLog.i(TAG, "share " + code);
            if (code == 200 || code == 201) {
                mCallBack.callback(0, 0, mMessage, null);
            } else if (code == -101 || code == -102 || code == -103) {
                mCallBack.callback(0, -4, null, null);
            } else {
                String message = null;
                try {
                    JsonNode error = EdoUtilities.jsonMapper().readTree(status.getError());
                    message = error.path("message").asText(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mCallBack.callback(0, code == 401 ? -6 : -1, message, null);
            }
        }
    };
}
