/*
 * Acts as a host with no layout of its own: it reads the "action" extra from the launching intent,
 * then shows one dialog or runs one account step, and finishes at once when the extra is missing
 * or unrecognised. The dialog fragments and listeners call finish() on this activity when the user
 * answers or cancels, so it stays open only while its dialog is up. The rating dialog sends its
 * buttons back to the activity's onClick. The Facebook reminder either signs in a temporary
 * account or links Facebook to an existing one. The premium fragment runs an upgrade through a
 * purchase helper and reports the outcome.
 */
package com.sytevia.ui30;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.account.SignupOrLoginWithFb;
import com.sytevia.account.UserManager;
import com.sytevia.billing.util.EdoPurchaseHelper;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.customcontrols.EdoPremiumCongratulationsFragment;
import com.sytevia.customcontrols.EdoProgressDialog2;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.TaskManager;
import com.sytevia.utils.AESEncrypter;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

public class EmptyActivity extends FragmentActivity implements DialogInterface.OnClickListener
{
	/**
	 * Tag for the log line written in the Facebook login callback.
	 */
	static final String TAG = EmptyActivity.class.getSimpleName();
	/**
	 * Stays null until the upgradeToken branch or the login callback fetches it from
	 * EdoApplication.
	 */
	IEdoDataService dataService = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// If there are no extras or no "action" key, the else branches below call finish(), so a
		// launch without an action closes straight away.
		if(extras!=null && extras.containsKey("action"))
		{
			String actionVal = extras.getString("action");
			if("RATING".equals(actionVal))
			{
				MyRaitngFragment dialog = new MyRaitngFragment();
				dialog.show(getSupportFragmentManager(), "action");
			}
			else if("FACEBOOK_NOTIFY".equals(actionVal))
			{
				// The reminder pref is set to "0" before the prompt appears. The OK and cancel
				// listeners are the two fields defined further down.
				EdoUtilities.setPref("FacebookRemind", "0");
				EdoDialogHelper.confirm(this, R.string.login_reminder, 
						facebookDialogListener, facebookCancelDialogListener);
			}
			else if("premium_for_s5".equals(actionVal))
			{
				MyPremiumFragment dialog = new MyPremiumFragment();
				dialog.show(getSupportFragmentManager(), "action");
			}
			else if("p_cong".equals(actionVal))
			{
				EdoPremiumCongratulationsFragment congratulation = new EdoPremiumCongratulationsFragment();
				// The premium congratulation pref is reset at the moment its dialog is shown.
				EdoUtilities.setPref("premiumCongrat", "0");
				congratulation.show(getSupportFragmentManager(), "congratulations");
			}
			else if("f_cong".equals(actionVal))
			{
				EdoPremiumCongratulationsFragment congratulation = new EdoPremiumCongratulationsFragment();
				// Type 1 sets this apart from the default type that the "p_cong" branch uses.
				congratulation.setType(1);
				congratulation.setCallback(new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				EdoUtilities.setPref("flashbackCongrat", "0");
				congratulation.show(getSupportFragmentManager(), "congratulations");
			}
			else if("upgradeToken".equals(actionVal))
			{
				// The upgrade token pref is removed first, so this branch acts on it only once.
				EdoUtilities.removePref("upgradeToken");
				
				String loginType = EdoUtilities.getAcctBackupPref("loginType");
				// A null or "0" login type goes to the first-time screen, and any other value is
				// passed on to LoginActivity. For example, "21" opens LoginActivity with extra
				// "21" and picks the Google message below.
				if(loginType==null || "0".equals(loginType))
				{
					Intent intent = new Intent(this, FirstTimeStaticActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				else
				{
					Intent intent = new Intent(this, LoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("loginType", loginType);
					startActivity(intent);
				}
				
				// This generic message stays when the login type is null or matches none of "2",
				// "21" or "17".
				String info = "Please reconnect your account for SyteVia to resume service.";
				
				if(loginType!=null)
				{
					if("2".equals(loginType))
						info = "Please reconnect your Facebook account for SyteVia to resume service.";
					else if("21".equals(loginType))
						info = "Please reconnect your Google account for SyteVia to resume service.";
					else if("17".equals(loginType))
						info = "Please reconnect your Email account for SyteVia to resume service.";
				}
				
				EdoDialogHelper.toast(info);
				
				// Local data is cleared only when the service is already available. This branch
				// does not call finish itself.
				dataService = EdoApplication.getDataService();
				if(dataService!=null)
					dataService.clearLocalData();
			}
			else
				finish();
		}
		else
			finish();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Serves all three rating buttons. Positive logs a "like it" rate event and opens the
		// store page for this package. Negative opens FeedbackActivity. Neutral (Cancel) does
		// neither. Every path then finishes.
		if(which==DialogInterface.BUTTON_POSITIVE)
		{
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("rate", "like it");
			EdoReporting.logEventWithParams("rate", params);
			ActivityUtils.goToMarket(this, getPackageName());
		}
		else if(which==DialogInterface.BUTTON_NEGATIVE)
		{
			Intent intent = new Intent(this, FeedbackActivity.class);
			startActivity(intent);
		}
		
		finish();
	}
	
	/**
	 * Reached only for temporary accounts. A result of 0 requires "syteviaToken" and "userName"
	 * in extras and a live data service, or toString and the login call throw. A 401 wipes user,
	 * task and preference state and returns to the task screen without calling finish here.
	 */
	private void loginWithFacebook() {
		EdoOpHelperCallback cb = new EdoOpHelperCallback() 
		{
			@Override
			public void callback(int request, int result,
					String resultObject,
					HashMap<String, Object> extras) {
				EdoLog.d(TAG, "SignupOrLoginWithFb result = " + result);
				
				if(result == 0) 
				{
					String syteviaToken = extras.get("syteviaToken").toString();
					String userName = extras.get("userName").toString();
					dataService = EdoApplication.getDataService();
					dataService.newUserLogedin(userName, syteviaToken, true, extras);
					finish();
				} else if(result == 401) {
					// User, task and preference state are all reset before the task screen is
					// restarted with CLEAR_TOP, so that screen starts from empty state.
					UserManager.getInstance().reset();
					TaskManager.getInstance().reset();
					EdoUtilities.clearPref();
					
					Intent intent = new Intent(EmptyActivity.this, SmartTaskActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					EdoDialogHelper.toast(R.string.authentication_failed);
				} else if(result == -2){
					EdoDialogHelper.toastForAuth(result);
					finish();
				}else {
					EdoDialogHelper.alertForAuth(EmptyActivity.this, result);
					finish();
				}
			}
		};
		
		// The result comes back asynchronously through cb.
		SignupOrLoginWithFb loginWithFb = new SignupOrLoginWithFb(this, cb);
		loginWithFb.signup();
	}
	
	/**
	 * Premium offer dialog. Its three buttons start an upgrade, open the premium web page, or
	 * close the host. Cancelling the dialog also closes the host.
	 */
	public static class MyPremiumFragment extends DialogFragment implements View.OnClickListener
	{
		EdoProgressDialog2 progressDialog;
		/**
		 * Created on each upgrade tap and released by endPurchase once a result comes back or the
		 * progress dialog is cancelled.
		 */
		EdoPurchaseHelper purchaseHelper;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Built in onCreate so onClick can show it later. Because it is cancelable, the user
			// can abort, and the cancel listener then disposes the helper.
			progressDialog = new EdoProgressDialog2(getActivity());
			progressDialog.setOnCancelListener(progressCancelCallback);
			progressDialog.setCancelable(true);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			final FragmentActivity ctx = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			LayoutInflater inflater = ctx.getLayoutInflater();
			View layout = inflater.inflate(R.layout.fragment_premium_tips, null);
			builder.setView(layout);
			layout.findViewById(R.id.fragment_premium_tips_go_premium_btn).setOnClickListener(this);
			layout.findViewById(R.id.fragment_premium_tips_not_now_btn).setOnClickListener(this);
			layout.findViewById(R.id.fragment_premium_tips_go_premium_page_btn).setOnClickListener(this);
			// The flag is written every time the dialog is built, and that includes rebuilds after
			// recreation.
			EdoUtilities.setPref("show_premium", "false");
			
			return builder.create();
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			getActivity().finish();
		}

		@Override
		public void onClick(View v) {
			
			final FragmentActivity ctx = getActivity();
			if(R.id.fragment_premium_tips_go_premium_btn==v.getId())
			{
				// A temporary account cannot buy. OK on the confirm opens SignupOrLoginActivity
				// with type 1, and the null cancel listener leaves the offer dialog open.
				if(UserManager.getInstance().isTemporaryAccount())
				{
					EdoDialogHelper.confirm(ctx, "You must create or log in to an SyteVia account before purchasing Premium Services.", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(ctx, SignupOrLoginActivity.class);
							intent.putExtra("type", 1);
							ctx.startActivity(intent);
						}
					}, null);
				}
				else
				{
					try
					{
						String username = UserManager.getInstance().getUserName();
						purchaseHelper = new EdoPurchaseHelper(getActivity(), username);		
						String deviceId =EdoUtilities.getDeviceId();
						// The receipt id comes from the username and device id. The progress
						// dialog is shown before upgradeUser starts, and any exception is only
						// reported under "180dayfree".
						String receipt = AESEncrypter.genReceiptId(username, 
								deviceId);
						progressDialog.show();
						purchaseHelper.upgradeUser(receipt, 2, mPurchaseCallback);
					}
					catch (Exception e) 
					{
						EdoReporting.logError("180dayfree", e.getMessage());
					}
				}
			}
			else if(R.id.fragment_premium_tips_go_premium_page_btn==v.getId())
			{
				Intent intent = new Intent(ctx, PremiumWebActivity.class);
				ctx.startActivity(intent);
				ctx.finish();
			}
			else if(R.id.fragment_premium_tips_not_now_btn==v.getId())
			{
				ctx.finish();
			}
		}

		/**
		 * Disposes the helper before anything else. A result of 0 shows congratulations, and their
		 * callback reopens SmartTaskActivity with "from_premium". A result of -10 shows the server
		 * text in an alert that finishes on OK. Any other result toasts the server text, or a
		 * fallback when that is null, and then finishes.
		 */
		EdoOpHelperCallback mPurchaseCallback = new EdoOpHelperCallback() {

			@Override
			public void callback(int request, int result, String resultObject,
					HashMap<String, Object> extras) {
				
				endPurchase();
				final FragmentActivity ctx = getActivity();
				progressDialog.dismiss();
				
				if(result == 0)
				{
					EdoPremiumCongratulationsFragment congratulation = new EdoPremiumCongratulationsFragment();
					congratulation.setCallback(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(ctx, SmartTaskActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("from_premium", true);
							ctx.startActivity(intent);
							ctx.finish();
						}
					});

					congratulation.show(ctx.getSupportFragmentManager(), "congratulations");
					EdoReporting.logPurchaseSuccess("free", "0", "0", null);
				}
				else if(result == -10) {
					EdoDialogHelper.alert(ctx, resultObject, null, android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ctx.finish();
						}
					});
					EdoReporting.logPurchaseError("free", "0", "0", null, String.valueOf(result));
				}
				else {
					if(resultObject!=null)
					{
						EdoDialogHelper.toast(resultObject);
					}
					else
					{
						EdoDialogHelper.toast("Oops! Purchase failed!");
					}
					ctx.finish();
					
					EdoReporting.logPurchaseError("free", "0", "0", null, String.valueOf(result));
				}

			}
		};
		
		/**
		 * When the user cancels the progress dialog, the helper is released without waiting for a
		 * purchase result.
		 */
		private DialogInterface.OnCancelListener progressCancelCallback = new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				progressDialog.dismiss();
				endPurchase();
			}
		};

		/**
		 * The null check makes repeat calls do nothing, for example a cancel followed by a late
		 * callback.
		 */
		private void endPurchase(){
			if(purchaseHelper != null){
				purchaseHelper.dispose();
				purchaseHelper = null;
			}
		}
	}
	
	/**
	 * Rating prompt. All three buttons go to the host's onClick, so the cast requires an
	 * EmptyActivity host. The timestamp pref key includes the app version, so each version keeps
	 * its own last-rating time.
	 */
	public static class MyRaitngFragment extends DialogFragment
	{

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final EmptyActivity ctx = (EmptyActivity) getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.rate_message_title);
			builder.setMessage(R.string.rate_message);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setNegativeButton(R.string.hate_it, ctx);
			builder.setPositiveButton(R.string.like_it, ctx);
			builder.setNeutralButton("Cancel", ctx);
			Dialog d = builder.create();
			
			// Cancel button should be update as well. Update the last calling time to now.
			EdoUtilities.setPref("last_time_rating" + EdoUtilities.getAppVersion(), String.valueOf(System.currentTimeMillis()));
			return d;
		}
		
		/**
		 * Back or an outside tap finishes the host without logging anything.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			getActivity().finish();
		}
		
	}
	
	DialogInterface.OnClickListener facebookDialogListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			EdoReporting.logEventWithNotes("I_FbConnect_1_LoginAttempt", "popup_dialog");
			UserManager um = UserManager.getInstance();
			
			// Temporary accounts sign in through Facebook. Other accounts add Facebook as a
			// connection.
			if (um.isTemporaryAccount()) // temporary mode
				loginWithFacebook();
			else
				addFacebookConnection();
		}

	};
	
	DialogInterface.OnClickListener facebookCancelDialogListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			EdoReporting.logEvent("I_FbConnect_1_PopupLoginCancel");
			// Declining the reminder logs the cancel event and closes the host.
			finish();
		}

	};
	
	private void addFacebookConnection()
	{
		// The host finishes once the connect attempt reports back, whatever the result.
		PermissionManager.getInstance().connect("Facebook", this, new EdoPermissionCallback() 
		{
			
			@Override
			public void callback(int result, HashMap<String, Object> extras) {
				
				finish();
			}
		});
	}
}
