/*
 * Sends a batch of calendar tasks to the service's detect endpoint and reports the HTTP outcome
 * through an EdoOpHelperCallback. execute refuses to start while the static isDoing flag is set,
 * then runs an AsyncTask. The payload is built in the background by composePayload and
 * getTasksString, and onPostExecute queues the request, whose response reaches
 * DetectCalendarAjaxCallback. isDoing is shared by every instance and is cleared as soon as the
 * request is queued, so it guards payload building but not the network round trip.
 */
package com.sytevia.op;

import android.os.AsyncTask;
import android.util.Log;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;

public final class EdoDetectCalendarHelper {
    public final String TAG = "Calendar";
    private EdoOpHelperCallback mCallback;
    /**
     * The flag is static, so one running detection blocks every instance; only execute,
     * onPreExecute and onPostExecute touch it, never doInBackground.
     */
    private static boolean isDoing = false;

    public EdoDetectCalendarHelper(EdoOpHelperCallback callBack) {
        mCallback = callBack;
    }

    public void execute(final List<Task> taskList) {

        if (isDoing) {
            EdoLog.w(TAG, "DetectCalendarData is on going.");
            // -2 means busy; the same code also reports a null payload below.
            mCallback.callback(0, -2,
                    null, null);
            return;
        }

        class DetectCalendarOperation extends AsyncTask<Void, Integer, String> {
            @Override
            protected void onPreExecute() {
                // onPreExecute runs inside op.execute(), so a second execute call made right after
                // this one already sees the flag.
                isDoing = true;
            }

            @Override
            protected String doInBackground(Void... params) {
                //convert tasks to the json payload
                String payloadString = composePayload(taskList);
                return payloadString;
            }

            @Override
            protected void onPostExecute(String payloadData) {
                String url = EdoEnvironment.getServiceUrl() + "/service/calendar";
                EdoLog.i(TAG, "DetectCalendar url = " + url);
                // A null payload means an empty or null task list, or a user who is not logged in;
                // the flag must still be cleared here.
                if (payloadData == null) {
                    mCallback.callback(0, -2, null, null);
                    isDoing = false;
                    return;
                }

                EdoLog.i(TAG, "payloadData: size = " + payloadData.length());

                StringEntity reqEntity;
                try {
                    reqEntity = new StringEntity(payloadData, org.apache.http.protocol.HTTP.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                    mCallback.callback(0, -1, null, null);
                    isDoing = false;
                    return;
                }

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("%entity", reqEntity);

                EdoAjaxCallback callback = new DetectCalendarAjaxCallback();
                // This helper sets uiCallback(false), unlike the comment helpers, so AQuery
                // delivers the response, and with it mCallback, off the UI thread.
                callback.url(url).type(String.class).uiCallback(false).params(params);
                callback.async(AQUtility.getContext());
                isDoing = false;
            }
        }

        DetectCalendarOperation op = new DetectCalendarOperation();
        op.execute();

    }

    private String getTasksString(List<Task> taskList) {
        List<HashMap<String, Object>> tdList = new ArrayList<HashMap<String, Object>>();
        // Each task becomes a map with title and taskId. eventId, notes, host and location become
        // empty strings when missing, and attendees is added only when present. task.payload must
        // not be null.
        for (Task task : taskList) {
            HashMap<String, Object> td = new HashMap<String, Object>();
            td.put("title", task.title);
            td.put("taskId", task.taskId);
            Object obj = task.payload.get("eventId");
            if (obj != null) {
                td.put("eventId", obj);
            }
            else {
                td.put("eventId", "");
            }

            obj = task.payload.get("notes");
            if (obj != null) {
                td.put("notes", obj);
            }
            else {
                td.put("notes", "");
            }

            obj = task.payload.get("host");
            if (obj != null) {
                td.put("host", obj);
            }
            else {
                td.put("host", "");
            }

            obj = task.payload.get("location");
            if (obj != null) {
                td.put("location", obj);
            }
            else {
                td.put("location", "");
            }

            obj = task.payload.get("attendees");
            if (obj != null) {
                td.put("attendees", obj);
            }

            tdList.add(td);
        }
        String tasksString = EdoUtilities.objToJsonString(tdList);

        return tasksString;
    }

    private String composePayload(List<Task> taskList) {
        String s = null;

        // Any of these conditions returns null, which onPostExecute reports as -2.
        if (taskList == null || taskList.size() == 0 || UserManager.getInstance().isLogined() == false) {
            return s;
        }

        UserManager userManager = UserManager.getInstance();

        String tasksString = getTasksString(taskList);
        int sequenceId = userManager.getSequenceId();

        // Builds the JSON-RPC 2.0 text by hand. For example, with sequence id 7 and a known
        // location it produces
        // {"method":"detect","id":1,"jsonrpc":"2.0","params":{"sequenceId":7,"taskStartLocationKeyLat":1.5,"taskStartLocationKeyLong":2.5,"tasks":[...]}}.
        StringBuilder sw = new StringBuilder();
        sw.append("{");
        sw.append("\"method\":\"detect\"");
        sw.append(",\"id\":1");
        sw.append(",\"jsonrpc\":\"2.0\"");
        sw.append(",\"params\":");
        sw.append("{");
        sw.append("\"sequenceId\":"+sequenceId);

        EdoLocationManager.EdoLocation loc = EdoLocationManager.getInstance().getEdoLoc();
        // Without a known location the two coordinate fields are left out, not sent as null.
        if (loc != null) {
            sw.append(",\"taskStartLocationKeyLat\":"+loc.latitude);
            sw.append(",\"taskStartLocationKeyLong\":"+loc.longitude);
        }
        sw.append(",\"tasks\":"+tasksString);
        sw.append("}");
        sw.append("}");

        s = sw.toString();

        return s;
    }


    public class DetectCalendarAjaxCallback extends EdoAjaxCallback {

        @Override
        public void callback(String url, String resultObject, AjaxStatus status) {
            String msg = status.getMessage();
            int resCode = status.getCode();

            Log.d(TAG, "DetectCalendar: " + resCode + " " + msg);

            int ret = -1;
            // A 200 status gives 0, the codes -101, -102 and -103 give -4, and anything else gives
            // -1; the response body is passed on in every case.
            if (resCode == HttpStatus.SC_OK) {
                ret = 0;

            } else {
                if(resCode== -101
                        ||resCode== -102
                        ||resCode==-103) {
                        ret = -4;
                }
            }

            mCallback.callback(0, ret, resultObject, null);
        }
    }
}
