// Stand-in for HockeySDK for Android (net.hockeyapp.android.CrashManagerListener), in the 2.x shape
// the app overrides (Boolean onCrashesFound()).
package net.hockeyapp.android;

/** Tells the crash manager who the user is and whether to send found crash reports. */
public abstract class CrashManagerListener {

    public String getContact() {
        return null;
    }

    public String getUserID() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    /** Whether crash reports found on the device may be sent without asking the user. */
    public Boolean onCrashesFound() {
        return Boolean.FALSE;
    }
}
