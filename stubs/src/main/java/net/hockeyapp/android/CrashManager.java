// Stand-in for HockeySDK for Android (net.hockeyapp.android.CrashManager): crash reporting is not
// rebuilt. The stand-in installs no crash handler and keeps no crash reports, so there is never a
// report to send and the listener is not asked; registering only notes it in the log.
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

/** Registers the app for crash reporting (see the note at the top of the file). */
public class CrashManager {
    private static final String TAG = "HockeyApp";

    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
        Log.d(TAG, "crash reporting for " + appIdentifier + " is off in this build");
    }
}
