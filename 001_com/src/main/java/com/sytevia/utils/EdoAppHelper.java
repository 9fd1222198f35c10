/*
 * Handles app-level exits, re-login and start-up chores. exit asks for a second press before it
 * leaves, and reLogin restarts at once; both restart SplashActivity on a cleared stack with a flag
 * extra. runCount counts launches, reports the first install, then refreshes the HTML bundle. The
 * refresh downloads a zip, conditional on the stored Last-Modified value, unzips it into the HTML
 * folder and copies font files beside it.
 */
package com.sytevia.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.R;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.ui30.SplashActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class EdoAppHelper {

    /**
     * Holds 0 when no exit was requested recently and 1 during the 3 seconds after one; only exit
     * and its delayed reset change it.
     */
    static int exiting = 0;
    static final String TAG = EdoAppHelper.class.getSimpleName();

    @SuppressLint("InlinedApi")
    public static final boolean exit(Activity activity, boolean force) {
        boolean exited = false;
        if (exiting == 1 || force) {
            Intent intent = new Intent(activity, SplashActivity.class);
            // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices clear the
            // activities above an existing SplashActivity instead.
            if (Build.VERSION.SDK_INT > 10) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            intent.putExtra("shutdown", true);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
            exited = true;
        } else if (exiting == 0) {
            exiting++;
            Toast.makeText(activity, R.string.exit_app_confirm,
                    Toast.LENGTH_SHORT).show();
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one.
            Handler handle = new Handler();
            handle.postDelayed(new Runnable() {

                @Override
                public void run() {
                    exiting = 0;
                }
            }, 3000);
        }
        return exited;
    }

    @SuppressLint("InlinedApi")
    public static final void reLogin(Activity activity) {
        Intent intent = new Intent(activity, SplashActivity.class);
        if (Build.VERSION.SDK_INT > 10) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra("re_login", true);
        activity.startActivity(intent);
        // Unlike exit, this also finishes the current activity once the new one has been started.
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * An empty run_count marks the first launch: it stores 1 and sends one asynchronous
     * install-report POST. Later launches increment the stored number, so 4 becomes 5. The HTML
     * refresh runs on every launch.
     */
    public static final void runCount() {
        String countStr = EdoUtilities.getPref("run_count");
        if (EdoUtilities.isEmpty(countStr)) {
            EdoUtilities.setPref("run_count", "1");
            EdoAjaxCallback callback = new EdoAjaxCallback() {
                @Override
                public void callback(String url, String response,
                                     AjaxStatus status) {
                    EdoLog.i(TAG, "" + response);
                }
            };
            callback.method(AQuery.METHOD_POST);
            callback.url(EdoEnvironment.getReportAppInstallURL())
                    .type(String.class).uiCallback(false);
            callback.async(AQUtility.getContext());
            EdoReporting.logUniqueEvent("U_AppOpened1stTime");
        } else {
            // A stored value that is not a number makes parseInt throw out of this method.
            int count = Integer.parseInt(countStr);
            EdoUtilities.setPref("run_count", "" + (count + 1));
        }
        String log = "U_AppOpened:" + EdoUtilities.getPref("run_count")
                + " time(s)";
        EdoLog.i(TAG, log);
        // check for updated html resources
        File htmls = EdoUtilities.getHTMLFolder();
        if (htmls != null)
            EdoAppHelper.updateResource(htmls.getAbsolutePath());
    }

    static final void updateResource(final String disPath) {
        EdoLog.v(TAG, "update html files");
        Context ctx = AQUtility.getContext();
        AQuery aquery = new AQuery(ctx);
        AjaxCallback<File> callback = new AjaxCallback<File>() {
            @Override
            public void callback(String url, File file, AjaxStatus status) {
                // A null file together with HTTP 304 means the server copy is unchanged. The
                // Last-Modified value is saved after the unzip attempt even if that attempt threw,
                // and it is sent back later as If-Modified-Since.
                if (file != null) {
                    InputStream stream = null;
                    try {
                        stream = new FileInputStream(file);
                        EdoIOUtilities.unZipFolder(stream, disPath);
                        copyFontFiles(disPath);
                        EdoLog.i(TAG, "html files are updated");
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    String lastModified = status.getHeader("Last-Modified");
                    EdoUtilities.setPref("Last-Modified", lastModified);
                } else if (status.getCode() == 304) {
                    EdoLog.i(TAG, "htmls.zip is already up to date");
                } else {
                    EdoLog.e(TAG, "htmls.zip download failed");
                }
            }
        };
        String url = EdoEnvironment.getWebAppUrl() + "/webdo/htmls.zip";
        EdoLog.i(TAG, "downloading htmls.zip from " + url);
        // uiCallback(false) keeps the callback, with its unzip and file copies, off the UI thread.
        callback.url(url).type(File.class).uiCallback(false);
        // only ask for a conditional download when a cached copy exists
        File file = AQUtility.getExistedCacheByUrl(AQUtility.getTempDir(), url);
        if (file != null) {
            String lastModifiedStr = EdoUtilities.getPref("Last-Modified");
            if (!EdoUtilities.isEmpty(lastModifiedStr)) {
                callback.header("If-Modified-Since", lastModifiedStr);
            }
        }
        aquery.ajax(callback);
    }

    /**
     * Copies each listed font from the fonts path into the target folder, skipping files that are
     * already there. A failure on one file is logged and the loop moves on.
     */
    static final void copyFontFiles(String disFolderPath) {
        EdoLog.v(TAG, "Copying font files");
        String[] fontFiles = {"DINPro-Black.otf", "DINPro-Bold.otf", "DINPro-Light.otf",
                "DINPro-Medium.otf", "DINPro-Regular.otf"};
        for (String fontFileName : fontFiles) {
            String fontSrcPath = "fonts" + "/" + fontFileName;
            String fontFileDstPath = disFolderPath + "/" + fontFileName;
            EdoLog.v(TAG, "Copy font file " + fontSrcPath + " to " + fontFileDstPath);
            File fontDstFile = new File(fontFileDstPath);
            if (fontDstFile != null && fontDstFile.exists()) {
                EdoLog.v(TAG, fontFileDstPath
                        + " already exists");
                continue;
            }
            try {
                File disFolder = new File(disFolderPath);
                EdoIOUtilities.copyFile(AQUtility.getContext(),
                        fontSrcPath, disFolder, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
