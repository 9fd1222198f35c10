/*
 * Runs one screen for email sign-up or email login, picked by the TYPE value and inflated into a
 * ViewStub, along with Facebook and Google sign-in buttons, web pages for the terms, the privacy
 * policy and password reset, and a switch to the other mode. The activity is its own click
 * listener, data-service callback and text watcher. Text changes and the arrival of the data
 * service re-run updateButton, which enables the submit button only after quick checks pass.
 * Tapping submit runs stricter checks, shows the "loading" dialog and calls EdoUserAuthHelper.
 * Email create, upgrade and login, and both social flows, report to signupCallback, which routes
 * to the task screen, the splash screen or an error dialog.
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
import android.view.ViewStub;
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
import com.sytevia.op.EdoSignupHelper;
import com.sytevia.op.EdoUserAuthHelper;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

/**
 * One onClick handles every button by view id, and one afterTextChanged re-checks the submit
 * button for whichever fields the chosen layout has.
 */
public class SignupOrLoginActivity extends BaseActivity
    implements View.OnClickListener, IEdoDataCallback, TextWatcher {
	public static final String TAG = SignupOrLoginActivity.class.getSimpleName();
	
	/**
	 * Any TYPE other than SIGN_UP gets the login layout; extras that lack TYPE give getInt's
	 * default of 0, so they also open login.
	 */
	public final static int SIGN_UP = 1;
	public final static int LOGIN   = 2;
	
	/**
	 * These keys serve both for incoming intent extras and for the saved instance state.
	 */
	public static final String TYPE = "type";
    public static final String USERNAME = "username";
	/**
	 * When false, leaving this screen brings FirstTimeStaticActivity forward; a missing value
	 * reads as true.
	 */
	public static final String NEED_BACK_TO_SOURCE = "need_back_to_source";

	/**
	 * Stays SIGN_UP only when the intent has no extras bundle at all.
	 */
	int type = SIGN_UP;
    boolean needBackToSource;
	/**
	 * Null until callback() delivers it, and updateButton keeps both submit buttons disabled while
	 * it is null.
	 */
	IEdoDataService dataService;

	/**
	 * editPassword2 is set only in sign-up mode and stays null in login mode.
	 */
	EditText editUsername, editPassword, editPassword2; // edit text for username and password
	View btnSignup, btnLogin; // sign up button and login button
    SignupWithGoogle signupWithGoogle=null;// google sign up handler
    SignupOrLoginWithFb signupWithFb; // fb sign up handler
	EdoSignupHelper signupHelper; // email signup handler
	/**
	 * Built once in onCreate, shown under the tag "loading" before each email request, and
	 * dismissed first thing in signupCallback.
	 */
	EdoDialogFragment progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // extras.getString can return null when USERNAME is absent; TextUtils.isEmpty treats null
        // as empty, so the prefill is then skipped.
        String prefillUsername = "";

		if(savedInstanceState != null) {
			type 				= savedInstanceState.getInt(TYPE);
			// On recreation the prefill stays empty, because only the intent path reads USERNAME.
			needBackToSource 	= savedInstanceState.getBoolean(NEED_BACK_TO_SOURCE, true);
			// A running sign-in reports to the old instance, so its spinner is not restored.
			EdoDialogFragment restored = (EdoDialogFragment) getSupportFragmentManager().findFragmentByTag("loading");
			if (restored != null) restored.dismiss();
		} else {
			Bundle extras = getIntent().getExtras();

			if(extras != null) {
				type = extras.getInt(TYPE);
				needBackToSource = extras.getBoolean(NEED_BACK_TO_SOURCE, true);
                prefillUsername = extras.getString(USERNAME);
			}
		}


		setContentView(R.layout.activity_signup_or_login);

		// The stub is inflated exactly once, with whichever tab layout the type selects; the field
		// lookups below work only after inflate().
		ViewStub stub = (ViewStub) findViewById(R.id.activity_signup_or_login_container);

		findViewById(R.id.activity_signup_or_login_facebook_btn).setOnClickListener(this);
        findViewById(R.id.activity_signup_or_login_google_btn).setOnClickListener(this);
		findViewById(R.id.activity_signup_or_login_privacy_btn).setOnClickListener(this);
		findViewById(R.id.activity_signup_or_login_terms_and_conditions_btn).setOnClickListener(this);
		findViewById(R.id.activity_signup_or_login_back_btn).setOnClickListener(this);


		if(type == SIGN_UP) {
			stub.setLayoutResource(R.layout.fragment_signup_tab);
			stub.inflate();

			editUsername = (EditText) findViewById(R.id.fragment_signup_tab_email_edit);
            if(!TextUtils.isEmpty(prefillUsername)) {
                editUsername.setText(prefillUsername);
                editUsername.setSelection(prefillUsername.length());
            }
			editUsername.addTextChangedListener(this);

			btnSignup = findViewById(R.id.fragment_signup_tab_sigun_btn);
			btnSignup.setOnClickListener(this);
			// Starts disabled, and only updateButton can enable it once the data service exists
			// and the fields pass.
			btnSignup.setEnabled(false);

			editPassword = (EditText) findViewById(R.id.fragment_signup_tab_password_edit);
			editPassword.addTextChangedListener(this);
			
			editPassword2 = (EditText) findViewById(R.id.fragment_signup_tab_password_confirm_edit);
			// Keeps the label but sets the action id to IME_ACTION_DONE, so the keyboard's Done
			// key submits through performClick and runs the same checks as a tap.
			editPassword2.setImeActionLabel(editPassword2.getImeActionLabel(), EditorInfo.IME_ACTION_DONE);
			editPassword2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(actionId == EditorInfo.IME_ACTION_DONE){
						btnSignup.performClick();
						return true;
					}
					return false;
				}
			});
			editPassword2.addTextChangedListener(this);
			
			// Switches to login mode; handled with the login tab's switch button in onClick.
			findViewById(R.id.fragment_signup_tab_goto_btn).setOnClickListener(this);
		} else {
			stub.setLayoutResource(R.layout.fragment_login_tab);
			stub.inflate();

			btnLogin = findViewById(R.id.fragment_login_tab_login_btn);
			btnLogin.setOnClickListener(this);
			
			findViewById(R.id.fragment_login_tab_forget_password_btn).setOnClickListener(this);
			
			editUsername = (EditText) findViewById(R.id.fragment_login_tab_username_edit);
            if(!TextUtils.isEmpty(prefillUsername)) {
                editUsername.setText(prefillUsername);
                editUsername.setSelection(prefillUsername.length());
            }
			editUsername.addTextChangedListener(this);
			
			editPassword = (EditText) findViewById(R.id.fragment_login_tab_password_edit);
			// Same Done-key setup as the sign-up form, here driving the login button.
			editPassword.setImeActionLabel(editPassword.getImeActionLabel(), EditorInfo.IME_ACTION_DONE);
			editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(actionId == EditorInfo.IME_ACTION_DONE){
						btnLogin.performClick();
						return true;
					}
					return false;
				}
			});
			editPassword.addTextChangedListener(this);
			
			findViewById(R.id.fragment_login_tab_goto_btn).setOnClickListener(this);
		}
		
		// Passes this activity as the callback; callback() then receives the data service object.
		EdoApplication.getDataService(this);
		
		progressDialog = EdoDialogFragment.loading(null, null);
		
		setListenToKeyborad();
	}
	
	@Override
	public void callback(int id, Object object) {
		// The id is ignored and any delivered object is cast to IEdoDataService.
		dataService = (IEdoDataService) object;
		
		// This is the first point where dataService is non-null, so it lets fields that are
		// already filled, such as a prefilled email, enable the button.
		updateButton();
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {		
		super.onSaveInstanceState(outState);
		// Saving type lets a recreated activity inflate the same layout instead of falling back to
		// the field default.
		outState.putInt(TYPE, type);
		outState.putBoolean(NEED_BACK_TO_SOURCE, needBackToSource);
	}

	public IEdoDataService getEdoDataService() {
		return dataService;
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if(id == R.id.activity_signup_or_login_terms_and_conditions_btn) {
			EdoReporting.logEvent("G_TermsOfService_View");

			Intent intent = new Intent(SignupOrLoginActivity.this, EdoWebActivity.class);
			intent.putExtra("url", EdoEnvironment.getWebAppUrl()+"/tos.php");
			startActivity(intent);
		} else if(id == R.id.activity_signup_or_login_privacy_btn) {
			EdoReporting.logEvent("G_PrivacyPolicy_View");

			Intent intent = new Intent(SignupOrLoginActivity.this, EdoWebActivity.class);
			intent.putExtra("url", EdoEnvironment.getWebAppUrl()+"/privacy.php");
			startActivity(intent);
		} else if(id == R.id.fragment_signup_tab_goto_btn || id == R.id.fragment_login_tab_goto_btn) {
			Intent intent = new Intent(this,SignupOrLoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(TYPE, type==LOGIN?SIGN_UP:LOGIN);
            intent.putExtra(USERNAME, editUsername.getText().toString().trim());
			startActivity(intent);
		} else if(id == R.id.fragment_login_tab_forget_password_btn) {
            Intent intent = new Intent(this, EdoWebActivity.class);
            intent.putExtra("title", getString(R.string.reset_password));
            intent.putExtra("url", EdoEnvironment.getWebAppUrl()+"/reset/");
            startActivity(intent);
        } else if(id == R.id.activity_signup_or_login_facebook_btn) {
			signupWithFacebook();
		} else if(id == R.id.activity_signup_or_login_google_btn) {
			signupWithGoogle();
		} else if(id == R.id.fragment_signup_tab_sigun_btn) {
            // These name fields exist only in the sign-up layout and are optional.
            EditText editFirstname = (EditText) findViewById(R.id.fragment_signup_tab_username_first_edit);
            EditText editLastname = (EditText) findViewById(R.id.fragment_signup_tab_username_last_edit);

            final String firstName = editFirstname.getText().toString().trim();
            final String lastName   = editLastname.getText().toString().trim();
			final String userName = editUsername.getText().toString().trim();
			final String passWord = editPassword.getText().toString().trim();
			final String passWord2 = editPassword2.getText().toString().trim();

			{
				// Checks stop at the first failure and set the error on the field at fault, in
				// this order: email present, email format, password, then confirmation.
				if (EdoUtilities.isEmpty(userName)) {
					editUsername.setError(getString(R.string.require));
					return;
				} else {
					if (!EdoUtilities.checkEmail(userName)) {
						editUsername.setError(getString(R.string.email));
						return;
					}
				}
				
				if (EdoUtilities.isEmpty(passWord)) {
					editPassword.setError(getString(R.string.require));
					return;
				} else if (passWord.length() < 8) {
					editPassword.setError(getString(R.string.password_too_simple));
					return;
                } else {
                    // should contain upper case(A-Z) and number
                    boolean hasUpper = false;
                    boolean hasNumber = false;

                    // The else-if counts each character as upper-case or digit, never both. The
                    // loop exits early once both kinds are found.
                    for(int i=0;i<passWord.length();i++) {
                        char ch = passWord.charAt(i);
                        if(Character.isUpperCase(ch))
                            hasUpper = true;
                        else if(Character.isDigit(ch))
                            hasNumber = true;

                        if(hasNumber && hasUpper)
                            break;
                    }

                    if(!hasNumber || !hasUpper) {
                        editPassword.setError(getString(R.string.password_too_simple));
                        return;
                    }
                }
				
				// Both passwords are compared after trimming, so surrounding spaces do not cause a
				// mismatch.
				if(EdoUtilities.isEmpty(passWord2)) {
					editPassword2.setError(getString(R.string.require));
					return;
				} else if(!passWord.equals(passWord2)) {
					editPassword2.setError(getString(R.string.password_not_match));
					return;
				}

				{
					// This tag matches the one that onCreate looks up and dismisses after
					// recreation.
					progressDialog.show(getSupportFragmentManager(), "loading");

                    HashMap<String, Object> args = new HashMap<>();
                    // First and last names are sent only when non-empty; the email is always put
                    // in args.
                    if(!TextUtils.isEmpty(firstName))
                        args.put("firstName", firstName);
                    if(!TextUtils.isEmpty(lastName))
                        args.put("lastName", lastName);
                    args.put("email", userName);

					UserManager um = UserManager.getInstance();
					// A temporary account is upgraded with its existing access token rather than a
					// new account being created. Both calls pass 17 as the request code, which
					// signupCallback does not read.
					if (um.isTemporaryAccount()) {
						String token = um.getEdoAccessToken();
						EdoUserAuthHelper.upgrade(userName, passWord, token,args, signupCallback, 17);
					} else {
						EdoUserAuthHelper.create(userName, passWord, args, signupCallback, 17);
					}


				}
				
			}
		} else if(id == R.id.fragment_login_tab_login_btn) {
			final String userName = editUsername.getText().toString().trim();
			final String passWord = editPassword.getText().toString().trim();

            {
                // Login checks only that the email is present and well formed and that a password
                // is given; the sign-up strength rules are not applied.
                if (EdoUtilities.isEmpty(userName)) {
                    editUsername.setError(getString(R.string.require));
                    return;
                } else {
                    if (!EdoUtilities.checkEmail(userName)) {
                        editUsername.setError(getString(R.string.email));
                        return;
                    }
                }

                if (EdoUtilities.isEmpty(passWord)) {
                    editPassword.setError(getString(R.string.require));
                    return;
                }

                {
                    progressDialog.show(getSupportFragmentManager(), "loading");

                    EdoUserAuthHelper.login(userName, passWord, signupCallback, 17, true);
                }
            }

		} else if(id == R.id.activity_signup_or_login_back_btn) {
            finishMyself();
        }
	}

    @Override
    public void onBackPressed() {
        finishMyself();
    }

    /**
     * With needBackToSource false, FirstTimeStaticActivity is started with CLEAR_TOP, which closes
     * the activities above it if it is already in the task. Otherwise this activity just finishes
     * and returns to whatever launched it.
     */
    private void finishMyself() {
        if(!needBackToSource) {
            Intent intent = new Intent(this, FirstTimeStaticActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        finish();

    }



	/**
	 * login with fb
	 */
	private void signupWithFacebook()  {
		// A new helper is created on each tap, and its outcome arrives in signupCallback like the
		// email paths.
		signupWithFb = new SignupOrLoginWithFb(this,signupCallback);
		signupWithFb.signup();
	}

    /**
     * login with google
     */
    private void signupWithGoogle()  {
                    signupWithGoogle = new
                            SignupWithGoogle(this,signupCallback);
                    signupWithGoogle.signup();

    }


	/**
	 * signup callback
	 */
    private EdoOpHelperCallback signupCallback =  new EdoOpHelperCallback(){
        @Override
        public void callback(int req, int result,
                String resultObject, HashMap<String, Object> extras) {

            // Dismissed before branching, so the spinner closes on every outcome, including the
            // social flows that never showed it.
            progressDialog.dismiss();
            if(result == 0) {
                // On success resultObject holds the token and extras must carry "userName". The
                // data service records the login before SmartTaskActivity opens and this screen
                // finishes.
                String syteviaToken = resultObject.toString();
                String userName = extras.get("userName").toString();
                dataService.newUserLogedin(userName, syteviaToken, true, extras);

                Intent smartTaskActivity = new Intent(SignupOrLoginActivity.this, SmartTaskActivity.class);
                smartTaskActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(smartTaskActivity);
                SignupOrLoginActivity.this.finish();
            } else if(result == 401) {
                // Clears the user manager, the database and the preferences, then opens
                // SplashActivity with CLEAR_TOP. This activity does not call finish() here.
                UserManager.getInstance().reset();
                EdoDatabaseHelper.deleteAll();
                EdoUtilities.clearPref();

                // sign out
                Intent splashActivity = new Intent(SignupOrLoginActivity.this, SplashActivity.class);
                splashActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(splashActivity);


                EdoDialogHelper.toast(R.string.login_failed);
                EdoReporting.logEvent("I_Login_2_Error");
            } else if(result == -2) {
                EdoReporting.logEvent("I_Login_2_Cancel");
                EdoDialogHelper.toastForAuth(result);
            } else {
                EdoReporting.logEvent("I_Login_2_Error");
                // A server message in extras produces a custom dialog; without one, the generic
                // alert for the result code is shown instead.
                if(extras != null && extras.containsKey("errorMessage")) {
                    final String errorMsg = extras.get("errorMessage").toString();

                    EdoDialogFragment dlg = null;

                    // A sign-up that fails with "already exists" offers two choices: "Log In"
                    // reopens this screen in login mode with the same email, while "OK" clears all
                    // three fields and refocuses the email.
                    if(type == SIGN_UP &&
                            errorMsg.contains("already exists")) {
                        // email is used
                        dlg = EdoDialogFragment.confirm("Oops!",
                                errorMsg,
                                "Log In", "OK", android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(SignupOrLoginActivity.this, SignupOrLoginActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra(SignupOrLoginActivity.TYPE, LOGIN);
                                        intent.putExtra(USERNAME, editUsername.getText().toString().trim());
                                        startActivity(intent);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // retry
                                        editUsername.setText("");
                                        editPassword.setText("");
                                        editPassword2.setText("");

                                        editUsername.requestFocus();
                                    }
                                });
                    }

                    // Any other message gets a plain alert, and a message that mentions "password"
                    // clears the password field when the alert is dismissed.
                    if(dlg == null) {
                        dlg = EdoDialogFragment.alert2("Oops!", errorMsg,
                                android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (errorMsg.contains("password")) {
                                            editPassword.setText("");
                                        }
                                    }
                                });
                    }

                    dlg.show(getSupportFragmentManager(), "alert");
                    // Returning here keeps the generic alertForAuth from showing on top of the
                    // custom dialog.
                    return;
                }

                EdoDialogHelper.alertForAuth(SignupOrLoginActivity.this, result);
            }

        }
    };

	/**
	 * called when any watched text changed
	 */
	@Override
	public void afterTextChanged(Editable s) {
		updateButton();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	/**
	 * This is looser than onClick. Any trimmed password longer than 5 characters counts, so
	 * "abcdef" enables the button, but onClick then rejects it for being under 8 characters. The
	 * confirmation is checked for length only, not for matching.
	 */
	void updateButton() {
		boolean result = dataService != null;
		
		if(type == SIGN_UP) {
			if(result) {
				result = EdoUtilities.checkEmail(editUsername.getText().toString().trim());
			}
			
			if(result) {
				String password = editPassword.getText().toString().trim();
				// A length above 5 means at least 6 characters.
				result = password.length() > 5;
				
			}
			
			if(result) {
				String password = editPassword2.getText().toString().trim();
				result = password.length() > 5;
			}
			btnSignup.setEnabled(result);
		} else {
			if(result) {
				result = EdoUtilities.checkEmail(editUsername.getText().toString().trim());
			}

			if(result) {
				String password = editPassword.getText().toString().trim();
				result = password.length() > 5;
			}
			
			btnLogin.setEnabled(result);
		}
	}
	
	/**
	 * Starts at 0 and holds the parent's height from the previous layout pass.
	 */
	int oldHeight;
	
	private void setListenToKeyborad() {
		final View footer 		= findViewById(R.id.activity_signup_or_login_footer);
		ViewTreeObserver observer = footer.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				// The footer's parent is measured on every global layout pass.
				View parent 	=  (View) footer.getParent();

				int currHeight = parent.getHeight();

				// hide the footer while the keyboard shrinks the layout
				if (currHeight < oldHeight) {
					footer.setVisibility(View.GONE);
				} else if(currHeight > oldHeight+100) {
					footer.setVisibility(View.VISIBLE);
				}

				// Updated on every pass, so each comparison is against the previous layout, not
				// against the first.
				oldHeight = currHeight;
			}
		});
	}

}
