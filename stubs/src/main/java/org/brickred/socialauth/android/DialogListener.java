// Stand-in for socialauth-android (org.brickred.socialauth.android.DialogListener).
package org.brickred.socialauth.android;

import android.os.Bundle;

/** Outcome of a {@link SocialAuthAdapter#authorize} sign-in. */
public interface DialogListener {
    /** Signed in; the values hold the account (keys listed in SocialAuthAdapter.java). */
    void onComplete(Bundle values);

    void onError(SocialAuthError error);

    void onCancel();

    void onBack();
}
