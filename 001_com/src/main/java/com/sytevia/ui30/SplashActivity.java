/*
 * Entry screen that turns its launching intent into the next screen: it either plays a shutdown
 * animation and stops the app, forwards a wrapped intent, or checks the login state. onStart and
 * onResume both hand the pending intent to processIntent, and onNewIntent stores a reused-instance
 * intent for whichever of them runs next. checkLogin sends logged-in users to the task list after
 * at least one second and only once the application has started, and sends everyone else to a
 * login or first-run screen.
 */
package com.sytevia.ui30;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

public class SplashActivity extends Activity {
    final static String TAG = SplashActivity.class.getSimpleName();
    static final int WAITING_TIME = 1000;
    public final static String SHUTDOWN = "shutdown";
    public final static String ORIGININTENT = "originIntent";
    public final static String ROUTE = "route";
    public final static String RE_LOGIN = "re_login";
    /**
     * Holds an intent waiting to be processed; clearing it after use makes sure one intent is not
     * handled by both onStart and onResume.
     */
    Intent newIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        EdoLog.i(TAG, "onCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        EdoLog.i(TAG, "onStart");
        // On the first start nothing is stored yet, so the launching intent is used.
        if (newIntent == null)
            newIntent = getIntent();
        int flag = newIntent.getFlags();
        EdoLog.i(TAG,String.format("Flag:%s", Integer.toHexString(flag)));
        processIntent(newIntent);
        newIntent = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers an intent delivered while the activity was only paused, when onStart does not
        // run.
        if (newIntent != null) {
            processIntent(newIntent);
            newIntent = null;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        EdoLog.i(TAG, "onNewIntent");
        newIntent = intent;
    }

    void processIntent(Intent intent) {

        Bundle bundle = intent.getExtras();
        // Extras are checked in a fixed order: shutdown, then re-login, then route; no extras, or
        // none of these keys, falls back to checkLogin.
        if (bundle != null && bundle.size() > 0) {
            EdoLog.i(TAG, bundle.toString());
            if (bundle.getBoolean(SHUTDOWN, false)) {
                final Animation anim = AnimationUtils.loadAnimation(this, R.anim.tv_off);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The app is shut down only after the fade-out animation ends.
                        finish();
                        EdoApplication.shutdown();
                    }
                });
                View v = (View) findViewById(R.id.activity_splash_img);
                v.startAnimation(anim);

            } else if (bundle.getBoolean(RE_LOGIN, false)) {
                checkLogin();
            }
            else if (bundle.getBoolean(ROUTE, false)) {
                try {
                    // A missing or wrong extra makes the following calls throw, and the catch
                    // below then falls back to checkLogin.
                    Intent originIntent = (Intent) bundle.getParcelable(ORIGININTENT);
                    ComponentName target = originIntent.resolveActivity(getPackageManager());
                    // Forwards only intents that resolve to an activity in this app's own package;
                    // anything else goes through the login check.
                    if (target == null || !getPackageName().equals(target.getPackageName())) {
                        EdoLog.w(TAG, "route target outside package");
                        checkLogin();
                        return;
                    }
                    // Pins the intent to the resolved component and strips URI-grant flags before
                    // starting it.
                    originIntent.setComponent(target);
                    originIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    originIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(originIntent);

                } catch (Exception e) {
                    e.printStackTrace();
                    checkLogin();
                }

            } else {
                EdoLog.w(TAG, "unknow key");

                checkLogin();
            }
        } else {
            checkLogin();
        }

    }

    void checkLogin() {
        boolean isLogined = EdoUtilities.isLogined();
        if (isLogined) {
            new MyAsyncTask().execute();
        } else {
            String loginType = EdoUtilities.getAcctBackupPref("loginType");
            // A stored login type other than "0" reopens LoginActivity with that type; a missing
            // type or "0" shows the first-run screen.
            if (loginType != null && !"0".equals(loginType)) {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("loginType", loginType);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, FirstTimeStaticActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        }
    }

    class MyAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                long starttime = System.nanoTime();
                // Polls every 50 ms until the application reports it has started.
                while (!EdoApplication.STARTED) {
                    Thread.sleep(50);
                }
                // Keeps the splash up for at least WAITING_TIME: if startup took 300 ms, left is
                // 1000 - 300 = 700 and the task sleeps for that; at 1200 ms, left is -200 and
                // there is no extra wait.
                long left = WAITING_TIME - (System.nanoTime() - starttime) / 1000000;
                if (left > 0) {
                    EdoLog.i(TAG, "wait time:" + left + " ms");
                    Thread.sleep(left);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nul) {

            // Runs on the main thread after the wait and opens the task list; this activity is not
            // finished here.
            Intent intent = new Intent(SplashActivity.this, SmartTaskActivity.class);
            startActivity(intent);
        }

    }

}
