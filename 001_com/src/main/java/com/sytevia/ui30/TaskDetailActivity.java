/*
 * Shows one task inside a shared web view. onCreate checks the login state and the intent extras,
 * then passes this activity to the data-service request. callback receives the service object,
 * looks up the task (or the first weather-type task), turns away missing, deleted or expired tasks
 * and adjusts the payload for some task types. It then builds the do-helper and waits for the web
 * view to be ready, after which bindTask sends the escaped task data, recipe markup and user to a
 * JavaScript render call. Results from the do-helper and the web engine come back as Messages to
 * TaskDetailHandler, which shows progress, shows toasts, cancels, opens the premium page or hands
 * the message to the do-helper.
 */
package com.sytevia.ui30;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.calendar.EdoCalendarHelper;
import com.sytevia.common.EdoAQuery;
import com.sytevia.contact.EdoContactAddHelper;
import com.sytevia.contact.EdoContactDuplicateHelper;
import com.sytevia.customcontrols.CommonTaskDetailTitle;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.op.EdoDirectionsHelper;
import com.sytevia.op.EdoDoHelper;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.recipe.Recipe;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoAppHelper;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.utils.QuickActionsHelper;
import com.sytevia.webengine.EdoWebViewClient;
import com.sytevia.webengine.EdoWebdoEngine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Both Web Task and Native Task use this class
 */
public class TaskDetailActivity extends BaseActivity implements IEdoDataCallback, View.OnClickListener {
    public static final String TAG = TaskDetailActivity.class.getSimpleName();
    /**
     * Request code for the premium page, which handler message 15 opens with
     * startActivityForResult. onActivityResult drops this code when doHelper already exists.
     */
    private static final int ACTIVITY_ID_PREMIUM = 10002;
    static final int DEL_ID = 101;
    /**
     * Volatile because the polling thread in onActivityResult keeps reading it until callback
     * assigns it, and it must see that write.
     */
    volatile EdoDoHelper doHelper;
    /**
     * Set from the elementId entry of a premium-page request in handler message 15.
     */
    String elementId;
    ViewGroup webViewContainer;
    CommonTaskDetailTitle commonTitle;
    IEdoDataService dataService;
    Task task;
    /**
     * Escaped JSON of the map built in bindTask, ready to sit inside a single-quoted JavaScript
     * string.
     */
    String taskDataStr;
    int tryCount;
    EdoDialogFragment progressDialog;
    TaskDetailHandler handler;
    EdoAQuery aquery;
    String taskId;
    /**
     * Read from the extras. The value 500 means no task id is required, and callback resolves the
     * task as the first task of type 2011.
     */
    int taskType;
    /**
     * When true, finishMySelf reopens SmartTaskActivity before finishing.
     */
    boolean backToSmartList;
    /**
     * Set to true when message 5 is forwarded to doHelper and to false for any other forwarded
     * code. While it is true, message 2 only dismisses the progress dialog.
     */
    boolean isInScreenDo;
    /**
     * Version code returned by attachWebview. Saving and detaching on exit happen only while the
     * engine still reports this same version.
     */
    int webviewVersionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * If the user is not logged in or the app has not started, only reLogin runs and none of the
     * views or fields are set up. The extras bundle must be present.
     */
    void init() {
        if (EdoUtilities.isLogined() && EdoApplication.STARTED) {

            aquery = new EdoAQuery(this);
            backToSmartList = getIntent().getExtras().getBoolean("backToSmartList");
            taskId = getIntent().getExtras().getString("TASK_ID");
            taskType = getIntent().getExtras().getInt("TASK_TYPE");
            // An empty task id is accepted only for type 500, which has no id of its own.
            if (TextUtils.isEmpty(taskId) && 500 != taskType) {
                EdoLog.e(TAG, "task id is empty");
                finishMySelf();
            } else {
                handler = new TaskDetailHandler(this);
                setContentView(R.layout.activity_task_detail);
                webViewContainer = (ViewGroup) findViewById(R.id.activity_task_detail_content);
                commonTitle = (CommonTaskDetailTitle) findViewById(R.id.activity_task_detail_title);
                commonTitle.setOnClickListener(this);

                // Created here but shown later, by handler message 1 or by cancelTask.
                progressDialog = EdoDialogFragment.loading(null, null);
                // Passes this activity as the receiver of the data service, which is handled in
                // callback.
                EdoApplication.getDataService(this);
                // Records the task being viewed. finishMySelf clears it again.
                EdoApplication.setTaskIdOnView(taskId);
            }
        }
        else
        {
            EdoAppHelper.reLogin(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After attachWebview the first child of the container is the shared WebView. After a
        // one-second delay it is told it is visible and redrawn.
        final View view = webViewContainer.getChildAt(0);
        if (view instanceof WebView) {
            AQUtility.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.dispatchWindowVisibilityChanged(View.VISIBLE);
                    view.invalidate();
                }
            }, 1000);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A result can arrive before callback has built doHelper. A background thread checks every
        // 20 ms until it exists, then posts the call to the main thread. On this path every
        // request code is forwarded, including the premium one.
        if (doHelper == null) {
            EdoLog.w(TAG, "onActivityResult doHelper is null");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    do {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (doHelper == null);
                    AQUtility.post(new Runnable() {
                        @Override
                        public void run() {
                            doHelper.handlerActivityResult(requestCode, resultCode, data);
                        }
                    });
                }
            }).start();
        } else if (requestCode != ACTIVITY_ID_PREMIUM) {
            doHelper.handlerActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(final View v) {
        int viewId = v.getId();
        if (viewId == R.id.common_task_detail_back_btn) {
            // Tell the web page to save, then detach and clear the shared engine, but only if this
            // activity's attached version is still the engine's current one.
            if (webviewVersionCode == EdoWebdoEngine.getVersionCode()) {
                EdoWebdoEngine.getInstance().sendJavascript("EDO.webdo.data.save();");
                EdoWebdoEngine.getInstance().detachWebview(webViewContainer);
                EdoWebdoEngine.getInstance().clear();
            }
            finishMySelf();
        } else if (viewId == R.id.common_task_detail_delete_btn) {
            // Disabled so repeated taps cannot open more dialogs. Both the confirm and the cancel
            // paths enable it again.
            v.setEnabled(false);
            EdoDialogHelper.confirm(TaskDetailActivity.this, R.string.are_you_sure_to_delete_this_task,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            // If the reject fails, a failure dialog is shown, and confirming it
                            // still finishes the activity.
                            boolean result = dataService.taskReject(task, true);
                            if (result) {
                                EdoDialogHelper.toast(R.string.done);
                                finishMySelf();
                            } else {
                                EdoDialogHelper.confirm(TaskDetailActivity.this, R.string.fail,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                finishMySelf();
                                            }
                                        }, null);
                            }
                            v.setEnabled(true);
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            v.setEnabled(true);
                        }
                    });
        } else if (viewId == R.id.common_task_detail_share_btn) {
            QuickActionsHelper.share(this, task, null);
        } else if (viewId == R.id.common_task_detail_info_btn) {
            Intent intent = new Intent(this, TaskInfoActivity.class);
            intent.putExtra("TASK_ID", taskId);
            // Uses the loaded task's own type rather than the taskType field, which may be 500 for
            // the weather entry.
            intent.putExtra("TASK_TYPE", task.taskType);
            startActivity(intent);
        } else if (viewId == R.id.common_task_detail_archieve_btn) {
            // The result of taskComplete2 is not checked: the done toast and finish follow in
            // every case.
            EdoDialogFragment dialog = EdoDialogFragment.confirm("Move this card to the History view?", null, android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dataService.taskComplete2(task);
                    EdoDialogHelper.toast(R.string.done);
                    finishMySelf();
                }
            }, null);
            dialog.show(getSupportFragmentManager(), "alert");
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses the loading dialog only when it is currently visible.
        if (progressDialog != null && progressDialog.isVisible()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A hidden title bar is treated as full-screen photo viewing. In that case back shows the
        // title again and tells the page to leave full screen instead of closing.
        if (commonTitle.getVisibility() == View.VISIBLE) {
            if (webviewVersionCode == EdoWebdoEngine.getVersionCode()) {
                EdoWebdoEngine.getInstance().sendJavascript("EDO.webdo.data.save();");
                EdoWebdoEngine.getInstance().detachWebview(webViewContainer);
                EdoWebdoEngine.getInstance().clear();
            }
            finishMySelf();
        } else {
            commonTitle.setVisibility(View.VISIBLE);
            EdoWebdoEngine.getInstance().sendJavascript("EDO.webdo.ui.photoViewerExitFullScreen();");
        }
    }

    /**
     * Reached through handler message 13. It builds a separate do-helper only for the cancel. The
     * cancel counts as a success only if the helper reports 0 and taskUndoIt also succeeds. Either
     * outcome is sent as message 7, where arg1 0 finishes with a toast and -1 shows an alert.
     */
    private void cancelTask() {
        EdoDialogHelper.confirm(TaskDetailActivity.this,
                R.string.are_you_sure_to_cancel_this_task,
                R.string.yes_cancel_it,
                R.string.no_keep_it,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        progressDialog.show(getSupportFragmentManager(), "loading");

                        new EdoDoHelper(TaskDetailActivity.this, task,
                                new EdoOpHelperCallback() {
                                    @Override
                                    public void callback(int req, int result,
                                                          String resultObject, HashMap<String, Object> extras) {
                                        Message msg = Message.obtain();
                                        msg.what = 7;
                                        if (result == 0) {
                                            boolean r = dataService.taskUndoIt(task);
                                            if (r) {
                                                msg.arg1 = 0;
                                                handler.sendMessage(msg);
                                                return;
                                            }
                                        }
                                        msg.arg1 = -1;
                                        handler.sendMessage(msg);
                                    }
                                }).cancelTask();
                    }
                }, null);

    }

    /**
     * Runs once the web view is attached. It turns the task and its recipe into a single
     * loadAndRenderTask JavaScript call.
     */
    void bindTask() {
        findViewById(R.id.activity_task_detail_progressBar1).setVisibility(View.GONE);
        // The recipe is looked up by the task's type.
        Recipe recipe = dataService.getRecipeById(task.taskType);
        if (task.state != 5) {
            try {
                // A true dontCompleteTask flag under the recipe's "doit" markup entry marks the
                // task. Any exception here, such as a missing recipe or a wrong value type, closes
                // the activity.
                Map<String, Object> doIt = (Map<String, Object>) recipe.getMarkupMap().get("doit");
                if (doIt != null) {
                    Object dontCompleteTask = doIt.get("dontCompleteTask");
                    if (dontCompleteTask != null && (Boolean) dontCompleteTask == true) {
                        task.dontCompleteAfterDoit = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                finishMySelf();
                return;
            }

            // A task in state 1 is accepted through the data service before it is rendered.
            if (1 == task.state) {
                dataService.taskAccept(task, true);
            }
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("task", task);
        map.put("osType", EdoUtilities.getOSType());
        map.put("iosVersion", EdoUtilities.getOSVersion());
        map.put("appVersion", EdoUtilities.getAppVersion());
        map.put("isTablet", EdoUtilities.isTablet());
        map.put("isPremium", EdoUtilities.isPremium());

        // Screen width divided by the getScreenDip value. For example, 1080 divided by 3 gives
        // 360.
        map.put("screenWidth", EdoUtilities.getScreenWidth(this) / EdoUtilities.getScreenDip(this));

        // escapeEcmaScript escapes quotes and backslashes so that each value can sit inside the
        // single-quoted arguments of the format string below.
        taskDataStr = StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(map));
        String markupStr = StringEscapeUtils.escapeEcmaScript(recipe.markup);

        String userStr = StringEscapeUtils.escapeEcmaScript(UserManager.getInstance().getUserAsString());

        // Only the task data and the markup are checked. An empty user string still gets rendered.
        if (taskDataStr == null || taskDataStr.length() == 0 || markupStr == null || markupStr.length() == 0) {
            Log.w(TAG, "Empty task data or markup");
            progressDialog.dismiss();
            finishMySelf();
            return;
        }

        EdoWebdoEngine.getInstance().setTaskMode();
        String js = String.format("EDO.webdo.data.loadAndRenderTask('%s', '%s', '%s');", taskDataStr,
                markupStr, userStr);
        EdoWebdoEngine.getInstance().sendJavascript(js);

    }

    /**
     * Clears the viewed task id. With FLAG_ACTIVITY_CLEAR_TOP, an existing SmartTaskActivity comes
     * to the front and the activities above it are removed.
     */
    private void finishMySelf() {
        EdoApplication.resetTaskIdOnView();
        if (backToSmartList) {
            Intent intent = new Intent(this, SmartTaskActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void callback(int result, final Object data) {
        // The data argument is the service object, and every later step relies on it.
        dataService = (IEdoDataService) data;

        if (taskType == 500) {//weather
            // Type 500 opens the first task of type 2011. If none exists, task stays null and the
            // not-found branch below finishes the activity.
            List<Task> weatherTasks = dataService.getTasksByType(2011);//find weather task
            if (weatherTasks != null && weatherTasks.size() > 0) {
                //found
                task = weatherTasks.get(0);
            }
        } else {
            task = dataService.getTaskById(taskId);
        }

        // Checked in order: missing, then state 2, then state 3 unless the type is 2083. Each of
        // these shows a toast and finishes the activity.
        if (task == null) {
            EdoReporting.logError("TaskNotFound", taskId);
            EdoDialogHelper.toast(R.string.task_not_found);
            finishMySelf();
            return;
        } else if (task.state == 2) {
            EdoDialogHelper.toast(R.string.task_has_been_deleted);
            finishMySelf();
            return;
        } else if (task.state == 3 && task.taskType != 2083) {
            EdoDialogHelper.toast(R.string.task_is_expired);
            finishMySelf();
            return;
        } else {//check native task
            if (this.task.taskType == 2011) {
                // A type 2011 task needs both currTemp and condition in its payload to be shown.
                if (!task.payload.containsKey("currTemp") || !task.payload.containsKey("condition")) {
                    EdoDialogHelper.toast("Location not available for weather!");
                    finishMySelf();
                    return;
                }
            } else if (this.task.taskType == 2012) {
                if (TextUtils.isEmpty(task.streamId)) {
                    EdoDialogHelper.toast(R.string.task_not_found);
                    finishMySelf();
                    return;
                } else {
                    try {
                        // The part of streamId before the first '-' is read as a calendar event
                        // id, so "42-1" checks event 42. If parsing fails, the error is printed
                        // and the task still opens.
                        String eventId = task.streamId.split("-")[0];
                        boolean exists = EdoCalendarHelper.isEventExist(this, Long.parseLong(eventId));
                        if (!exists) {
                            EdoDialogHelper.toast(R.string.task_not_found);
                            finishMySelf();
                            return;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (this.task.taskType == 2002 ||
                    this.task.taskType == 2003) {
                EdoDirectionsHelper.parparePayload(task);
            } else if (this.task.taskType == 10) {
                // If connection 30 is not in state 1, the page gets saveToSalesforce set to
                // "false".
                int salesforceState = dataService.getConnectionState(30);
                if (salesforceState != 1) {
                    task.payload.put("saveToSalesforce", "false");
                }
                //set account name and type
                String firstName = (String) this.task.payload.get("firstName");
                String lastName = (String) this.task.payload.get("lastName");
                // Looks for non-deleted contact rows whose data2 and data3 match the payload's
                // first and last name. The account of the first match is used, otherwise the
                // default account.
                HashMap<String, Object> cvQuery = new HashMap<>();
                cvQuery.put("deleted", 0);
                cvQuery.put("data2", firstName);
                cvQuery.put("data3", lastName);
                List<ContentValues> cvs = EdoContactDuplicateHelper.queryRawIds(cvQuery);
                Account account;
                if (cvs.size() > 0) {
                    ContentValues cv = cvs.get(0);
                    account = EdoContactAddHelper.getAccount(cv.getAsString("account_name"), cv.getAsString("account_type"));
                } else {
                    account = EdoContactAddHelper.getDefaultAccount();
                }

                if (account != null) {
                    task.payload.put("accountName", account.name);
                    task.payload.put("accountType", account.type);
                } else {
                    // If no account is found, the localized "local" string is used for both the
                    // account name and the account type.
                    String local = getString(R.string.local);
                    task.payload.put("accountName", local);
                    task.payload.put("accountType", local);
                }
            } else if (task.taskType == 7) {
                // Only tasks with a linkedInEmail entry check connection 14. If it is not in state
                // 1, connectOnLinkedIn is set to "false".
                if (task.payload.containsKey("linkedInEmail")) {
                    int linkedInState = dataService.getConnectionState(14);
                    if (linkedInState != 1) {
                        task.payload.put("connectOnLinkedIn", "false");
                    }
                }
            }
        }

        commonTitle.processTopbar(task);
        // Request 13 follows the same undo-and-report path as cancelTask and ends as message 7.
        // Every other request becomes message 2, carrying the result code and the result object.
        doHelper = new EdoDoHelper(this, task, new EdoOpHelperCallback() {
            @Override
            public void callback(int req, int result, String resultObject, HashMap<String, Object> extras) {
                switch (req) {
                    case 13:
                        Message msg = Message.obtain();
                        msg.what = 7;
                        if (result == 0) {
                            boolean r = dataService.taskUndoIt(task);
                            if (r) {
                                msg.arg1 = 0;
                                handler.sendMessage(msg);
                                return;
                            }
                        }
                        msg.arg1 = -1;
                        handler.sendMessage(msg);
                        break;
                    default:
                        Message msg2 = Message.obtain();
                        msg2.what = 2;
                        msg2.arg1 = result;
                        msg2.obj = resultObject;
                        handler.sendMessage(msg2);
                        break;
                }
            }
        });

        // Rendering waits for this callback. Result 0 attaches the shared web view, keeps its
        // version code and binds the task. Any other result finishes the activity.
        EdoWebViewClient.webviewReadyCallback(new IEdoDataCallback() {
            @Override
            public void callback(int result, Object data) {
                if (result == 0) {
                    webviewVersionCode = EdoWebdoEngine.getInstance().attachWebview(TaskDetailActivity.this, webViewContainer, handler);
                    EdoWebdoEngine.getInstance().setTaskMode();
                    bindTask();
                } else {
                    EdoLog.e(TAG, "webview is not ready");
                    finishMySelf();
                }
            }
        });
    }

    /**
     * Static handler that holds a reference to the activity and runs every result for it.
     */
    static class TaskDetailHandler extends Handler {
        TaskDetailActivity activity;

        public TaskDetailHandler(TaskDetailActivity activity) {
            this.activity = activity;
        }

        /**
         * Message 1 shows progress. Message 2 handles do-helper results: 0 shows an optional done
         * toast and finishes, -1 shows an optional failure toast, -4 shows a network toast, and -6
         * asks for confirmation before finishing. The toasts for 0 and -1 are shown only when the
         * result object is null. Message 3 is ignored.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    activity.progressDialog.show(activity.getSupportFragmentManager(), "loading");
                    break;
                case 2:
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }
                    if (!activity.isInScreenDo) {
                        if (msg.arg1 == 0) {
                            if (activity.task.toastOnSuccess() && msg.obj == null) {
                                EdoDialogHelper.toast(R.string.done);
                            }
                            activity.finishMySelf();
                        } else if (msg.arg1 == -1) {
                            if (activity.task.toastOnFailed() && msg.obj == null) {
                                EdoDialogHelper.toast(R.string.fail);
                            }
                        } else if (msg.arg1 == -4) {
                            if (activity.task.toastOnFailed()) {
                                EdoDialogHelper.toast(R.string.failed_since_network_issue);
                            }
                        } else if (msg.arg1 == -6) {
                            EdoDialogHelper.confirm(activity, R.string.task_has_changed, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finishMySelf();
                                }
                            }, null);
                        }
                    }
                    break;
                case 3:
                    break;
                case 7:
                    activity.progressDialog.dismiss();
                    if (msg.arg1 == -1) {
                        EdoDialogHelper.alert(activity, R.string.unable_cancel_task);
                    } else {
                        EdoDialogHelper.toast(R.string.done);
                        activity.finishMySelf();
                    }
                    break;
                case 13:
                    activity.cancelTask();
                    break;
                case 15:
                    try {
                        // The request map carries pageName, elementId and featureId. A bad
                        // featureId or a wrong object type is caught and printed, and nothing
                        // opens.
                        HashMap<String, String> obj = (HashMap<String, String>) msg.obj;
                        String pageName = obj.get("pageName");
                        if ("com.sytevia.ui30.PremiumDetailActivity".equals(pageName)) {
                            //open premium page
                            Intent intent = new Intent(activity, PremiumWebActivity.class);
                            activity.elementId = obj.get("elementId");
                            int index = Integer.parseInt(obj.get("featureId"));
                            // The parsed feature id goes through fixFeatureId before it is passed
                            // to the premium page.
                            index = PremiumWebActivity.fixFeatureId(index);
                            intent.putExtra("featureId", index);
                            intent.putExtra("is_activity_result", true);
                            activity.startActivityForResult(intent, ACTIVITY_ID_PREMIUM);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                default:
                    // Any other message code is forwarded to doHelper, and that code also sets
                    // isInScreenDo: 5 sets it, anything else clears it.
                    if (msg.what == 5) {
                        activity.isInScreenDo = true;
                    } else {
                        activity.isInScreenDo = false;
                    }
                    activity.doHelper.handlerMessage(msg);
                    break;
            }
        }
    }
}
