/*
 * Hides calendar-sourced tasks whose calendar source name is in a given list, then re-runs
 * calendar discovery and reports a combined count. `execute` stores the list and starts a
 * background task. That task marks the matching tasks as discarded, saves them, unschedules their
 * notifications and records how many were hidden in `mHideCount`. After the background step
 * finishes, a new `EdoCalendarDiscovery` runs, and `calDiscoverCb` adds its result to `mHideCount`
 * before passing the total to the weakly held caller callback.
 */
package com.sytevia.calendar;

import android.os.AsyncTask;

import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.task.Task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class EdoCalendarHide {
    final String TAG = "Calendar";
    /**
     * Held weakly so this helper does not keep the caller alive; if the caller has been collected,
     * `checkCallback` drops the result silently.
     */
    WeakReference<EdoOpHelperCallback> mCallback = null;
    private HideTaskOperation hideOp;
    private List<String> hideCalendarList = null;
    /**
     * Adds a positive discovery result to the hide count. For example, 3 hidden plus result 2
     * gives 5, while 3 hidden with result -1 reports 3. Zero or a negative total is reported as 0.
     */
    private EdoOpHelperCallback calDiscoverCb = new EdoOpHelperCallback() {
        @Override
        public void callback(int request, int result, String resultObject, HashMap<String, Object> extras) {
            int ret = mHideCount;
            if (result > 0) {
                ret += result;
            }

            if (ret > 0) {
                checkCallback(ret);
            }
            else {
                checkCallback(0);
            }
        }
    };

    public EdoCalendarHide(EdoOpHelperCallback callBack) {
        if (callBack != null) {
            mCallback = new WeakReference<EdoOpHelperCallback>(callBack);
        }
    }

    /**
     * Needs a non-null list, since the background step calls `size()` on it. A new `AsyncTask` is
     * created per call because an `AsyncTask` instance can run only once.
     */
    public void execute(List<String> hideCal) {
        hideCalendarList = hideCal;
        hideOp = new HideTaskOperation();
        hideOp.execute();
    }

    class HideTaskOperation extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Void doInBackground(Void... params) {
            EdoSmartTaskDAL taskDal = EdoSmartTaskDAL.getInstance();
            List<Task> hideList = new ArrayList<Task> ();
            // With an empty list no tasks are loaded or saved, so `mHideCount` becomes 0, but
            // calendar discovery still runs afterwards.
            if (hideCalendarList.size() > 0) {
                ArrayList<Task> existingTaskList = taskDal.getTasksByInputStream2(1);

                for (Task task : existingTaskList) {
                    if (shouldHide(task)) {
                        // Discarded tasks are collected so their new state can be saved in one
                        // `updateTasksState` call.
                        task.discard();
                        hideList.add(task);
                    }
                }

                //save the new state of the hidden tasks
                taskDal.updateTasksState(hideList, 0L);
            }

            // Written on the background thread and read later by `calDiscoverCb`, which runs only
            // after `onPostExecute` has started discovery.
            mHideCount = hideList.size();

            //unschedule the notifications of the hidden tasks
            if (mHideCount > 0) {

                for (Task task : hideList) {
                    // Hidden tasks must not keep firing reminders, so each one's scheduled
                    // notification is removed.
                    EdoCalendarDiscovery.unscheduleNotification(task);
                }
            }
            return null;
        }

        /**
         * Discovery starts only after hiding has finished, so a re-import sees the updated task
         * states.
         */
        @Override
        protected void onPostExecute(Void result) {
            //rerun calendar import
            new EdoCalendarDiscovery(calDiscoverCb).execute();
        }
    }

    /**
     * Defaults to hiding: a null task, a null payload, or a payload without `calSourceName` all
     * return true. Only a source name absent from the list keeps the task. For example, with the
     * list ["Work"], "Home" returns false and "Work" returns true.
     */
    private boolean shouldHide(Task task) {
        boolean hide = true;
        if (task != null) {
            if (task.payload != null) {
                if (task.payload.containsKey("calSourceName")) {
                    String calSourceName = task.payload.get("calSourceName").toString();
                    if (!hideCalendarList.contains(calSourceName)) {
                        hide = false;
                    }
                }
            }
        }
        return hide;
    }

    private int mHideCount;

    /**
     * Always reports request code 0 with no result object or extras.
     */
    private void checkCallback(int result) {
        if (mCallback != null) {
            EdoOpHelperCallback actCb = mCallback.get();

            if (actCb != null) {
                actCb.callback(0, result, null, null);
            }
        }
    }
}
