/*
 * Sends a "viewit" request carrying the task's id and type to the data service as a JSON string,
 * then hands the reply to the UI as a handler message with what 203. executeInternal returns 2
 * when the request has been passed to the service and the outcome arrives later through
 * getCallback. It returns 1 when serialization fails or no service is available.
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

public class EdoViewitAction extends EdoBaseAction {
    
    static final public String TAG="EdoViewitAction";
    
    IEdoServiceCallback getCallback = new IEdoServiceCallback(){
        @Override
        public void callback(int req, int resultCode, String message, Object data) {
            Log.d(TAG,"ViewitCallback result="+resultCode+" message="+message+" data="+data);
            int ret = -1;
            // The reply counts as success (arg1 0) only when resultCode is 0 and message ends with
            // "OK"; for example, message "VIEWIT OK" gives 0, while null or "FAILED" gives -1.
            if (resultCode == 0 && message != null) {
                if (message.endsWith("OK")) {
                    ret = 0;
                }
            }
            
            // The callback can run off the UI thread, so the result goes through mHandler rather
            // than touching views directly.
            Message uiMessage = Message.obtain();
            uiMessage.what = 203;
            uiMessage.arg1 = ret; // command response
            uiMessage.obj = data;
            mHandler.sendMessage(uiMessage);
            return;
        }};
    
    @Override
    public int executeInternal() {
        int rc = 1;
        // send request
        if (mDataService != null) {
            HashMap<String, String> reqDataMap = new HashMap<String, String>();
            // request command
            reqDataMap.put("request", "viewit");
            Object reqObj = mTask.get("taskId");
            // Missing task fields are left out of the map, so they do not appear in the JSON at
            // all rather than being sent as null.
            if (reqObj != null) {
                reqDataMap.put("taskId", reqObj.toString());
            }
            reqObj = mTask.get("taskType");
            if (reqObj != null) {
                reqDataMap.put("taskType", reqObj.toString());
            }
            
            String jsonQuery;
            try {
                // HashMap fixes no key order, so the order of keys in the JSON string is not
                // guaranteed.
                jsonQuery = EdoUtilities.jsonMapper().writeValueAsString(reqDataMap);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                return rc;
            }
            
            // send request
            String pathString = "test/json";
            mDataService.get(pathString, jsonQuery, getCallback);
            // 2 marks a pending result that completes when getCallback posts message 203.
            rc = 2;
        } else {
            String msg = "Service not ready";
            EdoDialogHelper.toast(msg);
            EdoLog.w(TAG, msg);
        }
        return rc;
    }
}
