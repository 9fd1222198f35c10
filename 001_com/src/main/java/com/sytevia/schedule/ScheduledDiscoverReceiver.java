package com.sytevia.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sytevia.services.EdoDataService;
import com.sytevia.utils.EdoLog;

/**
 * Target of the repeating refresh alarm (EdoApplication.startRefreshAlarm): asks EdoDataService
 * for a local discovery, which the service throttles itself.
 */
public class ScheduledDiscoverReceiver extends BroadcastReceiver {
    static final String TAG = ScheduledDiscoverReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        EdoLog.i(TAG, "refresh alarm: " + intent.getStringExtra("type"));
        Intent service = new Intent(context, EdoDataService.class);
        service.putExtra(EdoDataService.MSG_TYPE, EdoDataService.MSG_TYPE_DISCOVER);
        context.startService(service);
    }
}
