// Stand-in for the Facebook Android SDK 3.x (com.facebook.FacebookAuthorizationException).
package com.facebook;

/** A login or a permission request failed. */
public class FacebookAuthorizationException extends FacebookException {
    private static final long serialVersionUID = 1L;

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
