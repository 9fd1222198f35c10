package com.sytevia.services;

import android.content.Context;
import android.os.PowerManager;

import com.sytevia.utils.EdoLog;

/**
 * Keeps the CPU awake while at least one client is registered: the first registration acquires a
 * partial wake lock and the last unregistration releases it. setup must run before the first
 * registration.
 */
public class LightedGreenRoom {
    static final String TAG = LightedGreenRoom.class.getSimpleName();

    private static PowerManager.WakeLock wakeLock;
    private static int clientCount;

    /**
     * Creates the wake lock once; later calls keep the existing one.
     */
    public static synchronized void setup(Context ctx) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) ctx.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sytevia:" + TAG);
            wakeLock.setReferenceCounted(false);
        }
    }

    public static synchronized void s_registerClient() {
        clientCount++;
        if (clientCount == 1) {
            wakeLock.acquire();
            EdoLog.d(TAG, "wake lock acquired");
        }
    }

    /**
     * An unregistration without a matching registration is ignored.
     */
    public static synchronized void s_unRegisterClient() {
        if (clientCount == 0) {
            return;
        }
        clientCount--;
        if (clientCount == 0) {
            wakeLock.release();
            EdoLog.d(TAG, "wake lock released");
        }
    }
}
