/*
 * Shows the reminder list and turns taps and swipes on its rows into data-service calls and screen
 * changes. Once callback receives the data service, it starts two fetches, pending reminders and
 * completed reminders, and asyncCount joins their replies so that updateUI fills the adapter only
 * after both have arrived. dataChangedCallback repeats that pair of fetches when the service
 * reports a change. The pending list gets an add row in front and, unless the guide state is 3, a
 * tip row as well. Swipes update the service, completedCount and the adapter list in place, while
 * onMove tints each row as it slides.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.SwipeFrameLayout;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataChanged;
import com.sytevia.services.IEdoDataService;
import com.sytevia.services.IEdoSmartTaskCallback;
import com.sytevia.task.Task;
import com.sytevia.ui30.adapter.ReminderAdapter;
import com.sytevia.ui30.adapter.ReminderPlaceHolder;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemindersActivity extends BaseActivity implements View.OnClickListener, IEdoDataCallback,
        Runnable, SwipeFrameLayout.OnSwipeCallback {

    public static final String TAG = RemindersActivity.class.getSimpleName();

    /**
     * Titles for the tip row, picked by reminderUserGuideState 0 to 2; the tip row is only built
     * while that state is not 3.
     */
    final String[] TASK_TIPS = {
            "Swipe right to complete",
            "Swipe right to undo",
            "Swipe left to delete"
    };

    /**
     * List footer that shows the completed count and opens the completed list when tapped;
     * updateFooter keeps it hidden while the count is 0.
     */
    View footer;
    /**
     * updateFooter shows this only when the list holds nothing beyond the placeholder rows.
     */
    View footerLogo;
    TextView txtFooter;
    EdoDialogFragment progressDialog;
    ReminderAdapter adapter;

    IEdoDataService dataService;
    /**
     * Set by both click handlers and cleared by run one second later; while it is set, further
     * taps are ignored.
     */
    boolean cold;

    /**
     * backColor1 is the resting row background; onMove blends from it towards backColor2, green or
     * red, and onSwipe puts it back.
     */
    int backColor1, backColor2, backColorRed, backColorGreen;

    /**
     * Tip progress, loaded from the reminder_state preference: 0 to 2 choose the tip text, and 3
     * means the tip row was swiped away and is no longer added.
     */
    int reminderUserGuideState = 0;

    /**
     * Counts how many of the two reminder fetches have returned. updateUI runs once it reaches 2
     * and again for any later reply.
     */
    int asyncCount;
    /**
     * Number shown in the footer; it is set from the size of the completed fetch and then moved by
     * one per swipe, without refetching.
     */
    int completedCount;
    /**
     * Latest pending list with the placeholder rows in front; updateFooter compares its size to
     * tell when there are no real tasks.
     */
    List<Task> taskList;

    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminders);

        listView = (ListView) findViewById(R.id.activity_reminders_list);
        listView.setDividerHeight(AQUtility.dip2pixel(this, 1));
        listView.setFooterDividersEnabled(false);
        // Inflated with no parent because addFooterView attaches it.
        footer = getLayoutInflater().inflate(R.layout.item_reminder_footer, null);
        footer.setVisibility(View.GONE);
        txtFooter = (TextView) footer.findViewById(R.id.item_reminder_footer_title);
        txtFooter.setOnClickListener(this);

        listView.addFooterView(footer);

        footerLogo = findViewById(R.id.activity_reminders_footer_logo);
        footerLogo.setVisibility(View.GONE);

        adapter = new ReminderAdapter(this, this);
        listView.setAdapter(adapter);

        progressDialog = EdoDialogFragment.loading(null, null);

        // onSwipe writes this value as a decimal string; a missing or empty value leaves the
        // default of 0.
        String reminderUserGuideStr = EdoUtilities.getPref("reminder_state");
        if (!TextUtils.isEmpty(reminderUserGuideStr))
            reminderUserGuideState = Integer.parseInt(reminderUserGuideStr);

        backColor1 = getResources().getColor(R.color.edo_bg_gray_title);
        backColor2 = getResources().getColor(R.color.edo_gray);
        backColorGreen = getResources().getColor(R.color.edo_green);
        backColorRed = getResources().getColor(R.color.edo_red1);


        // The service arrives later in callback, and nothing is fetched before then.
        EdoApplication.getDataService(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dataService is still null if the activity closes before callback runs, and in that case
        // no listener was registered.
        if (dataService != null) {
            dataService.disconnect(dataChangedCallback, 0);
        }
    }

    @Override
    public void callback(int result, Object data) {
        dataService = (IEdoDataService)data;

        // The dialog stays up until updateUI dismisses it after both fetches have returned.
        progressDialog.show(getSupportFragmentManager(), "loading");

        // Reset before sending the pair so that the two replies count up from zero to 2.
        asyncCount = 0;
        dataService.getReminderTasks(getReminderCallback);
        dataService.getCompletedReminders(getCompletedReminderCallback);

        // Registered after the first fetches; later change notices trigger a fresh pair through
        // dataChangedCallback.
        dataService.listen(dataChangedCallback, 0);
    }

    @Override
    public void run() {
        cold = false;
    }

    @Override
    public void onClick(View v) {
        if (cold)
            return;

        // Both onClick overloads share this flag, so a second tap on any row or button within 1000
        // ms is dropped until run clears it.
        cold = true;
        AQUtility.postDelayed(this, 1000);

        int id = v.getId();
        if (id == R.id.common_title_right_img)
        {
            Intent createIntent = new Intent(this, ReminderAddActivity.class);
            createIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(createIntent);
        }
        else if (id == R.id.item_reminder_footer_title)
        {
            Intent completedIntent = new Intent(this, RemindersCompletedActivity.class);
            completedIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(completedIntent);
        }
    }

    @Override
    public void onClick(SwipeFrameLayout v) {
        if (cold)
            return;

        cold = true;
        AQUtility.postDelayed(this, 1000);


        // Each row view carries its adapter position as a tag, and the bounds check below runs
        // before the list is read.
        int position = (Integer)v.getTag(R.id.position);
        List reminders = adapter.getData();

        if (position < reminders.size())
        {
            Task reminder = (Task)reminders.get(position);
            // Rows with a positive taskType open their task detail, the -2 add row built in
            // getReminderCallback opens the add screen, and -3 opens the completed list; any other
            // type, such as the tip row, does nothing on tap.
            if (reminder.taskType > 0) {
                Intent intent = new Intent(this, TaskDetailActivity.class);
                intent.putExtra("TASK_ID", reminder.taskId);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else if (reminder.taskType == -2){
                Intent createIntent = new Intent(this, ReminderAddActivity.class);
                createIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(createIntent);
            } else if (reminder.taskType == -3){
                Intent completedIntent = new Intent(this, RemindersCompletedActivity.class);
                completedIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(completedIntent);
            }
        }
    }

    @Override
    public void onSwipe(SwipeFrameLayout v, boolean isRight) {

        int position = (Integer)v.getTag(R.id.position);
        List reminders = adapter.getData();
        if (reminders.size() > position)
        {
            Task task;
            if (isRight) {
                task = (Task) reminders.get(position);
                // A right swipe on the tip row steps the guide from 0 to 1, and after that 1 and 2
                // alternate, so the undo and delete tips take turns; the row stays in place with a
                // new title and step.
                if (task.taskType == -1)
                {
                    if (reminderUserGuideState == 0)
                        reminderUserGuideState = 1;
                    else if (reminderUserGuideState == 1)
                        reminderUserGuideState = 2;
                    else if (reminderUserGuideState == 2)
                        reminderUserGuideState = 1;

                    task.payload.put("step", reminderUserGuideState);
                    task.title = TASK_TIPS[reminderUserGuideState];
                    EdoUtilities.setPref("reminder_state", String.valueOf(reminderUserGuideState));
                }
                else if (task.state == 6) {
                    dataService.taskUndoIt(task);
                    completedCount--;
                    reminders.remove(position);
                    insertTask(task);
                    updateFooter();
                }
                else {
                    dataService.taskComplete(task);
                    completedCount++;
                    reminders.remove(position);
                    insertTask(task);
                    updateFooter();
                }
            } else {
                // A left swipe always removes the row from the list. Only real tasks (positive
                // type) are rejected through the service, while the tip row instead fixes the
                // guide state at 3 so it is not built again.
                task = (Task) reminders.remove(position);
                if (task.taskType == -1) {
                    reminderUserGuideState = 3;
                    EdoUtilities.setPref("reminder_state", String.valueOf(reminderUserGuideState));
                } else if (task.taskType > 0){
                    // A removed state-6 task no longer counts toward the footer total.
                    if (task.state == 6){
                        completedCount--;
                        updateFooter();
                    }
                    dataService.taskReject(task, true);
                }
            }
            // After the refresh, the swiped view is reset by hand, because onMove left its
            // background tinted.
            adapter.notifyDataSetChanged();

            ReminderPlaceHolder holder = (ReminderPlaceHolder)v.getTag();
            holder.viewBack.setBackgroundColor(backColor1);
            holder.btnRemove.setVisibility(View.VISIBLE);

            // The buttons follow the task state as it reads after the service call: state 6 shows
            // cancel, and any other state shows complete.
            if (task.state == 6) {
                holder.btnComplete.setVisibility(View.GONE);
                holder.btnCancel.setVisibility(View.VISIBLE);
            }
            else {
                holder.btnComplete.setVisibility(View.VISIBLE);
                holder.btnCancel.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onMove(SwipeFrameLayout v, boolean isRight, float percent) {
        // A percent below 1 is halved, so the tint goes at most half way while dragging, and at 1
        // or more the target colour is used in full; for example, 0.6 gives 0.3.
        float percentFixed = 1.0f;
        int position = (Integer)v.getTag(R.id.position);
        List reminders = adapter.getData();

        if (reminders.size() > position)
        {
            ReminderPlaceHolder holder = (ReminderPlaceHolder)v.getTag();

            int newColor;

            Task reminder = (Task)reminders.get(position);
            if (isRight) {

                // A right drag turns gray for state-6 rows and green for the rest, and a left drag
                // turns red, matching the undo, complete and reject actions in onSwipe.
                if (reminder.state == 6)
                    newColor = backColor2;
                else
                    newColor = backColorGreen;
            } else {
                newColor = backColorRed;
            }

            if (percent < 1)
                percentFixed = percent / 2.0f;

            // Each channel is blended in a straight line: a resting red of 200 moving towards 0 at
            // 0.3 gives 200 + (0 - 200) * 0.3 = 140.
            int currentR = (int)(Color.red(backColor1) + (Color.red(newColor) - Color.red(backColor1)) * percentFixed);
            int currentG = (int)(Color.green(backColor1) + (Color.green(newColor) - Color.green(backColor1)) * percentFixed);
            int currentB = (int)(Color.blue(backColor1) + (Color.blue(newColor) - Color.blue(backColor1)) * percentFixed);

            holder.viewBack.setBackgroundColor(Color.rgb(currentR, currentG, currentB));
        }
    }

    @Override
    public void onClickBack(SwipeFrameLayout v) {

    }

    ///////////////////////////////////////////////////////
    private void insertTask(Task task)
    {
        // Reinserts a swiped task before the first state-6 real task scheduled later than it, or
        // before a -3 row, whichever comes first, and otherwise at the end. For example, with
        // state-6 rows dated 5 and 9, a task dated 7 lands before the 9.
        List<Task> reminders = adapter.getData();

        int len = reminders.size();
        int position = len;
        for (int i = 0; i < len; i++)
        {
            Task r = reminders.get(i);
            if (( r.taskType > 0 && r.state == 6 && r.scheduledDate > task.scheduledDate)
                    || r.taskType == -3)
            {
                position = i;
                break;
            }
        }

        reminders.add(position, task);
    }

    /**
     * Drops the reply if the activity is finishing and otherwise prepends placeholder rows to the
     * returned list, which therefore has to be a non-null list that accepts add.
     */
    IEdoSmartTaskCallback getReminderCallback = new IEdoSmartTaskCallback() {
        @Override
        public void callback(int result, List<Task> tasks, Object userData) {

            if (isFinishing())
                return;

            // The tip row goes in at index 0 first and the add row then goes in at 0 ahead of it,
            // so the order is add row, tip row, then tasks.
            if (reminderUserGuideState != 3) {
                Task reminder = new Task();
                reminder.taskType = -1;
                reminder.title = TASK_TIPS[reminderUserGuideState];
                reminder.payload = new HashMap<String, Object>();
                reminder.payload.put("step", reminderUserGuideState);
                tasks.add(0, reminder);
            }

            Task reminder = new Task();
            reminder.taskType = -2;
            reminder.title = "Add a Reminder";
            tasks.add(0, reminder);


            taskList = tasks;

            // Whichever of the two fetches returns second triggers updateUI.
            asyncCount++;
            if (asyncCount >= 2)
                updateUI();
        }
    };

    IEdoSmartTaskCallback getCompletedReminderCallback = new IEdoSmartTaskCallback() {
        @Override
        public void callback(int result, List<Task> reminders, Object userData) {

            // Only the size of the completed reply is kept, and a null or empty reply counts as 0.
            if (reminders != null && reminders.size() != 0) {
                completedCount = reminders.size();
            }
            else {
                completedCount = 0;
            }

            asyncCount++;
            if (asyncCount >= 2)
                updateUI();
        }
    };

    IEdoDataChanged dataChangedCallback = new IEdoDataChanged() {

        @Override
        public void callback(int what, int code, String message, Map<String, Object> extra) {

            try {
                EdoLog.i(TAG, "!!!!!data changed:" + what);
                // Change code 16 is ignored, and every other code refetches both lists.
                switch (what) {

                    case 16:
                        break;

                    default: {

                        // Reset before both requests, as in callback, so updateUI runs again as
                        // each reply of the fresh pair arrives.
                        asyncCount = 0;
                        dataService.getReminderTasks(getReminderCallback);
                        dataService.getCompletedReminders(getCompletedReminderCallback);
                    }
                    break;
                }
            } catch (Exception e) {
                // A failure while refetching is only printed, so the listener stays registered.
                e.printStackTrace();
            }

        }
    };

    /**
     * Called from updateUI and after swipes; it reads taskList, so it relies on the pending fetch
     * having returned first.
     */
    void updateFooter()
    {
        if(completedCount == 0)
            footer.setVisibility(View.GONE);
        else
        {
            footer.setVisibility(View.VISIBLE);
            txtFooter.setText(completedCount + " Completed");
        }

        // show the logo when the list holds only the placeholder rows
        @SuppressWarnings("UnnecessaryLocalVariable")
        int size = (reminderUserGuideState == 3) ? 1 : 2;
        // Placeholder count is 1 when only the add row is prepended (guide state 3), and 2 when
        // the tip row is there as well.
        if (taskList.size() == size)
            footerLogo.setVisibility(View.VISIBLE);
        else
            footerLogo.setVisibility(View.GONE);
    }

    /**
     * Runs from the fetch callbacks once asyncCount reaches 2; it hands the pending list to the
     * adapter and refreshes the footer and logo.
     */
    private void updateUI()
    {
        progressDialog.dismiss();
        updateFooter();
        adapter.setData(taskList);
        adapter.notifyDataSetChanged();
    }
}
