// Stand-in for the Facebook Android SDK 3.x (com.facebook.UiLifecycleHelper): ties the active
// Session to an activity's life cycle.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

/**
 * Keeps an active session for the activity (restored from its saved state or new) and attaches
 * the activity's status callback to it while the activity is resumed.
 */
public class UiLifecycleHelper {
    private final Activity mActivity;
    private final Session.StatusCallback mCallback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = Session.restoreSession(mActivity, null, mCallback, savedInstanceState);
            if (session == null) {
                session = new Session.Builder(mActivity).build();
            }
            Session.setActiveSession(session);
        }
    }

    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(mCallback);
        }
    }

    public void onPause() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(mCallback);
        }
    }

    /** Nothing is held between onStop and onStart: the stand-in logs no app events. */
    public void onStop() {
    }

    /** The callback is already detached in onPause, so nothing is left to release. */
    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
        Session.saveSession(Session.getActiveSession(), outState);
    }

    /**
     * Passes the result to the active session. The stand-in opens no native share dialogs, so no
     * {@link FacebookDialog.PendingCall} waits for a result and the dialog callback is not called.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(mActivity, requestCode, resultCode, data);
        }
    }
}
