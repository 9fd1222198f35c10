// Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2.android.AuthActivity): Dropbox
// login is not rebuilt. The login goes through the Dropbox app, which this device does not have:
// hasDropboxApp is true only when an activity answers the Dropbox app's login intent (a test can
// add one with Robolectric's ShadowPackageManager). What the Dropbox app would answer is handed in
// by a test or the start command through the one hook:
//
//     AuthActivity.setAuthResult(String accessTokenKey, String accessTokenSecret)
//
// The next AndroidAuthSession that finishes its authentication takes that token pair.
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;

/** The Dropbox app's login: whether it is there, and its last answer. */
public final class AuthActivity {
    static final String ACTION_AUTHENTICATE = "com.dropbox.android.AUTHENTICATE_V1";
    static final String DROPBOX_APP_PACKAGE = "com.dropbox.android";

    private static AccessTokenPair sResult;

    private AuthActivity() {
    }

    /** True when the Dropbox app is there to log the user in. */
    public static boolean hasDropboxApp(Context context) {
        return context.getPackageManager().resolveActivity(authIntent(), 0) != null;
    }

    /** The token pair the Dropbox app gives for the next login (see the top of this file). */
    public static synchronized void setAuthResult(String accessTokenKey, String accessTokenSecret) {
        sResult = new AccessTokenPair(accessTokenKey, accessTokenSecret);
    }

    static synchronized boolean hasResult() {
        return sResult != null;
    }

    static synchronized AccessTokenPair takeResult() {
        AccessTokenPair result = sResult;
        sResult = null;
        return result;
    }

    static Intent authIntent() {
        return new Intent(ACTION_AUTHENTICATE).setPackage(DROPBOX_APP_PACKAGE);
    }
}
