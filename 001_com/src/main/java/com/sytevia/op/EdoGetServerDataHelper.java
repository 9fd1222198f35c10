/*
 * Pulls user and task changes since the last sync from the persistence endpoint and stores them.
 * The request carries the "staleTime-102" preference, and the response handler runs off the UI
 * thread. It syncs a "user" object through UserManager and hands "genericList" to
 * TaskManager.storeTasks. It advances the stored staleTime only when task storage succeeds. The
 * final code (0, -1 or -4) is always posted to the UI thread.
 */
package com.sytevia.op;

import android.util.Log;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.task.TaskManager;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;

public final class EdoGetServerDataHelper {
	public static String TAG = "EdoServerData";

	public EdoGetServerDataHelper(EdoOpHelperCallback callBack) {
		mCallback = callBack;
	}

	public void getDataFromServer() {
		String url = EdoEnvironment.getServerUrl();
		String subUrl = "/persistence/getData";
		HashMap<String, String> params = new HashMap<String, String>();
		
		// An empty staleTime is sent when no sync has been recorded, which reads as a request for
		// everything.
		String staleTime = EdoUtilities.getPref("staleTime-102");
		if (staleTime == null) {
			staleTime = "";
		}

		params.put("staleTime", staleTime);
        url = EdoUtilities.buildUrl(url, subUrl, params);

		callback.url(url).type(String.class).uiCallback(false);
		callback.async(AQUtility.getContext());
	}

	EdoAjaxCallback callback = new EdoAjaxCallback() {
		@Override
		public void callback(String url, String resultObject, AjaxStatus status) {
			String message = status.getMessage();
			int responseCode = status.getCode();
			int ret = 0;
			if (responseCode == -101 || responseCode == -102 || responseCode == -103) {
				ret = -4;
			} else if (responseCode == 304) {
				//not modified
				ret = 0;
			} else if (responseCode != 200) {
				ret = -1;
				if (responseCode == 401) // access token is invalid
					EdoUtilities.setPref("upgradeToken", "1");
			} else {
				boolean bDoResult = false;
				try {
					if (resultObject != null && resultObject.length() > 50) {
						JsonNode jsonObj = EdoUtilities.jsonMapper().readTree(resultObject);
						if (jsonObj.has("user")) {
							Log.i(TAG, "Sync user data from server");
							JsonNode userObj = (JsonNode) jsonObj.get("user");
							if (UserManager.getInstance().syncUser(userObj)) {
								// persistUser is still called, but since bDoResult is false here
								// the user branch alone never sets it true; only a "genericList"
								// with storeTasks ≥ 0 allows the staleTime to advance.
								bDoResult = UserManager.getInstance().persistUser() && bDoResult;
							}
						}
						if (jsonObj.has("genericList")) {
							JsonNode genericListObj = jsonObj.get("genericList");
							// A negative storeTasks result becomes the reported code; a 200 reply
							// without "genericList" reports 0 but does not move staleTime.
							ret = TaskManager.getInstance().storeTasks(genericListObj);
							if (ret < 0) {
								bDoResult = false;
							} else {
								bDoResult = true;
							}
						}

						if (bDoResult) {
							boolean isSetStaleTime = false;
							if (jsonObj.has("staleTime")) {
								// The server's staleTime is preferred; when it is absent or
								// converts to 0, the local time in seconds is stored instead.
								long staleLong = EdoUtilities.stringToDateLong(jsonObj.get("staleTime").asText());
								if (staleLong != 0) {
									isSetStaleTime = true;
									EdoUtilities.setPref("staleTime-102", String.valueOf(staleLong));
								}
							} 
							
							if (!isSetStaleTime) {
								EdoUtilities.setPref("staleTime-102", String.valueOf(System.currentTimeMillis() / 1000));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any parse or storage exception reports -1 and leaves staleTime unchanged, so
					// the next call asks for the same range again.
					ret = -1;
				}
			}

			int result = ret;

			// deliver the result on the UI thread
			final int retCode = result;
			AQUtility.post(new Runnable() {

				@Override
				public void run() {
					mCallback.callback(0, retCode, null, null);
				}
			});
		}
	};

	private EdoOpHelperCallback mCallback = null;
}
