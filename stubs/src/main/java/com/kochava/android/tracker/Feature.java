// Stand-in for the Kochava Android tracker (com.kochava.android.tracker.Feature): install and event
// attribution is not sent anywhere. Linked identities are kept on the tracker and events are
// written to the device log when debug output is on.
package com.kochava.android.tracker;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** An attribution tracker for one Kochava app id. */
public class Feature {
    private static final String TAG = "KochavaTracker";

    private static boolean sDebug;
    private static boolean sErrorDebug;

    private final String mAppId;
    private final Map<String, String> mIdentities = new HashMap<String, String>();

    public Feature(Context context, String appId) {
        mAppId = appId;
    }

    public static void setErrorDebug(boolean errorDebug) {
        sErrorDebug = errorDebug;
    }

    public static void enableDebug(boolean debug) {
        sDebug = debug;
    }

    /** Links the user's identities (e.g. a user name) to this install. */
    public synchronized void linkIdentity(Map<String, String> identities) {
        for (Map.Entry<String, String> entry : identities.entrySet()) {
            if (entry.getValue() == null) {
                if (sErrorDebug) {
                    Log.e(TAG, "identity " + entry.getKey() + " has no value");
                }
            } else {
                mIdentities.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** As {@link #linkIdentity(Map)}, then tells the handler the link is done. */
    public void linkIdentity(Map<String, String> identities, Handler handler) {
        linkIdentity(identities);
        handler.sendEmptyMessage(0);
    }

    public synchronized void event(String eventName, String eventData) {
        if (sDebug) {
            Log.d(TAG, mAppId + " event " + eventName + "=" + eventData + " identities " + mIdentities);
        }
    }
}
