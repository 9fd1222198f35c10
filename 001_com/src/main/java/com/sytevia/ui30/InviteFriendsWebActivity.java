/*
 * Shows a local HTML invite page in a WebView and links it to native actions. Once the data
 * service arrives in callback(int, Object), the page URL is built with screen-size, user and
 * premium query parameters and loaded, and bindData later pushes rewards status into the page's
 * JavaScript. The page calls back through performSelector, which moves to the UI thread and
 * invokes a declared method of this activity by name, such as the text, email or monthly-redeem
 * flows. Each invite first fetches a shortened link, and the helper's request id (1 or 2) picks
 * the SMS or email composer. A purchase with result 0 or -10 posts a rewards redemption whose
 * callback refreshes local rewards and the page.
 */
package com.sytevia.ui30;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.account.UserRewards;
import com.sytevia.billing.util.EdoPurchaseHelper;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.customcontrols.EdoPremiumCongratulationsFragment;
import com.sytevia.customcontrols.EdoProgressDialog2;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoShortenUrlHelper;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataChanged;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoSchemeHelper;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine.EdoNativeToJsMessageQueue;
import com.sytevia.webengine.EdoWebChromeClient;
import com.sytevia.common.EdoConstants;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;

public class InviteFriendsWebActivity extends BaseActivity implements IEdoDataCallback,
	View.OnClickListener
{
	/**
	 * Intent extra keys read in onCreate; the int under FEATURE_ID is also sent to the page as the
	 * featureId query parameter.
	 */
	public final static String		FEATURE_ID				= "featureId";
	public final static String		IS_ACTIVITY_RESULT		= "is_activity_result";

	WebView															mWebview;
	ProgressBar													progressBar;
	EdoNativeToJsMessageQueue						queue;
	IEdoDataService											dataService;
	String															url;
	boolean															isActivityResult;
	/**
	 * When true, closeBack reopens SmartTaskActivity with FLAG_ACTIVITY_CLEAR_TOP before
	 * finishing.
	 */
	boolean															backToSmartList;
	int								 																featureId;
	EdoPurchaseHelper 											purchaseHelper;

	EdoProgressDialog2												progressDialog;

	private final String currentFeatureId = "8";

	private final String entranceFeatureId = "0";

	/**
	 * Each background wait in BindDataAsyncTask holds this lock, so concurrent bindData tasks poll
	 * one at a time.
	 */
	private byte[]													sync_lock							= new byte[0];
	/**
	 * Set on the UI thread in onPageFinished and polled from the background in BindDataAsyncTask;
	 * it is never reset, so later bindData calls wait no further.
	 */
	private boolean													isWebViewReady				= false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friends_web);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			// getInt and getBoolean return 0 and false for absent keys; with no extras at all the
			// fields keep those same defaults.
			featureId = bundle.getInt(FEATURE_ID);
			isActivityResult = bundle.getBoolean(IS_ACTIVITY_RESULT);
			backToSmartList = bundle
					.getBoolean("backToSmartList");
		}

		EdoLog.d(TAG, "onCreate isActivityResult=" + isActivityResult
				+ " backToSmartList=" + backToSmartList);

		CommonTitle commonTitle = (CommonTitle) findViewById(R.id.activity_web_title);
		commonTitle.setLeftImgCallback(this);
		progressBar = (ProgressBar) findViewById(R.id.activity_web_progressbar);
		progressBar.setVisibility(View.VISIBLE);
		mWebview = (WebView) findViewById(R.id.activity_web_webview);

		// The WebView is configured here, before the message queue wraps it and before callback
		// loads the page URL.
		initWebview();

	    queue = new EdoNativeToJsMessageQueue(mWebview);
		progressDialog = new EdoProgressDialog2(this);
		progressDialog.setCancelable(true);
		// This activity is an IEdoDataCallback; callback below casts its data argument to
		// IEdoDataService and starts the page load, so the page stays empty until then.
		EdoApplication.getDataService(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (purchaseHelper != null)
			purchaseHelper.onDestroy();

		if (dataService != null)
			dataService.disconnect(dataChangedCallback, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		EdoLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		// The purchase helper gets the first chance at a result; when it returns true the result
		// is consumed and default handling is skipped.
		if (purchaseHelper != null
				&& purchaseHelper.onActivityResult(requestCode, resultCode,
						data))
		{
			EdoLog.d(TAG, "onActivityResult handled by purchaseHelper.");
		} else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@SuppressLint("SetJavaScriptEnabled") private void initWebview() {

	   mWebview.setHorizontalScrollBarEnabled(false);
       mWebview.setScrollbarFadingEnabled(true);
	   mWebview.getSettings().setJavaScriptEnabled(true);
       mWebview.setWebChromeClient(new EdoWebChromeClient());
       mWebview.setWebViewClient(edoWebViewClient);
       mWebview.setVerticalScrollBarEnabled(false);
       // Page scripts reach this activity as GAJavaScript; on current Android only methods
       // annotated @JavascriptInterface, the performSelector overloads, are exposed.
       mWebview.addJavascriptInterface(this, "GAJavaScript");
	}

	@Override
	public void callback(int result, Object data)
	{
		dataService = (IEdoDataService) data;
	    File htmlCache = EdoUtilities.getHTMLFolder();
	    // A cached invite.html in the HTML folder takes priority; otherwise the copy bundled in
	    // the app assets is used.
	    if (htmlCache != null && new File(htmlCache, "/invite.html").exists()) {
	      url = "file://" + EdoUtilities.getHTMLFolder().getAbsolutePath() + "/invite.html";
	    } else {
	      url = "file:///android_asset/htmls/invite.html";
	    }

	    // Pixel size is divided by getScreenDip; for example 1080 divided by 3.0 gives a width of
	    // 360.
	    int width = (int) (EdoUtilities.getScreenWidth(this) / EdoUtilities.getScreenDip(this));
	    int height = (int) (EdoUtilities.getScreenHeight(this) / EdoUtilities.getScreenDip(this));
	    Rect frame = new Rect();
	    getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
	    // The top of the visible frame is subtracted, or 38 when frame.top is 0; for example a
	    // height of 640 with frame.top 0 becomes 602.
	    height = height - (frame.top > 0 ? frame.top : 76 / 2);
	    
	    String firstName = dataService.getUserInfo(EdoConstants.USERINFO_FIRSTNAME);
	    String lastName = dataService.getUserInfo(EdoConstants.USERINFO_LASTNAME);

	    // isPremium is written as true or false from the boolean, and the names are Uri-encoded so
	    // spaces or ampersands don't break the query.
	    url = String.format("%s?osType=android&screenWidth=%d&screenHeight=%d&appVersion=%s&isPremium=%s&firstName=%s&lastName=%s&cohort=%s&deviceModel=%s&featureId=%d",
	        url, width, height, EdoUtilities.getAppVersionName(), (dataService.getAccessType() == 1),
	        Uri.encode(firstName), Uri.encode(lastName), dataService.getUserInfo(EdoConstants.USERINFO_COHORT_ID), EdoUtilities.getDeviceType(), featureId);
	    mWebview.loadUrl(url);
	    EdoLog.d(TAG, "Load:" + url);
	    // Queues the first rewards push; its background task waits until onPageFinished sets
	    // isWebViewReady.
	    bindData(null);

	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.common_title_left_img)
			closeBack();
	}

	@Override
	public void onBackPressed()
	{
		closeBack();
	}

	IEdoDataChanged							dataChangedCallback			= new IEdoDataChanged()
	{
		@Override
		public void callback(int type, int subType, String msgStr,
				Map<String, Object> extras)
		{
			EdoLog.i(TAG, "data changed. type=" + type);

			// Only type 2 changes trigger a new push of rewards data to the page.
			if (type == 2)
				bindData(null);
		}
	};

	WebViewClient														edoWebViewClient					= new WebViewClient()
	{

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			EdoLog.d(TAG, "onPageStart:" + url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			EdoLog.d(TAG, "onPageFinished:" + url);
			// Releases any BindDataAsyncTask polling in the background.
			isWebViewReady = true;
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			EdoLog.i(TAG, url);
			// Links EdoSchemeHelper handles return true, which stops the WebView from loading
			// them; otherwise the default result lets the WebView navigate.
			boolean processed = EdoSchemeHelper
					.process(InviteFriendsWebActivity.this, url);
			if (!processed)
				processed = super.shouldOverrideUrlLoading(view, url);
			return processed;
		}

	};

	private void bindData(String defaultAcct){

		EdoLog.d(TAG, "bindData  defaultAcct="+defaultAcct);
		//필요한 JS변수 전달,,,,,,,
		BindDataAsyncTask asyncTask = new BindDataAsyncTask();
		// Since API 11, AsyncTask.execute runs tasks one after another on a serial executor.
		asyncTask.execute();
	}
	public class BindDataAsyncTask extends AsyncTask<Void, Void, Integer>
	{

		@Override
		protected Integer doInBackground(Void... params)
		{
			synchronized (sync_lock)
			{
				// Polls every 50 ms; an interrupt is printed and the loop keeps waiting.
				while (!isWebViewReady)
				{
					try
					{
						EdoLog.w(TAG, "waiting for 50ms for webview ready");
						Thread.sleep(50);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					if (isWebViewReady)
						break;
				}
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
				// onPostExecute runs on the UI thread, so the page script can be queued from here.
				updateJsData();
		}

	}

	@JavascriptInterface
	public void performSelector(final String methodName)
	{
		// WebView calls JavaScript interface methods on a background thread, so the call is posted
		// to the main thread unless it is already there.
		if (AQUtility.isUIThread())
			invokeJavaMethod(methodName);
		else
		{
			AQUtility.post(new Runnable()
			{
				@Override
				public void run()
				{
					invokeJavaMethod(methodName);
				}
			});
		}
	}

	/**
	 * Same as the one-argument form, with one String passed to the target method.
	 */
	@JavascriptInterface
	public void performSelector(final String methodName, final String arg1)
	{
		if (AQUtility.isUIThread())
			invokeJavaMethod(methodName, arg1);
		else
		{
			AQUtility.post(new Runnable()
			{
				@Override
				public void run()
				{
					invokeJavaMethod(methodName, arg1);
				}
			});
		}
	}

	/**
	 * Same again, with two String arguments.
	 */
	@JavascriptInterface
	public void performSelector(final String methodName, final String arg1,
			final String arg2)
	{
		if (AQUtility.isUIThread())
			invokeJavaMethod(methodName, arg1, arg2);
		else
		{
			AQUtility.post(new Runnable()
			{
				@Override
				public void run()
				{
					invokeJavaMethod(methodName, arg1, arg2);
				}
			});
		}
	}

	// Calls the declared method named by params[0] (colons stripped), passing the rest as String arguments
	private void invokeJavaMethod(String... params)
	{
		try
		{
			// For example, params ("doInviteFriendsViaText:", link) has 2 entries, so a method
			// taking one String is looked up and invoked with link alone.
			int nbArgs = params.length;
			Class<?>[] parameterTypes = null;
			String currentUrl = mWebview.getUrl();
			if (currentUrl == null || !currentUrl.startsWith("file://"))
			{
				EdoLog.e("PremiumWebActivity",
						"Javascript called performSelector from page " + currentUrl);
			} else if (nbArgs < 1)
			{
				EdoLog.e("PremiumWebActivity",
						"Javascript called performSelector with no arguments");
			} else
			{
				// With only a method name, parameterTypes stays null, which getDeclaredMethod
				// treats as a method without parameters, and copyOfRange yields an empty argument
				// array.
				if (nbArgs > 1)
				{
					parameterTypes = new Class<?>[nbArgs - 1];
					for (int i = 0; i < parameterTypes.length; i++)
					{
						parameterTypes[i] = String.class;
					}
				}
				String methodName = params[0].replaceAll(":", "");
				// getDeclaredMethod searches only methods declared on the runtime class itself,
				// including private ones; a missing method, wrong arity or exception thrown inside
				// is caught below and printed.
				Method method = this.getClass().getDeclaredMethod(methodName,
						parameterTypes);
				method.invoke(this, Arrays.copyOfRange(params, 1, nbArgs));
			}

		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	private void closeBack(){
		if (backToSmartList) {
	        Intent intent2 = new Intent(this, SmartTaskActivity.class);
	        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent2);
	      }
	      finish();
	}

	private void doInviteFriendsViaText() {

		// The dialog is dismissed in getShortUrlCb whatever the result.
		showProgressDialog();
		String userName = UserManager.getInstance().getUserName();
		// Request id 1 makes getShortUrlCb route the shortened link to the SMS overload.
		EdoShortenUrlHelper helper = new EdoShortenUrlHelper(1, getShortUrlCb);
		helper.execute(userName);
	}

	private void doInviteFriendsViaText(String inviteLink) {
		try {
			String smsBody = prepareMessageBodyForText(inviteLink);
			// smsto: with no number lets the user pick a recipient; if no app can handle it, the
			// catch shows a toast.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			intent.putExtra("sms_body", smsBody);
			startActivityForResult(intent, 2123);
		} catch (Exception e) {
			EdoReporting.logError(TAG, e.getMessage());
			EdoDialogHelper.toast(R.string.has_no_sms_client);
		}
	}

	private String prepareMessageBodyForText(String inviteLink) {

		String template = "I found this app called SyteVia that I thought you might like. It's free and you can download it from %s";
		// The single %s becomes the invite link.
		String result = String.format(template, inviteLink);
		return result;
	}

	private void doInviteFriendsViaEmail() {

		showProgressDialog();
		String userName = UserManager.getInstance().getUserName();
		// Request id 2 routes the shortened link to the email overload.
		EdoShortenUrlHelper helper = new EdoShortenUrlHelper(2, getShortUrlCb);
		helper.execute(userName);
	}

	private void doInviteFriendsViaEmail(String inviteLink) {

		String subject = "Check out SyteVia";
		String message = prepareMessageBody(inviteLink);

		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// Html.fromHtml turns the HTML body into styled text, so the anchors stay clickable in
		// mail apps.
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));

		try {
			startActivityForResult(intent, 53);
		} catch (ActivityNotFoundException e) {
			EdoReporting.logError(TAG, e.getMessage());
			EdoDialogHelper.toast("Has no email client!");
		}
	}


	private void JSRedeemMonthly(){
		// Temporary accounts get a prompt to sign up or log in instead of starting a purchase.
		if(UserManager.getInstance().isTemporaryAccount()){
			final String msg = "You must create or log in to an SyteVia account before purchasing Premium Services.";
			EdoDialogHelper.confirm(InviteFriendsWebActivity.this, msg, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent(InviteFriendsWebActivity.this, SignupOrLoginActivity.class);
					intent.putExtra("type", 1);
					startActivity(intent);
				}},null);
		}else {
			String title = "Confirm Subscription";
			String msg = "Do you want to subscribe to SyteVia Premium with a free trial of 1 month? This 1-Month subscription will auto-renew at the end of the trial for $4.99.";

			EdoDialogHelper.confirm(InviteFriendsWebActivity.this, title, msg, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Only the positive button starts the purchase; the negative listener is null.
					startPurchase("edo_premium_monthly_ft30");
				}}, null);
		}
	}

	private void startPurchase(String sku) {
		try{

			showProgressDialog();
			String userName = UserManager.getInstance().getUserName();
			// A new helper per purchase is kept in the field so onActivityResult can forward
			// billing results to it; endPurchase disposes of it.
			purchaseHelper = new EdoPurchaseHelper(this, userName);
			purchaseHelper.subsPurchase(sku, 0, mPurchaseCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void endPurchase() {
		if (purchaseHelper != null) {
			purchaseHelper.dispose();
			purchaseHelper = null;
		}
	}

	private int purchaseResult;

	EdoOpHelperCallback mPurchaseCallback = new EdoOpHelperCallback() {

		@Override
		public void callback(int request, int result, String resultObject,
				HashMap<String, Object> extras)
		{
			// The helper is released before the result is handled, so later activity results go to
			// the default handling.
			endPurchase();
			dismissProgressDialog();
			// Stored for redeemRewardsAjaxCb, which runs after the server call and uses it to pick
			// the dialog.
			purchaseResult = result;

			// Both 0 and -10 lead to redemption; the ajax callback tells them apart afterwards.
			if (result == 0
					|| result == -10)
			{

				redeemRewards("ONE_MONTH_PREMIUM_FREE");
			} else
			{
				if (resultObject != null)
					EdoDialogHelper.toast(resultObject);
				else
					EdoDialogHelper.toast("Oops! Purchase failed!");
			}

			String platform = "Monthly";
			String entranceId = "0";
			String currentFeatureId = "8";
			String otherFields = null;
			// Only result 0 is reported as a success; -10 is reported as an error with code "-10".
			if (result == 0)
				EdoReporting.logPurchaseSuccess(platform, entranceId, currentFeatureId, otherFields);
			else
				EdoReporting.logPurchaseError(platform, entranceId, currentFeatureId, otherFields, String.valueOf(result));
		}
	};

	private void showLoginAlert(){}

	private void showProgressDialog(){

		progressDialog.show();
	}
	private void dismissProgressDialog(){
		progressDialog.dismiss();
	}

	EdoOpHelperCallback getShortUrlCb = new EdoOpHelperCallback() {

		public void callback(int apiId, int result, String resultObject, HashMap<String, Object> extra) {

			dismissProgressDialog();
			// -4 gets its own message; any other nonzero result is shown as a network error.
			if(result != 0) {
				if(result == -4) {
					EdoDialogHelper.toast("Failed to get invite url!");
				} else {
					EdoDialogHelper.toast("Network error!");
				}
			} else {
				if(apiId == 1) {
					doInviteFriendsViaText(resultObject);
				} else if(apiId == 2) {
					doInviteFriendsViaEmail(resultObject);
				}
			}
		}
	};

	private String prepareMessageBody(String inviteLink) {

		String template = "<br>I found this app called <a href=\"%s\">SyteVia</a> that I thought " +
				"you might like. It's free and you can download it from the <a href=\"%s\">App Store</a> " +
				"or <a href=\"%s\">Google Play</a>.<br>";
		// The same link fills all three anchors.
		String result = String.format(template, inviteLink, inviteLink, inviteLink);

		return result;
	}

	private void updateJsData(){

		StringBuilder sb = new StringBuilder();
		sb.append("EDO.updateRewardsStatus(");

		Map<String, Object> rewardsStatus = updateUserRewardsStatus();
		String test = EdoUtilities.objToJsonString(rewardsStatus);
		// Backslashes are doubled before quotes are escaped, so the JSON fits in a single-quoted
		// JS string; it's becomes it\'s. Escaping quotes first would double the backslash just
		// added.
		test = test.replace("\\", "\\\\").replace("'", "\\'");
		sb.append("'").append(test).append("'");
		sb.append(")");

		// The queue delivers the script to the WebView this activity created it with.
		queue.addJavaScript(sb.toString());
	}

	/**
	 * Builds a map with three keys, the invited and accepted friend lists and the one-month
	 * premium map, which updateJsData serializes to JSON.
	 */
	private Map<String, Object> updateUserRewardsStatus(){

		Map<String, Object> result = new HashMap<String, Object>();

		UserRewards ur = UserRewards.getInstance();

		List<HashMap<String, Object>> invitedFriends = ur.getInvitedFriends();
		List<HashMap<String, Object>> acceptedFriends = ur.getAcceptedFriends();

		result.put("INVITE_FRIEND", invitedFriends);
		result.put("ACCEPT_FRIEND", acceptedFriends);

		Map<String, Object> oneMonthPremiumFree = UserRewards.getInstance().getOneMonthPremium();
		result.put("ONE_MONTH_PREMIUM_FREE", oneMonthPremiumFree);

		return result;
	}

	EdoAjaxCallback							redeemRewardsAjaxCb						= new EdoAjaxCallback()
	{
		@Override
		public void callback(String url, String html,
				AjaxStatus status)
		{
			dismissProgressDialog();

			int resCode = status.getCode();
			// Only HTTP 200 marks the reward redeemed locally and refreshes the page; the dialog
			// below depends on purchaseResult whatever the status.
			if (resCode == 200)
			{
				UserRewards.getInstance().redeemOneMonthFree(1);
				
				updateJsData();
			}

			if (purchaseResult == 0)
				showCongratAndBack();
			else if (purchaseResult == -10)
				EdoDialogHelper.alert(InviteFriendsWebActivity.this, html);

		}
	};

	private void redeemRewards(String featureId){

		showProgressDialog();

		// Posts a JSON body with userName and featureId; here featureId is the reward key string
		// and hides the int field of the same name.
		String url = EdoEnvironment.getServerUrl() + "/rewards/updateUserRewards";

		HashMap<String, Object> p = new HashMap<String, Object>();
		Map<String, Object> postMap = new HashMap<String, Object>();
		String userName = UserManager.getInstance().getUserName();
		postMap.put("userName", userName);
		postMap.put("featureId", featureId);

		String postJsonStr = EdoUtilities.objToJsonString(postMap);
		StringEntity reqEntity;
		try {
			reqEntity = new StringEntity(postJsonStr, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			// Without an entity, nothing is sent.
			return;
		}
		// AQuery sends a value stored under "%entity" as the raw request body.
		p.put("%entity", reqEntity);
		
		// uiCallback(true) has AQuery deliver the callback on the UI thread, where the dialogs and
		// page update run.
		redeemRewardsAjaxCb.url(url).type(String.class).uiCallback(true).params(p);
		redeemRewardsAjaxCb.async(AQUtility.getContext());
	}


	private void showCongratAndBack() {

		EdoPremiumCongratulationsFragment congrat = new EdoPremiumCongratulationsFragment();
		congrat.setCallback(new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				// Clears the activities above SmartTaskActivity, flags it with from_premium, then
				// finishes this one.
				Intent intent = new Intent(InviteFriendsWebActivity.this, SmartTaskActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("from_premium", true);
				startActivity(intent);
				finish();
			}
		});
		congrat.show(getSupportFragmentManager(), "congratulations");
	}
}
