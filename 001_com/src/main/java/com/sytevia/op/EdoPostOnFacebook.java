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

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Posts a message to the user's Facebook feed (Graph API "me/feed" on the social service setting).
 */
public class EdoPostOnFacebook {
    static final String TAG = "EdoPostOnFacebook";

    private final EdoOpHelperCallback mCallBack;
    private final String mMessage;

    public EdoPostOnFacebook(EdoOpHelperCallback callBack, String message) {
        mCallBack = callBack;
        mMessage = message;
    }

    /**
     * Calls back (0, 0, message, null) when posted; -6 when there is no usable token (the caller
     * re-authorizes), -4 for a network error, -1 otherwise with the service's message.
     */
    public void execute() {
        String token = UserManager.getInstance().getFbAccessToken();
        if (EdoUtilities.isEmpty(token)) {
            mCallBack.callback(0, -6, null, null);
            return;
        }
        try {
            String url = EdoEnvironment.getSocialUrl() + "/facebook/me/feed?access_token=" + URLEncoder.encode(token, "UTF-8");
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("message", mMessage);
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
                int errorCode = 0;
                try {
                    JsonNode error = EdoUtilities.jsonMapper().readTree(status.getError()).get("error");
                    message = error.path("message").asText(null);
                    errorCode = error.path("code").asInt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 190 (invalid or expired token) and 2500 (no active token) need a new login
                boolean reauth = code == 401 || errorCode == 190 || errorCode == 2500;
                mCallBack.callback(0, reauth ? -6 : -1, message, null);
            }
        }
    };
}
