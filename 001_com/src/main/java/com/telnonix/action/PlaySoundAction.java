package com.telnonix.action;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.telnonix.condition.ConditionManager;

public class PlaySoundAction extends BaseAction {
    final static String TAG = PlaySoundAction.class.getSimpleName();

    public PlaySoundAction(int id, ConditionManager condictionMgr) {
        super(id, ActionManager.TYPE_PLAYSOUND, condictionMgr);
    }

    /**
     * Plays the default notification sound once; params are only logged. Nothing plays when the
     * device has no default sound.
     */
    @Override
    public void execute(Context ctx) {
        if (params != null) {
            Log.i(TAG, "PlaySoundAction:" + params.toString());
        }
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(ctx, uri);
        if (ringtone != null) {
            ringtone.play();
        }
    }
}
