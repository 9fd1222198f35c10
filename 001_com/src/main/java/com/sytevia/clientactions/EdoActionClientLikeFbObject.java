/*
 * Likes or unlikes a social object by sending POST or DELETE to its likes URL, with the current
 * user's access token. Once the request is started asynchronously it returns 2. A missing object
 * id or token returns 1. Failed responses are reported with a toast: a no-permission message for
 * 403 and a network error otherwise.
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

public class EdoActionClientLikeFbObject extends EdoBaseAction {
    static final String TAG = "EdoActionClientLikeFbObject";
    @Override
    protected int executeInternal() {
        int ret = 1;

        Object fbObjId = params.get("fbObjectId");
        String accessToken = UserManager.getInstance().getFbAccessToken();
        boolean ul = false;
        Object unlike = params.get("fbUnlike");
        // `fbUnlike` must hold a `Boolean` when present; without it the action likes.
        if(unlike != null){
          ul = (Boolean)  unlike;
        }

        EdoLog.v(TAG, "Post FB Like:" + fbObjId + " unlike?" + ul);
        if (fbObjId != null && accessToken != null) {
            String url = EdoEnvironment.getSocialUrl() + "/facebook/" + fbObjId + "/likes?access_token=" + accessToken;
            EdoAjaxCallback callback = new EdoAjaxCallback() {
                @Override
                public void callback(String url, String object, AjaxStatus status) {
                    int statusCode = status.getCode();
                    String message = status.getMessage();
                    EdoLog.i(TAG, statusCode + " " + message);
                    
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

            // The same URL is used for both operations: DELETE removes the like and POST adds it.
            callback.method(ul ? AQuery.METHOD_DELETE : AQuery.METHOD_POST);
            callback.url(url).type(String.class).uiCallback(true);
            callback.async(AQUtility.getContext());

            ret = 2;
        }
        else {
            EdoLog.w(TAG, "Invalid request: fbObjectId=" + fbObjId + " hasAccessToken=" + (accessToken != null));
        }


        return ret;
    }
}
