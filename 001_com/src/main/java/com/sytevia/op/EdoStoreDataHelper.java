package com.sytevia.op;

import android.os.AsyncTask;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoConstants;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.task.Task;
import com.sytevia.task.TaskManager;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.StringEntity;

/**
 * Sends the user (with the preferences changed since the last store) and the tasks changed since
 * the last store to the server in one request. The last store time is kept in pref
 * "lastStoreActiviy" and advanced only after a 200.
 */
public final class EdoStoreDataHelper {
	public static String TAG = "EdoServerData";

	public EdoStoreDataHelper(EdoOpHelperCallback callBack) {
		mCallback = callBack;
	}

	/**
	 * Result: 0 stored, -2 nobody logged in, -4 network error, -6 the token was refused (pref
	 * "upgradeToken" is set as getData does), -1 any other failure.
	 */
	public void execute() {
		if (!UserManager.getInstance().isLogined()) {
			deliver(-2);
			return;
		}

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// One second is taken off so that changes made in the same second as this snapshot
				// go again with the next store.
				storeTime = System.currentTimeMillis() / 1000 - 1;
				long lastStore = 0;
				String lastStoreStr = EdoUtilities.getPref(EdoConstants.PRE_KEY_LAST_STORE_DATA);
				if (lastStoreStr != null) {
					try {
						lastStore = Long.parseLong(lastStoreStr);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				List<Task> tasks = EdoSmartTaskDAL.getInstance().getTasksUpdatedSince(lastStore);
				StringBuilder sb = new StringBuilder();
				sb.append("{\"").append(EdoConstants.SRVDATA_USER).append("\":");
				sb.append(UserManager.getInstance().getUserWithPrefAsString(lastStore));
				sb.append(",\"").append(EdoConstants.SRVDATA_GENERICLIST).append("\":");
				sb.append(TaskManager.tasksToJson(tasks));
				sb.append(",\"deviceId\":\"").append(EdoUtilities.getDeviceId()).append("\"}");
				EdoLog.d(TAG, "storeData: " + tasks.size() + " task(s) changed since " + lastStore);
				return sb.toString();
			}

			@Override
			protected void onPostExecute(String body) {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("%entity", new StringEntity(body, "UTF-8"));
					callback.url(EdoEnvironment.getServerUrl() + EdoConstants.API_STORE_DATA).type(String.class)
							.uiCallback(false).params(params);
					callback.memCache(false).fileCache(false).expire(1000);
					callback.async(AQUtility.getContext());
				} catch (Exception e) {
					e.printStackTrace();
					deliver(-1);
				}
			}
		}.execute();
	}

	EdoAjaxCallback callback = new EdoAjaxCallback() {
		@Override
		public void callback(String url, String resultObject, AjaxStatus status) {
			int responseCode = status.getCode();
			int result;
			EdoLog.i(TAG, "Store data: " + responseCode + " " + status.getMessage());
			if (responseCode == -101 || responseCode == -102 || responseCode == -103) {
				result = -4;
			} else if (responseCode == 200) {
				EdoUtilities.setPref(EdoConstants.PRE_KEY_LAST_STORE_DATA, String.valueOf(storeTime));
				result = 0;
			} else if (responseCode == 401) {
				EdoUtilities.setPref("upgradeToken", "1");
				result = -6;
			} else {
				result = -1;
			}
			deliver(result);
		}
	};

	private void deliver(final int result) {
		// deliver the result on the UI thread
		AQUtility.post(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {
					mCallback.callback(0, result, null, null);
				}
			}
		});
	}

	private long storeTime;
	private EdoOpHelperCallback mCallback = null;
}
