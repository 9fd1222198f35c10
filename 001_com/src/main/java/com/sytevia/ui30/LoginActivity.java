/*
 * Signs a user in by email and password, Facebook or Google, choosing which of these to show from
 * the "loginType" extra, which defaults to "2". Every route ends in signupCallback. On success it
 * hands the token and user name to the data service and opens SmartTaskActivity. On 401 it wipes
 * local user data and restarts at SplashActivity, and on other errors it reports the error. The
 * email form's login button stays disabled until the data service has arrived through callback and
 * the inputs look valid, and a layout listener hides the footer while the screen shrinks.
 */
package com.sytevia.ui30;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.SignupOrLoginWithFb;
import com.sytevia.account.SignupWithGoogle;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.dal.EdoDatabaseHelper;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoUserAuthHelper;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

public class LoginActivity extends BaseActivity implements View.OnClickListener, TextWatcher, IEdoDataCallback {
	public static final String TAG = LoginActivity.class.getSimpleName();
	IEdoDataService dataService;
	SignupOrLoginWithFb signupWithFb;
    SignupWithGoogle signupWithGoogle = null;
	EditText editUsername, editPassword;
	EdoDialogFragment progressDialog;
	/**
	 * Parent height at the previous layout pass, starting at 0; compared in setListenToKeyborad.
	 */
	int oldHeight;
	/**
	 * Read in onCreate to pick the visible buttons and in the error dialog to decide whether to
	 * clear the password. Only values other than "2" and "21" show the email form.
	 */
	private String mLoginType = "2";

	/**
	 *  Handles the result of a login or signup request
	 */
	private EdoOpHelperCallback signupCallback = new EdoOpHelperCallback() {		
		@Override
		public void callback(int request, int error, String jsonObject, HashMap<String, Object> extras) {
			// Dismissed first for every outcome, including the Facebook and Google flows, which
			// share this callback.
			progressDialog.dismiss();
			if (error == 0) {				
				// On success jsonObject carries the token and extras must hold "userName".
				// CLEAR_TOP closes activities above SmartTaskActivity if it is already in the
				// task.
				String syteviaToken = jsonObject.toString();
				String userName = extras.get("userName").toString();
				dataService.newUserLogedin(userName, syteviaToken, true, extras);
				
	    		Intent intent = new Intent(LoginActivity.this, SmartTaskActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);	
			} else if (error == 401) {
				UserManager.getInstance().reset();
				EdoDatabaseHelper.deleteAll();
				EdoUtilities.clearPref();
				// authentication failed: clear local data and restart
				Intent intent = new Intent(LoginActivity.this, SplashActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				EdoDialogHelper.toast(R.string.login_failed);
				EdoReporting.logEvent("I_Login_2_Error");			
			} else if (error == -2) {				
				// user cancelled operation
				EdoReporting.logEvent("I_Login_2_Cancel");
				EdoDialogHelper.toastForAuth(error);
			} else {
				EdoReporting.logEvent("I_Login_2_Error");

				// A server message is shown as-is when present; otherwise alertForAuth is given
				// the bare error code.
				if (extras != null && extras.containsKey("errorMessage")) {					
					final String errorMessage = extras.get("errorMessage").toString();
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// clear password, if the error message contains password
							if (!"2".equals(mLoginType)
									&& !"21".equals(mLoginType)
									&& errorMessage.contains("password")) {
								// Only the email form has a password field. The mode checks keep
								// modes "2" and "21", where editPassword stays null, out of this
								// branch.
								editPassword.setText("");
							}
						}
					};
					
					EdoDialogFragment d = EdoDialogFragment.alert2(null, errorMessage, android.R.drawable.ic_dialog_info, listener);
					d.show(getSupportFragmentManager(), "alert");	
				} else {
					EdoDialogHelper.alertForAuth(LoginActivity.this, error);
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("loginType")) {
			mLoginType = bundle.getString("loginType");
		}

		findViewById(R.id.activity_login_back_btn).setOnClickListener(this);
		findViewById(R.id.activity_login_privacy_btn).setOnClickListener(this);
		findViewById(R.id.activity_login_terms_and_conditions_btn).setOnClickListener(this);

		findViewById(R.id.activity_login_facebook_btn).setOnClickListener(this);
		findViewById(R.id.activity_login_google_btn).setOnClickListener(this);
		findViewById(R.id.activity_login_login_btn).setOnClickListener(this);
		findViewById(R.id.activity_login_forget_password_btn).setOnClickListener(this);
		
		// The else branch is the only place editUsername and editPassword are assigned, so they
		// remain null in modes "2" and "21".
		if ("2".equals(mLoginType)) {
			// only display Facebook button
			findViewById(R.id.activity_login_google_btn).setVisibility(View.GONE);
			findViewById(R.id.activity_login_sytevia_account_container).setVisibility(View.GONE);
		} else if ("21".equals(mLoginType)) {
			findViewById(R.id.activity_login_facebook_btn).setVisibility(View.GONE);
			findViewById(R.id.activity_login_tip_text).setVisibility(View.GONE);
			findViewById(R.id.activity_login_sytevia_account_container).setVisibility(View.GONE);
		} else {
			// only display the email login
			findViewById(R.id.activity_login_facebook_btn).setVisibility(View.GONE);
			findViewById(R.id.activity_login_google_btn).setVisibility(View.GONE);
			findViewById(R.id.activity_login_tip_text).setVisibility(View.GONE);

			// Starts disabled; updateButton enables it once the service is present and the inputs
			// pass its checks.
			findViewById(R.id.activity_login_login_btn).setEnabled(false);
			
			editUsername = (EditText) findViewById(R.id.activity_login_username_edit);
	        editUsername.addTextChangedListener(this);
	        
			editPassword = (EditText) findViewById(R.id.activity_login_password_edit);
			editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Pressing Done on the keyboard runs the same validation and login path as
					// tapping the button.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						findViewById(R.id.activity_login_login_btn).performClick();
						return true;
					}
					
					return false;
				}
	        });
			editPassword.addTextChangedListener(this);
	        
	        // username should be email address
	        String usernameAdddress = EdoUtilities.getAcctBackupPref("userName");
	        // Prefills the last backed-up user name and puts the cursor at its end.
	        editUsername.setText(usernameAdddress);
	        editUsername.setSelection(editUsername.getText().length());
	        updateButton();
		}
        
        String firstName = EdoUtilities.getAcctBackupPref("firstName");
		if (!TextUtils.isEmpty(firstName)) {
			String welcomeText = "Welcome back, " + firstName + "!";
			TextView text = (TextView) findViewById(R.id.activity_login_welcome_text);
			text.setText(welcomeText);
		}
        
        EdoApplication.getDataService(this);
        
        // Created once here and reused for every login attempt and dismissed by signupCallback.
        progressDialog = EdoDialogFragment.loading(null, null);
        
        setListenToKeyborad();
	}
	

	@Override
	public void callback(int result, Object data) {
		dataService = (IEdoDataService) data;
		// The edit fields exist only in email mode, so the button state is refreshed only there.
		if (editUsername != null) {
			updateButton();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back returns to FirstTimeStaticActivity instead of finishing this screen, clearing
		// activities above it.
		Intent intent = new Intent(LoginActivity.this, FirstTimeStaticActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.activity_login_back_btn) {
			Intent intent = new Intent(this, FirstTimeStaticActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (id == R.id.activity_login_google_btn) {
			// sign up with google
			signupWithGoogle();
		} else if (id == R.id.activity_login_facebook_btn) {
			// sign up with facebook
			signupWithFacebook();
		} else if (id == R.id.activity_login_privacy_btn) {
			EdoReporting.logEvent("G_PrivacyPolicy_View");
			Intent intent = new Intent(this, EdoWebActivity.class);
			intent.putExtra("url", EdoEnvironment.getWebAppUrl()+"/privacy.php");
			startActivity(intent);
		} else if (id == R.id.activity_login_forget_password_btn) {
			Intent intent = new Intent(this, EdoWebActivity.class);
			intent.putExtra("title", getString(R.string.reset_password));
			intent.putExtra("url", EdoEnvironment.getWebAppUrl()+"/reset/");
			startActivity(intent);
		} else if (id == R.id.activity_login_terms_and_conditions_btn) {
			EdoReporting.logEvent("G_TermsOfService_View");
			Intent intent = new Intent(this, EdoWebActivity.class);
			intent.putExtra("url", EdoEnvironment.getWebAppUrl()+"/tos.php");
			startActivity(intent);
		} else if (id == R.id.activity_login_login_btn) {
			String username = editUsername.getText().toString().trim();
			String password = editPassword.getText().toString().trim();
			
			if (EdoUtilities.isEmpty(username)) {
				editUsername.setError(getString(R.string.require));
			} else if (!EdoUtilities.checkEmail(username)) {
				editUsername.setError(getString(R.string.email));
			} else if (EdoUtilities.isEmpty(password)) {
				editPassword.setError(getString(R.string.require));
			} else {
				// show progress
				progressDialog.show(getSupportFragmentManager(),"loading");
				
				// verify the user
				EdoUserAuthHelper.login(username, password, signupCallback, 17, true);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		updateButton();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Reads editUsername and editPassword, so it is called only in email mode. It enables login
	 * when the service is present, the username passes checkEmail and the untrimmed password has
	 * at least six characters; "abc123" qualifies but "abc12" does not.
	 */
	private void updateButton() {
		if (dataService != null) {
			String username = editUsername.getText().toString();
			String password = editPassword.getText().toString();
			if (EdoUtilities.checkEmail(username) && password.length() > 5) {
				findViewById(R.id.activity_login_login_btn).setEnabled(true);
			} else {
				findViewById(R.id.activity_login_login_btn).setEnabled(false);
			}
		} else {
			findViewById(R.id.activity_login_login_btn).setEnabled(false);
		}
	}
	
	/**
	 * Initiates the Facebook signup process
	 */
	private void signupWithFacebook() {	
		signupWithFb = new SignupOrLoginWithFb(this, signupCallback);
		signupWithFb.signup();
	}
	
	/**
	 * Initiates the Google signup process
	 */
	private void signupWithGoogle() {
		signupWithGoogle = new SignupWithGoogle(this, signupCallback);
		signupWithGoogle.signup();
	}


	/**
	 * Shows or hides the footer based on whether the keyboard is on screen
	 */
	private void setListenToKeyborad() {
		final View footer = findViewById(R.id.activity_login_footer);
		footer.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					@SuppressLint("NewApi")
					public void onGlobalLayout() {
						// Compares the footer's parent height between layout passes. Any decrease
						// hides the footer, an increase of more than 100 px shows it, and smaller
						// increases leave it as is. Because oldHeight starts at 0, the first pass
						// shows the footer when the parent is taller than 100 px.
						int newHeight = ((View) footer.getParent())
								.getHeight();
						if (newHeight < oldHeight) {
							footer.setVisibility(View.GONE);
						} else if (newHeight > oldHeight + 100) {
							footer.setVisibility(View.VISIBLE);
						}
						oldHeight = newHeight;
					}
				});
	}
	
}
