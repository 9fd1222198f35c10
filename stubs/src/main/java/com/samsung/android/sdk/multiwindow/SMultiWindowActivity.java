// Stand-in for the Samsung MultiWindow SDK (com.samsung.android.sdk.multiwindow.SMultiWindowActivity):
// a device feature this device lacks (see SMultiWindow.java). Its activities always fill the
// screen, so an intent made for another zone opens the app full screen.
package com.samsung.android.sdk.multiwindow;

import android.app.Activity;
import android.content.Intent;

/** The split-window state of one activity. */
public class SMultiWindowActivity {
    public static final int ZONE_A = 1;
    public static final int ZONE_B = 2;
    public static final int ZONE_FULL = 15;

    public SMultiWindowActivity(Activity activity) {
    }

    /** The zone the activity shows in; on this device always the full screen. */
    public int getZoneInfo() {
        return ZONE_FULL;
    }

    /** The intent to open an app in the given zone; without split windows, the intent as it is. */
    public static Intent makeMultiWindowIntent(Intent intent, int zone) {
        return intent;
    }
}
