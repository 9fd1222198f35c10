package com.sytevia.widget;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;

import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.services.EdoDataService;
import com.sytevia.task.Task;
import com.sytevia.task.TaskManager;
import com.sytevia.utils.EdoLog;

import java.util.ArrayList;

/**
 * IntentService that handles widget refresh requests one at a time on its worker thread.
 */
public class WidgetService extends IntentService {


    static final String MSG_TYPE = "msg_type";
    final static int MSG_TYPE_FORCE_REFRESH = 1;
    final static String TAG = WidgetService.class.getSimpleName();

    boolean loading;

    public WidgetService() {
        super("WidgetService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Requests are dropped while loading is set; only LoadTopTaskAsyncTask clears it.
        if (loading) {
            EdoLog.d(TAG, "is loading data...");
            return;
        }

        if (intent != null) {

            // Intents without MSG_TYPE read as -1 and are ignored.
            switch (intent.getIntExtra(MSG_TYPE, -1)) {
                case MSG_TYPE_FORCE_REFRESH:

                    // The spinner is shown before EdoDataService is asked to reload.
                    EdoWidgetHelper.setLoadingState(getApplicationContext());

                    Intent it = new Intent(this, EdoDataService.class);
                    it.putExtra("MESSAGE_TYPE", "MSG_TYPE_RELOAD");
                    startService(it);

                    break;
            }
        }

    }

    class LoadTopTaskAsyncTask extends AsyncTask<Integer, Void, ArrayList<Task>> {

        @Override
        protected ArrayList<Task> doInBackground(Integer... params) {
            ArrayList<Task> list = EdoSmartTaskDAL.getInstance().getTask();
            ArrayList<Task> taskList = TaskManager.getInstance().filterBySmartListRules(list, 1);
            return taskList;
        }

        @Override
        protected void onPostExecute(ArrayList<Task> tasks) {
            // The first task fills the widget; an empty list shows the empty state.
            if (tasks.size() > 0) {
                EdoWidgetHelper.update(WidgetService.this, tasks.get(0));

            } else {
                EdoWidgetHelper.update(WidgetService.this, null);
            }

            loading = false;

            stopSelf();
        }
    }
}
