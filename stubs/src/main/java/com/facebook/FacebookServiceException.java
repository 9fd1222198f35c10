// Stand-in for the Facebook Android SDK 3.x (com.facebook.FacebookServiceException).
package com.facebook;

/** Facebook's server answered a request with an error. */
public class FacebookServiceException extends FacebookException {
    private static final long serialVersionUID = 1L;

    public FacebookServiceException(String message) {
        super(message);
    }
}
