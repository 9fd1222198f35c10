// Stand-in for socialauth-android (org.brickred.socialauth.android.Util): only the display-density
// reading the app's dialogs call.
package org.brickred.socialauth.android;

import android.content.Context;

/** Screen facts the sign-in dialogs size themselves by. */
public final class Util {
    /** Density of the screen in dots per inch, set by {@link #getDisplayDpi}. */
    public static int UI_DENSITY;

    private Util() {
    }

    public static void getDisplayDpi(Context context) {
        UI_DENSITY = context.getResources().getDisplayMetrics().densityDpi;
    }
}
