/*
 * Runs a screen that shows a task delivered through a notification or, when opened without one,
 * asks the phone for a smart list. init reads the intent, resets the task fields, binds to
 * EdoConsumerService and tags the buttons with EdoBaseAction objects; onClick runs those actions,
 * stepping through any option dialogs first. Service results reach the callback objects, which
 * forward them as Message codes to MsgHandler so that views are changed on the handler's thread.
 * startMode, set in init, decides whether a successful connection requests the smart list or only
 * closes the progress dialog, and onActivityResult turns the smart-list screen's result into an
 * error page.
 */
package com.sytevia.activities;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements IEdoServiceCallback to receive connection events from the service and
 * View.OnClickListener for both action buttons.
 */
public class EdoConsumerActivity extends FragmentActivity  implements IEdoServiceCallback, View.OnClickListener{

    static final String TAG = "EdoConsumerActivity";

    /**
     * START_FROM_LAUNCH makes a successful connection request the smart list; START_FROM_NOTIFY
     * only dismisses the progress dialog, since the notification already supplied the page
     * content.
     */
    private static final int START_FROM_LAUNCH = 0x01;
    private static final int START_FROM_NOTIFY = 0x02;

    /**
     * Action whose option dialogs are in progress; onClick sets it, and the dialog callbacks and
     * message 206 read it, so those must only run after a button click has stored it.
     */
    private EdoBaseAction currAction;

    IEdoDataService dataService;

    /**
     * True while a bindService registration is held; doUnbindService checks it so unbindService is
     * only called for a successful bind.
     */
    boolean mIsBound = false;

    TextView titleView;
    TextView subTitleView;
    TextView footerView;
    private Button doitButton;

    /**
     * -1 marks that no taskType was given, and keeps the key out of the map built for actions.
     */
    private int taskType = -1;
    private String taskTitle;
    private String taskSubtitle;
    private String taskFooter;
    private String taskId;
    private String actionStr;

    private int startMode = START_FROM_LAUNCH;

    /**
     * Message codes handled by MsgHandler; the _BACK codes carry the phone reply in obj, with arg1
     * 0 when the reply counted as OK and -1 otherwise.
     */
    public static final int MSG_CONNECTION_SUCCESS = 0x02;
    public static final int MSG_GET_TASKINFO = 0x03;
    public static final int MSG_GET_TASKINFO_BACK = 0x04;
    public static final int MSG_GET_SMARTLIST = 0x05;
    public static final int MSD_GET_SMARTLIST_BACK = 0x06;
    
    public static final String LOGOUT = "logout";

    /**
     * Created in onCreate before init, because init and the service callbacks pass it to actions
     * and post to it.
     */
    private Handler msgHandler;

    /**
     * Single loading dialog built once in initDialog and shown or dismissed across the connection
     * and request steps.
     */
    EdoDialogFragment progressDialog;

    /**
     * Finds the views before init runs, because init writes to them and tags doitButton; the
     * dialog and the handler must also exist first, since init shows the dialog and builds actions
     * with msgHandler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consumer);

        Log.d(TAG, "onCreate ");
        doitButton = (Button) findViewById(R.id.doit);
        doitButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.edo_title);
        subTitleView = (TextView) findViewById(R.id.edo_subtitle);
        footerView = (TextView) findViewById(R.id.edo_footer);


        ActionBar actionBar =  getActionBar();
        Drawable bg = getBaseContext().getResources().getDrawable(R.drawable.edo_actionbar_bg);
        actionBar.setBackgroundDrawable(bg);

        initDialog();

        msgHandler = new MsgHandler();
        init();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart ");
    }

    /**
     * Replaces the stored intent before re-running init, so init reads the new notification's
     * extras rather than those of the intent that created the activity; init then reuses or renews
     * the service binding.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent ");
        setIntent(intent);
        init();

    }

    /**
     * EdoApplication.isExist is set by onBackPressed and cleared by init; if it is still set when
     * the screen resumes, the activity closes instead of showing old content.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(EdoApplication.isExist) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        if(dataService != null) {
            dataService.closeConnection();
            dataService.disconnect(this, 0);
        }
        doUnbindService();
    }

    /**
     * Marks the exit before the default back handling, so onResume finishes on a later resume and
     * the connection-lost case skips its toast.
     */
    @Override
     public void onBackPressed() {
        EdoLog.i(TAG, "onBackPressed");
        EdoApplication.isExist = true;
        super.onBackPressed(); 
    }

    /**
     * Parse information from the intent, and render message to the page
     */
    private void init() {
        Intent intent = getIntent();
        EdoLog.d(TAG,"init this="+this);
        // The loading dialog is shown and binding starts before parsing, so the connection
        // proceeds while the page is being filled.
        showDialog();
        doBindServiceToConsumerService();
        
        EdoApplication.isExist = false;
        
        // Every task field is cleared so values from a previous intent delivered through
        // onNewIntent cannot carry into this one.
        taskTitle = null;
        taskType = -1;
        taskId = null;
        taskSubtitle = null;
        taskFooter = null;
        actionStr = null;
        HashMap<String, String> dataMap = null;

        titleView.setText("");
        subTitleView.setText("");
        footerView.setText("");
        // The second button is hidden here and only made visible again by the action loop below.
        Button addBtn2 = (Button) findViewById(R.id.doit2);
        addBtn2.setVisibility(View.GONE);

        Bundle b = intent.getExtras();
        Log.d(TAG, "Bundle:"+b);
        // The custom field holds a JSON object of string values whose keys override or add to the
        // notification's main text and message.
        String payload = intent.getStringExtra("NOTIFICATION_CUSTOM_FIELD1");
        taskTitle = intent.getStringExtra("NOTIFICATION_MAIN_TEXT");
        taskSubtitle = intent.getStringExtra("NOTIFICATION_TEXT_MESSAGE");
        Log.v(TAG, "mainText:"+taskTitle+" message:"+taskSubtitle+" Payload:"+payload);

        // A payload that is not a flat JSON object of strings makes readTree or convertValue
        // throw; the exception is only printed and dataMap stays null, so the page falls back to
        // the plain notification text.
        if(payload != null) {
            try {
                ObjectMapper mapper = EdoUtilities.jsonMapper();
                JsonNode tempNode = mapper.readTree(payload);
                dataMap = mapper.convertValue(tempNode, new TypeReference<HashMap<String, String>>(){});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(dataMap != null) {
            if(dataMap.containsKey("title")) {
                taskTitle = dataMap.get("title");
            }
            
            if(dataMap.containsKey("subTitle")) {
                taskSubtitle = dataMap.get("subTitle");
            }

            if(dataMap.containsKey("footer")) {
                taskFooter = dataMap.get("footer");
            }

            if(dataMap.containsKey("taskId")) {
                taskId = dataMap.get("taskId");
            }

            if(dataMap.containsKey("taskType")) {
                taskType = Integer.parseInt(dataMap.get("taskType"));
            }

            if(dataMap.containsKey("actions")) {
                actionStr = dataMap.get("actions");
            }
        }

        // Launch mode is chosen when there is no payload or the resulting title is empty; e.g. a
        // payload {"taskId":"7"} with no main text in the intent leaves taskTitle null and lands
        // here.
        if(payload == null || taskTitle == null || taskTitle.length() == 0) {
            startMode =  START_FROM_LAUNCH;
            // if the intent doesn't have title, then start from launch
            doitButton.setText(R.string.launch_on_phone);
            // dataService may still be null here because binding completes later; onClick attaches
            // the current service to the action before running it.
            EdoBaseAction clientAction = EdoBaseAction.getClientAction(this, msgHandler, 1, null, dataService);
            doitButton.setTag(clientAction);
        }else {
            startMode =  START_FROM_NOTIFY;

            if(taskTitle != null) {
                titleView.setText(taskTitle);
            }

            if(taskSubtitle != null) {
                subTitleView.setText(taskSubtitle);
            }
            if(taskFooter != null) {
                footerView.setText(taskFooter);
            }
            doitButton.setText(R.string.view_on_phone);
            // without a task id, only offer a done button
            if(taskId == null || taskId.length() == 0) {

                doitButton.setText(R.string.done);
                // Action code 6 is the same one setErrorPage uses for its done button.
                EdoBaseAction clientAction = EdoBaseAction.getClientAction(this, msgHandler, 6, null, dataService);
                doitButton.setTag(clientAction);
            }else if(actionStr != null && actionStr.length() > 0){
                // if action exist; doit keeps the view action unless a parsed action replaces it
                EdoBaseAction viewAction = EdoBaseAction.getClientAction(this, msgHandler, 3, new HashMap<String, String>(dataMap), dataService);
                doitButton.setTag(viewAction);
                // viewAction was built from a copy of dataMap because this loop merges each
                // action's parameters into dataMap itself; the view action stays on doit if no
                // entry parses.
                try {
                    ObjectMapper mapper = EdoUtilities.jsonMapper();
                    JsonNode actions = mapper.readTree(actionStr);
                    // A non-array node is only logged; Jackson's iterator walks an object node's
                    // field values and yields nothing for a value node.
                    if(!actions.isArray()) {
                        EdoLog.w(TAG, "Invalid actions array");
                    }

                    int i=0;
                    Iterator<JsonNode> it = actions.iterator();
                    while(it.hasNext()){
                        JsonNode actNode = it.next();
                        EdoActionData actData = EdoActionData.parseAction(actNode);
                        // Rejected entries are skipped without using a button slot, since i only
                        // counts accepted actions.
                        if(actData == null) {
                            continue;
                        }
                        EdoLog.d(TAG, "actNode= "+actNode+"  actData="+actData);
                        // The first accepted action takes over doit and the second fills doit2;
                        // e.g. with three valid actions the break after the second means the third
                        // is never read.
                        Button btn = (Button) findViewById(i==0?R.id.doit:R.id.doit2);
                        if(actData.button != null && actData.button.length() > 0) {
                            btn.setText(actData.button);
                        }else {
                            btn.setText(EdoBaseAction.getActionString(actData.action));
                        }

                        if(dataMap == null) {
                            dataMap = new HashMap<String, String>();
                            if(taskType != -1) {
                                dataMap.put("taskType", String.valueOf(taskType));
                            }
                            if(taskId != null) {
                                dataMap.put("taskId", taskId);
                            }
                        }

                        // Parameters from the first action are still in dataMap when the second
                        // action's are merged, and a repeated key takes the later value.
                        if(actData.parameters != null && actData.parameters.size() > 0) {
                            dataMap.putAll(actData.parameters);
                        }

                        EdoBaseAction clientAction = EdoBaseAction.getClientAction(this, msgHandler, actData, dataMap, dataService);
                        btn.setVisibility(View.VISIBLE);
                        btn.setTag(clientAction);
                        // doit2 gets its click listener here; doit already has one from onCreate.
                        btn.setOnClickListener(this);
                        if(++i >= 2) {
                            // only two buttons are available
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(taskId != null && taskId.length() > 0 ){
                // A task id without actions gets code 3, the same code as the view action above,
                // built with the full dataMap.
                doitButton.setText(R.string.view_on_phone);
                EdoBaseAction clientAction = EdoBaseAction.getClientAction(this, msgHandler, 3, dataMap, dataService);
                doitButton.setTag(clientAction);
            }else{
                doitButton.setText(R.string.launch_on_phone);
                EdoBaseAction clientAction = EdoBaseAction.getClientAction(this, msgHandler, 1, null, dataService);
                doitButton.setTag(clientAction);

            }
        }
    }

    @Override
    public void onClick(View arg0) {
        /* 
         * If the action attached to the button still has options to choose,
         * they are shown to the user first and the action runs from the
         * dialog callbacks; otherwise it is executed right away.
         */
        EdoLog.i(TAG, "onClick : "+arg0);
        Object tag = arg0.getTag();
        if(tag != null && tag instanceof EdoBaseAction) {
            EdoBaseAction action = (EdoBaseAction) tag;
            // The action may have been built before the service was bound, so the current service
            // reference is attached at click time.
            action.setDataService(dataService);
            currAction = action;
            // Pending options are routed through message 206 so the option dialog is built in
            // MsgHandler.
            if(action.hasNextOption()) {
                Message msg = Message.obtain();
                msg.what = 206;
                msgHandler.sendMessage(msg);
            }else {
                // A return of 2 from execute puts the loading dialog back up; other values leave
                // the screen as it is.
                if(action.execute() == 2) {
                    showDialog();
                }
            }
        }
    }

    /**
     * Item taps are only logged; the option result is recorded in positiveButtonCallback.
     */
    DialogInterface.OnClickListener itemClickedCallback = new
        DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                EdoLog.i(TAG, "itemClickedCallback which="+which);
            }
        };

    /**
     * Cancels the pending option on currAction; nothing is executed and no further option is
     * shown.
     */
    private DialogInterface.OnClickListener nagativeButtonCallback = new
        DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                EdoLog.i(TAG, "nagativeButtonCallback which="+which);
                currAction.calcelOption();
            }
        };

    /**
     * Stores the dialog's which value as the option result and advances; further options loop back
     * through message 206, and after the last one the action executes as in onClick.
     */
    DialogInterface.OnClickListener positiveButtonCallback = new
        DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                EdoLog.i(TAG, "positiveButtonCallback which="+which);
                currAction.setResult(which);
                currAction.finishCurrOption();
                if(currAction.hasNextOption()) {
                    Message msg = Message.obtain();
                    msg.what = 206;
                    msgHandler.sendMessage(msg);
                }else {
                    if(currAction.execute() == 2) {
                        showDialog();
                    }
                }
            }
        };

    /**
     * Rewrites the title and doit for a failed or empty smart-list fetch; a code other than the
     * three checked leaves the page unchanged. The not-logged-in case offers action code 1, as in
     * launch mode, and the others offer code 6.
     */
    private void setErrorPage(int backCode) {
        if(backCode == EdoApplication.RET_NOTLOGIN) {
            titleView.setText(R.string.login_on_phone);
            doitButton.setText(R.string.launch_on_phone);
            EdoBaseAction clientAction = EdoBaseAction.getClientAction(this, msgHandler, 1, null, dataService);
            doitButton.setTag(clientAction);
        }else if(backCode == EdoApplication.RET_EMPTRY_SMARTLIST || backCode == EdoApplication.RET_ERROR){
            titleView.setText(R.string.no_items);
            doitButton.setText(R.string.done);
            EdoBaseAction clientAction = EdoBaseAction.getClientAction(this, msgHandler, 6, null, dataService);
            doitButton.setTag(clientAction);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EdoLog.v(TAG, "onActivityResult req="+requestCode+" result="+resultCode);
        // Request code 10 is the one gotoSmartlistActivity uses. A result extra equal to
        // RET_NOTLOGIN shows the login page, 2 the empty-list page, and any other value or a
        // missing extra the error page; a resultCode other than RESULT_OK changes nothing.
        if(requestCode == 10 && resultCode == RESULT_OK) {
            if(data != null && data.hasExtra("result")) {
                int result = data.getIntExtra("result", -1);
                if(result == EdoApplication.RET_NOTLOGIN) {
                    setErrorPage(EdoApplication.RET_NOTLOGIN);
                }else if(result == 2){
                    setErrorPage(EdoApplication.RET_EMPTRY_SMARTLIST);
                }else {
                    setErrorPage(EdoApplication.RET_ERROR);
                }
            }else{
                setErrorPage(EdoApplication.RET_ERROR);
                if(data != null) {
                    EdoLog.e(TAG, "Back from SmartList extra="+data.getExtras());
                }else {
                    EdoLog.e(TAG, "Back from SmartList intent="+data);
                }
            }
        }

    }

    /**
     * Binder to connect to phone's dataservice
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Registers this activity as listener first so connection results reach callback; if the
        // service already has a peer, MSG_CONNECTION_SUCCESS is posted directly in place of
        // waiting for a connection event, otherwise findPeers starts the search.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            EdoConsumerService.LocalBinder binder = (EdoConsumerService.LocalBinder)service;
            dataService = binder.getService();

            dataService.listen(EdoConsumerActivity.this, 0);

            if(!dataService.isConnected()) {
                dataService.findPeers();
            }else{
                Log.i(TAG, "already connected to peer");
                Message msg = Message.obtain();
                msg.what = MSG_CONNECTION_SUCCESS;
                msgHandler.sendMessage(msg);
            }

            mIsBound = true;

            Log.i(TAG, "Service attached to "+className.getClassName());
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            EdoLog.e(TAG, "onServiceDisconnected");
            dataService = null;
            // The binding stays registered, so mIsBound is kept for unbinding in onDestroy.
        }
    };

    /**
     * Called on every init: with a live binding it reuses the service and mirrors
     * onServiceConnected; otherwise it binds, and mIsBound takes bindService's return value so a
     * failed bind is never unbound. After onServiceDisconnected, mIsBound is true but dataService
     * is null, so this path binds again.
     */
    void doBindServiceToConsumerService() {
        Log.i(TAG, "doBindServiceToConsumerService");
        if (mIsBound && dataService != null) {
            if (dataService != null) {
                if(!dataService.isConnected()) {
                    Log.i(TAG, "Service already bind, but not connected");
                    dataService.findPeers();
                }else{
                    Log.i(TAG, "Service already bind and connected");
                    Message msg = Message.obtain();
                    msg.what = MSG_CONNECTION_SUCCESS;
                    msgHandler.sendMessage(msg);
                }
            }
        }else{
            mIsBound = bindService(new Intent(this, 
                        EdoConsumerService.class), mConnection, Context.BIND_AUTO_CREATE);

        }
    }

    /**
     * Guarded by mIsBound so unbindService only runs for a registered binding, and clearing it
     * stops a second unbind.
     */
    void doUnbindService() {
        if (mIsBound) {
            EdoLog.i(TAG, "unbindService");
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    // commands to phone
    IEdoServiceCallback getTaskInfoCallback = new IEdoServiceCallback() {

        // Only result 0 with a message ending in OK gives arg1 0; e.g. result 0 with a null
        // message gives -1. The raw data goes in obj either way, and MsgHandler parses it only
        // when arg1 is 0.
        @Override
        public void callback(int req, int result, String message, Object data) {
            Log.d(TAG, "getTaskInfo callback result="+result+" message="+message+" data="+data);
            int r = -1;
            if(result == 0 && (message != null && message.endsWith("OK"))) {
                r=0;
            }
            Message msg = Message.obtain();
            msg.what = MSG_GET_TASKINFO_BACK;
            msg.arg1 = r;
            msg.obj = data;
            msgHandler.sendMessage(msg);
        }
    };

    IEdoServiceCallback getSmartlistCallback = new IEdoServiceCallback() {

        // Same OK test as getTaskInfoCallback, posted as MSD_GET_SMARTLIST_BACK so the reply is
        // handled on the handler's thread.
        @Override
        public void callback(int req, int result, String message, Object data) {
            Log.d(TAG, "getSmartList callback result="+result+" message="+message+" data="+data);
            int r = -1;
            if(result == 0 && (message != null && message.endsWith("OK"))) {
                r=0;
            }
            Message msg = Message.obtain();
            msg.what = MSD_GET_SMARTLIST_BACK;
            msg.arg1 = r;
            msg.obj = data;
            msgHandler.sendMessage(msg);
        }
    };

    /**
     * Receives connection events registered by listen in onServiceConnected, switching on result
     * rather than req. Connection and peer-search failures dismiss the dialog, toast and close the
     * screen, 101 is only logged, and unlisted results are ignored.
     */
    @Override
    public void callback(int req, int result, String resultStr, Object data) {
        switch (result) {
            case 102:
                EdoLog.d(TAG, "REQ_CONNECTION_SUCCESS");
                Message msg = Message.obtain();
                msg.what = MSG_CONNECTION_SUCCESS;
                msgHandler.sendMessage(msg);
                break;
            case -102:
                dismissDialog();
                EdoLog.d(TAG, "REQ_CONNECTION_ERROR");
                toastMessage(R.string.connection_error, Toast.LENGTH_LONG);
                finish();
                break;
            case 101:
                EdoLog.d(TAG, "FIND_PEER_SUCCESS");
                break;
            case -101:
                dismissDialog();
                EdoLog.d(TAG, "FIND_PEER_ERROR");
                toastMessage(R.string.no_matching_peer, Toast.LENGTH_LONG);
                finish();
                break;
            case -103: {
                EdoLog.d(TAG, "IND_CONNECTION_LOST");
                // No toast when the user has already backed out.
                if(!EdoApplication.isExist){
                    toastMessage(R.string.connection_lost, Toast.LENGTH_LONG);
                }
                finish();
                break;
            }
            case 201: {
                EdoLog.d(TAG, "IEdoServiceCallback.IND_SERVICE");
                // Result 201 closes the screen only when resultStr equals LOGOUT; other 201
                // indications are ignored here.
                if(LOGOUT.equals(resultStr)) {
                    EdoLog.d(TAG, "logout");
                    toastMessage(R.string.logout_on_phone, Toast.LENGTH_SHORT);
                    finish();
                }
                break;
            }    
        } 
    }
    
    /**
     * Reads the message field from a JSON string of string values; returns null for null or
     * non-string data, a missing field, or text that does not parse as such an object.
     */
    private String getMessageFromData(final Object data) {
        String msgstr = null;
        if (data != null && (data instanceof String)) {
            try {
                Map<String, String>  map = EdoUtilities.jsonMapper().readValue((String)data,
                    new TypeReference<HashMap<String, String>>() {});
                Object msg = map.get("message");
                if (msg instanceof String)
                    msgstr = (String) msg;
                return msgstr;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return msgstr;
    }
    
    private void toastMessage(final int msgId, final int LENGTH) {
            EdoDialogHelper.toast(msgId);
    }
    
    private void toastMessage(final String msg, final int LENGTH) {
            EdoDialogHelper.toast(msg);
  
    }
    
    /**
     * Sends {"request":"info"} to the test/json path with the reply routed to getTaskInfoCallback;
     * if serialisation fails, reqJson stays empty and is still sent. dataService must be bound
     * before this runs.
     */
    private void getTaskInfo() {
        String reqJson = "";
        Map<String, String> reqDataMap = new HashMap<String, String>();
        reqDataMap.put("request", "info");
        try {
            reqJson = EdoUtilities.jsonMapper().writeValueAsString(reqDataMap);
            Log.v(TAG, "Sending data to phone:"+reqJson);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        dataService.get("test/json", reqJson, getTaskInfoCallback);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing EdoSmartlistActivity; the whole
     * reply JSON, not just its smartlist field, goes in the extra, and request code 10 ties the
     * result to onActivityResult.
     */
    private void gotoSmartlistActivity(String data) {
        Log.d(TAG, "gotoSmartlistActivity");
        final Intent intent = new Intent(this, EdoSmartlistActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("smartlist", data);
        startActivityForResult(intent, 10);
    }

    /**
     * Called from MSG_CONNECTION_SUCCESS in launch mode; sends {"request":"smartlist"} and the
     * reply returns as MSD_GET_SMARTLIST_BACK through getSmartlistCallback.
     */
    private void getSmartList() {
        Log.i(TAG, "getSmartList start");
        String reqJson = "";
        Map<String, String> reqDataMap = new HashMap<String, String>();
        reqDataMap.put("request", "smartlist");
        try {
            reqJson = EdoUtilities.jsonMapper().writeValueAsString(reqDataMap);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        dataService.get("test/json", reqJson, getSmartlistCallback);
    }

    /**
     * The no-argument Handler uses the looper of the thread that creates it, which is onCreate's
     * thread, so view updates from service callbacks go through here.
     */
    class MsgHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Shows obj as the title text, or the literal "empty" when obj is null.
            case 0: {
                Object obj = msg.obj;
                if (obj != null) {
                    titleView.setText(obj.toString());
                } else {
                    titleView.setText("empty");
                }
                break;
            }

            case MSG_CONNECTION_SUCCESS: {
                EdoLog.i(TAG, "MSG_CONNECTION_SUCCESS " + " startMode="
                         + startMode);
                if (startMode == START_FROM_LAUNCH) {
                     getSmartList();
                } else {
                     dismissDialog();
                }
                break;
            }

            case MSG_GET_TASKINFO: {
                getTaskInfo();
                break;
            }

            case MSG_GET_TASKINFO_BACK: {
                dismissDialog();
                subTitleView.setText("");
                Button taskInfoButton = doitButton;
                taskInfoButton.setText(R.string.view_on_phone);
                // The reply is read as a flat JSON object; status "0" shows the login prompt, any
                // other status fills task_info_disp with total then unread as strings, e.g. "12"
                // and "3".
                if (msg.arg1 == 0 && msg.obj != null) {
                    try {
                        ObjectMapper mapper = EdoUtilities.jsonMapper();
                        JsonNode tempNode = mapper.readTree(msg.obj
                                                        .toString());
                        Map<String, String> dataMap = mapper.convertValue(
                                           tempNode,
                                           new TypeReference<HashMap<String, String>>() {});
                        String status = dataMap.get("status");
                        if (status != null && status.equals("0")) {
                            titleView.setText(R.string.login_on_phone);
                            Button doitButton = taskInfoButton;
                            doitButton.setText(R.string.launch_on_phone);

                        } else {
                            String total = dataMap.get("total");
                            String unread = dataMap.get("unread");
                            String format = getString(R.string.task_info_disp);
                            String disp = String.format(format, total, unread);
                            titleView.setText(disp);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }

            case MSG_GET_SMARTLIST: {
                getSmartList();
                break;
            }

            case MSD_GET_SMARTLIST_BACK: {
                dismissDialog();
                if (msg.arg1 == 0 && msg.obj != null) {
                    try {
                        ObjectMapper mapper = EdoUtilities.jsonMapper();
                        JsonNode tempNode = mapper.readTree(msg.obj
                                                        .toString());
                        Map<String, String> dataMap = mapper.convertValue(
                                          tempNode,
                                          new TypeReference<HashMap<String, String>>() {});
                        // status "0" shows the login page; a smartlist value under 10 characters
                        // counts as empty, e.g. "[]" of length 2; otherwise the whole reply goes
                        // to the smart-list screen. A reply with arg1 -1 only dismisses the
                        // dialog.
                        String status = dataMap.get("status");
                        String smartlist = dataMap.get("smartlist");
                        if (status != null && status.equals("0")) {
                            setErrorPage(EdoApplication.RET_NOTLOGIN);
                        } else if (smartlist == null || smartlist.length() < 10) {
                            setErrorPage(EdoApplication.RET_EMPTRY_SMARTLIST);
                        } else {
                            gotoSmartlistActivity(msg.obj.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            // Codes 201 to 203 toast the message field of obj if present and close the screen only
            // when arg1 is 0.
            case 201:
            case 202:
            case 203:
                dismissDialog();
                String m = getMessageFromData(msg.obj);
                if (m != null && m.length() > 0) {
                    toastMessage(m, Toast.LENGTH_LONG);
                }
                if (msg.arg1 == 0) {
                    finish();
                }
                break;

            // Advances currAction to its next option and shows it as an action sheet with the
            // default selection; the answer returns through nagativeButtonCallback or
            // positiveButtonCallback.
            case 206: {
                currAction.handleNextOption();
                String header = currAction.getOptionHeader();
                String []textArrary = currAction.getTextArray();
                int selectItem = currAction.getDefaultSelected();
                EdoDialogHelper.actionSheet2(EdoConsumerActivity.this, header, textArrary, selectItem, nagativeButtonCallback, positiveButtonCallback, itemClickedCallback);
                break;
            }
                
                default:
                    break;
            }
            
        }
    }
    
    /**
     * Builds the dialog fragment once; showDialog and dismissDialog reuse this instance.
     */
    private void initDialog() {
        progressDialog = EdoDialogHelper.loading(this, "Connecting", null);
    }

    /**
     * Skips show while the fragment is already added, so repeated calls from init, onClick and the
     * positive callback don't add it twice.
     */
    private void showDialog() {
        boolean isAdded = progressDialog.isAdded();
        Log.v(TAG, "showDialog isAdded="+isAdded);

        if(progressDialog.isAdded() == false) {
            progressDialog.show(getSupportFragmentManager(), "Connecting");
        }
    }

    /**
     * Dismisses without checking isAdded; the three state flags are only logged.
     */
    private void dismissDialog() {
        Log.v(TAG, "dismissDialog ");
        if(progressDialog != null) {
            boolean isAdded = progressDialog.isAdded();
            boolean isResumed = progressDialog.isResumed();
            boolean isVisible = progressDialog.isVisible();
            Log.v(TAG, "isAdded="+ isAdded + " isResumed=" + isResumed +" isVisible="+isVisible);

            progressDialog.dismiss();

        }else {
            Log.v(TAG, "dismissDialog progressDialog = null");
        }
    }
}
