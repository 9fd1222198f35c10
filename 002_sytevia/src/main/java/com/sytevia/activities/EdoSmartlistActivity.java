/*
 * Shows a swipeable pager of task cards built from a JSON task list, and runs the actions attached
 * to each card. On create it binds to EdoConsumerService. Once connected, it either uses the
 * wrapper JSON passed in the launching intent or requests one from the service, and both paths
 * reach MsgHandler as message 301. That case checks the status and list, parses the list on a
 * background AsyncTask, then initView builds one page per task with up to two action buttons whose
 * tags hold EdoBaseAction objects. Button clicks run the tagged action directly or through option
 * sheets (message 206), and completion messages close the dialog, remove the page or finish.
 * Outcome codes go back to the caller in the "result" extra.
 */
package com.sytevia.activities;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sytevia.EdoApplication;
import com.sytevia.actions.EdoActionData;
import com.sytevia.actions.EdoBaseAction;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.gear.consumer.R;
import com.sytevia.services.EdoConsumerService;
import com.sytevia.services.IEdoDataService;
import com.sytevia.services.IEdoServiceCallback;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EdoSmartlistActivity extends FragmentActivity implements IEdoServiceCallback,
        View.OnClickListener {
    final static String TAG = "EdoSmartlistActivity";
    /**
     * 0x12d is 301, so the intent payload and the service reply both land in MsgHandler case 301.
     */
    private final int GET_SMARTLIST_RETBACK = 0x12d;
    /**
     * Set from bindService's return value and again on connection; doUnbindService checks it so
     * unbindService runs once per binding.
     */
    private boolean mIsBound = false;
    /**
     * Only read by the log line in onResume.
     */
    private boolean isRestart = false;
    private ViewPager mViewPager;
    private PageIndicator mPageIndicator;
    private EdoSmartListVewPagerAdapter mViewPagerAdapter = null;
    /**
     * taskId of the last selected page; initView passes it to getIndexByTaskId to pick the page to
     * show after building.
     */
    private String currTaskId;
    private EdoDialogFragment mProgressDialog;
    /**
     * Wrapper JSON from the intent extra "smartlist"; when non-null, onServiceConnected skips the
     * service request.
     */
    private String smartListPayload;
    /**
     * Action of the last clicked button; the option sheet callbacks and handler cases 202 and 206
     * all act on it, so one action flow runs at a time.
     */
    private EdoBaseAction currAction;
    /**
     * Written in doInBackground on the worker thread and read in onPostExecute on the UI thread.
     */
    List<HashMap<String, String>> mTaskList;
    private Handler mMsgHandler;
    private MyOnPageChangeListener onPageChangeListener;

    /**
     * One inflated page per task in task order, each tagged with its taskId; the page listener
     * reads it by position.
     */
    ArrayList<View> mViewList = new ArrayList<View>();

    private IEdoDataService dataService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smartlist);
        Log.d(TAG, "onCreate this=" + this);
        // The connection callback posts to mMsgHandler, which is created further down in this
        // method.
        doBindServiceToConsumerService();
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mPageIndicator = (PageIndicator) findViewById(R.id.smart_tasks_page_indicator);
        ActionBar actionBar = getActionBar();
        Drawable drawable = getBaseContext().getResources()
                .getDrawable(R.drawable.edo_actionbar_bg);
        actionBar.setBackgroundDrawable(drawable);
        // The loading dialog stays up until initView or an error path in MsgHandler dismisses it.
        initDialog();
        smartListPayload = null;
        mMsgHandler = new MsgHandler();
        init();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart ");
        isRestart = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume isRestart=" + isRestart);
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        if (dataService != null) {
            dataService.disconnect(EdoSmartlistActivity.this, 1);
        }
        doUnbindService();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        EdoLog.e(TAG, "onKeyDown keyCode=" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EdoApplication.isExist = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void init() {
        Intent myIntent = getIntent();
        Bundle mBandle = myIntent.getExtras();
        Log.d(TAG, "Bundle:" + mBandle);
        currTaskId = null;
        // May be null, in which case the list is requested from the service once it connects.
        smartListPayload = myIntent.getStringExtra("smartlist");
        Log.v(TAG, "get smartlist from intent");

    }

    /**
     * Reads the keys title, subTitle, footer, actions and taskId from each task map. It binds up
     * to two buttons from the "actions" JSON array, or falls back to action code 3 on the doit
     * button. It then attaches a new adapter, restores the page by currTaskId and dismisses the
     * loading dialog.
     */
    private void initView(List<HashMap<String, String>> mTaskList) {
        LayoutInflater inflater = getLayoutInflater();
        // Cleared so a rebuild after an "update" indication does not append to the old pages.
        mViewList.clear();
        for (HashMap<String, String> task : mTaskList) {
            View containerView = inflater.inflate(R.layout.pager_taskitems, null);
            TextView titleView = (TextView) containerView.findViewById(R.id.edo_title);
            TextView subTitleView = (TextView) containerView.findViewById(R.id.edo_subtitle);
            TextView footerView = (TextView) containerView.findViewById(R.id.edo_footer);
            titleView.setText(task.get("title"));
            subTitleView.setText(task.get("subTitle"));
            // A missing footer is set to blank rather than keeping the layout's text.
            if (task.get("footer") != null) {
                footerView.setText(task.get("footer"));
            } else {
                footerView.setText("");
            }
            EdoBaseAction action;
            Button mDoitButton;
            boolean customizedActions = false;
            // Every task value is a string, so the action list arrives as a JSON array encoded
            // inside a string.
            String actions = task.get("actions");
            EdoLog.d(TAG, "actions= " + actions);
            if (actions != null && actions.length() > 0) {
                try {
                    ObjectMapper mapper = EdoUtilities.jsonMapper();
                    JsonNode tasksNode = mapper.readTree(actions);
                    // A non-array is only logged; iterating a JSON object node walks its field
                    // values, and a scalar node yields nothing.
                    if (!tasksNode.isArray()) {
                        EdoLog.w(TAG, "Invalid actions array");
                    }
                    int actionIndex = 0;
                    for (JsonNode actNode : tasksNode) {
                        EdoActionData actData = EdoActionData.parseAction(actNode);
                        // A null entry is skipped without using an index, so the next valid entry
                        // still gets the doit button.
                        if (actData == null) {
                            // TODO show error message
                            continue;
                        }
                        EdoLog.d(TAG, "actNode= " + actNode + "  actData=" + actData);
                        // Only the first action gets R.id.doit. The second action is bound to
                        // R.id.doit2.
                        mDoitButton = (Button) containerView
                                .findViewById(actionIndex == 0 ? R.id.doit : R.id.doit2);

                        // An explicit button label wins; otherwise the standard string for the
                        // action code is used.
                        if (actData.button != null && actData.button.length() > 0) {
                            mDoitButton.setText(actData.button);
                        } else {
                            mDoitButton.setText(EdoBaseAction.getActionString(actData.action));
                        }
                        // Parameters are merged into the task map before the action is built,
                        // overwriting same-named keys, so the map passed for a second action also
                        // holds the first action's parameters.
                        if (actData.parameters != null && actData.parameters.size() > 0) {
                            task.putAll(actData.parameters);
                        }
                        action = EdoBaseAction.getClientAction(this, mMsgHandler, actData, task,
                                dataService);

                        // Made visible here; the default branch below leaves visibility unchanged.
                        mDoitButton.setVisibility(View.VISIBLE);
                        mDoitButton.setTag(action);
                        mDoitButton.setOnClickListener(this);

                        // The check uses the index before it is incremented. It passes at 0
                        // and breaks at 1, so at most two actions are handled and actionIndex
                        // ends at 2.
                        if (actionIndex++ >= 1) {
                            break;
                        }
                    }
                    // True once any button was bound, for example one valid entry gives
                    // actionIndex 1. If readTree throws or every entry is null, this stays false
                    // and the default action takes the doit button.
                    customizedActions = actionIndex > 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!customizedActions) {
                // default implementation of actions
                mDoitButton = (Button) containerView.findViewById(R.id.doit);

                // Default action code 3 is used when the task has no usable action, and its label
                // comes from getActionString(3).
                int act = 3;
                action = EdoBaseAction.getClientAction(this, mMsgHandler, act, task, dataService);
                mDoitButton.setText(EdoBaseAction.getActionString(act));

                mDoitButton.setTag(action);
                mDoitButton.setOnClickListener(this);
            }
            String taskId = task.get("taskId");
            // The taskId tag lets onPageSelected and getIndexByTaskId map pages back to tasks.
            containerView.setTag(taskId);
            mViewList.add(containerView);
        }
        // 设置适配器
        onPageChangeListener = new MyOnPageChangeListener();
        mViewPagerAdapter = new EdoSmartListVewPagerAdapter(mViewList);
        mViewPager.setAdapter(mViewPagerAdapter);
        // An unknown or null taskId gives index 0.
        int index = getIndexByTaskId(mViewList, currTaskId);
        // The indicator must be bound to the pager before setCurrentItem can move it.
        mPageIndicator.setViewPager(mViewPager);
        mPageIndicator.setCurrentItem(index);
        mPageIndicator.setOnPageChangeListener(onPageChangeListener);
        dismissDialog();
    }

    /**
     * Parses the list off the UI thread and builds the pages on the UI thread, so heavy JSON work
     * stays off the main thread.
     */
    public class ParseSmartlistOperation extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... params) {
            String payload = params[0];
            mTaskList = parseSmartList(payload);
            // A null list, from a null payload or a non-array, counts as zero tasks.
            int result = mTaskList != null ? mTaskList.size() : 0;
            EdoLog.w(TAG, "SmartList count=" + result);
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Zero tasks show a toast, close the dialog and return RET_EMPTRY_SMARTLIST to the
            // caller.
            if (result != 0 && mTaskList != null)
                initView(mTaskList);
            else {
                toastMessage(R.string.no_items, Toast.LENGTH_LONG);
                dismissDialog();
                backToConsumerActivity(EdoApplication.RET_EMPTRY_SMARTLIST);
            }
        }
    }

    /**
     * Returns null for a null payload or a non-array. Otherwise it converts each element to a
     * string map. If an element fails to convert, the loop stops and the tasks collected before it
     * are returned, possibly an empty list.
     */
    private static List<HashMap<String, String>> parseSmartList(String payload) {
        ArrayList<HashMap<String, String>> taskList = new ArrayList<HashMap<String, String>>();
        if (null == payload)
            return null;
        try {
            ObjectMapper mapper = EdoUtilities.jsonMapper();
            JsonNode tasksNode = mapper.readTree(payload);
            if (!tasksNode.isArray()) {
                EdoLog.w(TAG, "Invalid tasks array");
                return null;
            }
            for (JsonNode taskObj : tasksNode) {
                // Each field must convert to a string, which is why nested data such as "actions"
                // is carried as encoded text.
                HashMap<String, String> task = mapper.convertValue(taskObj,
                        new TypeReference<HashMap<String, String>>() {
                        });
                taskList.add(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return taskList;
    }

    @Override
    public void onClick(View v) {
        EdoLog.i(TAG, "onClick : " + v);
        Object tag = v.getTag();
        // Only buttons tagged in initView carry an action; other views are ignored.
        if (tag != null && tag instanceof EdoBaseAction) {

            EdoBaseAction action = (EdoBaseAction) tag;
            // Gives the action the current dataService, which may have been cleared or replaced
            // since the page was built.
            action.setDataService(dataService);
            currAction = action;
            // Actions with options first open the option sheet through message 206; execute then
            // runs from positiveButtonCallback.
            if (action.hasNextOption()) {
                Message msg = Message.obtain();
                msg.what = 206;
                mMsgHandler.sendMessage(msg);
            } else {
                // Result 2 means the action finishes later and shows the loading dialog. Result 0
                // means it is already done, so completion is posted at once as 200 plus the action
                // id, e.g. id 2 gives 202; Done (6) posts MSG_ACT_DONE_BACK, as 206 is the option sheet.
                int result = action.execute();
                if (result == 2) {
                    showDialog();
                } else if (result == 0) {
                    Message msg = Message.obtain();
                    msg.what = currAction.getActionId() == 6 ? EdoBaseAction.MSG_ACT_DONE_BACK : 200 + currAction.getActionId();
                    msg.arg1 = 0;
                    mMsgHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Created with the no-argument Handler constructor in onCreate, so it runs on the main thread
     * and may touch views. Before the switch, any JSON string in msg.obj that has a "message"
     * field is shown as a toast.
     */
    class MsgHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            String message = getFieldValueFromData(msg.obj, "message");
            if (message != null && message.length() > 0) {
                toastMessage(message, Toast.LENGTH_LONG);
            }
            switch (msg.what) {
                case 201:
                    // Completion 201 closes the dialog and finishes the activity.
                    dismissDialog();
                    finish();
                    break;
                case 202: // Operation done success
                    dismissDialog();
                    // A nonzero arg1 cancels the option and keeps the page. Success removes the
                    // page currently shown, which is taken to be the page whose button was
                    // pressed.
                    if (msg.arg1 != 0) {
                        currAction.calcelOption();
                    } else { // SUCCESS
                        EdoSmartListVewPagerAdapter pagerAdapter = (EdoSmartListVewPagerAdapter) mViewPager
                                .getAdapter();
                        int currSelectedPage = mViewPager.getCurrentItem();
                        pagerAdapter.removeViewAtPosition(currSelectedPage);
                        pagerAdapter.notifyDataSetChanged();
                        EdoLog.v(TAG, "Do it success, dismiss current view");
                    }
                    break;
                case 203:
                    dismissDialog();
                    break;
                case 301:
                    // arg1 is 0 from the intent path, or from getSmartlistCallback when the reply
                    // was accepted.
                    if (msg.arg1 == 0 && msg.obj != null) {
                        try {
                            ObjectMapper mapper = EdoUtilities.jsonMapper();
                            JsonNode destNode = mapper.readTree(msg.obj.toString());
                            HashMap<String, String> dataMap = mapper.convertValue(destNode,
                                    new TypeReference<HashMap<String, String>>() {
                                    });

                            String status = dataMap.get("status");
                            String smartlist = dataMap.get("smartlist");
                            // A status of "0" means the caller gets RET_NOTLOGIN, whatever the
                            // list holds.
                            if (status != null && status.equals("0")) {
                                dismissDialog();
                                backToConsumerActivity(EdoApplication.RET_NOTLOGIN);
                            } else if (smartlist != null && smartlist.length() >= 10) {
                                // A new task is created each time because an AsyncTask instance
                                // can run only once.
                                ParseSmartlistOperation parseSmartlistOp = new ParseSmartlistOperation();
                                parseSmartlistOp.execute(smartlist);
                            } else { // empty list
                                dismissDialog();
                                backToConsumerActivity(EdoApplication.RET_EMPTRY_SMARTLIST);
                            }
                        } catch (Exception ex) {
                            // A reply that is not a JSON object of string values ends here with
                            // RET_ERROR.
                            ex.printStackTrace();
                            dismissDialog();
                            backToConsumerActivity(EdoApplication.RET_ERROR);
                        }
                    } else {
                        dismissDialog();
                        backToConsumerActivity(EdoApplication.RET_ERROR);
                    }

                    break;
                case 206:
                    // show the next option of the current action
                    currAction.handleNextOption();
                    String header = currAction.getOptionHeader();
                    String[] optArray = currAction.getTextArray();
                    int defaultSelected = currAction.getDefaultSelected();
                    EdoDialogHelper.actionSheet2(EdoSmartlistActivity.this, header, optArray,
                            defaultSelected,
                            nagativeButtonCallback, positiveButtonCallback, itemClickedCallback);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    void doBindServiceToConsumerService() {
        Log.i(TAG, "doBindServiceToConsumerService");
        // Flag 1 is Context.BIND_AUTO_CREATE, so binding starts the service if it is not running.
        mIsBound = bindService(new Intent(this,
                EdoConsumerService.class), mConnection,
                1);
    }

    void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "Service attached to " + className.getClassName());
            // The cast to LocalBinder requires the service to run in this process.
            dataService = ((EdoConsumerService.LocalBinder) service).getService();
            // Registers with id 1 so service indications reach callback(); onDestroy releases it
            // with the same id.
            dataService.listen(EdoSmartlistActivity.this, 1);
            mIsBound = true;
            // A payload from the intent takes priority over a service request. It must be the same
            // wrapper object with "status" and "smartlist" fields that case 301 expects.
            if (smartListPayload != null) {
                Message msg = Message.obtain();
                msg.what = GET_SMARTLIST_RETBACK;
                msg.arg1 = 0;
                msg.obj = smartListPayload;
                mMsgHandler.sendMessage(msg);
                Log.i(TAG, "use the payload directly");
            } else {
                getSmartList();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            dataService = null;
            // The binding stays registered, so mIsBound is kept for unbinding in onDestroy.
        }
    };

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            EdoLog.d(TAG, "onPageSelected arg0=" + arg0);
            try {
                currTaskId = (String) mViewList.get(arg0).getTag();
            } catch (Exception ex) {
                ex.printStackTrace();
                currTaskId = null;
            }
        }
    }

    private void toastMessage(int resId, int duration) {
        EdoDialogHelper.toast(resId);
    }

    private void toastMessage(String message, int duration) {
        EdoDialogHelper.toast(message);
    }

    /**
     * Returns the named field only when data is a String holding a JSON object of scalar values.
     * It returns null for non-string data, invalid JSON, nested values that fail conversion, or a
     * missing field.
     */
    private String getFieldValueFromData(Object data, String field) {
        String value = null;
        if (data != null && data instanceof String) {
            try {
                HashMap<String, String> dataMap = EdoUtilities.jsonMapper().readValue(
                        (String) data, new TypeReference<HashMap<String, String>>() {
                        });

                Object objValue = dataMap.get(field);
                if (objValue instanceof String) {
                    value = (String) objValue;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    @Override
    public void callback(int req, int result, String resultStr, Object data) {
        switch (result) {
            case 201:
                EdoLog.d(TAG, "IEdoServiceCallback.IND_SERVICE");
                if ("logout".equals(resultStr)) {
                    EdoLog.d(TAG, "logout");
                    finish();
                } else if ("update".equals(resultStr)) {
                    EdoLog.d(TAG, "IND_SERVICE -> update");
                    getSmartList();
                }
                break;
            case -103:
                EdoLog.d(TAG, "IND_CONNECTION_LOST");
                finish();
                break;
            case -102:
            case -101:
                EdoLog.d(TAG, "Service Indication result = " + result);
                finish();
                break;
            case 101:
            case 102:
                EdoLog.d(TAG, "Service Indication result = " + result);
                break;
            default:
                break;
        }
    }

    /**
     * Cancelling the sheet cancels the option on currAction; no message is posted, so the page
     * stays.
     */
    private DialogInterface.OnClickListener nagativeButtonCallback = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            EdoLog.i(TAG, "nagativeButtonCallback which=" + which);
            currAction.calcelOption();
        }
    };
    /**
     * The pressed index is stored as the option's result and the option is closed. The action then
     * either shows the next sheet or executes, and a return of 2 shows the loading dialog.
     */
    DialogInterface.OnClickListener positiveButtonCallback = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            EdoLog.i(TAG, "positiveButtonCallback which=" + which);
            currAction.setResult(which);
            currAction.finishCurrOption();

            if (currAction.hasNextOption()) {
                Message msg = Message.obtain();
                msg.what = 206;
                mMsgHandler.sendMessage(msg);
            } else {
                if (currAction.execute() == 2) {
                    showDialog();
                }
            }
        }
    };
    /**
     * Item taps are only logged; the choice is read from the positive button's which value.
     */
    DialogInterface.OnClickListener itemClickedCallback = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            EdoLog.i(TAG, "itemClickedCallback which=" + which);
        }
    };

    /**
     * Shows the dialog under the tag "Loading"; showDialog reuses this same fragment instance.
     */
    private void initDialog() {
        mProgressDialog = EdoDialogHelper.loading(this, "Loading", null);
        mProgressDialog.show(getSupportFragmentManager(), "Loading");
    }

    private void showDialog() {
        // isAdded guards against adding the same fragment twice while it is already showing.
        if (!mProgressDialog.isAdded()) {
            mProgressDialog.show(getSupportFragmentManager(), "Loading");
        }
    }

    private void dismissDialog() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    /**
     * Kept separate from the activity's own callback so replies to the list request do not mix
     * with service indications. It maps the reply to arg1 0 or -1 for case 301.
     */
    IEdoServiceCallback getSmartlistCallback = new IEdoServiceCallback() {

        @Override
        public void callback(int req, int result, String message, Object data) {
            Log.d(TAG, "getSmartList callback result=" + result + " message=" + message
                    + " data=" + data);
            // A reply that arrives after finish only closes the dialog and posts nothing.
            if (isFinishing()) {
                // this activity is finishing
                dismissDialog();
                Log.d(TAG, "getSmartList ignored");
            } else {
                int finalResult = -1;
                // For example, result 0 with message "Request OK" gives 0, while result 0 with
                // "FAIL" gives -1 and leads to RET_ERROR.
                if (result == 0 && message != null && message.endsWith("OK")) {
                    finalResult = 0;
                }
                Message msg = Message.obtain();
                msg.what = GET_SMARTLIST_RETBACK;
                msg.arg1 = finalResult;
                // The raw data is passed through, and case 301 reads it through toString.
                msg.obj = data;
                mMsgHandler.sendMessage(msg);
            }
        }

    };

    private void getSmartList() {
        // The request body is the JSON object {"request":"smartlist"}; if serialization fails, an
        // empty string is still sent.
        HashMap<String, String> reqDataMap = new HashMap<String, String>();
        reqDataMap.put("request", "smartlist");
        String data = "";
        try {
            data = EdoUtilities.jsonMapper().writeValueAsString(reqDataMap);
            Log.v(TAG, "Sending data to phone:" + data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        // The dialog shows before the request so it covers the wait until case 301 dismisses it.
        showDialog();
        dataService.get("test/json", data, getSmartlistCallback);
    }

    /**
     * Every outcome is returned with RESULT_OK, so the caller tells outcomes apart by the "result"
     * extra.
     */
    private void backToConsumerActivity(int result) {
        Log.d(TAG, "backToConsumerActivity result=" + result);
        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(RESULT_OK, intent);
        finish();
    }

    private static int getIndexByTaskId(List<View> viewList, String taskId) {
        // A null id, a null list or an empty list gives 0, as does an id that matches no page tag
        // in the linear search.
        if (taskId == null || viewList == null || viewList.size() == 0)
            return 0;
        for (int i = 0; i < viewList.size(); i++) {
            View view = viewList.get(i);
            if (taskId.equals(view.getTag()))
                return i;
        }
        return 0;
    }
}
