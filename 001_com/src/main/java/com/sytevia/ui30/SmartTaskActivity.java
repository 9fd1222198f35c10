/*
 * Shows the logged-in user's task list in a pull-to-refresh list and sends each tapped task to its
 * screen or runs it in place. onCreate sends users who are not started or not logged in to
 * re-login; otherwise init builds the views and the data service is requested. callback then
 * registers dataChangedCallback and asks for the tasks, which smartListCallback hands to the
 * adapter. Later change events, pull-down refreshes and reloadData all go back through the same
 * service, and onDestroy unregisters the listener. Taps read the adapter's current list and are
 * rate-limited by the cold flag, which run clears.
 */
package com.sytevia.ui30;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAQuery;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.notification.AppEventReciver;
import com.sytevia.op.EdoDoHelper;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.samsung.MultiWindowAppListHelper;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataChanged;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.ui30.adapter.SmartTaskHTMLAdapter;
import com.sytevia.utils.EdoAppHelper;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine.EdoWebdoEngine;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.samsung.android.sdk.multiwindow.SMultiWindow;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements Runnable only so that run can be posted as the delayed reset of the tap guard.
 */
public class SmartTaskActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener,PullToRefreshBase.OnRefreshListener<ListView>,
        IEdoDataCallback, Runnable{
    public final static String TAG = "SmartTaskActivity";
    PullToRefreshListView mPullRefreshListView;
    ListView actualListView;
    SmartTaskHTMLAdapter adapter;
    EdoAQuery aquery;
    IEdoDataService dataService;
    ProgressBar progressBar;
    View emptyView;
    /**
     * True for one second after an accepted tap; while set, onItemClick ignores further taps.
     */
    boolean cold;
    private SMultiWindow mMultiWindow;
    private SMultiWindowActivity mMultiWindowActivity;
	/**
	 * Set from the launching intent's "from_premium" extra; it decides whether callback loads the
	 * whole application or only fetches tasks.
	 */
	private boolean fromPremium = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Returning here skips init, so the view fields and dataService stay null; onDestroy
        // tolerates that by checking dataService.
        if (!EdoApplication.STARTED|| !EdoUtilities.isLogined())
        {
            EdoAppHelper.reLogin(this);
            return;
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            boolean fromWidget = bundle.getBoolean("from_widget", false);
            if (fromWidget)
                EdoReporting.logUniqueEvent("G_Open_Widget");
            fromPremium = bundle.getBoolean("from_premium",false);
        }
        init();

        // This activity is the callback handed over, and callback treats its data as the service;
        // until it arrives, dataService is null and refresh and reload do nothing.
        EdoApplication.getDataService(this);
    }
    @Override
    public void callback(int result, Object data) {
        // Registering dataChangedCallback first means change events that follow the initial
        // request also refresh the list.
        dataService = (IEdoDataService) data;
        dataService.listen(dataChangedCallback, 0);
        // In the premium path only loadAppCallback runs, and it just hides the progress bar; the
        // list is not fetched directly here.
        if (fromPremium) {
            progressBar.setVisibility(View.VISIBLE);
            dataService.loadApplication(loadAppCallback);
        } else
            dataService.getTask(smartListCallback);

        String FacebookRemind = EdoUtilities.getPref("FacebookRemind");
        if (FacebookRemind != null && FacebookRemind.equals("1")
                && dataService.getConnectionState(2) != 1) {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(this, AppEventReciver.class);
            intent.putExtra("action", "FACEBOOK_NOTIFY");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so calling this
            // again replaces the earlier reminder instead of adding a second one.
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, pi); // remind about the Facebook connection in 10 seconds
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EdoWebdoEngine.getInstance().setTaskMode();
    }

    @Override
    protected void onDestroy() {
        EdoLog.i(TAG, "onDestroy");
        super.onDestroy();
        if (dataService != null) {
            // Uses the same listener object and id 0 that callback registered, so the service
            // drops this activity's listener.
            dataService.disconnect(dataChangedCallback, 0);
        }
    }

    /**
     * Receives the task list for every fetch; a null or empty list still reaches the adapter, and
     * any exception in the UI update is only printed.
     */
    IEdoDataCallback smartListCallback = new IEdoDataCallback() {

        @Override
        public void callback(int result, Object data) {
            try {
                List<Task> changedList = (List<Task>) data;
                if (changedList == null || changedList.size() == 0) {
                    EdoLog.e(TAG, "the new task list is empty");
                    EdoReporting.logEvent("L_ListEmpty");
                    EdoReporting.logUniqueEvent("U_ListEmpty1stTime");
                    // Temporary accounts never see the empty view, even when the list is empty.
                    if (!UserManager.getInstance().isTemporaryAccount())
                        emptyView.setVisibility(View.VISIBLE);
                }

                // Stops the pull-to-refresh indicator and stamps the update time, so a fetch
                // triggered by a change event also ends a refresh in progress.
                mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(EdoUtilities.dateShortString(System.currentTimeMillis()));
                mPullRefreshListView.onRefreshComplete();




                progressBar.setVisibility(View.GONE);

                adapter.setData(changedList);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Refetches the whole list on any change event except type 16, which is ignored.
     */
    IEdoDataChanged dataChangedCallback = new IEdoDataChanged() {

        @Override
        public void callback(int type, int subType, String msgStr, Map<String, Object> extras) {
            try {
                EdoLog.i(TAG, "!!!!!data changed:" + type);

                if (type == 16) {
                    return;
                }
                // Sends a synthetic BACK key-down to the list view before the refetch; the
                // activity's own onKeyDown is not involved, because the event goes straight to the
                // list.
                actualListView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                // Hidden here so it shows again only if smartListCallback reports an empty list.
                emptyView.setVisibility(View.GONE);
                dataService.getTask(smartListCallback);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Must run after setContentView can succeed and before any callback, because every callback
     * uses the fields assigned here.
     */
    void init() {
        EdoReporting.logUniqueEvent("U_ListViewed1stTime");

        setContentView(R.layout.activity_smart_task);
        progressBar = (ProgressBar) findViewById(R.id.activity_smart_task_progressBar1);

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(this);
        actualListView = mPullRefreshListView.getRefreshableView();
        View footer = new View(SmartTaskActivity.this);
        // A blank 10 dp footer leaves space below the last task.
        footer.setLayoutParams(new ListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AQUtility.dip2pixel(SmartTaskActivity.this, 10)));
        actualListView.addFooterView(footer);

        emptyView = findViewById(R.id.activity_smart_task_empty_view);

        // Registered as the list's empty view but hidden right after; smartListCallback decides
        // when it becomes visible.
        mPullRefreshListView.setEmptyView(emptyView);
        adapter = new SmartTaskHTMLAdapter(this);
        mPullRefreshListView.setAdapter(adapter);
        emptyView.setVisibility(View.GONE);
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        aquery = new EdoAQuery(this);

        // Multi window
        mMultiWindow = new SMultiWindow();
        mMultiWindowActivity = new SMultiWindowActivity(this);
        // A failed multi-window setup is only printed; the feature check below then decides
        // whether the multi-window button is shown.
        try {
            mMultiWindow.initialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mMultiWindow.isFeatureEnabled(1)) {
            findViewById(R.id.activity_smart_task_title_multi).setOnClickListener(this);
        } else {
            findViewById(R.id.activity_smart_task_title_multi).setVisibility(View.GONE);
        }

        findViewById(R.id.activity_smart_task_title_menu).setOnClickListener(this);
        findViewById(R.id.activity_smart_task_title_reminder).setOnClickListener(this);
        findViewById(R.id.activity_smart_task_title_doits).setOnClickListener(this);
        findViewById(R.id.activity_smart_task_connections_btn).setOnClickListener(this);


        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the app through EdoAppHelper.exit instead of just finishing this activity,
        // and the event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EdoAppHelper.exit(SmartTaskActivity.this,false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_smart_task_title_menu) {
            startActivity(new Intent(SmartTaskActivity.this, AccountSettingsActivity.class));
        } else if (v.getId() == R.id.activity_smart_task_title_doits) {
            startActivity(new Intent(SmartTaskActivity.this, RecipeActivity.class));
        } else if (v.getId() == R.id.activity_smart_task_title_reminder) {
            startActivity(new Intent(SmartTaskActivity.this, RemindersActivity.class));
        } else if (v.getId() == R.id.activity_smart_task_connections_btn) {
            startActivity(new Intent(SmartTaskActivity.this, LinkedAccountsActivity.class));
        } else if (v.getId() == R.id.activity_smart_task_title_multi) {
            MultiWindowAppListHelper fragment = new MultiWindowAppListHelper();
            fragment.show(SmartTaskActivity.this, mMultiWindow, mMultiWindowActivity);
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        EdoLog.w(TAG, "onLowMemory");
        EdoReporting.logEvent("SmartTaskActivity.onLowMemory");
        // Keeps a few more items than are on screen: with rows 5 to 9 visible, 9 - 5 + 2 = 6 are
        // passed to clearCache.
        adapter.clearCache(actualListView.getLastVisiblePosition() - actualListView.getFirstVisiblePosition() + 2);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        onItemClick(position);
    }
    public IEdoDataService getDataService() {
        return dataService;
    }

    @Override
    public void run() {
        cold = false;

    }

    /**
     * List positions are one ahead of the adapter's task indexes, so position 1 opens the first
     * task.
     */
    public void onItemClick(int position) {
        if (cold) {
            EdoLog.i(TAG, "cold time.");
            return;
        }
        cold = true;
        // Posts run, which clears cold after 1000 ms; any tap within that second is dropped.
        AQUtility.postDelayed(this, 1000);

        List<Task> tasks = adapter.getData();

        // Rejects positions past the end: with 3 tasks, position 3 reads index 2, while position 4
        // gives 2 < 3 and returns.
        if (tasks.size() - 1 < position - 1) {
            EdoLog.e(TAG, "task size is less than position");
            return;
        }
        final Task task = tasks.get(position - 1);
        if (task == null) {
            EdoLog.e(TAG, "task is null");
            EdoReporting.logError("DATA_ERROR","task is null");
            return;
        }

        // A task in state 1 is accepted on first open, and its new-item indicator is hidden at
        // once without waiting for the list to reload.
        if (task.state == 1) {
            EdoReporting.logEventForTask("2_Opn", task);
            dataService.taskAccept(task, false);

            SmartTaskHTMLAdapter.ViewHolder viewHolder = adapter.getViewHolder(task.taskId);
            if (viewHolder != null && viewHolder.imgNewIndicator != null)
                viewHolder.imgNewIndicator.setVisibility(View.GONE);
        }

        // Specific task types open their own screens, each given the task id and
        // FLAG_ACTIVITY_SINGLE_TOP; other tasks open TaskDetailActivity if they have a detail
        // screen, and the rest are run in place by the final branch.
        if (task.taskType == 100) {
            Intent intent = new Intent(this, FacebookBirthdayActivity.class);
            intent.putExtra("TASK_ID", task.taskId);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else if ((task.taskType == 2071) || (task.taskType == 5452) || (task.taskType == 5454)
                || (task.taskType == 5453) || (task.taskType == 2121) || (task.taskType == 2073)) {
            Intent intent = new Intent(this, PhotoListActivity.class);
            intent.putExtra("TASK_ID", task.taskId);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else if (task.taskType == 7) {
            Intent intent = new Intent(this, DuplicateContactActivity.class);
            intent.putExtra("TASK_ID", task.taskId);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else if (task.taskType == 5455) {
            Intent intent = new Intent(this, ContactBatchAddActivity.class);
            intent.putExtra("TASK_ID", task.taskId);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else if (task.taskType == 2077) {
            Intent intent = new Intent(this, DuplicateContactPremiumActivity.class);
            intent.putExtra("TASK_ID", task.taskId);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else if (task.hasDetailScreen()) {
            Intent intent = new Intent(this, TaskDetailActivity.class);
            intent.putExtra("TASK_ID", task.getTaskId());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        else {
            // Runs the task without opening a screen; the callback shows toasts only when the task
            // allows them, picking the network message for result -4 and the generic failure
            // message for any other non-zero result.
            EdoDoHelper edoDoHelper = new EdoDoHelper(this, task, new EdoOpHelperCallback() {

                @Override
                public void callback(int request, int result, String resultOjbject, HashMap<String, Object> extras) {
                    if (result == 0) {
                        boolean toast = task.toastOnSuccess();
                        if (toast) {
                            EdoDialogHelper.toast(R.string.success);
                        }
                    } else {
                        boolean toast = task.toastOnFailed();
                        if (toast) {
                            if (result == -4) {
                                EdoDialogHelper.toast(R.string.failed_since_network_issue);
                            } else {
                                EdoDialogHelper.toast(R.string.fail);
                            }
                        }

                    }
                }
            });
            edoDoHelper.doItWithoutUI();


        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
         // With no service yet, the pull gesture starts no load.
         if (dataService != null) {
            dataService.loadApplication(loadServerDataCb);
        }
    }

    /**
     * Only ends the refresh indicator and reports a network error for result -4; it does not
     * reload the list itself.
     */
    private IEdoDataCallback loadServerDataCb = new IEdoDataCallback() {

        @Override
        public void callback(int result, Object data) {
            EdoLog.i(TAG, "Pulldown Refresh result = " + result);
            try {
                if(mPullRefreshListView.isRefreshing()){
                    mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(EdoUtilities.dateShortString(System.currentTimeMillis()));
                    mPullRefreshListView.onRefreshComplete();
                }

                if(result == -4){
                    EdoDialogHelper.toast(R.string.network_error);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    IEdoDataCallback loadAppCallback = new IEdoDataCallback() {

        @Override
        public void callback(int result, Object data) {
            progressBar.setVisibility(View.GONE);

        }
    };
    /**
     * Lets other code refetch the list; before the service arrives it does nothing.
     */
    public void reloadData(){
        if (dataService != null) {
            dataService.getTask(smartListCallback);
        }
    }

}
