/*
 * Shows completed reminders in a swipeable list fed by a single completed-reminders fetch. The
 * fetch first runs when callback receives the data service, and then again on each onResume after
 * the first. A right swipe undoes a state-6 row or completes any other row, then puts it back in
 * date order, and a left swipe rejects the row. All of these changes act on the adapter list in
 * place. onMove tints rows while they are dragged, and taps are throttled for one second through
 * cold and run.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoSwipeListView;
import com.sytevia.customcontrols.SwipeFrameLayout;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.services.IEdoSmartTaskCallback;
import com.sytevia.task.Task;
import com.sytevia.ui30.adapter.ReminderAdapter;
import com.sytevia.ui30.adapter.ReminderPlaceHolder;
import com.sytevia.utils.EdoLog;

import java.util.List;

/**
 * Completed Reminders Activity
 */
public class RemindersCompletedActivity extends BaseActivity implements IEdoDataCallback,
        SwipeFrameLayout.OnSwipeCallback, Runnable {

    public static final String TAG = RemindersCompletedActivity.class.getSimpleName();
    EdoSwipeListView listView;
    ReminderAdapter adapter;
    EdoDialogFragment progressDialog;

    List<Task> reminders;

    IEdoDataService dataService;
    boolean cold;

    int backColor1, backColor2, backColorRed, backColorGreen;
    /**
     * The first onResume only sets this flag and leaves the initial load to callback, so later
     * resumes refetch the list.
     */
    boolean refreshStateOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminders_completed);

        listView = (EdoSwipeListView)findViewById(R.id.activity_reminders_completed_list);
        listView.setDividerHeight(AQUtility.dip2pixel(this, 1));

        adapter = new ReminderAdapter(this, this);
        listView.setAdapter(adapter);

        progressDialog = EdoDialogFragment.loading(null, null);

        backColor1 = getResources().getColor(R.color.edo_bg_gray_title);
        backColor2 = getResources().getColor(R.color.edo_gray);
        backColorRed = getResources().getColor(R.color.edo_red1);
        backColorGreen = getResources().getColor(R.color.edo_green);


        EdoApplication.getDataService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (refreshStateOnResume) {
            // dataService is still null before callback has run, and then callback's own fetch
            // loads the list.
            if (dataService != null)
                dataService.getCompletedReminders(getReminderCallback);
        }
        else
            refreshStateOnResume = true;
    }

    @Override
    public void run() {
        cold = false;
    }

    @Override
    public void callback(int result, Object data) {
        dataService = (IEdoDataService)data;

        // getReminderCallback dismisses this dialog on every reply, including refetches from
        // onResume that never showed it.
        progressDialog.show(getSupportFragmentManager(), "loading");
        dataService.getCompletedReminders(getReminderCallback);
    }

    @Override
    public void onClick(SwipeFrameLayout v) {
        if (cold)
            return;

        cold = true;
        AQUtility.postDelayed(this, 1000);

        // Only real tasks (positive taskType) open their detail screen, and other rows ignore
        // taps.
        int position = (Integer)v.getTag(R.id.position);
        List reminders = adapter.getData();

        if (position < reminders.size()) {
            Task reminder = (Task) reminders.get(position);
            if (reminder.taskType > 0)
            {
                Intent showTaskDetailIntent = new Intent(this, TaskDetailActivity.class);
                showTaskDetailIntent.putExtra("TASK_ID", reminder.taskId);
                showTaskDetailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(showTaskDetailIntent);

            }
        }
    }

    @Override
    public void onSwipe(SwipeFrameLayout v, boolean isRight) {
        int position = (Integer)v.getTag(R.id.position);
        List reminders = adapter.getData();
        if (reminders.size() > position)
        {
            // Every swipe removes the row first. A right swipe puts it back through insertTask
            // after the service call, and a left swipe leaves it out.
            Task reminder = (Task) reminders.remove(position);
            if (isRight) {
                if (reminder.state == 6) {
                    dataService.taskUndoIt(reminder);
                    insertTask(reminder);
                }
                else {
                    dataService.taskComplete(reminder);
                    insertTask(reminder);
                }

            } else {
                dataService.taskReject(reminder, true);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMove(SwipeFrameLayout v, boolean isRight, float percent) {
        // Below 1, the drag percent is halved, so 0.5 moves the colour a quarter of the way to the
        // target.
        float percentFixed = 1.0f;
        int position = (Integer)v.getTag(R.id.position);
        List reminders = adapter.getData();

        if (reminders.size() > position)
        {
            ReminderPlaceHolder holder = (ReminderPlaceHolder)v.getTag();
            Task reminder = (Task)reminders.get(position);

            int newColor;
            if (isRight) {
                if (reminder.state == 6)
                    newColor = backColor2;
                else
                    newColor = backColorGreen;
            } else {
                newColor = backColorRed;
            }

            if (percent < 1)
                percentFixed = percent / 2.0f;

            int currentR = (int) (Color.red(backColor1) + (Color.red(newColor) - Color.red(backColor1)) * percentFixed);
            int currentG = (int) (Color.green(backColor1) + (Color.green(newColor) - Color.green(backColor1)) * percentFixed);
            int currentB = (int) (Color.blue(backColor1) + (Color.blue(newColor) - Color.blue(backColor1)) * percentFixed);

            holder.viewBack.setBackgroundColor(Color.rgb(currentR, currentG, currentB));
        }
    }

    @Override
    public void onClickBack(SwipeFrameLayout v) {

    }

    /**
     * Places the task before the first real task scheduled later than it, or at the end if there
     * is none, without checking state. For example, with rows dated 3 and 8, a task dated 5 goes
     * between them.
     */
    private void insertTask(Task task)
    {
        List<Task> reminders = adapter.getData();

        int len = reminders.size();
        int position = len;
        for (int i = 0; i < len; i++)
        {
            Task r = reminders.get(i);
            if (r.taskType > 0 && r.scheduledDate > task.scheduledDate)
            {
                position = i;
                break;
            }
        }

        reminders.add(position, task);
    }

    /**
     * Unless the activity is finishing, it replaces the adapter data with each reply and closes
     * the loading dialog.
     */
    IEdoSmartTaskCallback getReminderCallback = new IEdoSmartTaskCallback() {
        @Override
        public void callback(int result, List<Task> tasks, Object userData) {
            EdoLog.d(TAG, "getSmartTaskByType callback result="+result);

            if (isFinishing())
                return;

            progressDialog.dismiss();

            reminders = tasks;
            adapter.setData(tasks);
            adapter.notifyDataSetChanged();
        }
    };
}
