/*
 * Asks the server to propose tasks from a Facebook stream and stores any that come back.
 * getProposedTasks builds a GET URL with the Facebook token, and the response handler runs off the
 * UI thread. It maps 304 to 0 and other non-200 codes to -1, and hands a 200 body's "genericList"
 * to TaskManager. Stored results are posted to the UI thread, but the 304 and error paths call
 * back directly on the response thread.
 */
package com.sytevia.op;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.task.TaskManager;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;

public final class EdoFacebookHelper {
	public static String TAG = "EdoFacebookHelper";

	public EdoFacebookHelper(EdoOpHelperCallback callBack) {
		mCallback = callBack;
	}

	public void getProposedTasks(String fbAccessToken) {
		String url = EdoEnvironment.getServerUrl();
		String subUrl = "/do_proposer/proposeDosForUser";
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("sourceStream", "facebook");
		params.put("accessToken", fbAccessToken);
        url = EdoUtilities.buildUrl(url, subUrl, params);

		callback.url(url).type(String.class).uiCallback(false);
		callback.async(AQUtility.getContext());
	}

	EdoAjaxCallback callback = new EdoAjaxCallback() {
		@Override
		public void callback(String url, String resultObject, AjaxStatus status) {
			int responseCode = status.getCode();
			int ret = 0;
			if (responseCode == 304) {
				//not modified
				mCallback.callback(0, ret, null, null);
				return;
			} else if (responseCode != 200) {
				ret = -1;
				mCallback.callback(0, ret, null, null);
				return;
			}

			try {
				// Bodies of 50 characters or fewer are not parsed and report 0, the same as a
				// reply with nothing to store.
				if (resultObject != null && resultObject.length() > 50) {
					JsonNode jsonObj = EdoUtilities.jsonMapper().readTree(resultObject);
					if (jsonObj.has("genericList")) {
						JsonNode genericListObj = jsonObj.get("genericList");
						// The caller receives storeTasks' own return value unchanged as the result
						// code.
						ret = TaskManager.getInstance().storeTasks(genericListObj);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A parse failure reports 0, not an error, so the caller cannot tell it apart from
				// an empty reply.
				ret = 0;
			}

			// deliver the result on the UI thread
			final int result = ret;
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
