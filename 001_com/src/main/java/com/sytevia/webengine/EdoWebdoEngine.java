/*
 * Hosts one shared WebView that loads the webdo HTML page and exposes this object to the page's
 * scripts under the name "GAJavaScript". The page calls performSelector with a method name and up
 * to two strings, and invokeJavaMethod finds and invokes the matching declared method of this
 * class by reflection. Those handlers update tasks through the data service, show native dialogs
 * and pickers on the attached activity, or post Message codes to the Handler given to
 * attachWebview. Answers go back to the page as JavaScript strings queued through sendJavascript.
 * attachWebview must run before any handler that needs ctx or handler, and clear drops both again.
 */
package com.sytevia.webengine;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.contact.EdoContactDuplicateHelper;
import com.sytevia.customcontrols.EdoContactAccountListFragment;
import com.sytevia.customcontrols.EdoDateTimePickerFragment;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.ui30.ContactsCatchupWebActivity;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.utils.QuickActionsHelper;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class EdoWebdoEngine {
		public static final String TAG = "Webdo";

		/**
		 * Activity set by attachWebview and nulled by clear; dialogs, fragments and startActivity
		 * calls in the handlers run against it.
		 */
		private FragmentActivity ctx;
		private WebView webview = null;
		/**
		 * Every native-to-page call goes through this queue, which exists only once init has run.
		 */
		private EdoNativeToJsMessageQueue queue;

        private static EdoWebdoEngine uniqueInstance = null;
        /**
         * Static, so it counts across instances; loadUrl increments it as well.
         */
        private static int versionCode = 0;             // increase by each time attach.

        /**
         * Receives the Message codes the handlers post; while it is null those messages are
         * dropped, though task updates still happen.
         */
        private Handler handler;
        /**
         * Either the bundled asset page or the downloaded copy, chosen in init; attachWebview
         * compares the loaded page against it.
         */
        private String url;

        public  static int getVersionCode() {
            return versionCode;
        }

        private EdoWebdoEngine() {
        }

        /**
         * init replaces uniqueInstance with an instance of its own, so the object returned here is
         * the one wired to the WebView and the JS bridge.
         */
        public static EdoWebdoEngine getInstance() {
            if (uniqueInstance == null) {
                uniqueInstance = new EdoWebdoEngine();
                init(AQUtility.getContext());
            }
            return uniqueInstance;
        }

		/**
		 * Builds the WebView, registers the bridge and starts loading the page; calling it again
		 * replaces the singleton and its WebView.
		 */
		@SuppressLint("SetJavaScriptEnabled")
		public static void init(Context ctx) {
            uniqueInstance = new EdoWebdoEngine();
			WebView mWebview = new WebView(ctx);
	        mWebview.requestFocus(View.FOCUS_DOWN);
	        // Gives the view focus again on press or release if it lost it; returning false leaves
	        // normal touch handling to the WebView.
	        mWebview.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                switch (event.getAction()) {
	                    case MotionEvent.ACTION_DOWN:
	                    case MotionEvent.ACTION_UP:
	                        if (!v.hasFocus()) {
	                            v.requestFocus();
	                        }
	                        break;
	                }
	                return false;
	            }
	        });

	        mWebview.setHorizontalScrollBarEnabled(false);
	        mWebview.setScrollbarFadingEnabled(true);
	        mWebview.getSettings().setJavaScriptEnabled(true);	
	        mWebview.setWebChromeClient(new EdoWebChromeClient());
	        mWebview.setWebViewClient(new EdoWebViewClient());
	        mWebview.setVerticalScrollBarEnabled(false);
	        // Only methods marked @JavascriptInterface, here the three performSelector overloads,
	        // are reachable from the page on newer Android versions.
	        mWebview.addJavascriptInterface(uniqueInstance, "GAJavaScript");

            // Prefer the downloaded HTML copy, fall back to the bundled asset
            File htmlFile = EdoUtilities.getHTMLFolder();
            // A null HTML folder, or one lacking this exact file name, selects the copy shipped in
            // the assets.
            if (htmlFile == null
                    || !(new File(htmlFile, "/webdo_android-3.1.html").exists())) {
                uniqueInstance.url = "file:///android_asset/htmls/webdo_android-3.1.html";
            }
            else {
                uniqueInstance.url = "file://" + EdoUtilities.getHTMLFolder().getAbsolutePath()
                        + "/webdo_android-3.1.html";
            }

            mWebview.loadUrl(uniqueInstance.url);

            uniqueInstance.webview = mWebview;
            // The queue is bound to this WebView, so sendJavascript only works after this line.
            uniqueInstance.queue = new EdoNativeToJsMessageQueue(uniqueInstance.webview);
		}

		//------------ PUBLIC METHODS

        /**
         * Attach to an external view as webview is always in singleton mode.
         * For performance reason, avoid to reload html file as much as possible.
         * @param ctx
         * @param parentView
         * @return version of the attached view.
         */
		public int attachWebview(FragmentActivity ctx, ViewGroup parentView, Handler handler) {
			// A View can have only one parent, so the WebView is detached from its old container
			// before addView; otherwise addView would throw.
			this.ctx = ctx;
            this.handler = handler;
			if ( webview.getParent() != parentView ) {
				if ( webview.getParent() != null ) {
					((ViewGroup)webview.getParent()).removeView(webview);
				}
				parentView.addView(webview);
			}

            // Reload only when the loaded page does not match.

            String currentURL = webview.getUrl();
            // startsWith also accepts the page with a hash such as "#dodetail" appended by
            // setTaskMode, so switching modes does not count as a different page.
            if (currentURL != null && currentURL.startsWith(url)) {
                // Page is already loaded, just redraw it
                webview.invalidate();
            }
            else {
                    webview.loadUrl(url);
            }

            if (!EdoApplication.DEBUG) {
                // Turn off js log on production version
                uniqueInstance.sendJavascript("EDO.helpers.turnOffLog();");
            }

            // Pre-increment, so the first attach after start returns 1.
            return ++versionCode;
		}

        /**
         * Removes the WebView only when it still sits in the given parent, so a detach from a
         * container that has already lost it to another attach does nothing.
         */
        public void detachWebview(ViewGroup parentView) {
            if (webview.getParent() != parentView) {
                return;
            }

            if (webview.getParent() != null) {
                ((ViewGroup) webview.getParent()).removeView(webview);
            }
        }

		public void setTaskMode() {
			// Changes only the hash, which the page handles itself without reloading.
			sendJavascript("document.location='#dodetail';");
		}

		public void setPrefMode() {
			sendJavascript("document.location='#preference';");
		}

        public Handler getHandler() {
            return handler;
        }

        /**
         * Free ctx chained instances
         */
		public void clear() {
			ctx = null;
            handler = null;
			// The page is told to reset its UI before the native view is cleared.
			sendJavascript("EDO.webdo.ui.clear();");
            webview.clearView();
		}

		
		//------- WEBDO PUBLIC METHODS

		@JavascriptInterface
	    public void performSelector(String methodName) {
	    	// With only a name, args has length 1 and paramTypes stays null, which
	    	// getDeclaredMethod reads as a method with no parameters.
	    	invokeJavaMethod(methodName);
	    }

		@JavascriptInterface
		public void performSelector(String methodName, String arg1) {
			invokeJavaMethod(methodName, arg1);
		}

		@JavascriptInterface
		public void performSelector(String methodName, String arg1, String arg2) {
			invokeJavaMethod(methodName, arg1, arg2);
		}

		/**
		 * The name has its colons stripped and each further argument adds one String parameter.
		 * For example ("executeTask:params:", json, p) becomes executeTaskparams(String, String).
		 * Any failure, including no matching method or an exception thrown inside the handler, is
		 * only printed, and the page gets no reply.
		 */
		private void invokeJavaMethod(String ... args) {
			try {
				int len = args.length;
				Class<?>[] paramTypes = null;

				if ( len < 1 ) {
					EdoLog.e(TAG, "Javascript called performSelector with no arguments");
					return;
				}

				if (len > 1) {
					paramTypes =  new Class<?>[len-1];
					for (int i=0; i< len-1; i++) {
						paramTypes[i] = String.class;
					}
				}
				String methodName = args[0].replaceAll(":", "");
				// getDeclaredMethod finds private methods of this class but not inherited ones, so
				// every handler must be declared here with only String parameters.
				Method m = this.getClass().getDeclaredMethod(methodName, paramTypes);
				// With len 1 the copied range is empty, which matches a method with no parameters.
				m.invoke(this, (Object[])Arrays.copyOfRange(args, 1, len));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
				
		/**
		 * The task is updated even when no handler is attached. A null result posts what=2 with
		 * arg1=-6. A task posts what=1 and then what=4, and its type is logged. The params
		 * argument is not read.
		 */
		private void executeTaskparams(String taskJsonString, String params) {
			Task task = updateTask(taskJsonString);

			if (handler == null) {
				return;
			}

			Message m;
			if ( task == null ) {
				m = Message.obtain();
				m.what = 2;
				m.arg1 = -6;
				handler.sendMessage(m);
			}
			else {
				m = Message.obtain();
				m.what = 1;
				handler.sendMessage(m);
		
				// tell controller to dismiss webdo
				m = Message.obtain();
				m.what = 4;
				handler.sendMessage(m);

				EdoReporting.logEventForTaskType("3_Dic", task.taskType);
			}

		}

		private void performInScreenActionForTask(String taskJsonString) {
			// Passes null so the posted message carries no obj.
			performInScreenActionForTaskparameters(taskJsonString, null);
		}

		private void performInScreenActionForTaskparameters(String taskJsonString, String params) {
			updateTask(taskJsonString);

			if (handler != null) {
				Message m = Message.obtain();
				// obj is set only when params is non-null; the receiver gets the raw string.
				m.what = 5;
                if ( params != null ) {
                    m.obj = params;
                }
				handler.sendMessage(m);
			}
		}

		private void saveTask(String taskJsonString) {
			// The only path that passes sendToScheduler=true to the data service; no message is
			// posted.
			updateTask(taskJsonString, true);
		}

		private void cancelTask() {
			if (handler != null) {
				Message m = Message.obtain();
				m.what = 13;
				handler.sendMessage(m);
			}
		}

		private void savePreferences(String jsonString) {
			try {
				HashMap<String, Object> settings;
				// Invalid JSON throws here, the catch prints it, and no message is posted.
				settings = EdoUtilities.jsonMapper().readValue(jsonString, new TypeReference<HashMap<String, Object>>(){});
				// These four keys are removed so the map posted as what=9 holds only the remaining
				// settings.
				settings.remove("iosVersion");
				settings.remove("appVersion");
				settings.remove("osType");
				settings.remove("screenWidth");
				if ( handler != null ) {
					handler.sendMessage(Message.obtain(handler, 9, settings));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void hideTopBar(String trueFalse) {
			if ( handler != null ) {
				// Only "true", in any letter case, gives 1; null or any other value gives 0, sent
				// as arg1 with what=12.
				int flag = "true".equalsIgnoreCase(trueFalse) ? 1 : 0;
				handler.sendMessage(Message.obtain(handler, 12, flag, 0));
			}
		}

		/**
		 * Relies on ctx set by attachWebview. A pick (which == 0) sends the date in GMT, formatted
		 * in the US locale on a 12-hour clock with AM/PM marker and zone name; any other result
		 * sends cancelDate.
		 */
		private void showDatePicker(String params) {
			EdoDateTimePickerFragment fillDateFragment = EdoDateTimePickerFragment.getInstance(ctx, params,
				new EdoDateTimePickerFragment.OnDateTimePickerSelectedCallback() {
					
					@Override
					public void callback(int which, Date date) {
						String javascript = "";
						if ( which == 0 ) {
					        SimpleDateFormat bingFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a z", Locale.US);
							bingFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
							String dataStr = bingFormat.format(date);
							javascript = String.format("EDO.webdo.ui.setDate('%s');", dataStr);
						}
						else {
							javascript = "EDO.webdo.ui.cancelDate();";
						}
						
						EdoWebdoEngine.getInstance().sendJavascript(javascript);
					}
				});
			fillDateFragment.show(ctx.getSupportFragmentManager());
		}

		/**
		 * A result of type 0 is a selection. Non-Account data is treated as the local account,
		 * named from the string resource or "Local" when ctx is null. The pick is quoted for the
		 * page and stored as the new default. Any other type calls selectedAccount() with no
		 * arguments.
		 */
		private void showAccounts(String accountName, String accountType) {
			EdoContactAccountListFragment fragment = new EdoContactAccountListFragment();
			fragment.setCallback(new IEdoDataCallback() {
				
				@Override
				public void callback(int type, Object data) {
					String accountName;
					String accountType;
					String javascript = "";
					if ( type == 0 ) {
						if ( data instanceof Account ) {
							Account account = (Account)data;
							accountName = account.name;
							accountType = account.type;
						}
						else if ( ctx != null ) {
								accountType = ctx.getString(R.string.local);
								accountName = accountType;
						}
						else {
							accountType = "Local";
							accountName = accountType;
						}
						
						javascript = String.format("EDO.webdo.ui.selectedAccount(%s,%s);",
								JSONObject.quote(accountName), JSONObject.quote(accountType));
						EdoUtilities.setPref("defaultAccountName", accountName);
						EdoUtilities.setPref("defaultAccountType", accountType);
					}
					else {
						javascript = String.format("EDO.webdo.ui.selectedAccount();");
					}
					
					EdoWebdoEngine.getInstance().sendJavascript(javascript);					
				}
			});
            // Empty name or type arguments fall back to the stored defaults; the accountName local
            // is reused to hold the default type.
            Bundle argument = new Bundle();
            if ( !TextUtils.isEmpty(accountName)) {
                argument.putString("accountName", accountName);
            }
            else{
                accountName = EdoUtilities.getPref("defaultAccountName");
                if ( !TextUtils.isEmpty(accountName) ) {
                    argument.putString("accountName", accountName);
                }
            }

            if ( !TextUtils.isEmpty(accountType)) {
                argument.putString("accountType", accountType);
            }
            else{
                accountName = EdoUtilities.getPref("defaultAccountType");
                if (!TextUtils.isEmpty(accountName)) {
                    argument.putString("accountType", accountName);
                }
            }
            fragment.setArguments(argument);
			fragment.show(ctx.getSupportFragmentManager(), "alert");
		}

		/**
		 * Expects a nested JSON array and uses the first inner array as the options, e.g.
		 * '[["Low","High"]]' gives Low and High. Only the first of the comma-separated indices is
		 * used, so "1,0" preselects 1. Bad JSON or a non-numeric index lands in the catch, which
		 * sends cancelWheelPicker.
		 */
		public void showWheelPickerselected(String string, String selectedIndices) {
			if (ctx == null) {
				return;
			}

			try {
				JSONArray array = new JSONArray(string);
				if ( array != null && array.length() > 0 ) {
					array = (JSONArray) array.get(0);
				}
				
				String options[] = new String[array.length()];
				for (int i=0; i < array.length(); i++) {
					options[i] = array.optString(i);
				}

				int checkedItem = -1;
				if ( !TextUtils.isEmpty( selectedIndices)){
					String[] checkedOptions = selectedIndices.split(",");
					for (int i = 0; i < checkedOptions.length; i++) {
						checkedItem = Integer.parseInt(checkedOptions[i]);
						break;		// only one selected item is supported
					}
				}

	        	EdoDialogHelper.actionSheet(ctx, ctx.getString(R.string.app_name), 
	        			options, checkedItem, new DialogInterface.OnClickListener() {
	        				@Override
	        				public void onClick(DialogInterface dialog, int key) {
	        					EdoWebdoEngine.this.sendJavascript("EDO.webdo.ui.cancelWheelPicker();");
	        				}
						}, new DialogInterface.OnClickListener() {
	        				@Override
	        				public void onClick(DialogInterface dialog, int key) {
								// The chosen index goes back to the page as a quoted string.
								EdoWebdoEngine.this.sendJavascript("EDO.webdo.ui.saveWheelPicker('" + key + "');");
	        				}
						});
			} catch (Exception e) {
				sendJavascript("EDO.webdo.ui.cancelWheelPicker();");
				e.printStackTrace();
			}
		}

		public void refreshLocation() {
			Location locat = EdoLocationManager.getInstance().getLocation();
			double latitude = 0,longitude = 0;
			if ( locat != null ) {
				latitude = locat.getLatitude();
				longitude = locat.getLongitude();
			}
			// A null location leaves both at 0, and a zero in either coordinate is also treated as
			// no valid fix, so nothing is sent.
			if ( latitude == 0 || longitude == 0) {				
				EdoLog.d(TAG, "Invalid location");
			}
			else {
				// Locale.US keeps a dot as decimal separator, and %f prints six decimals, e.g.
				// 48.8566 becomes '48.856600'.
				sendJavascript(String.format(Locale.US, "%s('%f','%f');", 
						"EDO.location.updateCurrentLocation", latitude, longitude));
			}
		}

		private void JSShareTask(final String taskId) {
			// The data service arrives through this callback; ctx is read when it fires, not when
			// the share was requested.
			EdoApplication.getDataService(new IEdoDataCallback() {
				
				@Override
				public void callback(int type, Object data) {
					IEdoDataService dataService = (IEdoDataService) data;
					Task task = dataService.getTaskById(taskId);
					QuickActionsHelper.share(ctx, task, "Send message via");
				}
			});
		}
		
		private void showContactsPicker(String mode) {
			int picker = 0;
			try {
				// A non-numeric mode leaves picker at 0; the value is posted as arg1 with what=8.
				picker = Integer.parseInt(mode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if ( handler != null ) {
				handler.sendMessage(Message.obtain(handler, 8, picker, 0));
			}				
		}

		private void showMenubuttons(String title, String params) {
			try {
                // Options are split on commas, so a label containing a comma becomes two entries.
                // Null params throws here, and the catch sends cancelMenu.
                final String[] options = params.split(",");
				EdoDialogHelper.actionSheet(ctx, title, options,
						 -1, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int key) {
                                String FORMAT_JS = "EDO.webdo.ui.cancelMenu();";
                                EdoWebdoEngine.this.sendJavascript(FORMAT_JS);
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int key) {
                                String FORMAT_JS = "EDO.webdo.ui.selectMenu('%d', %s);";
                                // Sends the chosen index and its label, with the label quoted as a
                                // JSON string.
                                String js = String.format(FORMAT_JS, key, JSONObject.quote(options[key]));
                                EdoWebdoEngine.this.sendJavascript(js);
							}
						});

			} catch (Exception e) {
                sendJavascript("EDO.webdo.ui.cancelMenu();");
				e.printStackTrace();
			}
		}

		private void checkPermissionForTaskActionelementID(String taskAction, String element) {
			if ( handler != null ) {
				Message m = Message.obtain();
				m.what = 10;
				// A non-numeric taskAction throws NumberFormatException before anything is posted;
				// invokeJavaMethod's catch absorbs it.
				m.arg1 = Integer.parseInt(taskAction);
				m.obj = element;
				handler.sendMessage(m);
			}
		}
		
		private void getContactEmailForpickerId(String name, String pickerId) {
		}

		private void jumpTo(String nextPage, String params) {
			try {
				Intent intent = new Intent();
				// nextPage must be a full activity class name inside this app's package.
				ComponentName name = new ComponentName(ctx.getPackageName(),nextPage);
				intent.setComponent(name);
				if ( !TextUtils.isEmpty(params) ){
					// Each key of the JSON object becomes a String extra, e.g. {"id":5} gives
					// extra "id" = "5". An empty object "{}" has null names(), so the loop throws,
					// the catch prints it, and nothing is started.
					JSONObject obj = new JSONObject(params);
					JSONArray array = obj.names();
					for (int i = 0; i < array.length(); i++) {
						String key = array.optString(i);
						intent.putExtra(key, obj.optString(key));
					}
				}
				ctx.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void JSStartPremiumFlowfeatureNumber(String element, String featureId) {
			if ( handler != null ) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("pageName", "com.sytevia.ui30.PremiumDetailActivity");
				map.put("elementId", element);
				map.put("featureId", featureId);
				
				Message m = Message.obtain();
				// The receiver gets the premium page's class name together with the element and
				// feature ids in obj.
				m.what = 15;
				m.obj = map;
				handler.sendMessage(m);
			}				
		}

        private void JSShowCatchUpScreen(){
            Intent intent = new Intent(ctx, ContactsCatchupWebActivity.class);
            // CLEAR_TOP finishes any activities above an existing instance of this screen instead
            // of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(intent);
        }

        private void showGiftcardPicker(String string) {

		}
		
		private void showAmountPicker(String string) {
		}
		private void completeTaskAfterGCPurchase(String string) {
			
		}
		
		private void showCreditcardEditor() {
		
		}

		/**
		 * A result of 0 counts as granted. The page gets the quoted element id and true or false,
		 * and a null elementId sends nothing.
		 */
		private void JSRequestPermissionselementID(String permission, final String elementId) {
			PermissionManager.getInstance().connect(permission, ctx, 
				new EdoPermissionCallback() {
					
					@Override
					public void callback(int result, HashMap<String, Object> all) {
						boolean allowed = (result == 0);
						if ( elementId != null ) {
							String javascript = "EDO.webdo.data.actionPermissionCallback(" + JSONObject.quote(elementId) + "," + allowed +");";
							EdoWebdoEngine.getInstance().sendJavascript(javascript);
						}
					}
				});
		}


		/**
		 * Alerts share what=2 and differ in arg1: -1 here, -3 for warning, -9 for prefAlert and
		 * alert, and -6 for a missing task in executeTaskparams. The message is posted whether or
		 * not a dialog could be shown.
		 */
		private void error(final String message) {
			if ( ctx != null ) {
				EdoDialogHelper.alert(ctx, null, message, android.R.drawable.ic_dialog_alert);
			}
			if ( handler != null ) {
				Message msg = Message.obtain();
				msg.what = 2;
				msg.arg1 = -1;
				handler.sendMessage(msg);
			}			
		}

		private void warning(final String message) {
			if ( ctx != null ) {
				EdoDialogHelper.alert(ctx, null, message, android.R.drawable.ic_dialog_info);
			}
			if ( handler != null ) {
				Message msg = Message.obtain();
				msg.what = 2;
				msg.arg1 = -3;
				handler.sendMessage(msg);
			}			
		}

		/**
		 * Confirming "[Leave Page]" finishes the attached activity; "[Stay Here]" has no listener
		 * and only closes the dialog.
		 */
		private void prefAlert(final String message) {
			if ( ctx != null ) {
				EdoDialogFragment fragment = EdoDialogFragment.confirm(message, null,
						"[Leave Page]", "[Stay Here]", android.R.drawable.ic_dialog_info,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ctx.finish();							
						}
					}, null);
				fragment.show(ctx.getSupportFragmentManager(), "alert");
			}
			if ( handler != null ) {
				Message msg = Message.obtain();
				msg.what = 2;
				msg.arg1 = -9;
				handler.sendMessage(msg);
			}			
		}

		/**
		 * The buttons report back to the page as okClicked or cancelClicked.
		 */
		private void alert(final String message, final String ok, final String cancel) {
			if ( ctx != null ) {
				EdoDialogFragment fragment = EdoDialogFragment.confirm(message, null,
						ok, cancel, android.R.drawable.ic_dialog_info,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
                                EdoWebdoEngine.this.sendJavascript("EDO.webdo.ui.okClicked();");
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
                                EdoWebdoEngine.this.sendJavascript("EDO.webdo.ui.cancelClicked();");
							}
						});
				fragment.show(ctx.getSupportFragmentManager(), "alert");
			}
			if ( handler != null ) {
				Message msg = Message.obtain();
				msg.what = 2;
				msg.arg1 = -9;
				handler.sendMessage(msg);
			}			
		}

		/**
		 * Posts what=14 with no data.
		 */
		private void close() {
			if ( handler != null ) {
				Message m = Message.obtain();
				m.what = 14;
				handler.sendMessage(m);
			}
		}

        /**
         * Runs only with an attached activity and premium status. Confirming shows a waiting
         * dialog, merges contacts in the background, calls taskCompleteAll(7) and logs the merged
         * count. Back on the UI thread it dismisses the dialog, shows a toast only when the count
         * is above zero, and always finishes the activity.
         */
        private void showMergeAllContactsConfirm(){
            if ( ctx == null || !EdoUtilities.isPremium() ) {
                return;
            }

            EdoDialogHelper.confirm(ctx, R.string.are_you_sure_to_merge_all_contacts,
                                                                            new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    final EdoDialogFragment fragment =
                                                                                                                EdoDialogFragment.waiting(ctx.getString(R.string.merge_contact), "");
                                                                                    fragment.show(ctx.getSupportFragmentManager(), "loading");
                                                                                    new AsyncTask<Void, Void, Integer>() {
                                                                                        @Override
                                                                                        protected Integer doInBackground(Void... params) {
                                                                                            int result = EdoContactDuplicateHelper.mergeAccount(fragment);
                                                                                            EdoApplication.getDataService().taskCompleteAll(7);
                                                                                            HashMap<String, String> params1 = new HashMap<String, String>();
                                                                                            params1.put("count", ""+result);
                                                                                            EdoReporting.logEventWithParams("MergeAll", params1);
                                                                                            return result;
                                                                                        }

                                                                                        @Override
                                                                                        protected void onPostExecute(Integer result) {
                                                                                            fragment.dismiss();
                                                                                            if ( result > 0 ) {
                                                                                                EdoDialogHelper.toast(String.format(ctx.getString(R.string.merge_all_success), result));
                                                                                            }
                                                                                            ctx.finish();
                                                                                        }
                                                                                    }.execute();
                                                                                }
                                                                            }, null);
        }

		/**
		 * Divides pixel sizes by getScreenDip, e.g. width 1080 and a value of 3.0 give 360. When
		 * either checked value is not positive, the callback is never called. The callback name is
		 * inserted into the script as given.
		 */
		private void getScreenSize(String callback) {
			if ( EdoUtilities.getScreenWidth(ctx) > 0 && EdoUtilities.getScreenDip(ctx) > 0) {
				int width = (int)(EdoUtilities.getScreenWidth(ctx)/EdoUtilities.getScreenDip(ctx));
				int height = (int)(EdoUtilities.getScreenHeight(ctx)/EdoUtilities.getScreenDip(ctx));
				
				sendJavascript(String.format("%s(%s,%s);", callback, width, height));
			}
		}
		
		private void loadImagecallback(String imageUrl, final String jsCallback) {
			// Asset URLs are answered at once, with the URL passed as both arguments.
			if ( imageUrl.startsWith("file:///android_asset/") ) {
				sendJavascript(String.format("%s(%s,%s);", jsCallback, JSONObject.quote(imageUrl), JSONObject.quote(imageUrl)));
			}
			else {
				AjaxCallback<File> cb = new AjaxCallback<File>(){
					@Override
					public void callback(String url, File object, AjaxStatus status) {
						String file = "";
						if ( object != null ) {
							// On success the page gets the local cache file path, and on failure
							// an empty string, always followed by the original URL.
							file = AQUtility.getCacheFile(AQUtility.getCacheDir(AQUtility.getContext()), url).getAbsolutePath();
						}

						sendJavascript(String.format("%s(%s,%s);", jsCallback, JSONObject.quote(file), JSONObject.quote(url)));
					}
				};

				// fileCache(true) lets repeat requests for the same URL be served from the AQuery
				// file cache.
				cb.url(imageUrl).type(File.class).fileCache(true);
				cb.async(AQUtility.getContext());
			}
		}

		/**
		 * Send JS code
		 * @param js
		 */
		public void sendJavascript(String js) {
			// Queued rather than run directly.
			queue.addJavaScript(js);
		}

		/**
		 * Load URL string
		 * @param string
		 */
		public void loadUrl(String string) {
			webview.loadUrl(string);
            // Also increments versionCode, as attachWebview does.
            ++versionCode;
		}

		private Task updateTask(String taskJsonString, boolean sendToScheduler) {
			Task task = null;
			// JSON strings of 10 characters or fewer, such as "{}", count as no task: null is
			// returned and the data service is not called.
			if (taskJsonString != null && taskJsonString.length() > 10) {
				task = EdoApplication.getDataService().updateTask(taskJsonString, sendToScheduler);
			}
			return task;
		}

		private Task updateTask(String taskJsonString) {
			// The default path does not pass the task on to the scheduler; only saveTask does.
			return updateTask(taskJsonString, false);
		}

}
