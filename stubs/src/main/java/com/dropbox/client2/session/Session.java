// Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2.session.Session).
package com.dropbox.client2.session;

/** A Dropbox session: the app's access type and the user's link. */
public interface Session {

    /** What the app may reach in the user's Dropbox. */
    enum AccessType {
        DROPBOX,
        APP_FOLDER
    }

    /** Forgets the user's access token. */
    void unlink();
}
