/*
 * A WebView that hides itself while content loads and shows itself again once the expected page
 * finishes or fails. Every load method first calls onLoad, which hides the view when
 * hideWhenLoading is set, blocks network images and picks a cache mode from connectivity.
 * SmartWebClient then unblocks images and restores visibility. The view tag R.id.smart_card_url,
 * when set, names the URL being waited for, and callbacks for any other URL leave the view hidden.
 */
package com.sytevia.customcontrols;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sytevia.R;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.Locale;
import java.util.Map;

public class EdoSmartWebview extends WebView {
	static final String TAG = EdoSmartWebview.class.getSimpleName();
	
	/**
	 * When true, each load makes the view invisible until SmartWebClient shows it again.
	 */
	boolean hideWhenLoading = true;

	public EdoSmartWebview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public EdoSmartWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EdoSmartWebview(Context context) {
		super(context);
		init();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		setWebViewClient(new SmartWebClient());
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		if(Build.MANUFACTURER.toUpperCase(Locale.US).contains("HTC")){
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// Setting failures are caught and printed so construction still completes.
		try {
			WebSettings setting = getSettings();
			setting.setJavaScriptEnabled(true);
			setting.setLoadWithOverviewMode(true);
			setting.setEnableSmoothTransition(true);
			setting.setAppCacheMaxSize(Long.MAX_VALUE);
			setting.setAppCacheEnabled(true);
			setting.setAppCacheEnabled(true);
			setting.setDatabaseEnabled(true);
			setting.setDomStorageEnabled(true);

			// Cache, database and geolocation storage go in app-private directories created by
			// getDir.
			setting.setAppCachePath(getContext().getDir("appcache", 0).getPath());
			setting.setDatabasePath(getContext().getDir("databases", 0).getPath());
			setting.setGeolocationDatabasePath(getContext().getDir("geolocation", 0).getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setHideWhenLoading(boolean hideWhenLoading){
		this.hideWhenLoading = hideWhenLoading;
	}
	
	private void onLoad(){
		if(hideWhenLoading)
			setVisibility(View.INVISIBLE);
		// Network images stay blocked until onPageFinished clears this flag.
		getSettings().setBlockNetworkImage(true);
		// Online, the cache is preferred and the network is the fallback; offline, only cached
		// content is used.
		if(EdoUtilities.isNetworkAvailable())
			getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		else{
			getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		}
	}

	final class SmartWebClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			getSettings().setBlockNetworkImage(false);
			Object tag = getTag(R.id.smart_card_url);
			// A finish for a URL other than the tagged one is treated as stale, so visibility
			// stays as onLoad left it.
			if (tag != null && !url.equals(tag.toString())) {
				EdoLog.w(TAG, "Webview is loading another url:" + tag);
				return;
			}
			setVisibility(View.VISIBLE);
			EdoLog.i(TAG, "Finish:" + getTag(R.id.smart_card_title));
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			EdoLog.e(TAG, "onReceivedError code= " + errorCode + " description=" + description);
			Object tag = getTag(R.id.smart_card_url);
			if (tag != null && !failingUrl.equals(tag.toString())) {
				EdoLog.w(TAG, "Webview is loading another url:" + tag);
				return;
			}
			// Errors reveal the view as well, so a failed load is not left invisible.
			setVisibility(View.VISIBLE);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false means the view never consumes touches: it does not scroll itself, and
		// events fall through to its parent.
		return false;
	}

	/**
	 * Every load entry point is overridden so that onLoad runs before the request starts.
	 */
	@Override
	public void loadData(String data, String mimeType, String encoding) {
		onLoad();
		super.loadData(data, mimeType, encoding);
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String failUrl) {
		onLoad();
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, failUrl);
	}

	@Override
	public void loadUrl(String url) {
		onLoad();
		super.loadUrl(url);
	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		onLoad();
		super.loadUrl(url, additionalHttpHeaders);
	}

}
