// Stand-in for the Facebook Android SDK 3.x (com.facebook.FacebookRequestError).
package com.facebook;

/** The error a Graph API {@link Response} carries instead of a result. */
public final class FacebookRequestError {
    private final String mErrorMessage;

    FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: " + mErrorMessage + "}";
    }
}
