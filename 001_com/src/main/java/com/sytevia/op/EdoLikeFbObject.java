/*
 * Likes or unlikes a Facebook object through the social proxy URL, checking first that the user
 * has granted the permission the like action needs. When it is missing, execute asks
 * PermissionManager to connect only the first required permission, and permCallback goes on or
 * reports -1. executeInternal reads "objectId" and the optional Boolean "Unlike" from mParams. It
 * sends DELETE to unlike and POST to like, and turns the HTTP status into 0 or -1 plus an optional
 * user-facing message. Every outcome goes through checkCallback, which does nothing when no
 * callback was given.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EdoLikeFbObject {
	
	static final String TAG = "EdoLikeFbObject";
	private FragmentActivity mCtx;
	HashMap<String, Object> mParams;
	private EdoOpHelperCallback mCallBack;
	
	public EdoLikeFbObject(FragmentActivity ctx, HashMap<String, Object> params, EdoOpHelperCallback callBack) {
		mCtx = ctx;
		mParams = params;
		mCallBack = callBack;
	}
	
	/**
	 * Any non-zero permission result ends the request with -1 and no message.
	 */
	EdoPermissionCallback permCallback = new EdoPermissionCallback() {
		
		@Override
		public void callback(int result, HashMap<String, Object> extras) {
			if(result == 0)
				executeInternal();
			else
				checkCallback(-1, null, null);
		}
	};

	public void execute() {
		List<String> actionIds = new ArrayList<String>();
		// action id of the Facebook like action
		actionIds.add(String.valueOf(5714));
		if (Recipe.hasPermissionsForActions(actionIds)) {
			executeInternal();
		} else {
			PermissionManager pm = PermissionManager.getInstance();
			List<String> permissions = Recipe.permissionsForActions(actionIds);
			// A null or empty permission list is treated as nothing to grant, and the request goes
			// ahead.
			if (permissions != null && permissions.size() > 0) {
				String perm = permissions.get(0);
				pm.connect(perm, mCtx, permCallback);
			} else {
				executeInternal();
			}
		}
	}

	@SuppressWarnings("rawtypes")
	protected void executeInternal() {
		Object fbObjId = mParams.get("objectId");
		String accessToken = UserManager.getInstance().getFbAccessToken();
		boolean ul = false;
		Object unlike = mParams.get("Unlike");
		// When present, "Unlike" must be a Boolean or this cast throws.
		if (unlike != null)
			ul = (Boolean) unlike;
			
		EdoLog.v(TAG,"Post FB Like:" + fbObjId + " unlike?" + ul);
		if (fbObjId == null || accessToken == null) {
			// The token is masked in the log while the object id is logged as is.
			EdoLog.w(TAG, "Invalid request: fbObjectId=" + fbObjId + " accessToken="
					+ (accessToken == null ? "null" : "***"));
			checkCallback(-1, null, null);
			return;
		}

		String url = EdoEnvironment.getSocialUrl() + "/facebook/" + fbObjId + "/likes?access_token=" + accessToken;
		
		EdoAjaxCallback callback = new EdoAjaxCallback() {
			@Override
			public void callback(String url, String object,
					AjaxStatus status) {
				int statusCode = status.getCode();
				String msg = status.getMessage();
				EdoLog.i(TAG, statusCode + " " + msg);
				String resultStr = null;
				// A message is set only for failures: 400, 401 and 403 get the permission error
				// string and any other failure gets the network error string.
				if(statusCode != 200 || object == null)
				{
					if (statusCode == 403 || statusCode == 400 || statusCode == 401)// Forbidden
						resultStr = mCtx.getString(R.string.error_no_permission);
					else
						resultStr = mCtx.getString(R.string.network_error);
				}
				// A 200 with a null body still reports 0, but it carries the network error message
				// set above.
				if(statusCode == 200){
					checkCallback(0, resultStr, null);
				}else{
					checkCallback(-1, resultStr, null);
				}
			}
		};
		
		callback.method(ul ? AQuery.METHOD_DELETE : AQuery.METHOD_POST);
		
		// uiCallback(true) runs the response handler, and so checkCallback, on the UI thread.
		callback.url(url).type(String.class).uiCallback(true);
		callback.async(AQUtility.getContext());
	}

	private void checkCallback(int result,String resultStr, HashMap<String, Object> extras){
		if(mCallBack != null)
			mCallBack.callback(0, result, resultStr, extras);
	}
}
