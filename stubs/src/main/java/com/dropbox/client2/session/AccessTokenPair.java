// Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2.session.AccessTokenPair).
package com.dropbox.client2.session;

/** The user's access token and secret. */
public final class AccessTokenPair extends TokenPair {
    public AccessTokenPair(String key, String secret) {
        super(key, secret);
    }
}
