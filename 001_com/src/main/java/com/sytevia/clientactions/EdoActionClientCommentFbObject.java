/*
 * Posts a text comment on a social object through the social service URL, using the current user's
 * access token. Once the request is started asynchronously it returns 2. Missing input or a
 * body-encoding failure returns 1. The response callback shows a toast only on failure: a
 * no-permission message for 403 and a network error otherwise.
 */
package com.sytevia.clientactions;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.utils.EdoLog;

import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.entity.StringEntity;

public class EdoActionClientCommentFbObject extends EdoBaseAction {
    static final String TAG = "EdoActionClientCommentFbObject";

    @Override
    protected int executeInternal() {

        Object fbObjId = params.get("fbObjectId");
        // A non-`String` value here throws a `ClassCastException` out of the method.
        String message = (String)params.get("fbCommentMessage");
        String accessToken = UserManager.getInstance().getFbAccessToken();

        EdoLog.v(TAG, "Comment on FB, fbObjectId=" + fbObjId + " message=" + message + " hasAccessToken=" + (accessToken != null));
        // The object id, the message text and a token are all required; otherwise no request is
        // sent.
        if (fbObjId != null && message != null && accessToken != null) {
            String url = EdoEnvironment.getSocialUrl() + "/facebook/" + fbObjId + "/comments?access_token=" + accessToken;
            EdoAjaxCallback callback = new EdoAjaxCallback() {
                @Override
                public void callback(String url, String object, AjaxStatus status) {
                    int statusCode = status.getCode();
                    String message = status.getMessage();
                    EdoLog.i(TAG, statusCode + " " + message);
                    // A 200 response with a null body is also treated as a failure.
                    if (statusCode != 200 || object == null) {
                        if (statusCode == 403) {
                            EdoDialogHelper.toast(R.string.error_no_permission);
                        }
                        else {
                            EdoDialogHelper.toast(R.string.network_error);
                        }
                    }
                }
            };

            StringEntity reqEntity = null;
            try {
                // The body is form-encoded as "message=" followed by the UTF-8 URL-encoded text.
                // For example, "hi there" becomes "message=hi+there".
                reqEntity = new StringEntity("message="+URLEncoder.encode(message, "UTF-8"), "UTF-8");
            }
            catch (Exception e) {
                e.printStackTrace();
                return 1;
            }

            // This local map hides the inherited `params` for the rest of the method.
            HashMap<String, Object> params = new HashMap<String, Object>();
            // AQuery sends a value stored under "%entity" as the raw request body instead of as
            // form fields.
            params.put("%entity", reqEntity);
            callback.method(AQuery.METHOD_POST);
            // `uiCallback(true)` runs the callback on the UI thread, where the failure toasts are
            // shown.
            callback.url(url).type(String.class).uiCallback(true).params(params);
            callback.async(AQUtility.getContext());

            return 2;
        }
        else {
            EdoLog.w(TAG, "Invalid request");
        }

        return 1;
    }
}
