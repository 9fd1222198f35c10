// Stand-in for socialauth-android (org.brickred.socialauth.android.SocialAuthError).
package org.brickred.socialauth.android;

/** Why a sign-in failed. */
public class SocialAuthError extends Exception {
    private static final long serialVersionUID = 1L;

    public SocialAuthError(String message, Exception cause) {
        super(message, cause);
    }
}
