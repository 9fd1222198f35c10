/*
 * Sends a like, or an unlike, for one media object to the social proxy, first obtaining the
 * permission tied to a fixed action id when it is not already held. execute either calls
 * executeInternal directly or asks PermissionManager for the first required permission and resumes
 * through permCallback. executeInternal reads the object id and the optional unlike flag from
 * mParams, builds the request URL with the stored access token and fires an asynchronous POST or
 * DELETE. Every outcome reaches the caller through checkCallback as 0 for success or -1 with an
 * optional message.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EdoLikeInstagramObj {
	
	static final String TAG = "EdoLikeFbObject";
	/**
	 * Holds the caller's request; executeInternal reads "objectId" and, when present, "Unlike",
	 * which must be a Boolean or the cast there throws.
	 */
	HashMap<String, Object> mParams;
	private FragmentActivity mCtx;
	private EdoOpHelperCallback mCallBack;

	public EdoLikeInstagramObj(FragmentActivity ctx,HashMap<String, Object> params, EdoOpHelperCallback callBack){
		this.mCtx = ctx;
		mParams = params;
		mCallBack = callBack;
	}

	public void execute() {
		
	    List<String> actionIds = new ArrayList<String>();
	    actionIds.add(String.valueOf(5738));
	    
	    // When every permission for the action is already granted, the request goes out without
	    // touching PermissionManager.
	    if (Recipe.hasPermissionsForActions(actionIds))
	        executeInternal();
	    else {
	        //1. Get permission(s)
	        PermissionManager pm = PermissionManager.getInstance();
	        List<String> permissions = Recipe.permissionsForActions(actionIds);
	        if (permissions != null && permissions.size() > 0) {
	                // Only the first listed permission is requested; once it is granted,
	                // permCallback runs executeInternal without checking the others again.
	                String perm = permissions.get(0);
	                pm.connect(perm, mCtx, permCallback);
	        } else {
	            executeInternal();
	        }
	    }
	}

	EdoPermissionCallback permCallback = new EdoPermissionCallback(){
	    @Override
	    public void callback(int result, HashMap<String, Object> extras) {
	        // 0 means the permission was granted; any other result reports -1 with no message.
	        if (result==0)
	            executeInternal();
	        else
	            checkCallback(-1, null);
	    }
	};

    protected void executeInternal() {

        
        Object objId = mParams.get("objectId");
        String accessToken = UserManager.getInstance().getAccessToken(36, null);
        
        boolean ul=false;
        Object unlike = mParams.get("Unlike");
        if (null != unlike)
            ul = (Boolean) unlike;
        
        EdoLog.v(TAG, "Post Instagram Like:" + objId + " unlike?" + ul);
        
        // A missing object id or token fails at once without any network call; the log masks the
        // token rather than printing it.
        if (objId==null || accessToken == null) {
            EdoLog.w(TAG, "Invalid request: ObjectId=" + objId + " accessToken=" + (accessToken == null ? "null" : "<hidden>"));
            checkCallback(-1, null);
            return;
        }
        
        // The token travels as a query parameter and the id is inserted with its toString form.
        String url = EdoEnvironment.getSocialUrl() + "/instagram/v1/media/"+objId+"/likes?access_token="+accessToken;
        
        EdoAjaxCallback callback = new EdoAjaxCallback(){
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                int statusCode = status.getCode();
                String message = status.getMessage();
                
                EdoLog.i(TAG,statusCode+" "+message);
                
                // Only exactly 200 counts as success; 400, 401 and 403 get the permission message,
                // and every other code, including other 2xx codes, gets the network error message.
                if (statusCode == 200){
                    checkCallback(0, null);
                }
                else {
                    if (statusCode==403 ||statusCode==400||statusCode==401){
                        checkCallback(-1, mCtx.getString(R.string.error_no_permission));
                    }else
                        checkCallback(-1, mCtx.getString(R.string.network_error));
                }
            }
        };
        // 2 = DELETE (unlike), 1 = POST (like)
        if (ul)
            callback.method(2);
        else
            callback.method(1);
        
        // The body is read as a String and uiCallback(true) delivers the callback on the UI
        // thread.
        callback.url(url).type(String.class).uiCallback(true).async(AQUtility.getContext());
    }

	
	/**
	 * Always passes request code 0 and null extras; with no caller callback the result is dropped.
	 */
	private void checkCallback(int result, String msg) {
		if (mCallBack != null)
			mCallBack.callback(0, result, msg, null);
	}
}
