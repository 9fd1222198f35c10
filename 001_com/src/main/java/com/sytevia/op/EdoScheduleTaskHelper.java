package com.sytevia.op;

import android.text.TextUtils;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoConstants;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import org.json.JSONObject;

import java.util.HashMap;

import org.apache.http.entity.StringEntity;

/**
 * Schedules a task's server actions (payload.enabledActionIds at payload.scheduledDate) with the
 * JSON-RPC method "scheduleMultipleActions"; the callback may be null.
 */
public final class EdoScheduleTaskHelper {
	static final String TAG = "EdoScheduleTask";

	private final Task mTask;
	private final EdoOpHelperCallback mCallback;

	public EdoScheduleTaskHelper(Task task, EdoOpHelperCallback callback) {
		mTask = task;
		mCallback = callback;
	}

	public void execute() {
		send(mTask, EdoConstants.API_METHOD_SCHEDULEACTIONS, true, mCallback);
	}

	/**
	 * Posts {id, jsonrpc, method, params:{accessToken, doId, taskId, streamId?, payload?}} to
	 * /execution/executeActions/&lt;method&gt;. Result 0 for a 200 reply without "error", -4 for a
	 * network error, -1 otherwise (the server's message as resultObject).
	 */
	static void send(Task task, final String method, boolean withPayload, final EdoOpHelperCallback callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("accessToken", UserManager.getInstance().getEdoAccessToken());
		params.put("doId", task.taskType);
		params.put("taskId", task.taskId);
		if (!TextUtils.isEmpty(task.streamId)) {
			params.put("streamId", task.streamId);
		}
		if (withPayload) {
			params.put("payload", task.payload);
		}
		HashMap<String, Object> request = new HashMap<String, Object>();
		request.put("id", 1);
		request.put("jsonrpc", "2.0");
		request.put("method", method);
		request.put("params", params);

		EdoAjaxCallback cb = new EdoAjaxCallback() {
			@Override
			public void callback(String url, String resultObject, AjaxStatus status) {
				int code = status.getCode();
				int result = -1;
				String message = null;
				if (code == -101 || code == -102 || code == -103) {
					result = -4;
				} else if (code == 200 && resultObject != null && resultObject.length() > 0) {
					try {
						JSONObject reply = new JSONObject(resultObject);
						if (reply.has("error")) {
							message = reply.optJSONObject("error").optString("message");
						} else {
							result = 0;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				EdoLog.d(TAG, method + " result=" + result + " " + (message == null ? "" : message));
				if (callback != null) {
					callback.callback(0, result, message, null);
				}
			}
		};
		try {
			HashMap<String, Object> ajaxParams = new HashMap<String, Object>();
			ajaxParams.put("%entity", new StringEntity(EdoUtilities.objToJsonString(request), "UTF-8"));
			cb.url(EdoEnvironment.getServerUrl() + "/execution/executeActions/" + method).type(String.class)
					.uiCallback(true).params(ajaxParams);
			cb.memCache(false).fileCache(false).expire(1000);
			cb.async(AQUtility.getContext());
		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) {
				callback.callback(0, -1, null, null);
			}
		}
	}
}
