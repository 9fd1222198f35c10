package com.sytevia.webengine;

import android.webkit.WebView;

import com.androidquery.util.AQUtility;

import java.util.LinkedList;

/**
 * Queue of scripts for one web view. Any thread may add a script; the scripts run on the UI
 * thread in the order they were added.
 */
public class EdoNativeToJsMessageQueue {

    final static String TAG = EdoNativeToJsMessageQueue.class.getSimpleName();

    private final WebView webView;
    private final LinkedList<String> queue = new LinkedList<String>();

    private final Runnable flush = new Runnable() {
        @Override
        public void run() {
            while (true) {
                String js;
                synchronized (queue) {
                    js = queue.poll();
                }
                if (js == null) {
                    break;
                }
                webView.loadUrl("javascript:" + js);
            }
        }
    };

    public EdoNativeToJsMessageQueue(WebView webView) {
        this.webView = webView;
    }

    public void addJavaScript(String js) {
        synchronized (queue) {
            queue.add(js);
        }
        AQUtility.post(flush);
    }
}
