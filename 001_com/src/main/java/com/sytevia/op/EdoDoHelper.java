/*
 * Runs the actions attached to a task and reports the outcome through EdoOpHelperCallback as a
 * numeric result code. Action ids are gathered from the task's recipe, the do settings and the
 * payload, deduplicated, and split by executor type into a queue of client actions and a list of
 * server action ids. executeNextAction runs the client actions one at a time, pausing whenever
 * PermissionManager must first grant a permission, then sends the server actions in one JSON-RPC
 * request whose response is handled by executeActionCallback. Client actions are given a
 * TaskDoHandler, whose message 6 resumes the queue and message 2 ends the run, while
 * handlerMessage and handlerActivityResult are entry points for other messages and activity
 * results. On success the task is marked scheduled or complete unless doNotTransitTaskState is
 * set.
 */
package com.sytevia.op;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.account.UserManager;
import com.sytevia.clientactions.EdoBaseAction;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.recipe.Action;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.ui30.ContactFastListActivity;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine.EdoWebdoEngine;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public final class EdoDoHelper {

    /**
     * Activity used to build client actions, ask for permissions and launch the contact picker;
     * permission paths check it for null and report -7 instead of asking.
     */
    FragmentActivity ctx;
    EdoOpHelperCallback mCallback;
    /**
     * Queue of client actions still to run; executeNextAction takes from index 0, so they run in
     * the deduplicated id order.
     */
    List<EdoBaseAction> clientActions;
    /**
     * Ids of server-side actions; requestPermissionsCallback also overwrites it with a single id
     * before asking for that action's permissions.
     */
    List<String> serverActionIds;
    /**
     * Snapshot of every client action built for the run, taken before the queue is drained; all of
     * them have run by the time the server responds, so executeActionCallback can revert them.
     */
    EdoBaseAction[] clientActionsBackup;

    Handler handler;
    Task task;
    IEdoDataService dataService;
    /**
     * Copied from task.dontCompleteAfterDoit; doItCallback moves it into doNotTransitTaskState for
     * that run.
     */
    boolean dontCompleteTask;
    /**
     * When true, transitTaskStateAfterAction leaves the task state alone, and a run with no server
     * actions reports -2 instead of 0.
     */
    boolean doNotTransitTaskState;
    /**
     * JSON object text that doItWithoutUI merges into the payload through mergeOptionsToPayload;
     * only the second constructor sets it.
     */
    private String doOptions;
    static final String TAG = EdoDoHelper.class.getSimpleName();

    private PermissionManager permManager;

    /**
     * Kept in a field alongside permManager until the single-permission answer arrives; the
     * callback then clears both.
     */
    private EdoPermissionCallback singlePermReqCb;

    /**
     * A null task is accepted here and leaves dontCompleteTask false, but every run path later
     * reads task fields.
     */
    public EdoDoHelper(FragmentActivity activity, final Task task, EdoOpHelperCallback callback) {
        ctx = activity;
        handler = new TaskDoHandler(activity, this);
        mCallback = callback;
        this.task = task;
        if(task != null){
        	dontCompleteTask = task.dontCompleteAfterDoit;
        }
        clientActions = new ArrayList<>();
        serverActionIds = new ArrayList<>();
        dataService =  EdoApplication.getDataService();
    }

    /**
     * Same setup as the first constructor, plus the doOptions string that doItWithoutUI merges
     * into the payload.
     */
    public EdoDoHelper(FragmentActivity activity, final Task task, String doOptions, EdoOpHelperCallback callback) {
        ctx = activity;
        handler = new TaskDoHandler(activity, this);
        mCallback = callback;
        this.task = task;
        if (task != null) {
            dontCompleteTask = task.dontCompleteAfterDoit;
        }
        clientActions = new ArrayList<>();
        serverActionIds = new ArrayList<>();
        dataService = EdoApplication.getDataService();
        this.doOptions = doOptions;
    }


    /**
     * Chooses executeServerActions over executeServerActionsDeprecated; set by prepareActions when
     * a server id is 50 or more and by inscreenDoItCallback for every server action, and nothing
     * in this class sets it back to false.
     */
    boolean useNewServerActionAPI;

    /**
     * Re-reads the task by id so the state check and the run use current stored data; for example,
     * state 3 with taskType 2083 passes on to doTask, while state 3 with any other type stops with
     * -6.
     */
    private void reloadAndDoTask() {
        task = dataService.getTaskById(task.taskId); //reload task from db
        if (task.state == 2 ||
                (task.state == 3 && task.taskType != 2083)) {
            // the task may not be done in its current state
            mCallback.callback(0, -6, null, null);
            return;
        }
        doTask();
    }

    /**
     * Builds the run's action lists: recipe ids come first, then do-settings ids, then payload
     * ids, so deduplication keeps the recipe's order for repeats.
     */
    private void prepareActions() {
        List<String> actionIds = new ArrayList<>();
        List<String> actionsInRecipe = task.recipe().actionIds;
        if (actionsInRecipe != null)
            actionIds.addAll(actionsInRecipe);

        //
        // add the actions enabled in the do settings
        //
        HashMap<String, Object> doSettings = dataService.getDoSettings(task.taskType, null);
        // getDoSettings returns a HashMap, so this test works as a null check.
        if (doSettings instanceof Map) {
            Object ids = ((Map) doSettings).get("enabledActionIds");
            if (ids instanceof List) {
                for (String id : (List<String>) ids) {
                    if (!TextUtils.isEmpty(id)) {
                        actionIds.add(id);
                    }
                }
            }
        }

        // Payload ids may be numbers or strings; toString turns both into text, e.g. Integer 7
        // becomes "7", so they match recipe ids during deduplication.
        List<Object> enabledActionIds = (List<Object>) task.payload.get("enabledActionIds");
        if(enabledActionIds != null){
            for(Object id : enabledActionIds){
                actionIds.add(id.toString());
            }

        }
        
        // Fresh lists so a repeated run does not carry actions over from an earlier one.
        clientActions = new ArrayList<>();
        serverActionIds = new ArrayList<>();

        List<String> actionIdList = removeDupActionIds(actionIds);
        
        for (String actionId : actionIdList) {
            Action action = RecipeManager.getInstance().actionForId(actionId);
            // Ids unknown to RecipeManager yield null and are dropped without notice.
            if (action != null && action.id != 63) { // action 63 is skipped
                if(action.executorType == 1){
                    EdoBaseAction ea = EdoBaseAction.getClientAction(ctx, handler, actionId, task);
                    if (ea != null) clientActions.add(ea);
                }else{
                    //action ids from 50 up use the new action route
                    if(Integer.parseInt(actionId) >= 50){
                        useNewServerActionAPI = true;
                    }
                    serverActionIds.add(actionId);
                }
            }
        }

        // Taken after all client actions are built and before any is removed from the queue.
        clientActionsBackup = clientActions.toArray(new EdoBaseAction[0]);
    }

    private void doTask() {
        prepareActions();
        executeNextAction();
    }

    /**
     * Handles the server reply for both server routes; the first callback argument is 0 for do
     * runs, while cancel replies use 13.
     */
    EdoAjaxCallback executeActionCallback = new EdoAjaxCallback() {
        @Override
        public void callback(String url, String object, AjaxStatus status) {
            String msg = status.getMessage();
            int resCode = status.getCode();
            int ret = -1;
            String errorMsg = "";
            if(resCode == HttpURLConnection.HTTP_OK){
                // An empty body or text that is not a JSON object leaves ret at -1 with an empty
                // message, and no client action is reverted on this path.
                if(object != null && object.length() > 0){
                    try {
                            JSONObject jobj = new JSONObject(object);
                            if(jobj.has("error")){
                                ret = -1;
                                errorMsg = jobj.optJSONObject("error").optString("message");
                            }else{
                                // The task state changes before mCallback runs, so the caller
                                // already sees the scheduled or completed task.
                                transitTaskStateAfterAction();
                                ret = 0;
                            }
                    } catch (Exception ex) {

                    }
                }

            }else{
                // Codes -101 to -103 become -4 and leave the client actions in place; any other
                // non-OK status reverts every client action in the backup and reports -1.
                if(resCode == -101
                        || resCode == -102
                        || resCode == -103) {
                    ret = -4;
                }else{
                    //revert all the client operation if failed
                    ret = -1;
                    for(EdoBaseAction action : clientActionsBackup){
                        action.revert();
                    }
                }
            }

            mCallback.callback(0, ret, errorMsg, null);
        }
    };

    /**
     * Reply handler for cancelTask; unlike executeActionCallback it neither changes task state nor
     * reverts anything, and any non-200 status simply reports -1 with result type 13.
     */
    EdoAjaxCallback cancelTaskCallback = new EdoAjaxCallback() {
        @Override
        public void callback(String url, String object, AjaxStatus status) {
            String msg = status.getMessage();
            int resCode = status.getCode();
            int ret = -1;
            String errorMsg = "";
            if (resCode == 200) {
                if (object != null && object.length() > 0) {
                    try {
                        JSONObject jobj = new JSONObject(object);
                        if (jobj.has("error")) {
                            ret = -1;
                            errorMsg = jobj.optJSONObject("error").optString("message");
                        } else {
                            ret = 0;
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            mCallback.callback(13, ret, errorMsg, null);
        }
    };

    /**
     * Sends one JSON-RPC "scheduleAction" request; the server action ids are not in the body,
     * which carries the task type as doId, the task id, the access token, the whole payload and
     * the stream id when present.
     */
    private void executeServerActions() {
        String methodName = "scheduleAction";
        String method = methodName;
        HashMap<String, Object> action = new HashMap<>();
        String id = "1";
        action.put("id", id);
        action.put("jsonrpc", "2.0");
        action.put("method", method);

        HashMap<String, Object> paramsObj = new HashMap<>();
        paramsObj.put("doId", task.taskType);
        paramsObj.put("taskId", task.taskId);
        paramsObj.put("accessToken", UserManager.getInstance().getEdoAccessToken());
        paramsObj.put("payload", task.payload);
        if (!TextUtils.isEmpty(task.streamId)) {
            paramsObj.put("streamId", task.streamId);
        }

        action.put("params", paramsObj);

        try {
            String executionData = EdoUtilities.objToJsonString(action);
            HashMap<String, Object> params = new HashMap<>();
            String url = EdoEnvironment.getServerUrl() + "/execution/executeActions/scheduleAction";//the scheduleAction route
            StringEntity reqEntity = new StringEntity(executionData, "UTF-8");
            // The "%entity" key makes AQuery send the StringEntity as the raw POST body instead of
            // form fields.
            params.put("%entity", reqEntity);
            executeActionCallback.url(url).type(String.class).params(params)
                    .async(AQUtility.getContext());
        } catch (Exception ex) {
            ex.printStackTrace();
            // A serialisation failure is reported at once as -1, without any revert of client
            // actions.
            mCallback.callback(0, -1, null, null);
        }
    }


    /**
     * Older route: each server action becomes its own JSON-RPC entry with the action's method name
     * and parameters, and all entries go in one "actions" batch.
     */
    private void executeServerActionsDeprecated() {
        HashMap<String, String> urlParams = new HashMap<String, String>();
        urlParams.put("userName", UserManager.getInstance().getEdoAccessToken());

        ArrayList<HashMap<String, Object>> actions = new ArrayList<HashMap<String, Object>>();
        for (String id : serverActionIds) {
            Action action = RecipeManager.getInstance().actionForId(id);
            if (action != null) {
                try {

                    String method = action.methodName;
                    // Parameter values come from the payload or from stored service tokens; see
                    // buildParams.
                    HashMap<String, String> paramObj = buildParams(action.parameters);


                    HashMap<String, Object> actionObj = new HashMap<String, Object>();
                    actionObj.put("id", id);
                    actionObj.put("jsonrpc", "2.0");
                    actionObj.put("method", method);
                    actionObj.put("params", paramObj);

                    actions.add(actionObj);

                } catch (Exception ex) {
                    // An action whose parameters cannot be built is logged and left out of the
                    // batch, and the rest are still sent.
                    EdoLog.d(TAG, "JSON parse error when building action", ex);
                }
            }
        }

        try {
            HashMap<String, Object> params = new HashMap<String, Object>();

            HashMap<String, Object> executionObj = new HashMap<String, Object>();
            // Unlike the new route, doId here is the task id rather than the task type.
            executionObj.put("doId", task.getTaskId());
            executionObj.put("actions", actions);


            String executionData = EdoUtilities.objToJsonString(executionObj);

            StringEntity reqEntity = new StringEntity(executionData, "UTF-8");
            params.put("%entity", reqEntity);

            String url = EdoEnvironment.getServerUrl() + "/execution/executeActions";
            executeActionCallback.url(url).type(String.class).params(params)
                    .async(AQUtility.getContext());
        } catch (Exception e1) {
            mCallback.callback(0, -1, null, null);
            e1.printStackTrace();
        }
    }

    /**
     * Cancel current running task
     */
    public void cancelTask() {
        // Builds a JSON-RPC "unscheduleAction" call for the current task; the result reaches
        // mCallback through cancelTaskCallback with result type 13.
        HashMap<String, Object> params = new HashMap<>();
        String apiUrl = EdoEnvironment.getServerUrl() ;
        params.put("taskId", task.taskId);
        params.put("doId", task.taskType);
        params.put("accessToken", UserManager.getInstance().getEdoAccessToken());
        if (!TextUtils.isEmpty(task.streamId)) {
            params.put("streamId", task.streamId);
        }
        // The payload's "taskAction" value, when present, is sent as actionId.
        if (task.payload.containsKey("taskAction")) {
            params.put("actionId", task.payload.get("taskAction"));
        }

        HashMap<String, Object> body = new HashMap<>();
        body.put("id", 1);
        body.put("jsonrpc", "2.0");
        body.put("method", "unscheduleAction");
        body.put("params", params);
        // Same route as scheduling; only the method field in the body tells the server to
        // unschedule.
        String url = apiUrl + "/execution/executeActions/scheduleAction";
        try {
            String executionData = EdoUtilities.objToJsonString(body);
            HashMap<String, Object> paramsObj = new HashMap<>();
            StringEntity reqEntity = new StringEntity(executionData, "UTF-8");
            paramsObj.put("%entity", reqEntity);
            cancelTaskCallback.url(url).type(String.class).params(paramsObj)
                    .async(AQUtility.getContext());
        } catch (Exception ex) {
            ex.printStackTrace();
            mCallback.callback(13, -1, null, null);
        }

    }

    /**
     * Advances the run by one step: with client actions queued it runs the first, otherwise it
     * sends the server actions, or finishes the run when there are none.
     */
    private void executeNextAction() {
        if (clientActions.size() == 0) {
            if (serverActionIds.size() > 0) {
                // Server actions are checked for permission as a group; if any is missing, the
                // missing ones are requested and the run resumes through the permission callback.
                if(Recipe.hasPermissionsForActions(serverActionIds)){
                    if (useNewServerActionAPI) {
                        executeServerActions();
                    }else{
                        executeServerActionsDeprecated();
                    }
                } else {
                    if (ctx == null) {
                        mCallback.callback(0, -7, null, null);
                        return;
                    }
                    ArrayList<String> perms = Recipe.permissionsForActions(serverActionIds);
                    if(perms != null && perms.size() > 0){
                        requestPermissions(perms);
                    }
                }
            } else {
                // With no server actions the run ends here, so transitTaskStateAfterAction is the
                // only state change.
                transitTaskStateAfterAction();
                mCallback.callback(0, doNotTransitTaskState ? -2 : 0, null, null);
            }
        } else {
            // The first action is only peeked at here, so it stays queued while its permission is
            // asked for and the same action is retried once executeNextAction runs again.
            EdoBaseAction action = clientActions.get(0);
            List<String> tempActions = new ArrayList<>();
            tempActions.add(action.getActionId());

            ArrayList<String> permsArray = Recipe.permissionsForActions(tempActions);
            if (permsArray != null && permsArray.size() > 0) {
                if (ctx == null) {
                    mCallback.callback(0, -7, null, null);
                    return;
                }
                if(!Recipe.hasPermissionsForActions(tempActions)){
                    requestPermissions(permsArray);
                    return;
                }

            }
            // Removed before execute; the next step starts only when something calls
            // executeNextAction again, such as message 6 on TaskDoHandler or
            // handlerActivityResult.
            EdoBaseAction ea = clientActions.remove(0);
            if (ea != null) ea.execute();
        }
    }

    /**
     * Permission check asked for by message 10: replaces serverActionIds with the one action code
     * and answers the web page for elementId, either directly or after a permission request.
     */
    private void requestPermissionsCallback(final int actionCode, final String elementId) {
        serverActionIds = new ArrayList<>();
        serverActionIds.add(String.valueOf(actionCode));
        ArrayList<String> perms = Recipe.permissionsForActions(serverActionIds);
        if (perms != null && perms.size() > 0) {
            requestPermissions(perms, elementId);
        } else {
            // With nothing to ask for, the answer is the quoted string "true", whereas the
            // permission callbacks pass an unquoted true or false.
            EdoWebdoEngine.getInstance().sendJavascript("EDO.webdo.data.actionPermissionCallback('"
                    + elementId + "',\"true\");");
        }
    }


    private void requestPermissions(ArrayList<String> perms) {
        requestPermissions(perms, null);
    }

    /**
     * One permission goes through a single connect call, more than one through the list form; an
     * empty list asks for nothing and calls back nothing.
     */
    private void requestPermissions(ArrayList<String> perms, final String elementId) {
        if (perms.size() == 1) {
            //Single request
            permManager = PermissionManager.getInstance();

            singlePermReqCb = new EdoPermissionCallback() {
                @Override
                public void callback(int result, HashMap<String, Object> extra) {
                    // Only result 0 counts as granted; with an elementId the outcome goes to the
                    // web page, otherwise a grant resumes the run and a refusal reports -2.
                    boolean success = (result == 0);
                    if (elementId != null) {
                        EdoWebdoEngine.getInstance().sendJavascript("EDO.webdo.data.actionPermissionCallback('"
                                + elementId + "'," + success + ");");
                    } else {
                        if (success) {
                            executeNextAction();
                        } else {
                            mCallback.callback(0, -2, null, null);
                        }
                    }
                    permManager = null;
                    singlePermReqCb = null;
                }
            };

            permManager.connect(perms.get(0), ctx, singlePermReqCb);
        } else if (perms.size() > 1) {
            PermissionManager.getInstance().connect(perms, ctx, new EdoPermissionCallback() {
                @Override
                public void callback(int result, HashMap<String, Object> extra) {
                    // The answer's result code is not used; success is judged by re-checking
                    // serverActionIds after the request.
                    boolean success = Recipe.hasPermissionsForActions(serverActionIds);
                    if (elementId != null) {
                        EdoWebdoEngine.getInstance().sendJavascript("EDO.webdo.data.actionPermissionCallback('"
                                + elementId + "'," + success + ");");
                    } else {
                        if (success) {
                            executeNextAction();
                        } else {
                            mCallback.callback(0, -2, null, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Maps each parameter name to a value: names ending in "AccessToken" or "TokenSecret", both 11
     * characters long, take the stored token for the prefix service, e.g. "fbAccessToken" gives
     * service "fb", renamed "Facebook", and its access token; other names take the payload value
     * as text.
     */
    private HashMap<String, String> buildParams(ArrayList<String> params) {
        HashMap<String, String> paramObj = new HashMap<String, String>();
        if (params != null) {
            for (String param : params) {

                String value = "";
                String service = null;
                boolean isAccessToken = false;
                if (param.endsWith("AccessToken")) {
                    service = param.substring(0, param.length() - 11);
                    isAccessToken = true;
                } else if (param.endsWith("TokenSecret")) {
                    service = param.substring(0, param.length() - 11);
                } else {
                    value = task.payload.get(param).toString();
                }
                if (service != null) {
                    if (service.equals("fb")) service = "Facebook";
                    if (isAccessToken) {
                        value = PermissionManager.getInstance().accessToken(service);
                    } else {
                        value = PermissionManager.getInstance().tokenSecret(service);
                    }
                }
                paramObj.put(param, value);

            }
        }
        return paramObj;
    }

    // escape a value for use inside a single-quoted javascript string
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Request 51 resumes the run or reports -1, request 101 returns the contact picker's choice to
     * the web page, 5713 is ignored, and any other request code resumes the run.
     */
    public void handlerActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 51) {
            if(resultCode == Activity.RESULT_OK){
                executeNextAction();
            }else{
                mCallback.callback(0, -1, null, null);
            }

        } else if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                String callbackParam;
                int mode = data.getIntExtra("mode", 0);
                // Mode 0 sends the phone and name, mode 1 the email and name, and any other mode
                // sends "phone,email" joined in the first argument.
                if (mode == 0) {
                    callbackParam = String.format("EDO.webdo.ui.didPickContact('%s','%s');",
                            escapeJs(data.getStringExtra("phone")),
                            escapeJs(data.getStringExtra("name")));
                } else if (mode == 1) {
                    callbackParam = String.format("EDO.webdo.ui.didPickContact('%s','%s');",
                            escapeJs(data.getStringExtra("email")),
                            escapeJs(data.getStringExtra("name")));
                } else {
                    callbackParam = String.format("EDO.webdo.ui.didPickContact('%s,%s','%s');",
                            escapeJs(data.getStringExtra("phone")),
                            escapeJs(data.getStringExtra("email")),
                            escapeJs(data.getStringExtra("name")));
                }
                EdoWebdoEngine.getInstance().sendJavascript(callbackParam);
            }else{
                // A cancelled picker also gets a reply, so the page is told the pick ended.
                EdoWebdoEngine.getInstance().sendJavascript("EDO.webdo.ui.cancelPickContact();");
            }
        } else if (requestCode != 5713) {
            executeNextAction();
        }
    }

    /**
     * Runs messages posted through other paths: 4 starts a full run, 5 an in-screen run, 10 a
     * permission check, 8 the contact picker and 12 toggles the title.
     */
    public void handlerMessage(Message msg) {
        switch (msg.what) {
            case 4:
                doItCallback();
                break;
            case 10:
                requestPermissionsCallback(msg.arg1, (String) msg.obj);
                break;
            case 8:
                Intent fastViewIntent = new Intent(ctx, ContactFastListActivity.class);
                fastViewIntent.putExtra("mode", msg.arg1);
                ctx.startActivityForResult(fastViewIntent, 101);
                break;
            case 5:
                inscreenDoItCallback((String) msg.obj);
                break;
            case 12:
                int commonTitleOrSubTitle = msg.arg1;

                // Message 12 hides the task detail title when arg1 is 1 and shows it for any other
                // value.
                View commonTitle = ctx.findViewById(R.id.activity_task_detail_title);
                if (commonTitleOrSubTitle == 1) {
                    commonTitle.setVisibility(View.GONE);
                } else {
                    commonTitle.setVisibility(View.VISIBLE);
                }
                break;
        }
    }


    //-------------------------------------methods helper for performing actions - (4)doIt or (5)inscreenDoIt------------------------------------

    private void doItCallback() {
        // The task's dontCompleteAfterDoit setting decides, through doNotTransitTaskState, whether
        // this run changes the task state.
        doNotTransitTaskState = dontCompleteTask;
        reloadAndDoTask();
    }

    /**
     * Runs only the payload's in-screen actions with values from jsonData; doNotTransitTaskState
     * is forced true, so success never completes or schedules the task here.
     */
    private void inscreenDoItCallback(String jsonData) {
        task = dataService.getTaskById(task.taskId);
        doNotTransitTaskState=true;
        clientActions = new ArrayList<>();
        serverActionIds = new ArrayList<>();
        String inScreenActionIdsString = (String)task.payload.get("inScreenActionIds");
        // With no in-screen ids the method returns without calling mCallback.
        if(TextUtils.isEmpty(inScreenActionIdsString))return;
        
        ArrayList<Object> actionIds = null;
        try{
        	actionIds = EdoUtilities.jsonMapper().readValue(inScreenActionIdsString, new TypeReference<ArrayList<Object>>() {});
        }catch (Exception e){
        }
        
        // If the text does not parse as a non-empty JSON array, it is split on commas instead.
        if(actionIds == null || actionIds.size()==0){
        	actionIds = new ArrayList<Object>();
        	Collections.addAll(actionIds, inScreenActionIdsString.split(","));
        }
        
        HashMap<String, Object> valueMap = null;

        // The parsed values are handed to each client action; they stay null when jsonData is
        // absent or not a JSON object.
        if (jsonData != null) {
            try {
                valueMap = EdoUtilities.jsonMapper().readValue(jsonData, new TypeReference<HashMap<String, Object>>() {
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Unlike prepareActions, ids are not deduplicated, action 63 is not skipped, and every
        // server action selects the new route.
        for (Object object : actionIds) {
            String id = object.toString();
            Action action = RecipeManager.getInstance().actionForId(id);
            if (action != null) {
                if (action.executorType == 1) {
                    EdoBaseAction ea = EdoBaseAction.getClientAction(ctx, handler, id, task, valueMap);
                    if (ea != null) clientActions.add(ea);
                } else {
                    useNewServerActionAPI = true;
                    serverActionIds.add(id);
                }
            }
        }
        clientActionsBackup = clientActions.toArray(new EdoBaseAction[0]);
        executeNextAction();
    }

    /**
     * Runs the task directly without the reload and state check that doItCallback performs; the
     * payload is built and merged with doOptions, and the task is accepted before the actions are
     * prepared.
     */
    public void doItWithoutUI() {
        doNotTransitTaskState = false;
        task.buildPayloadParams();
        mergeOptionsToPayload(task.payload, doOptions);

        task.accept();

        doTask();

    }

    //merge doOption into actionIds of payload
    public static HashMap<String, Object> mergeOptionsToPayload(HashMap<String, Object> payload, String doOptions) {
        // Copies the top-level keys of the doOptions JSON into the payload and appends its
        // "actionIds" to "enabledActionIds" without repeats; e.g. options {"actionIds":[7],"x":1}
        // on a payload with enabledActionIds [3] add x=1 and give enabledActionIds [3,7].
        if (doOptions == null) return payload;
        if (payload == null) payload = new HashMap<>();

        HashMap<String,Object> valueMap;
        ObjectMapper jsonMapper = EdoUtilities.jsonMapper();
        JsonNode jsonNode;
        try {
            jsonNode = jsonMapper.readTree(doOptions);

            valueMap = jsonMapper.convertValue(jsonNode, new TypeReference<HashMap<String, Object>>() {
            });

            if(valueMap == null)
                return payload;
        }catch (Exception ex){
            ex.printStackTrace();
            return payload;
        }

        // Kept aside and removed so the raw list is not copied into the payload as an "actionIds"
        // key.
        Object actionIds = valueMap.get("actionIds");
        Object actionIds2;
        if(actionIds != null) {
            valueMap.remove("actionIds");
        }

        payload.putAll(valueMap);

        if(actionIds != null) {
            List<Object> enabledActionIds;
            ArrayList<Object> newEnabledActionIds;
            try {
                // The list is re-read from its toString text; for numbers such as [7] that text is
                // valid JSON and parses back to the same list.
                jsonNode = jsonMapper.readTree(actionIds.toString());
                actionIds2 = jsonMapper.convertValue(jsonNode, new TypeReference<ArrayList<Object>>() {
                });
                enabledActionIds = null;
            }catch (Exception e){
                e.printStackTrace();
                return payload;
            }

            try {
                Object actObj = payload.get("enabledActionIds");
                if (actObj != null) {
                    jsonNode = jsonMapper.readTree(actObj.toString());
                    enabledActionIds = jsonMapper.convertValue(jsonNode, new TypeReference<ArrayList<Object>>() {
                    });
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // A missing or unreadable existing list starts from empty, so only the option ids
            // remain.
            if(enabledActionIds == null) enabledActionIds = new ArrayList<>();
            enabledActionIds.addAll((List<Object>)actionIds2);

            newEnabledActionIds = removeDupActionId((ArrayList<Object>)enabledActionIds);
            if(newEnabledActionIds != null) payload.put("enabledActionIds", newEnabledActionIds);

        }
        
        return payload;
    }

    /**
     * Keeps the first occurrence of each element in order using equals, so Integer 7 and "7" both
     * stay; a null list gives null.
     */
    public static ArrayList<Object> removeDupActionId(ArrayList<Object> list){
        ArrayList<Object> newActionIdList = null;
        if(list == null)return null;
        newActionIdList = new ArrayList<>();

        for(Object obj : list){
            if(!newActionIdList.contains(obj)){
                newActionIdList.add(obj);
            }

        }

        return newActionIdList;
    }

    /**
     * String form of removeDupActionId, e.g. ["3","5","3"] gives ["3","5"].
     */
    public static List<String> removeDupActionIds(List<String> list){
        List<String> newActionIdList = null;
        if(list == null)return null;
        newActionIdList = new ArrayList<>();

        for(String obj : list){
            if(!newActionIdList.contains(obj)){
                newActionIdList.add(obj);
            }

        }

        return newActionIdList;
    }



    /**
     * Marks the task scheduled when its payload has a "scheduledDate", otherwise complete, and
     * does nothing while doNotTransitTaskState is true.
     */
    private void transitTaskStateAfterAction() {
        if (!doNotTransitTaskState) {
            if (task.payload.get("scheduledDate") != null) {
                dataService.taskScheduled(task);
            } else {
                dataService.taskComplete(task);
            }
        }
    }


    public interface EdoDoCallback {
        void callback(int result);
    }


    /**
     * Handler given to client actions; it turns their messages into calls on the helper: 6 runs
     * the next action, 2 ends the run, 16 rejects the task and 8 opens the contact picker.
     */
    static class TaskDoHandler extends Handler {

        Activity ctx;
        EdoDoHelper doHelper;

        public TaskDoHandler(Activity context, EdoDoHelper helper) {
            ctx = context;
            doHelper = helper;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6:
                    doHelper.executeNextAction();
                    break;
                case 2:
                    // Example: arg1 0 marks the task scheduled or complete, even when
                    // doNotTransitTaskState is set, and reports 0 with a null message; arg1 5 with
                    // arg2 3 reports -8 with message "3".
                    int result = msg.arg1;
                    if (result == 0) {
                        // task is done, mark the task as scheduled or completed
                        Task task = doHelper.task;
                        if (task.payload.get("scheduledDate") != null) {
                            doHelper.dataService.taskScheduled(task);
                        } else {
                            doHelper.dataService.taskComplete(task);
                        }

                    } else if (msg.arg2 == 3) {
                        result = -8;
                    }
                    doHelper.mCallback.callback(0, result, msg.arg2 == 0 ? null : msg.arg2 + "", null);
                    break;
                case 16:
                    //reject the task
                    doHelper.dataService.taskReject(doHelper.task, true);
                    break;
                case 8:
                    Intent intent = new Intent(ctx, ContactFastListActivity.class);
                    intent.putExtra("mode", msg.arg1);
                    // Request code 101 is the one handlerActivityResult treats as a contact pick.
                    ctx.startActivityForResult(intent, 101);
                    break;
            }
        }
    }

}
