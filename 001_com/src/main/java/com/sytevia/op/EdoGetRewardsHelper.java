package com.sytevia.op;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserRewards;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoConstants;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

/**
 * Downloads the user's reward transactions changed since the rewards' own stale time and hands
 * them to UserRewards.
 */
public final class EdoGetRewardsHelper {
	public static String TAG = "UserRewards";

	public EdoGetRewardsHelper(EdoOpHelperCallback callBack) {
		mCallback = callBack;
	}

	public void getDataFromServer() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("staleTime", String.valueOf(UserRewards.getInstance().getUpdateTime()));
		String url = EdoUtilities.buildUrl(EdoEnvironment.getServerUrl(), EdoConstants.API_GET_USERREWARDS, params);

		callback.url(url).type(String.class).uiCallback(false);
		callback.async(AQUtility.getContext());
	}

	/**
	 * Result: 0 when the reply was stored, -4 for a network error, -1 otherwise.
	 */
	EdoAjaxCallback callback = new EdoAjaxCallback() {
		@Override
		public void callback(String url, String resultObject, AjaxStatus status) {
			int resultCode = -1;
			int responseCode = status.getCode();
			EdoLog.i(TAG, "Get rewards: " + responseCode + " " + status.getMessage());
			if (responseCode == -101 || responseCode == -102 || responseCode == -103) {
				resultCode = -4;
			} else if (responseCode == 200 && UserRewards.getInstance().updateRewards(resultObject)) {
				resultCode = 0;
			}

			// deliver the result on the UI thread
			final int result = resultCode;
			AQUtility.post(new Runnable() {

				@Override
				public void run() {
					mCallback.callback(0, result, null, null);
				}
			});
		}
	};

	private EdoOpHelperCallback mCallback = null;
}
