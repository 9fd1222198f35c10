// Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2.DropboxAPI): only the session
// holder the app uses; no Dropbox calls are made.
package com.dropbox.client2;

import com.dropbox.client2.session.Session;

/** Dropbox API entry point bound to a session. */
public class DropboxAPI<SESS_T extends Session> {
    private final SESS_T mSession;

    public DropboxAPI(SESS_T session) {
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null.");
        }
        mSession = session;
    }

    public SESS_T getSession() {
        return mSession;
    }
}
