// Stand-in for the GCM client library (com.google.android.gcm.GCMBroadcastReceiver), the receiver
// the manifest declares for GCM's RECEIVE and REGISTRATION broadcasts.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands every GCM broadcast to the app's GCMIntentService. */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GCMRegistrar.deliver(context, new Intent(intent));
    }
}
