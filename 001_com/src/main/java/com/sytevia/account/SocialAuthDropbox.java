package com.sytevia.account;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.sytevia.utils.EdoLog;

import java.util.HashMap;

import org.brickred.socialauth.android.SocialAuthAdapter;

/**
 * Dropbox sign-in through the Dropbox app: authorize starts DbAuthActivity, which reports back
 * through checkCallback. One instance is current at a time, and each authorize gets one result.
 */
public class SocialAuthDropbox extends SocialAuthAdp {
    public static final String TAG = "SocialAuthDropbox";

    private static SocialAuthDropbox sInstance;

    private boolean mWaiting = false;

    private SocialAuthDropbox(SocialAuthAdapter.Provider provider, SocialAuthCallback callback, FragmentActivity activity) {
        super(provider, callback, activity);
    }

    /** Makes a new current instance for this sign-in. */
    public static SocialAuthDropbox getInstance(SocialAuthAdapter.Provider provider, SocialAuthCallback callback,
                                                FragmentActivity activity) {
        sInstance = new SocialAuthDropbox(provider, callback, activity);
        return sInstance;
    }

    public static SocialAuthDropbox getInstance() {
        return sInstance;
    }

    @Override
    public void authorize() {
        mWaiting = true;
        mContext.startActivity(new Intent(mContext, DbAuthActivity.class));
    }

    @Override
    public void checkCallback(int result, HashMap<String, Object> acctInfo) {
        if (!mWaiting) {
            EdoLog.w(TAG, "No sign-in is waiting; result " + result + " dropped");
            return;
        }
        mWaiting = false;
        super.checkCallback(result, acctInfo);
    }
}
