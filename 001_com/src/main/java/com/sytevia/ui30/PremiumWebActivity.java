/*
 * Hosts a premium upgrade HTML page in a WebView and turns calls from that page into native
 * actions such as purchasing, closing and inviting friends. onCreate builds the WebView and
 * message queue and hands the activity to EdoApplication.getDataService. The page is only loaded
 * in callback, which expects the delivered object to be an IEdoDataService and uses it to build
 * the page URL. Page script reaches PremiumWebview through the "GAJavaScript" bridge, which
 * dispatches by reflection on the UI thread. A purchase creates an EdoPurchaseHelper stored on the
 * activity, so onActivityResult and onDestroy can reach it until mPurchaseCallback or a cancel
 * disposes it.
 */
package com.sytevia.ui30;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.account.UserManager;
import com.sytevia.billing.util.EdoPurchaseHelper;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.customcontrols.EdoPremiumCongratulationsFragment;
import com.sytevia.customcontrols.EdoProgressDialog2;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.AESEncrypter;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine.EdoNativeToJsMessageQueue;
import com.sytevia.webengine.EdoWebChromeClient;
import com.sytevia.webengine.EdoWebViewClient;
import com.sytevia.common.EdoConstants;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;

public class PremiumWebActivity extends BaseActivity implements IEdoDataCallback {
	
	/** extra key for the feature id passed to the premium page **/
	public static final String FEATURE_ID = "featureId";
	/** indicate is activity Result, if so,will return the result ok**/
	public static final String IS_ACTIVITY_RESULT = "is_activity_result";
	/** go back to the smart list screen when closing **/
	public static final String IS_BACK_DIRECTLY = "backDirectly";
	
	/**
	 * Returns the id unchanged.
	 */
	public static final int fixFeatureId(int id){
		return id;
	}

	public static final String TAG = "PremiumWebActivity";
	/**
	 * Zero means no feature was named; onBackPressed then defers to the page script instead of
	 * finishing.
	 */
	int featureId = 0;
	boolean isActivityResult;
	/**
	 * Read from the "backToSmartList" extra key; close uses it to reopen SmartTaskActivity before
	 * finishing.
	 */
	boolean backToSmartList;

	PremiumWebview webview;
    EdoProgressDialog2 progressDialog;
	/**
	 * Holds the page path first, then the full query URL built in callback.
	 */
	String url;
    private EdoNativeToJsMessageQueue queue;
    /**
     * Non-null only while a purchase is in flight, between JSPurchasecurrentFeatureId and
     * endPurchase.
     */
    EdoPurchaseHelper purchaseHelper;
    /**
     * Set in callback; getUserInfo and other reads in callback depend on it.
     */
    IEdoDataService dataService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webview = new PremiumWebview(this);
        setContentView(webview);

        Bundle data = getIntent().getExtras();
		if (data != null) {
			featureId = data.getInt(FEATURE_ID, 0);
			isActivityResult = data.getBoolean(IS_ACTIVITY_RESULT);
			backToSmartList  = (data.getBoolean("backToSmartList"));
		}
        // The queue wraps the same WebView, so onBackPressed can run script in the loaded page.
        queue = new EdoNativeToJsMessageQueue(webview);
        progressDialog = new EdoProgressDialog2(this);
        // Cancelable so that backing out during a purchase fires progressCancelCallback and
        // releases the helper.
        progressDialog.setCancelable(true);

        EdoApplication.getDataService(this);
    
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// Nudge the WebView to redraw once it is visible again
		AQUtility.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				webview.dispatchWindowVisibilityChanged(View.VISIBLE);
				webview.invalidate();
			}
		}, 1000);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Releases the helper if the activity dies mid-purchase; endPurchase nulls it otherwise.
		if(purchaseHelper != null) {
			purchaseHelper.onDestroy();
		}
	}

	@Override
	public void onBackPressed() {
		// With a feature id the screen just closes; otherwise the page's EDO.premium.backClicked
		// decides what happens.
		if(featureId!=0){
			finish();
		}else{
			//call js
			queue.addJavaScript("EDO.premium.backClicked();");
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		EdoLog.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
		// The helper consumes billing results first; only unhandled results, or any result once
		// the helper is gone, reach the base class.
		if(purchaseHelper!=null&&purchaseHelper.onActivityResult(requestCode, resultCode, data)){
			EdoLog.d(TAG, "onActivityResult handled by purchaseHelper.");
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void callback(int cmd, Object data) {
		// The delivered object is cast directly, so the callback assumes data is the data service.
		this.dataService = (IEdoDataService) data;

		File dir = EdoUtilities.getHTMLFolder();
		boolean bLocalHtml = false;
		if(dir!=null){
			File file = new File(dir, "/premium.html");
			if(file.exists())
				bLocalHtml = true;
		}
		// A premium.html in the HTML folder takes precedence over the copy bundled in the app
		// assets.
		if(bLocalHtml)
			url = "file://"+EdoUtilities.getHTMLFolder().getAbsolutePath()+"/premium.html";
		else
			url = "file:///android_asset/htmls/premium.html";
		
		// Pixels divided by density give dp, e.g. 1080 px at density 3.0 gives screenWidth=360.
		int width = (int) (EdoUtilities.getScreenWidth(this)/EdoUtilities.getScreenDip(this));
		int height = (int)(EdoUtilities.getScreenHeight(this)/EdoUtilities.getScreenDip(this));
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int top=0;
        // The visible frame's top is the status bar height; when it reads 0, 38 px is assumed
        // instead.
        if (frame.top > 0) {
        	top = frame.top;
        }else{
        	top = 38;
        }
    	// E.g. top 72 px at density 3.0 becomes 24 dp, so a 640 dp screen reports
    	// screenHeight=616.
    	top = (int) (top/EdoUtilities.getScreenDip(this));
        
        height = height-top;
        
		String firstName = dataService.getUserInfo(EdoConstants.USERINFO_FIRSTNAME);  
		String lastName = dataService.getUserInfo(EdoConstants.USERINFO_LASTNAME);
		int promo=0;
		// The page receives promo=2 in the free trial model and 0 otherwise.
		if(EdoUtilities.isFreeTrialModel()){
			promo=2;
		}

		long startTime = 0;
		startTime = dataService.getUserCreateTime();

		long androidPromoStarts = EdoConfig.getInstance().getConfigLong("androidPromoStarts");
		long androidPromoEnds = EdoConfig.getInstance().getConfigLong("androidPromoEnds");
		// isPremium is true only when getAccessType returns 1; names are Uri-encoded so spaces and
		// symbols survive in the query.
		url = String.format("%s?osType=android&screenWidth=%d&screenHeight=%d&appVersion=%s&isPremium=%s&firstName=%s&lastName=%s&cohort=%s&deviceModel=%s&featureId=%d&promo=%d",
				url, width,height,EdoUtilities.getAppVersionName(),(dataService.getAccessType()== 1) ? true : false ,Uri.encode(firstName),Uri.encode(lastName),dataService.getUserInfo(EdoConstants.USERINFO_COHORT_ID),
				EdoUtilities.getDeviceType(),featureId,promo,startTime,androidPromoStarts,androidPromoEnds);
		webview.loadUrl(url);
	}
	
	/**
	 * Both the bridge object and the WebView; context gives its methods access to the activity's
	 * fields and lifecycle.
	 */
	static final class PremiumWebview extends WebView{
		PremiumWebActivity context;
		String currentFeatureId;

		@SuppressLint("SetJavaScriptEnabled")
		public PremiumWebview(PremiumWebActivity context) {
			super(context);
			this.context = context;
			setHorizontalScrollBarEnabled(false);
			setScrollbarFadingEnabled(true);
			getSettings().setJavaScriptEnabled(true);
			setWebChromeClient(new EdoWebChromeClient());
			setWebViewClient(new EdoWebViewClient());
			setVerticalScrollBarEnabled(false);
			// Exposes this object's @JavascriptInterface methods to page script under the name
			// GAJavaScript.
			addJavascriptInterface(this, "GAJavaScript");
		}


		/**
		 * Bridge calls can arrive off the UI thread, so the call is either run directly or posted
		 * to the UI thread before touching views or starting activities.
		 */
		@JavascriptInterface
		public void performSelector (final String key)
		{
			if(AQUtility.isUIThread()){
				invokeJavaMethod(key);
			}else{
				AQUtility.post(new Runnable() {
					
					@Override
					public void run() {
						invokeJavaMethod(key);
					}
				});
			}
		}

		/**
		 * Same as the one-argument form, forwarding one string argument to the named method.
		 */
		@JavascriptInterface
		public void performSelector (final String key, final String value)
		{
			if(AQUtility.isUIThread()){
				invokeJavaMethod(key, value);
			}else{
				AQUtility.post(new Runnable() {
					
					@Override
					public void run() {
						invokeJavaMethod(key, value);
					}
				});
			}
		}

		/**
		 * Same as the one-argument form, forwarding two string arguments, as
		 * JSPurchasecurrentFeatureId needs.
		 */
		@JavascriptInterface
		public void performSelector (final String key, final String value, final String value2)
		{
			if(AQUtility.isUIThread()){
				invokeJavaMethod(key, value, value2);
			}else{
				AQUtility.post(new Runnable() {
					
					@Override
					public void run() {
						invokeJavaMethod(key, value, value2);
					}
				});
			}
		}

		/**
		 * The first string names a method declared on PremiumWebview and the rest are its String
		 * arguments, e.g. ("JSPurchasecurrentFeatureId::", "pro_annual", "5") strips the colons
		 * and calls JSPurchasecurrentFeatureId("pro_annual", "5"); any lookup or invoke failure is
		 * only printed.
		 */
		private void invokeJavaMethod (String ... methods) {
			try {
				final int numArgs = methods.length;
				if(numArgs < 1)
				{
					EdoLog.e(TAG, "Javascript called performSelector with no arguments");
					return;
				}
				Class enclosedClazz = this.getClass();
				Class[] parameterTypes = null;

				// With only a name, parameterTypes stays null, so getDeclaredMethod looks up a
				// no-argument method and copyOfRange yields an empty argument array.
				if(numArgs > 1)
				{
					parameterTypes = new Class[numArgs -1];
					for(int i= 0; i < numArgs-1 ; i++)
					{
						parameterTypes[i] = String.class;
					}
				}


				String methodName =  methods[0].replaceAll(":", "");
				Method method = enclosedClazz.getDeclaredMethod(methodName,parameterTypes);
				method.invoke(this, Arrays.copyOfRange(methods, 1, numArgs));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Selectable from the page as "close"; CLEAR_TOP returns to an existing smart list
		 * instance rather than stacking a new one.
		 */
		private void close(){
			// dismiss, and go back to the smart list if requested
			if(context.backToSmartList){
				Intent intent = new Intent(context,SmartTaskActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
			context.finish();
			
		}
		
		private void JSDismissView(){
			context.finish();
		}
		
		/**
		 * Selected from the page with a product id and the page's feature id, the latter kept for
		 * the reporting in mPurchaseCallback.
		 */
		private void JSPurchasecurrentFeatureId (String productId, String currentFeatureId) {
			this.currentFeatureId = currentFeatureId;
			String sku="";
			int premiumType=0;
			String plan = "";
            // Temporary accounts get a prompt leading to SignupOrLoginActivity and no purchase
            // starts.
            if (UserManager.getInstance().isTemporaryAccount()){
                 //temporary account, return;
                EdoDialogHelper.confirm(context, "You must create or log in to an SyteVia account before purchasing Premium Services.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, SignupOrLoginActivity.class);
                        intent.putExtra("type", 1);
                        context.startActivity(intent);
                    }
                }, null);
                return;
            }
			// "month" is tested before "annual", so an id containing both counts as Monthly; e.g.
			// "pro_annual" gives premiumType 1. A null id leaves sku empty and premiumType 0.
			if(productId!=null){
				if(productId.contains("month")){
					sku=productId;
					premiumType=0;
					plan = "Monthly";
				}else if(productId.contains("annual")){
					sku=productId;
					premiumType=1;
					plan = "Annual";
				}else{
					sku=productId;
					premiumType=2;
					plan = "free";//it is "upgrade";
				}
			}

			EdoLog.d(TAG, "purchase sku="+sku+" plan="+plan+" premiumType="+premiumType);
			try {
				EdoReporting.logPurchaseButtonTapped(plan, currentFeatureId, ""+currentFeatureId, null);
				context.progressDialog.setOnCancelListener(progressCancelCallback);
				context.progressDialog.show();

                String userName = UserManager.getInstance().getUserName();
				// A fresh helper per purchase, stored on the activity so onActivityResult can
				// route billing results to it.
				context.purchaseHelper = new EdoPurchaseHelper(context,userName);
				// Type 2 upgrades through a receipt id derived from user name and device id
				// instead of a subscription purchase.
				if(premiumType==2){
					String deviceId = EdoUtilities.getDeviceId();
					String userReceiptId = AESEncrypter.genReceiptId(userName, deviceId);
					context.purchaseHelper.upgradeUser(userReceiptId, premiumType, mPurchaseCallback);
				}else{
					context.purchaseHelper.subsPurchase(sku, premiumType, mPurchaseCallback);
				}
			} catch (Exception e) {
				e.printStackTrace();
				EdoReporting.logError(TAG,e.getMessage());
			}
			
		}
		
		private void JSGotoInviteScreen () {
			context.startActivity(new Intent(context, InviteFriendsWebActivity.class));
		}
		

		/**
		 * Disposes the helper and nulls it so later activity results go to the base class; safe to
		 * call twice.
		 */
		private void endPurchase(){
			if(context.purchaseHelper != null) {
				context.purchaseHelper.dispose();
				context.purchaseHelper = null;
			}
		}

	/**
	 * Runs when the purchase helper finishes; error 0 means success, -10 shows a blocking alert,
	 * other errors toast their message or a fallback.
	 */
	EdoOpHelperCallback mPurchaseCallback = new EdoOpHelperCallback() {

		@Override
		public void callback(int op, final int error, final String errorMsg,
							 HashMap<String, Object> data) {
			endPurchase();
			context.progressDialog.dismiss();

			if (error == 0) {
                //purchase succeeded

                EdoPremiumCongratulationsFragment fragment = new EdoPremiumCongratulationsFragment();
                fragment.setCallback(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(
                            DialogInterface paramDialogInterface,
                            int paramInt) {

                        // Callers that asked for a result get RESULT_OK; otherwise the smart list
                        // is brought forward with from_premium set.
                        if (context.isActivityResult) {
                            context.setResult(RESULT_OK);
                            context.finish();
                        } else {
                            Intent intent = new Intent(context,
                                    SmartTaskActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("from_premium", true);
                            context.startActivity(intent);
                            context.finish();
                        }
                    }
                });
                fragment.show(context.getSupportFragmentManager(), "congratulations");

			}else if(error == -10){
				EdoDialogHelper.alert(context, errorMsg);
			} else if (errorMsg != null) {
				EdoDialogHelper.toast(errorMsg);
			} else {
				EdoDialogHelper.toast("Oops! Purchase failed!");

			}

            String plan;
            // op is mapped with the same 0/1/other scheme as premiumType to name the plan for
            // reporting.
            if (op== 0) {
                plan = "Monthly";
            } else if (op== 1) {
                plan = "Annual";
            } else {
                plan = "free"; // upgrade
            }

			if (error == 0) {
				// Reports both the activity's feature id and the one passed by the page.
				EdoReporting.logPurchaseSuccess(plan, String.valueOf(context.featureId), "" + currentFeatureId, null);
			} else {
				EdoReporting.logPurchaseError(plan, String.valueOf(context.featureId), "" + currentFeatureId, null, String.valueOf(error));
			}

		}

	};

	/**
	 * Cancelling the progress dialog abandons the purchase by disposing the helper.
	 */
	private DialogInterface.OnCancelListener progressCancelCallback = new DialogInterface.OnCancelListener() {
			
		@Override
		public void onCancel (DialogInterface paramDialogInterface) {
			context.progressDialog.dismiss();
			endPurchase();
		}
	};

    }
}
