/*
 * Asks the data service to launch by sending a JSON request whose only entry is request=launch,
 * and relays the reply to mHandler as MSG_ACT_LAUNCH_BACK.
 */
package com.sytevia.actions;

import android.os.Message;
import android.util.Log;

import com.sytevia.services.IEdoServiceCallback;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;

public class EdoLaunchAppAction extends EdoBaseAction{
	public static final String TAG = "EdoLaunchAppAction";
	
	@Override
	protected int executeInternal() {
		int retval = ACTION_RESULT_FAILED;
		if(mDataService != null)
		{
			HashMap<String, String> reqDataMap = new HashMap<String, String>();
			reqDataMap.put("request", "launch");
			String data = null;
			try {
				data = EdoUtilities.jsonMapper().writeValueAsString(reqDataMap);
			} catch (JsonProcessingException e) {
				e.printStackTrace();
				return retval;
			}
			// Returns PENDING once the request is handed off; a missing service yields FAILED with
			// only a log entry, while the doit action also shows a toast.
			mDataService.get("test/json", data, getCallback);
			retval = ACTION_RESULT_PENDING;
		}
		else {
			EdoLog.e(TAG, "Service not ready");
		}
		return retval;
	}
	
	IEdoServiceCallback getCallback = new IEdoServiceCallback(){

		@Override
		public void callback(int req, int result, String message, Object data) {
			Log.d(TAG, "GET callback result=" + result + " message=" + message
					+ " data=" + data);
			// arg1 becomes 0 only for result 0 with a message ending in OK, otherwise -1; the raw
			// reply data travels in obj.
			int finalResult = -1;
			if (result == 0) {
				if (message != null && message.endsWith("OK")) {
					finalResult = 0;
				}
			}

			Message msg = Message.obtain();
			msg.what = MSG_ACT_LAUNCH_BACK;
			msg.arg1 = finalResult;
			msg.obj = data;
			mHandler.sendMessage(msg);
		}

	};
}
