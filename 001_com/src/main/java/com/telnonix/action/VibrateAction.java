package com.telnonix.action;

import android.content.Context;
import android.os.Vibrator;

import com.telnonix.condition.ConditionManager;

public class VibrateAction extends BaseAction {
    final static String TAG = VibrateAction.class.getSimpleName();

    public VibrateAction(int id, ConditionManager condictionMgr) {
        super(id, ActionManager.TYPE_VIBRATE, condictionMgr);
    }

    /**
     * Ignores params and always uses the same duration. Needs the VIBRATE permission.
     */
    @Override
    public void execute(Context ctx) {
        Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);//vibrate for 500ms
    }

}
