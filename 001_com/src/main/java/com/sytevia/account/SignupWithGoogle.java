/*
 * Runs a Google Plus sign-in through SocialAuthAdp and, on success, registers the validated id and
 * token with the server through EdoSignupHelper using account type 21. signup() and login() each
 * start a fresh adapter. Its AuthenticationCallback either reports a failure code straight to
 * mCallback or starts the sign-up and shows a progress dialog. SignupHelperCallback then dismisses
 * the dialog and reports the outcome, adding the server token to the account values kept from
 * authorization. Cancelling the dialog sets a flag that turns the later result into -2.
 */
package com.sytevia.account;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.sytevia.R;
import com.sytevia.customcontrols.EdoProgressDialog2;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoSignupHelper;
import com.sytevia.utils.EdoLog;

import java.util.HashMap;

import org.brickred.socialauth.android.SocialAuthAdapter;

/**
 * Google sign-up and login: each call builds a fresh SocialAuthAdp, then registers the returned id
 * and token through EdoSignupHelper. Results are reported via mCallback, which the Handler
 * constructor points at its handler.
 */
public class SignupWithGoogle {

    public static final String LOADING = "Loading";
    public static final String TAG = "Login";

    /**
     * Replaced on every signup() or login() call, so only the latest adapter and callback are
     * referenced.
     */
    private SocialAuthAdp mAuthAdp = null;
    private SocialAuthAdp.SocialAuthCallback mAuthCb = null;
    EdoProgressDialog2 progressDialog;
    private ProgressCancelListener cancelListener = null;

    private String mUserName;
    private String mPassWord;
    private int mMode;
    /**
     * Set by the progress dialog's cancel listener. SignupHelperCallback checks it when the server
     * answers; the request itself is not stopped.
     */
    private boolean mCalcelled = false;
    private EdoSignupHelper signupHelper;
    private EdoOpHelperCallback signupHelperCb;
    /**
     * Holds the values map from a successful authorization. SignupHelperCallback adds userName,
     * syteviaToken and loginType to it and reports it as the extras.
     */
    private HashMap<String, Object> acctValues;

    private Handler mHandler;

    private FragmentActivity mParent;

    private final int MODE_LOGIN = 0x00000001;
    private final int MODE_SIGNUP = 0x00000002;

    EdoOpHelperCallback mCallback = null;

    /**
     * This callback ignores req and resultObject, so the handler receives the server token only
     * through the syteviaToken entry of the extras.
     */
    public SignupWithGoogle(FragmentActivity parent, Handler handler) {
        this.mParent = parent;
        this.mHandler = handler;
        iniDialog(parent);
        // Results reach the handler as a message: what is the result, obj the extras.
        this.mCallback = new EdoOpHelperCallback() {
            @Override
            public void callback(int req, int result, String resultObject, HashMap<String, Object> extras) {
                mHandler.obtainMessage(result, extras).sendToTarget();
            }
        };
    }

    public SignupWithGoogle(FragmentActivity parent, EdoOpHelperCallback cb) {
        this.mParent = parent;
        iniDialog(parent);
        this.mCallback = cb;
    }

    private void iniDialog(Context context) {
        progressDialog = new EdoProgressDialog2(context, context.getString(R.string.loading));
        cancelListener = new ProgressCancelListener();
        progressDialog.setOnCancelListener(cancelListener);
    }

    private void showDialog() {
        progressDialog.show();
    }

    private void dismissDialog() {
        progressDialog.dismiss();
    }

    /**
     * Pop up a login window.
     */
    public void signup() {
        // mMode records which call started the flow; otherwise both calls do the same work.
        mMode = MODE_SIGNUP;
        mAuthCb = new AuthenticationCallback();
        mAuthAdp = new SocialAuthAdp(
                SocialAuthAdapter.Provider.GOOGLEPLUS,
                mAuthCb,
                mParent);
        mAuthAdp.authorize();
    }

    /**
     * Pop up a login window.
     */
    public void login() {
        mMode = MODE_LOGIN;
        mAuthCb = new AuthenticationCallback();
        mAuthAdp = new SocialAuthAdp(
                SocialAuthAdapter.Provider.GOOGLEPLUS,
                mAuthCb,
                mParent);
        mAuthAdp.authorize();
    }

    /**
     * Callback implementation for SocialAuth.
     */
    private class AuthenticationCallback implements SocialAuthAdp.SocialAuthCallback {

        @Override
        public void callback(int result, HashMap<String, Object> values) {
            // Signing up needs both tokenKey and validatedId, and result 0 without them is
            // reported as -1. A result of -2 is passed on as cancellation, and any other code is
            // logged and passed on unchanged. All of these use req 0 and null extras.
            if (result == 0 && values != null) {
                if (values.containsKey("tokenKey") && values.containsKey("validatedId")) {
                    acctValues = values;
                    Object account = values.get("validatedId");
                    mUserName = account.toString();
                    Object content = values.get("tokenKey");
                    mPassWord = content.toString();
                    signupHelperCb = new SignupHelperCallback();
                    // 21: Google account type
                    signupHelper = new EdoSignupHelper(21);
                    signupHelper.signUp(mUserName, mPassWord, values, signupHelperCb, true);
                    // The dialog, and with it the chance to cancel, appears only after the sign-up
                    // request has been started.
                    showDialog();
                } else {
                    // -1: authentication failed
                    mCallback.callback(0, -1, null, null);

                }
            } else if (result == -2) {
                // -2: canceled by user
                mCallback.callback(0, -2, null, null);
            } else {
                EdoLog.e(TAG, "Authentication failed: result = " + result);

                mCallback.callback(0, result, null, null);
            }
        }
    }

    class ProgressCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface arg0) {
            mCalcelled = true;
        }
    }

    class SignupHelperCallback implements EdoOpHelperCallback {

        @Override
        public void callback(int req, int result, String resultObject, HashMap<String, Object> extras) {
            // A cancelled dialog turns any server result into -2, reported with the helper's
            // extras.
            dismissDialog();
            if (mCalcelled) {
                // -2: canceled by user
                mCallback.callback(req, -2, null, extras);

            } else {
                String syteviaToken = null;
                // Only result 0 fills in the token, and a userName returned in extras overrides
                // the validatedId. On any other result, acctValues is still reported, together
                // with a null token.
                if (result == 0 || result == 0) {

                    syteviaToken = resultObject.toString();
                    if (null != extras && extras.containsKey("userName"))
                        mUserName = extras.get("userName").toString();
                    acctValues.put("userName", mUserName);
                    acctValues.put("syteviaToken", syteviaToken);
                    acctValues.put("loginType", "21");

                }
                mCallback.callback(req, result, syteviaToken, acctValues);
            }

        }

    }

}
