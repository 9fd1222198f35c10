/*
 * Posts a comment on an Instagram media item through the social service and reports the outcome to
 * an EdoOpHelperCallback. As in the Facebook comment helper, execute checks the permissions for
 * action 5739 and may go through PermissionManager before executeInternal runs. Here the
 * permission codes -4 and -6 are passed on as they are instead of becoming -1. The message travels
 * in the URL query rather than in a request body.
 */
package com.sytevia.op;

import android.support.v4.app.FragmentActivity;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.R;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.recipe.Recipe;
import com.sytevia.utils.EdoLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpStatus;

public class EdoCommentInstagramObj {
    static final String TAG = "EdoCommentInstagramObj";

    HashMap<String, Object> mParams;
    private EdoOpHelperCallback mCallBack;
    private FragmentActivity mCtx;

    public EdoCommentInstagramObj(FragmentActivity ctx, HashMap<String, Object> params, EdoOpHelperCallback callBack) {
        mCtx = ctx;
        mParams = params;
        mCallBack = callBack;
    }

    public void execute() {
        List<String> actionIds = new ArrayList<String>();
        actionIds.add(String.valueOf(5739));
        if (Recipe.hasPermissionsForActions(actionIds)) {
            executeInternal();
        } else {
            PermissionManager pm = PermissionManager.getInstance();
            List<String> permissions = Recipe.permissionsForActions(actionIds);
            // Only the first missing permission is requested; an empty or null list sends the
            // comment directly.
            if (permissions != null && permissions.size() > 0) {
                String perm = permissions.get(0);
                pm.connect(perm, mCtx, permCallback);
            } else {
                executeInternal();
            }
        }
    }

    EdoPermissionCallback permCallback = new EdoPermissionCallback() {
        @Override
        public void callback(int errorCode, HashMap<String, Object> map) {
            if (errorCode == 0) {
                executeInternal();
            } else if(errorCode== -4 || errorCode==-6)
            {
                // these permission results are passed through unchanged
                checkCallback(errorCode, null);

            }else {
                checkCallback(-1, null);
            }
        }
    };

    private void executeInternal() {
        Object objId = mParams.get("objectId");
        String message = (String) mParams.get("message");
        // The token comes from getAccessToken(36, null), and a null token stops the request in the
        // check below.
        String accessToken = UserManager.getInstance().getAccessToken(36, null);

        EdoLog.v(TAG, "Comment on Instagram, objectId=" + objId + " message=" + message);
        // A missing object id, message or token ends the operation with -1 and makes no network
        // call.
        if (objId == null || message == null || accessToken == null) {
            EdoLog.w(TAG, "Invalid request");
            checkCallback(-1, null);
            return;
        }

        String url = EdoEnvironment.getSocialUrl() + "/instagram/v1/media/" + objId + "/comments?access_token=" + accessToken;
        try {
            // The text is URL-encoded into the query; for example, "hi there" becomes
            // &text=hi+there. If encoding throws, the request goes out without a text parameter.
            url += "&text=" + URLEncoder.encode(message, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        EdoAjaxCallback callback = new EdoAjaxCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                int statusCode = status.getCode();
                String message = status.getMessage();

                EdoLog.i(TAG, "CommentInstagramObject: " + statusCode + " " + message);

                // A 200 status gives 0. Statuses 400, 401 and 403 give -1 with the no-permission
                // text, and anything else gives -1 with the network-error text.
                if (statusCode == HttpStatus.SC_OK) {
                    checkCallback(0, null);
                } else if (statusCode == HttpStatus.SC_FORBIDDEN ||
                        statusCode == HttpStatus.SC_BAD_REQUEST ||
                        statusCode == HttpStatus.SC_UNAUTHORIZED)
                {
                    checkCallback(-1, AQUtility.getContext().getString(R.string.error_no_permission));
                }
                else {
                    checkCallback(-1, AQUtility.getContext().getString(R.string.network_error));
                }
            }
        };

        // No method or params are set here, unlike the Facebook helper, which sets POST and a body
        // entity.
        callback.url(url).type(String.class).uiCallback(true);
        callback.async(AQUtility.getContext());
    }

    /**
     * The first argument is always 0 and the last is always null, so only the result and the
     * message reach the caller.
     */
    private void checkCallback(int result, String message) {
        if (mCallBack != null) {
            mCallBack.callback(0, result, message, null);
        }
    }
}
