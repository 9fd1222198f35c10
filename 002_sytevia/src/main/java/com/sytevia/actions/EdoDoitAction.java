/*
 * Sends a doit request for the current task to the data service and reports the outcome
 * asynchronously. executeInternal builds a JSON request with the task id, the task type and, when
 * options were picked, a JSON string of the picks, action ids and parameters. The callback turns
 * the reply into an MSG_ACT_DOIT_BACK message on mHandler.
 */
package com.sytevia.actions;

import android.os.Message;
import android.util.Log;

import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.services.IEdoServiceCallback;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;

public class EdoDoitAction extends EdoBaseAction {
	public static final String TAG = "EdoDoitAction";
	@Override
	public int executeInternal() {
		int retval = ACTION_RESULT_FAILED;
		if(mDataService != null) {
			HashMap<String, String> reqDataMap = new HashMap<String, String>();
			reqDataMap.put("request", "doit");
			String taskId = mTask.get("taskId");
			if(taskId != null) {
				reqDataMap.put("taskId", taskId);
			}

			String taskType = mTask.get("taskType");
			if (taskType != null) {
				reqDataMap.put("taskType", taskType);
			}

			// Options are attached only when at least one pick was recorded; parameters alone,
			// without picks, are not sent.
			if (mActionData != null) {
				HashMap<String, String> optsResult = mActionData.optsResult;
				if (optsResult != null && optsResult.size() > 0) {
					HashMap<String, Object> optionsResult = new HashMap<String, Object>();
					optionsResult.putAll(optsResult);
					
					if(mActionData.actionIds != null && mActionData.actionIds.size() > 0) {
						optionsResult.put("actionIds", mActionData.actionIds);
					}
					
					if(mActionData.parameters != null && mActionData.parameters.size() > 0) {
						optionsResult.putAll(mActionData.parameters);
					}
					
					String options = null;
					try {
						// The options map is serialized to a string first, so the outer request
						// carries it as a quoted JSON string, not a nested object; if this step
						// fails the request still goes out without options.
						options = EdoUtilities.jsonMapper().writeValueAsString(optionsResult);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if(options != null) {
						reqDataMap.put("options", options);
					}
				}
			}
			
			String data = null;
			try {
				data = EdoUtilities.jsonMapper().writeValueAsString(reqDataMap);
			} catch (JsonProcessingException e) {
				e.printStackTrace();
				return retval;
			}
			mDataService.get("test/json", data, getCallback);
			// The real result arrives later through getCallback.
			retval = ACTION_RESULT_PENDING;
		}
		else {
			EdoDialogHelper.toast("Service not ready");
			EdoLog.w(TAG, "Service not ready");
		}
		
		return retval;
	}
	
	IEdoServiceCallback getCallback = new IEdoServiceCallback(){

		@Override
		public void callback(int req, int result, String message, Object data) {
			Log.d(TAG, "GET callback result=" + result + " message=" + message
					+ " data=" + data);
			// Success needs both result 0 and a message ending in OK; e.g. result 0 with message
			// "FAIL" still reports -1.
			int finalResult = -1;
			if (result == 0) {
				if (message != null && message.endsWith("OK")) {
					finalResult = 0;
				}
			}

			Message msg = Message.obtain();
			msg.what = MSG_ACT_DOIT_BACK;
			msg.arg1 = finalResult;
			msg.obj = data;
			mHandler.sendMessage(msg);
		}

	};
}
