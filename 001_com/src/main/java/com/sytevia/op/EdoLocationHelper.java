package com.sytevia.op;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoConstants;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

import org.apache.http.entity.StringEntity;

/**
 * Reports the device's position and time zone (UserManager.getGeoLocation) to the server.
 */
public final class EdoLocationHelper {
	static final String TAG = "Location";

	private final EdoOpHelperCallback mCallback;

	public EdoLocationHelper(EdoOpHelperCallback callback) {
		mCallback = callback;
	}

	/**
	 * Result: 0 reported, -2 no position known yet, -4 network error, -1 otherwise.
	 */
	public void execute() {
		HashMap<String, String> geo = UserManager.getInstance().getGeoLocation();
		if (geo == null || !geo.containsKey("latitude")) {
			mCallback.callback(0, -2, null, null);
			return;
		}
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("%entity", new StringEntity(EdoUtilities.objToJsonString(geo), "UTF-8"));
			callback.url(EdoEnvironment.getServerUrl() + EdoConstants.API_UPDATELOCATION).type(String.class)
					.uiCallback(true).params(params);
			callback.memCache(false).fileCache(false).expire(1000);
			callback.async(AQUtility.getContext());
		} catch (Exception e) {
			e.printStackTrace();
			mCallback.callback(0, -1, null, null);
		}
	}

	EdoAjaxCallback callback = new EdoAjaxCallback() {
		@Override
		public void callback(String url, String resultObject, AjaxStatus status) {
			int code = status.getCode();
			int result = -1;
			if (code == -101 || code == -102 || code == -103) {
				result = -4;
			} else if (code == 200) {
				result = 0;
			}
			EdoLog.d(TAG, "updateLocation " + code);
			mCallback.callback(0, result, null, null);
		}
	};
}
