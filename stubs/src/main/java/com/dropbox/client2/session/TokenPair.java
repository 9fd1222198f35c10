// Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2.session.TokenPair).
package com.dropbox.client2.session;

/** A key and its secret (an app key or an OAuth 1 access token). */
public abstract class TokenPair {
    public final String key;
    public final String secret;

    protected TokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
