/*
 * Process-wide setup and teardown: onCreate hands the application context to AQUtility and
 * EdoDialogHelper through init, and shutdown later reads that stored context back to stop the
 * consumer service before ending the process.
 */
package com.sytevia;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.androidquery.util.AQUtility;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.services.EdoConsumerService;

public class EdoApplication extends Application {
    public static final String TAG = EdoApplication.class.getSimpleName();

    public static boolean isExist = false;

    @Override
    public void onCreate() {
        super.onCreate();

        init(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "on low memory!!!");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.i(TAG, "Stop sytevia!!!");
    }

    public static void init(Application ctx) {
        AQUtility.setContext(ctx);
        EdoDialogHelper.init(ctx);
    }

    /**
     * Depends on init having run, because the context comes from AQUtility; the service is stopped
     * first because killProcess ends this process.
     */
    public static final void shutdown() {

        Context ctx = AQUtility.getContext();
        ctx.stopService(new Intent(ctx, EdoConsumerService.class));

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public static int RET_NOTLOGIN = 1;
    public static int RET_EMPTRY_SMARTLIST = 2;
    public static int RET_ERROR = 3;
}
