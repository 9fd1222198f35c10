package com.telnonix.action;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Log;

import com.telnonix.condition.ConditionManager;

public class ReadCalendarAction extends BaseAction {
    final static String TAG = ReadCalendarAction.class.getSimpleName();

    public ReadCalendarAction(int id, ConditionManager condictionMgr) {
        super(id, ActionManager.TYPE_READ_CALENDAR, condictionMgr);
    }

    @SuppressLint("InlinedApi")
    public static final String[] EVENT_PROJECTION = new String[]{
            "_id",
            "title",
            "description",
            "account_name",
            "account_type"
    };

    /**
     * Logs every column of every row in CalendarContract.Calendars. The null projection returns
     * all columns. Needs calendar read permission, and CalendarContract needs API 14.
     */
    @SuppressLint("NewApi")
    @Override
    public void execute(Context ctx) {
        Log.i(TAG, "ReadCalendarAction");


        ContentResolver cr = ctx.getContentResolver();
        Cursor cur = cr.query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
        while (cur.moveToNext()) {

            int cnt = cur.getColumnCount();
            for (int i = 0; i < cnt; i++) {
                Log.i(TAG, cur.getColumnName(i) + ":" + cur.getString(i));
            }
        }
    }


}
