// Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2.android.AndroidAuthSession): the
// login opens the Dropbox app's login screen and takes the token pair given through
// AuthActivity.setAuthResult (see AuthActivity.java).
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

/** A Dropbox session that logs the user in through the Dropbox app. */
public class AndroidAuthSession implements Session {
    private final AppKeyPair mAppKeyPair;
    private final AccessType mAccessType;
    private AccessTokenPair mAccessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
        mAppKeyPair = appKeyPair;
        mAccessType = accessType;
    }

    /** Opens the Dropbox app's login screen; the caller checks the outcome when it resumes. */
    public void startAuthentication(Context context) {
        Intent intent = AuthActivity.authIntent();
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** True when the Dropbox app answered with a token pair. */
    public boolean authenticationSuccessful() {
        return AuthActivity.hasResult();
    }

    /** Takes the Dropbox app's token pair as this session's access token. */
    public void finishAuthentication() throws IllegalStateException {
        AccessTokenPair result = AuthActivity.takeResult();
        if (result == null) {
            throw new IllegalStateException("Dropbox authentication was not successful for app key " + mAppKeyPair.key
                    + " (" + mAccessType + ")");
        }
        mAccessTokenPair = result;
    }

    public AccessTokenPair getAccessTokenPair() {
        return mAccessTokenPair;
    }

    @Override
    public void unlink() {
        mAccessTokenPair = null;
    }
}
