package com.sytevia.ui30;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.sytevia.R;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoSchemeHelper;
import com.sytevia.webengine.EdoWebChromeClient;

/**
 * In-app web page. Extras: "url" (the page, or the base URL when "htmlData" is given), "title"
 * (without it the page's own title shows), "backToSmartList" (closing opens the task feed), and
 * for a page built in the app "htmlData" (its HTML), "progressBar" (false: no spinner) and
 * "center" (the page keeps its own height and sits in the middle of the screen).
 */
public class EdoWebActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = EdoWebActivity.class.getSimpleName();

    CommonTitle commonTitle;
    ProgressBar progressBar;
    WebView webView;
    String title;
    boolean backToSmartList;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        commonTitle = (CommonTitle) findViewById(R.id.activity_web_title);
        commonTitle.setLeftImgCallback(this);
        progressBar = (ProgressBar) findViewById(R.id.activity_web_progressbar);
        webView = (WebView) findViewById(R.id.activity_web_webview);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new EdoWebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (TextUtils.isEmpty(title)) {
                    commonTitle.setTitle(pageTitle);
                }
            }
        });
        webView.setWebViewClient(webViewClient);

        load(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        load(intent);
    }

    private void load(Intent intent) {
        String url = intent.getStringExtra("url");
        String htmlData = intent.getStringExtra("htmlData");
        title = intent.getStringExtra("title");
        backToSmartList = intent.getBooleanExtra("backToSmartList", false);
        EdoLog.d(TAG, "load " + url + " backToSmartList=" + backToSmartList);

        commonTitle.setTitle(title);
        progressBar.setVisibility(intent.getBooleanExtra("progressBar", true) ? View.VISIBLE : View.GONE);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
        if (intent.getBooleanExtra("center", false)) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.NO_GRAVITY;
        }
        webView.setLayoutParams(params);

        if (htmlData != null) {
            webView.loadDataWithBaseURL(url, htmlData, "text/html", "utf-8", null);
        } else {
            webView.loadUrl(url);
        }
    }

    WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            EdoLog.d(TAG, "onPageStarted:" + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            EdoLog.d(TAG, "onPageFinished:" + url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            EdoLog.i(TAG, url);
            boolean processed = EdoSchemeHelper.process(EdoWebActivity.this, url);
            if (!processed) {
                processed = super.shouldOverrideUrlLoading(view, url);
            }
            return processed;
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.common_title_left_img) {
            closeBack();
        }
    }

    @Override
    public void onBackPressed() {
        closeBack();
    }

    private void closeBack() {
        if (backToSmartList) {
            Intent intent = new Intent(this, SmartTaskActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }
}
