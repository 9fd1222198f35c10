/*
 * Posts a comment on a Facebook object through the social service and reports the outcome to an
 * EdoOpHelperCallback. execute first checks the permissions needed for action 5715. If they are
 * missing, it asks PermissionManager to connect the first one and continues from permCallback.
 * executeInternal builds the request from the objectId and message entries of mParams plus the
 * stored Facebook token, then maps the HTTP status to a result code.
 */
package com.sytevia.op;

import android.support.v4.app.FragmentActivity;

import com.androidquery.AQuery;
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
import org.apache.http.entity.StringEntity;

public class EdoCommentFbObject {

    static final String TAG = "EdoCommentFbObject";

    HashMap<String, Object> mParams;
    private EdoOpHelperCallback mCallBack;
    private FragmentActivity mCtx;

    public EdoCommentFbObject(FragmentActivity ctx, HashMap<String, Object> params, EdoOpHelperCallback callBack) {
        mCtx = ctx;
        mParams = params;
        mCallBack = callBack;
    }

    public void execute() {
        List<String> actionIds = new ArrayList<String>();
        actionIds.add(String.valueOf(5715));

        if (Recipe.hasPermissionsForActions(actionIds)) {
            executeInternal();
        } else {
            PermissionManager pm = PermissionManager.getInstance();
            List<String> permissions = Recipe.permissionsForActions(actionIds);
            // Only the first required permission is requested; if the recipe lists none, the
            // comment is sent anyway.
            if (permissions != null && permissions.size() > 0) {
                String perm = permissions.get(0);

                pm.connect(perm, mCtx, permCallback);
            } else {
                executeInternal();
            }
        }
    }

    /**
     * Any non-zero permission result becomes -1 with no message.
     */
    EdoPermissionCallback permCallback = new EdoPermissionCallback() {
        @Override
        public void callback(int errorCode, HashMap<String, Object> map) {
            if (errorCode == 0) {
                executeInternal();
            } else {
                checkCallback(-1, null);
            }
        }
    };

    private void executeInternal() {
        Object fbObjId = mParams.get("objectId");
        String message = (String) mParams.get("message");
        String accessToken = UserManager.getInstance().getFbAccessToken();

        EdoLog.v(TAG, "Comment on FB, fbObjectId=" + fbObjId + " message=" + message);
        // All three values must be present; if one is missing the operation ends with -1 before
        // any network call.
        if (fbObjId == null || message == null || accessToken == null) {
            EdoLog.w(TAG, "Invalid request");
            checkCallback(-1, null);
            return;
        }

        String url = EdoEnvironment.getSocialUrl() + "/facebook/" + fbObjId + "/comments?access_token=" + accessToken;
        EdoAjaxCallback callback = new EdoAjaxCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                int statusCode = status.getCode();
                String message = status.getMessage();

                EdoLog.i(TAG, "" + statusCode + " " + message);

                // A 200 status gives 0. Statuses 400, 401 and 403 give -1 with the no-permission
                // text, and every other status gives -1 with the network-error text.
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

        StringEntity reqEntity = null;
        try {
            // The body is form-encoded; for example, the message "hi there" becomes
            // message=hi+there.
            reqEntity = new StringEntity("message=" + URLEncoder.encode(message, "UTF-8"), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        // The "%entity" key sends the StringEntity as the raw POST body rather than as a form
        // field.
        params.put("%entity", reqEntity);
        callback.method(AQuery.METHOD_POST);
        callback.url(url).type(String.class).uiCallback(true).params(params);
        callback.async(AQUtility.getContext());
    }

    /**
     * The first argument is always 0 and the last is always null; only the result and the message
     * vary.
     */
    private void checkCallback(int result, String message) {
        if (mCallBack != null) {
            mCallBack.callback(0, result, message, null);
        }
    }
}
