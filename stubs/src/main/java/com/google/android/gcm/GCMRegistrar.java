// Stand-in for the GCM client library (com.google.android.gcm.GCMRegistrar). There is no Google
// Cloud Messaging server: register() issues a registration id on the device itself and delivers it
// the way GCM does, as a REGISTRATION intent to the app's <package>.GCMIntentService, whose
// GCMBaseIntentService stores it and calls onRegistered. Messages arrive the same way (a RECEIVE
// intent, e.g. broadcast to GCMBroadcastReceiver by a test).
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

/** Registers the device for push messages and remembers its registration id. */
public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Push messages need Android 2.2 (API 8) or later. */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /** The manifest must declare GCMBroadcastReceiver, which hands messages to the service. */
    public static void checkManifest(Context context) {
        try {
            context.getPackageManager().getReceiverInfo(new ComponentName(context, GCMBroadcastReceiver.class), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("No receiver " + GCMBroadcastReceiver.class.getName() + " in the manifest");
        }
    }

    /** The stored registration id, or "" when the device is not registered. */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /** Issues a registration id for the senders and delivers it to the app's GCMIntentService. */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender ids");
        }
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString().replace("-", ""));
        deliver(context, intent);
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    /** Starts the app's GCMIntentService ("<package>.GCMIntentService") with the intent. */
    static void deliver(Context context, Intent intent) {
        String packageName = context.getPackageName();
        intent.setClassName(packageName, packageName + ".GCMIntentService");
        context.startService(intent);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
