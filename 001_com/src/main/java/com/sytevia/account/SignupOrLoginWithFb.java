package com.sytevia.account;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.sytevia.R;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.customcontrols.EdoProgressDialog2;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoSignupHelper;

import java.util.HashMap;

import org.brickred.socialauth.android.SocialAuthAdapter;

/**
 * Facebook sign-up and login: authorizes through SocialAuthFacebook, then registers the returned
 * id and token through EdoSignupHelper. Results are reported via mCallback, which the Handler
 * constructor points at its handler.
 */
public class SignupOrLoginWithFb {


    public static final String LOADING = "Loading";
    public static final String TAG = "Login";

    private SocialAuthFacebook auth = null;
    private FacebookAuthCallback fbAuthCallback;
    EdoProgressDialog2 progressDialog;
    private ProgressCancelListener cancelListener = null;

    private String mUserName;
    private String mPassWord;
    private int mMode;
    private boolean mCalcelled = false;
    private EdoSignupHelper signupHelper;
    private EdoOpHelperCallback signupHelperCb;

    private Handler mHandler;

    private FragmentActivity mParent;

    private final int MODE_LOGIN = 0x00000001;
    private final int MODE_SIGNUP = 0x00000002;

    EdoOpHelperCallback mCallback = null;

    public SignupOrLoginWithFb(FragmentActivity parent, Handler handler) {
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

    public SignupOrLoginWithFb(FragmentActivity parent, EdoOpHelperCallback cb) {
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
        mMode = MODE_SIGNUP;
        fbAuthCallback = new FacebookAuthCallback();
        auth = SocialAuthFacebook.getInstance(SocialAuthAdapter.Provider.FACEBOOK, fbAuthCallback, mParent);
        auth.authorize();
    }

    /**
     * Pop up a login window.
     */
    public void login() {
        mMode = MODE_LOGIN;
        fbAuthCallback = new FacebookAuthCallback();
        auth = SocialAuthFacebook.getInstance(SocialAuthAdapter.Provider.FACEBOOK, fbAuthCallback, mParent);
        auth.authorize();
    }

    /**
     * Callback implementation for SocialAuth.
     */
    private class FacebookAuthCallback implements SocialAuthAdp.SocialAuthCallback {

        @Override
        public void callback(int result, HashMap<String, Object> values) {
            // 0: authorized, -5: authorized but no gmail found
            if ((result != 0 && result != -5)
                    || values == null) {
                mCallback.callback(0, result, null, values);
                // Either this user didn't grant permission to your app or there was some network error.
                // Unfortunately, we can't distinguish between these two.
                if (auth != null) {
                    auth.reset();
                    auth = null;
                }
            } else {
                Object token = values.get("tokenKey");
                Object account = values.get("validatedId");
                // Requires both "tokenKey" and "validatedId" to be present in values. They are
                // read without a presence check.
                mUserName = account.toString();
                mPassWord = token.toString();
                if (result == -5)
                    EdoDialogHelper.toastForAuth(result);
                // Adds userName to the same map handed to the signup helper.
                values.put("userName", mUserName);
                signupHelperCb = new SignupHelperCallback();
                // 2: Facebook account type
                signupHelper = new EdoSignupHelper(2);
                signupHelper.signUp(mUserName, mPassWord, values, signupHelperCb, true);
                // Cancelling this dialog only sets mCalcelled. The sign-up request still
                // completes, and its result is then reported as -2.
                showDialog();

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
            dismissDialog();
            if (mCalcelled) {
                // -2: canceled by user
                mCallback.callback(req, -2, null, extras);

            } else {
                // Makes sure extras exists so the success keys can be added. On result 0, it
                // carries the token, user name and login type "2".
                if (null == extras) {
                    extras = new HashMap<String, Object>();
                }
                String syteviaToken = null;
                if (result == 0 || result == 0) {
                    syteviaToken = resultObject.toString();
                    extras.put("userName", mUserName);
                    extras.put("syteviaToken", syteviaToken);
                    extras.put("loginType", "2");
                }
                mCallback.callback(req, result, syteviaToken, extras);
            }


        }

    }


    public interface CallBack {
        /**
         * Call back function, leave identifying message to user.
         *
         * @param error     The result code.
         * @param extraInfo The extra info.
         */
        void callback(int error, HashMap<String, Object> extraInfo);
    }
}
