package com.telnonix.action;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.telnonix.condition.ConditionManager;

public class ToastAction extends BaseAction {
    final static String TAG = ToastAction.class.getSimpleName();

    public ToastAction(int id, ConditionManager condictionMgr) {
        super(id, ActionManager.TYPE_TOAST, condictionMgr);
    }

    /**
     * Shows params as a short toast. With null params only the log line is written.
     */
    @Override
    public void execute(Context ctx) {
        if (params != null) {
            Toast.makeText(ctx, params.toString(), Toast.LENGTH_SHORT).show();
        }
        Log.i(TAG, "ToastAction");
    }

}
