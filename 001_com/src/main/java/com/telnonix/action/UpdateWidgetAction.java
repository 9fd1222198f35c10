package com.telnonix.action;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sytevia.desktop.DesktopWindowService;
import com.telnonix.condition.ConditionManager;

public class UpdateWidgetAction extends BaseAction {
    final static String TAG = UpdateWidgetAction.class.getSimpleName();

    public UpdateWidgetAction(int id, ConditionManager condictionMgr) {
        super(id, ActionManager.TYPE_UPDATE_WIDGET, condictionMgr);
    }

    /**
     * Starts DesktopWindowService with a "type" extra of 1. The params are only logged and never
     * passed on.
     */
    @Override
    public void execute(Context ctx) {
        if (params != null) {
            Log.i(TAG, "UpdateWidgetAction:" + params.toString());
        }

        Intent intent = new Intent(ctx.getApplicationContext(), DesktopWindowService.class);
        intent.putExtra("type", 1);
        ctx.startService(intent);
    }
}
