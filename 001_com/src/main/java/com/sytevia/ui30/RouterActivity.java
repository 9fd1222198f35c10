/*
 * Entry activity that routes by login state while the splash layout is on screen. A logged-in
 * user's launch waits on a background task until EdoApplication.STARTED is true, then the intent's
 * data URI is handed to EdoSchemeHelper. Otherwise a stored backup login type other than "0" sends
 * the user to LoginActivity with that type, and anything else goes to FirstTimeStaticActivity.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoSchemeHelper;
import com.sytevia.utils.EdoUtilities;

public class RouterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        EdoReporting.logEvent("S_Router_Activity");

        if (EdoUtilities.isLogined()) {
            new MyAsyncTask().execute();
        } else {
            String loginType = EdoUtilities.getAcctBackupPref("loginType");
            // A stored "0" is treated the same as no stored login type.
            if (loginType != null && !"0".equals(loginType)) {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("loginType", loginType);
                this.startActivity(intent);
            } else {
                Intent intent = new Intent(this, FirstTimeStaticActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
            }
        }
    }

    class MyAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // wait until the application has finished starting up
            try {
                long start = System.nanoTime();
                // Polls every 50 ms on the background thread so the main thread stays free; there
                // is no timeout, so it waits for as long as STARTED stays false.
                while (!EdoApplication.STARTED) {
                    Thread.sleep(50);
                }
                long end = System.nanoTime();

                // Nanoseconds divided by 1,000,000 give milliseconds, so a 150,000,000 ns wait
                // logs "150 ms".
                EdoLog.i(TAG, "wait time:" + ((end - start) / 1000000L) + " ms");

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Intent intent = getIntent();
            Uri uri = intent.getData();

            // Runs on the main thread after the wait; the activity finishes, with no transition
            // animation, only when processSyteViaPage returns true, and the URI is null when the
            // intent carried no data.
            if (EdoSchemeHelper.processSyteViaPage(RouterActivity.this, uri)) {
                RouterActivity.this.overridePendingTransition(0, 0);
                finish();
            }
        }
    }


}
