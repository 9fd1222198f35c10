/*
 * Tracks whether the WebView's current page has finished loading and lets callers wait for that.
 * It keeps the state in a static flag that is cleared when a page starts and set when it finishes,
 * at which point the engine's handler, if any, gets message 3. When a link is clicked inside a
 * view hosted by a FragmentActivity, the URL goes to EdoSchemeHelper instead of loading in the
 * WebView. webviewReadyCallback reports 0 once the page is ready, or -1 after about five seconds,
 * always through AQUtility.post.
 */
package com.sytevia.webengine;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.androidquery.util.AQUtility;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoSchemeHelper;

public class EdoWebViewClient extends WebViewClient {

    final static String TAG = EdoWebViewClient.class.getSimpleName();

    /**
     * Static, so every instance and the polling thread share one flag; volatile so the background
     * loop sees writes made by the page callbacks.
     */
    static volatile boolean isReady = false;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        EdoLog.d(TAG, "onPageStart:" + url);
        isReady = false;

        super.onPageStarted(view,url,favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        EdoLog.d(TAG, "onPageFinished:" + url);
        isReady = true;

        // The message is sent only when the engine has a handler; otherwise finishing a page just
        // sets the flag.
        Handler handler = EdoWebdoEngine.getInstance().getHandler();
        if (handler!=null){
            handler.sendEmptyMessage(3);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        EdoLog.i(TAG, url);

        boolean rtn = false;

        View parent = (View)view.getParent();

        // Returning true stops the WebView from loading the URL itself; without a FragmentActivity
        // context, WebViewClient's default decides.
        if(parent != null && parent.getContext() instanceof FragmentActivity){

            EdoSchemeHelper.process((FragmentActivity)parent.getContext(), url);
            rtn = true;
        }else{

            rtn = super.shouldOverrideUrlLoading(view, url);
        }

        return rtn;
    }

    public static void webviewReadyCallback(final IEdoDataCallback callback){

        if (isReady){
            // Even when the page is already ready, the callback is posted rather than called
            // inline.
            AQUtility.post(new Runnable() {
                @Override
                public void run() {
                    callback.callback(0, null);
                }
            });
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    int rtn = 0;

                    // poll for up to 5 seconds until the page has finished loading
                    int t = 5000;
                    // At most 5000 / 50 = 100 sleeps, but an interrupt skips the decrement, so the
                    // wait can last longer.
                    while (!isReady && t>0){
                        try {
                            EdoLog.w(TAG, "waiting for 50ms for webview ready");
                            Thread.sleep(50);
                            t-=50;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // A page finishing on the last poll reports 0, because readiness is
                    // checked again here.
                    if (!isReady && t<=0){
                        rtn = -1;
                    }

                    // Copied into a final local so the anonymous Runnable can read it.
                    final int finalRtn = rtn;
                    AQUtility.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.callback(finalRtn, null);
                        }
                    });
                }
            }).start();
        }
    }
}
