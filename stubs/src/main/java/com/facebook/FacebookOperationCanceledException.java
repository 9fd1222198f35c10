// Stand-in for the Facebook Android SDK 3.x (com.facebook.FacebookOperationCanceledException).
package com.facebook;

/** The user cancelled a login or a dialog. */
public class FacebookOperationCanceledException extends FacebookException {
    private static final long serialVersionUID = 1L;

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
