// Stand-in for the Facebook Android SDK 3.x (com.facebook.Session): Facebook login is not rebuilt.
//
// Opening a session signs in at once, with no login screen, as the Facebook user the stand-in was
// given. The hook for that (for a test or the start command) is a single static call:
//
//     Session.setStandInUser(JSONObject me, String accessToken, Date expires)
//
// "me" is the user's Graph object as /me would return it (id, first_name, last_name, email,
// birthday, gender, ...). Every session opened afterwards gets that identity, the access token and
// expiry date, and all the permissions it asks for. Without a user (or after setStandInUser(null,
// null, null)) opening fails with a FacebookAuthorizationException and the session ends in
// CLOSED_LOGIN_FAILED. State changes reach the StatusCallbacks on the main thread, as in the SDK.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A Facebook login session: its state, access token, expiry date and granted permissions. One
 * session at a time is the active one.
 */
public class Session {
    private static final String SAVE_KEY = "com.facebook.Session.saved";

    private static volatile Session sActiveSession;

    private static volatile JSONObject sStandInUser;
    private static volatile String sStandInToken;
    private static volatile Date sStandInExpires;

    private final String mApplicationId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();

    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;
    private Date mExpirationDate;
    private List<String> mPermissions = new ArrayList<String>();
    private JSONObject mUser;

    /** Receives every state change of the sessions it is added to. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private Session(String applicationId) {
        mApplicationId = applicationId;
    }

    /**
     * Sets the Facebook user that opening a session signs in as (see the top of this file). A null
     * user makes every later login fail.
     */
    public static void setStandInUser(JSONObject me, String accessToken, Date expires) {
        sStandInUser = me;
        sStandInToken = accessToken;
        sStandInExpires = expires;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /**
     * Opens a new active session for read with the given callback. Without allowLoginUI nothing can
     * be opened (no token is cached) and null is returned.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Builder(activity).build();
        setActiveSession(session);
        if (!allowLoginUI) {
            return null;
        }
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    /** Writes the session's state, token and permissions into the bundle. */
    public static void saveSession(Session session, Bundle bundle) {
        if (session == null || bundle == null) {
            return;
        }
        Bundle saved = new Bundle();
        synchronized (session) {
            saved.putString("appId", session.mApplicationId);
            saved.putString("state", session.mState.name());
            saved.putString("token", session.mAccessToken);
            if (session.mExpirationDate != null) {
                saved.putLong("expires", session.mExpirationDate.getTime());
            }
            saved.putStringArrayList("permissions", new ArrayList<String>(session.mPermissions));
            if (session.mUser != null) {
                saved.putString("user", session.mUser.toString());
            }
        }
        bundle.putBundle(SAVE_KEY, saved);
    }

    /**
     * Rebuilds a session written by {@link #saveSession}, or returns null if the bundle holds none.
     * An open session stays open; one that was still opening comes back as CREATED.
     */
    public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy,
                                         StatusCallback callback, Bundle bundle) {
        Bundle saved = bundle == null ? null : bundle.getBundle(SAVE_KEY);
        if (saved == null) {
            return null;
        }
        Session session = new Session(saved.getString("appId"));
        SessionState state = SessionState.valueOf(saved.getString("state"));
        if (state.isOpened()) {
            session.mState = SessionState.OPENED;
            session.mAccessToken = saved.getString("token");
            if (saved.containsKey("expires")) {
                session.mExpirationDate = new Date(saved.getLong("expires"));
            }
            session.mPermissions = new ArrayList<String>(saved.getStringArrayList("permissions"));
            try {
                String user = saved.getString("user");
                session.mUser = user == null ? null : new JSONObject(user);
            } catch (JSONException e) {
                session.mUser = null;
            }
        } else if (state.isClosed()) {
            session.mState = state;
        }
        session.addCallback(callback);
        return session;
    }

    public synchronized void addCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public synchronized void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    public synchronized SessionState getState() {
        return mState;
    }

    public synchronized boolean isOpened() {
        return mState.isOpened();
    }

    public synchronized boolean isClosed() {
        return mState.isClosed();
    }

    public synchronized String getAccessToken() {
        return mAccessToken;
    }

    public synchronized Date getExpirationDate() {
        return mExpirationDate;
    }

    public synchronized List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(mPermissions));
    }

    /** The Graph object of the signed-in user, for /me requests; null unless opened. */
    synchronized JSONObject getUser() {
        return mUser;
    }

    /**
     * Starts opening a new session: OPENING, then OPENED as the stand-in user, or
     * CLOSED_LOGIN_FAILED when no user was given.
     */
    public void openForRead(OpenRequest openRequest) {
        synchronized (this) {
            if (mState != SessionState.CREATED && mState != SessionState.CREATED_TOKEN_LOADED) {
                throw new UnsupportedOperationException("Session: an attempt was made to open a session that is already open or closed.");
            }
            addCallback(openRequest.mCallback);
            setState(SessionState.OPENING, null);
        }
        final List<String> permissions = openRequest.mPermissions;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                signIn(permissions);
            }
        });
    }

    private synchronized void signIn(List<String> permissions) {
        if (mState != SessionState.OPENING) {
            return;
        }
        JSONObject user = sStandInUser;
        if (user == null) {
            setState(SessionState.CLOSED_LOGIN_FAILED,
                    new FacebookAuthorizationException("Facebook login is not available on this device"));
            return;
        }
        mUser = user;
        mAccessToken = sStandInToken;
        mExpirationDate = sStandInExpires;
        mPermissions = new ArrayList<String>();
        if (permissions != null) {
            mPermissions.addAll(permissions);
        }
        setState(SessionState.OPENED, null);
    }

    /** Grants the requested permissions to this open session; its state becomes OPENED_TOKEN_UPDATED. */
    public void requestNewPublishPermissions(final NewPermissionsRequest newPermissionsRequest) {
        synchronized (this) {
            if (!mState.isOpened()) {
                throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (Session.this) {
                    if (!mState.isOpened()) {
                        return;
                    }
                    for (String permission : newPermissionsRequest.mPermissions) {
                        if (!mPermissions.contains(permission)) {
                            mPermissions.add(permission);
                        }
                    }
                    setState(SessionState.OPENED_TOKEN_UPDATED, null);
                }
            }
        });
    }

    /**
     * The stand-in opens sessions without a login activity, so no activity result belongs to it.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Forgets the token, the user and the permissions, and closes the session. */
    public synchronized void closeAndClearTokenInformation() {
        if (mState.isClosed()) {
            return;
        }
        mAccessToken = null;
        mExpirationDate = null;
        mPermissions = new ArrayList<String>();
        mUser = null;
        setState(SessionState.CLOSED, null);
    }

    /** Sets the state and tells the callbacks on the main thread. Callers hold the lock. */
    private void setState(final SessionState state, final Exception exception) {
        mState = state;
        final List<StatusCallback> callbacks = new ArrayList<StatusCallback>(mCallbacks);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : callbacks) {
                    callback.call(Session.this, state, exception);
                }
            }
        });
    }

    @Override
    public synchronized String toString() {
        return "{Session state:" + mState + ", appId:" + mApplicationId + ", permissions:" + mPermissions + "}";
    }

    /** Builds a new session in the CREATED state. */
    public static final class Builder {
        private String mApplicationId;

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(mApplicationId);
        }
    }

    /** What {@link #openForRead} asks for: the read permissions and a callback. */
    public static final class OpenRequest {
        private StatusCallback mCallback;
        private List<String> mPermissions;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = permissions;
            return this;
        }
    }

    /** Extra (publish) permissions asked of an open session. */
    public static final class NewPermissionsRequest {
        private final List<String> mPermissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            mPermissions = permissions == null ? new ArrayList<String>() : permissions;
        }
    }
}
