package com.telnonix.action;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.telnonix.condition.ConditionManager;

public class ReadProfileAction extends BaseAction {
    final static String TAG = ReadProfileAction.class.getSimpleName();

    public ReadProfileAction(int id, ConditionManager condictionMgr) {
        super(id, ActionManager.TYPE_READ_PROFILE, condictionMgr);
    }

    /**
     * Logs every column of the device owner's profile rows. The null projection returns all
     * columns. Needs profile read permission on API 14 and later.
     */
    @SuppressLint("NewApi")
    @Override
    public void execute(Context ctx) {
        Log.i(TAG, "ReadContactAction");
        Cursor cur = ctx.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);

        while (cur.moveToNext()) {

            int cnt = cur.getColumnCount();
            for (int i = 0; i < cnt; i++) {
                Log.i(TAG, cur.getColumnName(i) + ":" + cur.getString(i));
            }
        }

    }

}
