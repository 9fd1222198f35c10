package com.sytevia.webengine;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.sytevia.utils.EdoLog;

/**
 * Chrome client of the app's web views; it passes the pages' console messages to the log.
 */
public class EdoWebChromeClient extends WebChromeClient {

    final static String TAG = EdoWebChromeClient.class.getSimpleName();

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        EdoLog.d(TAG, consoleMessage.message() + " (" + consoleMessage.sourceId() + ":"
                + consoleMessage.lineNumber() + ")");
        return true;
    }
}
