package com.sytevia.op;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoConstants;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

/**
 * Fetches the remote configuration at most once every CONFIG_INTERVAL seconds while a saved
 * configuration exists, the same way EdoGetRecipesHelper fetches the Do definitions.
 */
public final class EdoGetConfigurationHelper {
	public static String TAG = "EdoConfig";

	public EdoGetConfigurationHelper(EdoOpHelperCallback callBack) {
		mCallback = callBack;
	}

	/**
	 * Kept in seconds and static, so the interval is shared by all instances; cleared with the
	 * prefs.
	 */
	public static long lastGetConfig = 0;
	public static final int CONFIG_INTERVAL = 1800; // 30 minutes

	/**
	 * Always true when no configuration is saved. Otherwise the last fetch time is loaded from prefs
	 * once, and an update is due when more than CONFIG_INTERVAL seconds have passed.
	 */
	private boolean needUpdate() {
		boolean ret = true;
		if (EdoUtilities.isConfigExist()) {
			if (lastGetConfig == 0) {
				String lastGet = EdoUtilities.getPref(EdoConstants.PRE_KEY_LAST_GET_CONFIG);
				if (lastGet != null) {
					long last = 1;
					try {
						last = Long.parseLong(lastGet);
					} catch (Exception e) {
						e.printStackTrace();
					}
					lastGetConfig = last;
				}
			}
			long currTime = System.currentTimeMillis() / 1000;
			if (currTime - lastGetConfig <= CONFIG_INTERVAL) {
				ret = false;
			}
		}
		return ret;
	}

	public void getDataFromServer() {
		if (!needUpdate()) {
			// The callback is still posted, so callers always get an asynchronous reply.
			AQUtility.post(new Runnable() {

				@Override
				public void run() {
					mCallback.callback(0, 0, null, null);
				}
			});
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("osType", "android");
			String staleTime = EdoUtilities.getPref(EdoConstants.PRE_KEY_LAST_GET_CONFIG);
			if (staleTime == null) {
				staleTime = "";
			}
			params.put("staleTime", staleTime);
			String url = EdoUtilities.buildUrl(EdoEnvironment.getServerUrl(), EdoConstants.API_GET_EDOCONFIG, params);

			callback.url(url).type(String.class).uiCallback(false);
			callback.async(AQUtility.getContext());
		}
	}

	EdoAjaxCallback callback = new EdoAjaxCallback() {
		@Override
		public void callback(String url, String resultObject, AjaxStatus status) {
			int resultCode = -1;
			int responseCode = status.getCode();
			EdoLog.i(TAG, "Get configuration: " + responseCode + " " + status.getMessage());
			if (responseCode == -101 || responseCode == -102 || responseCode == -103) {
				resultCode = -4;
			} else if (responseCode == 200) {
				EdoConfig config = EdoConfig.getInstance();
				if (config.syncEdoConfig(resultObject) && config.persistConfig()) {
					resultCode = 0;
				}
			}

			// The time is saved only on success, so a failed fetch is retried on the next call.
			if (resultCode == 0) {
				lastGetConfig = System.currentTimeMillis() / 1000;
				EdoUtilities.setPref(EdoConstants.PRE_KEY_LAST_GET_CONFIG, String.valueOf(lastGetConfig));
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
