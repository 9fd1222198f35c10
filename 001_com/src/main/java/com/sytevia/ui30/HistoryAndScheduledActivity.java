/*
 * Shows one list that switches between scheduled and completed tasks, loaded asynchronously from a
 * data service. onCreate builds the views and two adapters, then requests the service, passing the
 * activity itself as the callback; callback stores the service, subscribes to change notices and
 * calls bindList. bindList shows a loading dialog and asks the service for the current mode's
 * tasks, and the matching list callback refills the shared taskList, attaches its adapter and
 * dismisses the dialog. Mode buttons rerun bindList and slide an indicator between them, while
 * onItemClick and cancelItem index into taskList by row position.
 */
package com.sytevia.ui30;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataChanged;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.ui30.adapter.ScheduledTaskHTMLAdapter;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HistoryAndScheduledActivity extends BaseActivity implements View.OnClickListener,IEdoDataCallback{

    public static final String TAG = HistoryAndScheduledActivity.class.getSimpleName();
    public static final int MODE_SCHEDULED = 0;
    public static final int MODE_HISTORY = 1;
    static final int DEL_ID = 3;
    static final int CANCEL_ID = 4;

    ImageView emptyMiddle;
    ListView listView;
    EdoDialogFragment progressDialog;
    View btnScheduled, btnHistory,emptyTips;
    /**
     * Starts as scheduled and may be replaced by the "type" extra; any value other than 0 or 1
     * makes bindList log an error and load nothing.
     */
    int mode = MODE_SCHEDULED;
    ScheduledTaskHTMLAdapter scheduledAdapter,historyAdapter;
    /**
     * Both adapters are given this same list through setData, so row positions from either adapter
     * index straight into it.
     */
    List<Task> taskList;
    boolean isFirstTime = true;
    /**
     * Stays null until the first window focus change, and bindList skips the slide animation while
     * it is null.
     */
    ObjectAnimator anim1;
    View selectedIndicator;
    /**
     * Null until callback runs; bindList and cancelItem use it without a check, while onDestroy
     * checks it first.
     */
    IEdoDataService dataService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_and_schedule);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null && bundle.containsKey("type")){
            mode = bundle.getInt("type");
        }

        findViewById(R.id.activity_history_and_schedule_back_btn).setOnClickListener(this);

        emptyTips = findViewById(R.id.activity_history_and_scheduled_empty_tips);
        emptyMiddle = (ImageView)findViewById(R.id.activity_history_and_scheduled_empty_middle);

        selectedIndicator = findViewById(R.id.activity_history_and_schedule_selected_indicator);
        btnScheduled = findViewById(R.id.activity_history_and_schedule_scheduled_mode_btn);
        btnHistory = findViewById(R.id.activity_history_and_schedule_history_mode_btn);

        listView = (ListView)findViewById(R.id.activity_history_and_schedule_list);
        View footer = new View(this);
        // Adds 10 dp of blank space below the last row.
        footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AQUtility.dip2pixel(this, 10)));
        listView.addFooterView(footer);

        btnScheduled.setOnClickListener(this);
        btnHistory.setOnClickListener(this);

        progressDialog = EdoDialogFragment.loading(null, null);
        progressDialog.setCancelable(true);

        taskList = new ArrayList<Task>();
        scheduledAdapter = new ScheduledTaskHTMLAdapter(this);
        scheduledAdapter.setMode(0);
        historyAdapter = new ScheduledTaskHTMLAdapter(this);

        // The list is first loaded only when callback receives the service object, not here.
        EdoApplication.getDataService(this);
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        EdoLog.w(TAG, "onLowMemory");
        EdoReporting.logEvent("HistoryAndScheduledActivity.onLowMemory");

        // Keeps a cache sized to the visible rows plus two for the adapter in use and empties the
        // other one; for example, first visible 3 and last visible 9 give 9 - 3 + 2 = 8.
        if(mode==0){
            scheduledAdapter.clearCache(listView.getLastVisiblePosition() - listView.getFirstVisiblePosition() + 2);
            historyAdapter.clearCache(0);
        }else{
            scheduledAdapter.clearCache(0);
            historyAdapter.clearCache(listView.getLastVisiblePosition() - listView.getFirstVisiblePosition() + 2);
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs once, reading button positions from the laid-out window.
        if(isFirstTime){
            isFirstTime = false;
            View parent =(View)btnScheduled.getParent();
            // Each x centres the indicator under a button: the button's midpoint in its parent,
            // plus the parent's left, minus half the indicator width; for example, left 100, right
            // 300, parent left 20 and width 40 give 200 + 20 - 20 = 200.
            int x2 = (btnHistory.getLeft()+btnHistory.getRight())/2+parent.getLeft()-selectedIndicator.getWidth()/2;
            int x1 = (btnScheduled.getLeft()+btnScheduled.getRight())/2+parent.getLeft()-selectedIndicator.getWidth()/2;

            // Running forward moves the indicator to the history button and reverse moves it back
            // to scheduled; the initial position is set directly below, without animation.
            anim1 = ObjectAnimator.ofFloat(selectedIndicator,"x",x1,x2).setDuration(300);
            if(mode==0){
                selectedIndicator.setX(x1);
            }else{
                selectedIndicator.setX(x2);
            }
        }
    }

    @Override
    public void callback(int result, Object data) {
        dataService = (IEdoDataService)data;
        // Registered with the same callback and 0 that onDestroy passes to disconnect.
        dataService.listen(dataChangedCallback,0);
        bindList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(dataService!=null){
            dataService.disconnect(dataChangedCallback, 0);
        }
    }

    IEdoDataChanged dataChangedCallback = new IEdoDataChanged() {
        @Override
        public void callback(int type, int subType, String msgStr, Map<String, Object> extras) {
            EdoLog.i(TAG,"!!!!!data changed:"+type);
            // Only type 1 reloads the list, and it reloads whichever mode is current.
            if(type == 1){
                bindList();
            }
        }
    };

    void bindList(){
        if(mode == MODE_HISTORY){
            // The dialog stays up until historyListCallback dismisses it.
            progressDialog.show(getSupportFragmentManager(), "loading");
            dataService.getCompletedTask(historyListCallback);
            btnScheduled.setSelected(false);
            btnHistory.setSelected(true);
            // History rows get a transparent selector, so a tap shows no highlight.
            listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            if(anim1!=null){
                anim1.start();
            }
        }else if(mode == MODE_SCHEDULED){
            progressDialog.show(getSupportFragmentManager(), "loading");
            // Results arrive in scheduledListCallback, which drops them if the mode has changed
            // meanwhile.
            dataService.getScheduledTask(scheduledListCallback);
            btnScheduled.setSelected(true);
            btnHistory.setSelected(false);
            if(anim1!=null){
                anim1.reverse();
            }
        }else{
            EdoLog.e(TAG,"error mode:"+mode);
        }
    }

    IEdoDataCallback historyListCallback = new IEdoDataCallback() {
        @Override
        public void callback(int result, Object data) {
            List<Task> tasks = (List<Task>)data;
            // taskList is shared by both modes and is cleared on every load. A late result from
            // the other mode is ignored and leaves the shown list as it is.
            if(mode!=MODE_HISTORY){
                return;
            }
            taskList.clear();

            if(mode==MODE_HISTORY){
                if(tasks != null && tasks.size() != 0){
                    emptyTips.setVisibility(View.GONE);
                    taskList.addAll(tasks);
                } else {
                    emptyTips.setVisibility(View.VISIBLE);
                    emptyMiddle.setImageResource(R.drawable.completed_middle_empty);
                }
            }
            // On an empty or null result taskList stays empty, so the adapter shows no rows behind
            // the empty tips.
            historyAdapter.setData(taskList);
            listView.setAdapter(historyAdapter);

            if(progressDialog!=null)progressDialog.dismiss();
        }
    };
    IEdoDataCallback scheduledListCallback = new IEdoDataCallback() {
        @Override
        public void callback(int result, Object data) {
            List<Task> tasks = (List<Task>)data;
            if(mode!=MODE_SCHEDULED){
                return;
            }
            taskList.clear();

            if(mode==MODE_SCHEDULED){
                if(tasks != null && tasks.size() != 0){
                    if(tasks!=null){
                        emptyTips.setVisibility(View.GONE);
                        taskList.addAll(tasks);
                    }
                } else {
                    // The empty state uses a different image from the history one, so the user can
                    // tell which list is empty.
                    emptyTips.setVisibility(View.VISIBLE);
                    emptyMiddle.setImageResource(R.drawable.scheduled_middle_empty);
                }
            }
            scheduledAdapter.setData(taskList);
            listView.setAdapter(scheduledAdapter);

            if(progressDialog!=null)progressDialog.dismiss();
        }
    };

    /**
     * Only acts in scheduled mode; the task is captured before the dialog opens, so the service
     * receives the task that was on screen when the user asked.
     */
    public void cancelItem(final int position){
        if(mode==MODE_SCHEDULED){
            final Task task = scheduledAdapter.getItem(position);
            EdoDialogFragment dialog = EdoDialogFragment.confirm(getString(R.string.are_you_sure_to_cancel_this_task), null, getString(R.string.yes_cancel_it), getString(R.string.no_keep_it), android.R.drawable.ic_dialog_info,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dataService.taskUndoIt(task);
                            // The index is removed only while it is still below the adapter's
                            // count, so removing a row cannot go past the end of a list that has
                            // shrunk since.
                            if (position < scheduledAdapter.getCount()) {
                                taskList.remove(position);
                            }
                            scheduledAdapter.notifyDataSetChanged();
                        }
                    }, null);
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }


    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.activity_history_and_schedule_scheduled_mode_btn){
            // Tapping the mode already shown does nothing, which avoids a reload and a backwards
            // indicator animation.
            if(mode != MODE_SCHEDULED){
                mode = MODE_SCHEDULED;
                bindList();
            }
        }else if(v.getId()==R.id.activity_history_and_schedule_history_mode_btn){
            if(mode != MODE_HISTORY){
                mode = MODE_HISTORY;
                bindList();
            }
        }else if(v.getId()==R.id.activity_history_and_schedule_back_btn){
            finish();
        }
    }

    public void onItemClick(int position) {
        // The position comes from the current adapter, which shares taskList, so it picks the same
        // task that row displays.
        Task task = taskList.get(position);
        Intent intent = null;
        if(task.taskType == 100){
            intent = new Intent(this, FacebookBirthdayActivity.class);
        }else if(task.taskType == 2071 || task.taskType == 5452
                || task.taskType == 5454 || task.taskType == 5453
                || task.taskType == 2121 || task.taskType == 2073) {
            intent = new Intent(this,PhotoListActivity.class);
        }else if(task.taskType == 7){
            intent = new Intent(this,DuplicateContactActivity.class);
        }else if(task.taskType == 2077){
            intent = new Intent(this,DuplicateContactPremiumActivity.class);
        }else if(task.taskType == 5455){
            intent = new Intent(this,ContactBatchAddActivity.class);
        }else if(task.hasDetailScreen()){
            intent = new Intent(this, TaskDetailActivity.class);
            intent.putExtra("TASK_ID", task.getTaskId());
            startActivity(intent);
            return;
        }else{
            return;
        }

        intent.putExtra("TASK_ID", task.getTaskId());
        // Single-top reuses the target screen if it is already on top instead of stacking a second
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Returns null until callback has received the service.
     */
    public IEdoDataService getDataService() {
        return dataService;
    }
}
