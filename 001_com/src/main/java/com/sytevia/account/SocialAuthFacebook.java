package com.sytevia.account;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.sytevia.utils.EdoLog;

import java.util.HashMap;

import org.brickred.socialauth.android.SocialAuthAdapter;

/**
 * Facebook sign-in through the Facebook SDK: authorize starts FbAuthActivity, which reports back
 * through checkCallback. One instance is current at a time. Each authorize gets one result; a
 * success without an e-mail address is reported as -5 (limited access).
 */
public class SocialAuthFacebook extends SocialAuthAdp {
    public static final String TAG = "SocialAuthFacebook";

    private static SocialAuthFacebook sInstance;

    private boolean mWaiting = false;

    private SocialAuthFacebook(SocialAuthAdapter.Provider provider, SocialAuthCallback callback, FragmentActivity activity) {
        super(provider, callback, activity);
    }

    /** Makes a new current instance for this sign-in. */
    public static SocialAuthFacebook getInstance(SocialAuthAdapter.Provider provider, SocialAuthCallback callback,
                                                 FragmentActivity activity) {
        sInstance = new SocialAuthFacebook(provider, callback, activity);
        return sInstance;
    }

    /** The current instance, or null after reset. */
    public static SocialAuthFacebook getInstance() {
        return sInstance;
    }

    @Override
    public void authorize() {
        authorize(null);
    }

    /**
     * Logs in with the default read permissions, then asks for the publish permissions given as a
     * comma-separated list (none when null).
     */
    public void authorize(String publishPermissions) {
        mWaiting = true;
        Intent intent = new Intent(mContext, FbAuthActivity.class);
        if (publishPermissions != null) {
            intent.putExtra("permissions", publishPermissions);
        }
        mContext.startActivity(intent);
    }

    @Override
    public void checkCallback(int result, HashMap<String, Object> profile) {
        if (!mWaiting) {
            EdoLog.w(TAG, "No sign-in is waiting; result " + result + " dropped");
            return;
        }
        mWaiting = false;
        if (result == 0 && profile != null && profile.get("email") == null) {
            result = -5;
        }
        super.checkCallback(result, profile);
    }

    /** Drops the callback and the activity; this instance stops being current. */
    public void reset() {
        mWaiting = false;
        mCallback = null;
        mContext = null;
        if (sInstance == this) {
            sInstance = null;
        }
    }
}
