package com.sytevia.op;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.EdoCompletedSum;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoConstants;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.dal.EdoCompletedSumDAL;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the completed-task statistics ({"stats":[{taskType,title,completedCount,timeSaved}]})
 * and replaces the local totals with them.
 */
public final class EdoGetCompletedSumHelper {
	public static String TAG = "EdoServerData";

	public EdoGetCompletedSumHelper(EdoOpHelperCallback callBack) {
		mCallback = callBack;
	}

	public void getDataFromServer() {
		callback.url(EdoEnvironment.getServerUrl() + EdoConstants.API_GET_COMPLETEDSUM).type(String.class).uiCallback(false);
		callback.async(AQUtility.getContext());
	}

	/**
	 * Result: 0 when the totals were replaced, -4 for a network error, -1 otherwise.
	 */
	EdoAjaxCallback callback = new EdoAjaxCallback() {
		@Override
		public void callback(String url, String resultObject, AjaxStatus status) {
			int resultCode = -1;
			int responseCode = status.getCode();
			EdoLog.i(TAG, "Get completed stats: " + responseCode + " " + status.getMessage());
			if (responseCode == -101 || responseCode == -102 || responseCode == -103) {
				resultCode = -4;
			} else if (responseCode == 200) {
				try {
					JsonNode stats = EdoUtilities.jsonMapper().readTree(resultObject).get("stats");
					if (stats != null && stats.isArray()) {
						List<EdoCompletedSum> sums = new ArrayList<EdoCompletedSum>();
						for (JsonNode s : stats) {
							EdoCompletedSum sum = new EdoCompletedSum();
							sum.taskType = s.path("taskType").asInt();
							sum.title = s.path("title").asText(null);
							sum.completedCount = s.path("completedCount").asInt();
							sum.timeSaved = s.path("timeSaved").asInt();
							sums.add(sum);
						}
						new EdoCompletedSumDAL().replaceAll(sums);
						resultCode = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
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
