/*
 * Runs the Dropbox sign-in round trip inside a short-lived activity. onCreate builds an app-folder
 * session and opens the Dropbox auth page. The first onResume is skipped because it arrives before
 * the user has left for that page. The next onResume reads the finished session's token pair and
 * passes it to the SocialAuthDropbox singleton. The FirstRun flag survives instance-state saves,
 * so a recreated activity knows it is a restart; it then finishes with a toast instead of
 * completing auth.
 */
package com.sytevia.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.utils.EdoLog;

import java.util.HashMap;

public class DbAuthActivity extends Activity {
    private static final String TAG = "DbAuthActivity";

    private static final Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;

    DropboxAPI<AndroidAuthSession> mApi;
    SocialAuthDropbox mAuthHandle;
    HashMap<String,Object> acctInfo=new HashMap<String,Object>();
    /**
     * True until the first onResume has been skipped, and saved into the instance state under
     * "FirstRun".
     */
    private boolean isFirstRun=true;
    /**
     * Set only when the activity is rebuilt from a bundle holding "FirstRun"; mApi and mAuthHandle
     * then stay unset, so onResume must leave before reaching the session code.
     */
    private boolean isRestart=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null)
        {
            isFirstRun=savedInstanceState.getBoolean("FirstRun", true);
            // getBoolean already turns a missing key into true, so the key's presence is checked
            // on its own to tell a real restore from a bundle without it.
            if(savedInstanceState.containsKey("FirstRun"))
                isRestart=true;
        }
        else
        {
            isFirstRun=true;
        }
        if(!isRestart)
        {
            AndroidAuthSession session = buildSession();
            mApi = new DropboxAPI<AndroidAuthSession>(session);
            // Leaves this activity for the Dropbox auth page; control comes back through onResume.
            mApi.getSession().startAuthentication(DbAuthActivity.this) ;
            mAuthHandle = SocialAuthDropbox.getInstance();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean("FirstRun", isFirstRun);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {

        super.onResume();

        // The first resume comes before the user returns from the Dropbox auth page
        if(isFirstRun)
        {
            isFirstRun=false;
            EdoLog.d(TAG,"onResume, skip first time");
            return;
        }
        else if(isRestart)
        {
            finish();
            EdoDialogHelper.toastForAuth(0);
            return;
        }
        // Stays -1 unless a non-null token pair is collected, so a failed, cancelled or throwing
        // finish reports -1.
        int AuthStatus = -1;
        AndroidAuthSession session = mApi.getSession();

        if (session.authenticationSuccessful()) {
            try {
                // Mandatory call to complete the auth
                session.finishAuthentication();
                // Collect the access token for the auth callback
                TokenPair tokens = session.getAccessTokenPair();
                if (tokens != null) {
                    acctInfo.put("tokenKey", tokens.key);
                    acctInfo.put("tokenSecret", tokens.secret);
                    acctInfo.put("sessionHandle", "");
                    acctInfo.put("provider", "Dropbox");
                    AuthStatus = 0;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        // The activity finishes before the callback runs. checkCallback gets tokenKey,
        // tokenSecret, an empty sessionHandle and provider "Dropbox" with status 0, or the
        // still-empty map with -1.
        finish();
        mAuthHandle.checkCallback(AuthStatus, acctInfo);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EdoLog.d(TAG,"requestCode = "+requestCode+" resultCode = "+resultCode);
    }

    private void logOut() {
        // Remove credentials from the session
        mApi.getSession().unlink();
    }

    private void storeKeys(String key, String secret) {
    }
    /**
     * Builds an unauthenticated session limited to the app folder from the environment's app key
     * and secret; every onCreate that is not a restart makes a new one.
     */
    private AndroidAuthSession buildSession() {
        String appKey = EdoEnvironment.getDropboxAppKey();
        String appSecret = EdoEnvironment.getDropboxAppSecret();
        AppKeyPair appKeyPair = new AppKeyPair(appKey, appSecret);
        AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
        return session;
    }
}
