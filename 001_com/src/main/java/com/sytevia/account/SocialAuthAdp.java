package com.sytevia.account;

import android.content.Context;
import android.os.Bundle;

import com.sytevia.utils.EdoLog;

import java.util.HashMap;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;

/**
 * Runs one social sign-in through socialauth and reports it to a SocialAuthCallback: 0 with the
 * account values, -2 when the user cancels or backs out, -1 with "message" on an error. The values
 * always hold "provider" (Facebook, Twitter, LinkedIn, Evernote, Dropbox, Box, Salesforce,
 * Instagram, Google or Yahoo), which the consumers route on.
 */
public class SocialAuthAdp {
    public static final String TAG = "SocialAuthAdp";

    /** Receives the sign-in result and the account values. */
    public interface SocialAuthCallback {
        void callback(int result, HashMap<String, Object> values);
    }

    /** socialauth account keys and the value keys they are handed on under. */
    private static final String[][] VALUE_KEYS = {
            {"token", "tokenKey"},
            {"secret", "tokenSecret"},
            {"id", "validatedId"},
            {"expires_in", "expires"},
            {"refresh_token", "refreshToken"},
            {"display_name", "accountDisplayName"},
            {"session_handle", "sessionHandle"},
            {"scope", "scope"},
            {"instance_url", "instance_url"},
            {"email", "email"},
            {"first_name", "firstName"},
            {"last_name", "lastName"},
            {"gender", "gender"},
            {"birthday", "birthday"},
    };

    protected final SocialAuthAdapter.Provider mProvider;
    protected SocialAuthCallback mCallback;
    protected Context mContext;

    public SocialAuthAdp(SocialAuthAdapter.Provider provider, SocialAuthCallback callback, Context context) {
        mProvider = provider;
        mCallback = callback;
        mContext = context;
    }

    /** Starts the sign-in; the result reaches the callback on the UI thread. */
    public void authorize() {
        SocialAuthAdapter adapter = new SocialAuthAdapter(new AuthListener());
        adapter.authorize(mContext, mProvider);
    }

    /** Adds "provider" to the values (a new map when there are none) and passes them on. */
    protected void checkCallback(int result, HashMap<String, Object> values) {
        if (values == null) {
            values = new HashMap<String, Object>();
        }
        if (!values.containsKey("provider")) {
            values.put("provider", getProviderName(mProvider));
        }
        EdoLog.d(TAG, "checkCallback result = " + result + " provider = " + values.get("provider"));
        if (mCallback != null) {
            mCallback.callback(result, values);
        }
    }

    /** The provider name the account code uses, e.g. "LinkedIn"; both Google providers are "Google". */
    static String getProviderName(SocialAuthAdapter.Provider provider) {
        switch (provider) {
            case FACEBOOK:
                return "Facebook";
            case TWITTER:
                return "Twitter";
            case LINKEDIN:
                return "LinkedIn";
            case EVERNOTE:
                return "Evernote";
            case DROPBOX:
                return "Dropbox";
            case BOX:
                return "Box";
            case SALESFORCE:
                return "Salesforce";
            case INSTAGRAM:
                return "Instagram";
            case YAHOO:
                return "Yahoo";
            default:
                return "Google";
        }
    }

    private class AuthListener implements DialogListener {

        @Override
        public void onComplete(Bundle account) {
            HashMap<String, Object> values = new HashMap<String, Object>();
            for (String[] key : VALUE_KEYS) {
                String value = account.getString(key[0]);
                if (value != null) {
                    values.put(key[1], value);
                }
            }
            checkCallback(0, values);
        }

        @Override
        public void onError(SocialAuthError error) {
            EdoLog.e(TAG, "Authorization failed: " + error.getMessage());
            HashMap<String, Object> values = new HashMap<String, Object>();
            values.put("message", error.getMessage());
            checkCallback(-1, values);
        }

        @Override
        public void onCancel() {
            checkCallback(-2, null);
        }

        @Override
        public void onBack() {
            checkCallback(-2, null);
        }
    }
}
