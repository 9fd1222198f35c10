// Stand-in for the Mixpanel Android library (com.mixpanel.android.mpmetrics.MixpanelAPI): analytics
// are not sent anywhere. Tracked events (with the super properties merged in) are queued in memory
// and written to the device log when flushed.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Tracks named events for one project token. */
public class MixpanelAPI {
    private static final String TAG = "MixpanelAPI";
    private static final Map<String, MixpanelAPI> sInstances = new HashMap<String, MixpanelAPI>();

    private final String mToken;
    private final JSONObject mSuperProperties = new JSONObject();
    private final List<JSONObject> mQueue = new ArrayList<JSONObject>();

    private MixpanelAPI(String token) {
        mToken = token;
    }

    /** One instance per project token. */
    public static MixpanelAPI getInstance(Context context, String token) {
        synchronized (sInstances) {
            MixpanelAPI instance = sInstances.get(token);
            if (instance == null) {
                instance = new MixpanelAPI(token);
                sInstances.put(token, instance);
            }
            return instance;
        }
    }

    /** Queues the event with its properties (may be null) and the super properties. */
    public synchronized void track(String eventName, JSONObject properties) {
        try {
            JSONObject merged = new JSONObject();
            copy(mSuperProperties, merged);
            if (properties != null) {
                copy(properties, merged);
            }
            JSONObject event = new JSONObject();
            event.put("event", eventName);
            event.put("properties", merged);
            mQueue.add(event);
        } catch (JSONException e) {
            Log.e(TAG, "Could not track " + eventName, e);
        }
    }

    /** Properties sent with every later event. */
    public synchronized void registerSuperProperties(JSONObject superProperties) {
        try {
            copy(superProperties, mSuperProperties);
        } catch (JSONException e) {
            Log.e(TAG, "Could not register super properties", e);
        }
    }

    /** Empties the queue into the log. */
    public synchronized void flush() {
        for (JSONObject event : mQueue) {
            Log.d(TAG, mToken + " " + event);
        }
        mQueue.clear();
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }
}
