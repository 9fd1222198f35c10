package com.sytevia.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sytevia.utils.EdoLog;

/**
 * Target of the single alarm EdoScheduledHelper arms: runs the entry of the "taskId" extra, which
 * then arms the next one.
 */
public class ScheduledReceiver extends BroadcastReceiver {
    static final String TAG = ScheduledReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String taskId = intent.getStringExtra("taskId");
        EdoLog.i(TAG, "scheduled alarm for " + taskId);
        EdoScheduledHelper.execute(context, taskId);
    }
}
