/*
 * Profile screen that loads the user's first and last name, phone, email, home and work address
 * from the data service into six editable fields and writes back only what changed. onCreate
 * passes the activity to EdoApplication.getDataService, and callback keeps the service it receives
 * and runs init, which reads each value into both a current field and an old snapshot before
 * bindData shows them. Focus drives editing: gaining focus turns the title into Save and Cancel,
 * and losing it runs lostFocus to accept the text, with email checked and addresses sent to a
 * lookup that AddressQueryCallback asks the user to confirm. Save calls saveProfile and moves the
 * snapshots forward, Cancel restores from them, and the account buttons log out through
 * logoutCallback or open account deletion.
 */
package com.sytevia.ui30;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAQuery;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.customcontrols.EdoEditView2;
import com.sytevia.op.EdoGoogleApiHelper;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.common.EdoConstants;

import java.util.HashMap;

public class ProfileActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, IEdoDataCallback {

	public final static String TAG = ProfileActivity.class.getSimpleName();

	CommonTitle commonTitle;

	EdoEditView2 txtFirstName;
	EdoEditView2 txtLastName;
	EdoEditView2 txtPhone;
	EdoEditView2 txtEmail;
	EdoEditView2 txtHomeAddress;
	EdoEditView2 txtWorkAddress;
	/**
	 * One loading dialog, created in onCreate and shown both while logging out and during address
	 * lookups.
	 */
	EdoDialogFragment progressDialog;

	/**
	 * Field currently being edited, set when a field gains focus and cleared by lostFocus or
	 * Cancel; null means no edit is in progress, which the address dialogs use to decide whether
	 * to save at once.
	 */
	EdoEditView2 currentFocused;

	/**
	 * Stays null until callback runs, so init and every other method that reads or writes user
	 * info must run after it.
	 */
	IEdoDataService dataService;

	/**
	 * Accepted values: what bindData displays and what saveProfile compares against the snapshots
	 * below.
	 */
	private String firstName;
	private String lastName;
	private String userEmail;
	private String phoneNumber;
	private String homeAddr;
	private String workAddr;

	/**
	 * Values as loaded or as of the last Save; saveProfile writes only fields that differ from
	 * these, and Cancel copies them back.
	 */
	private String oldFirstName;
	private String oldLastName;
	private String oldPhoneName;
	private String oldUserEmail;
	private String oldHomeAddr;
	private String oldWorkAddr;

	private boolean isCancelled;

	/**
	 * Map from the last address lookup the user accepted; its "address" entry becomes homeAddr,
	 * and the whole map is what saveProfile stores.
	 */
	private HashMap<String, Object> mHomeAddressInfo;
	private HashMap<String, Object> mWorkAddressInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile);

		EdoApplication.getDataService(this);

		progressDialog = EdoDialogFragment.loading(null, null);

	}

	@Override
	public void callback(int error, Object data) {

		// The data parameter carries the service itself, so the cast must succeed before init can
		// read any user info.
		dataService = (IEdoDataService) data;

		init();
	}

	void init() {

		// The profile image is loaded only when a URL is stored, so an empty preference leaves the
		// view as the layout draws it.
		String profileURL = EdoUtilities.getPref("UserImageUrl");
		if (!TextUtils.isEmpty(profileURL)) {
			 ((EdoAQuery) new EdoAQuery(this).id(R.id.activity_profile_profile_img)).image(profileURL, true, true, 0, R.drawable.emptyprofilepic);
		}
		commonTitle = (CommonTitle) findViewById(R.id.activity_profile_common_title);

		commonTitle.setLeftTextCallback(this);
		commonTitle.setRightTextCallback(this);
		commonTitle.setLeftImgCallback(this);

		// User info types: 1 first name, 2 last name, 3 phone, 4 email, 5 home address, 6 work address
		txtFirstName = (EdoEditView2) findViewById(R.id.activity_profile_first_name_txt);
		txtFirstName.setOnFocusChangeListener(this);
		// Current and old values start out equal, so saveProfile sees no change until an edit is
		// accepted.
		oldFirstName = firstName = dataService.getUserInfo(EdoConstants.USERINFO_FIRSTNAME);

		txtLastName = (EdoEditView2) findViewById(R.id.activity_profile_last_name_txt);
		txtLastName.setOnFocusChangeListener(this);
		oldLastName = lastName = dataService.getUserInfo(EdoConstants.USERINFO_LASTNAME);

		txtPhone = (EdoEditView2) findViewById(R.id.activity_profile_phone_txt);
		txtPhone.setOnFocusChangeListener(this);
		oldPhoneName = phoneNumber = dataService.getUserInfo(EdoConstants.USERINFO_PHONE);

		txtEmail = (EdoEditView2) findViewById(R.id.activity_profile_email_txt);
		txtEmail.setOnFocusChangeListener(this);
		oldUserEmail = userEmail = dataService.getUserInfo(EdoConstants.USERINFO_EMAIL);

		txtHomeAddress = (EdoEditView2) findViewById(R.id.activity_profile_home_addr_txt);
		txtHomeAddress.setOnFocusChangeListener(this);
		oldHomeAddr=homeAddr = dataService.getUserInfo(EdoConstants.USERINFO_HOMEADDR);

		txtWorkAddress = (EdoEditView2) findViewById(R.id.activity_profile_work_addr_txt);
		txtWorkAddress.setOnFocusChangeListener(this);
		oldWorkAddr = workAddr=dataService.getUserInfo(EdoConstants.USERINFO_WORKADDR);

		// For temporary accounts the sign-out button is relabelled to delete the account and the
		// separate delete button is hidden, so only one path to deletion shows.
		if (UserManager.getInstance().isTemporaryAccount()) {
			Button btnDelete = (Button) findViewById(R.id.activity_profile_sign_out_btn);
			btnDelete.setText("Delete My Account");
			btnDelete.setOnClickListener(this);
			findViewById(R.id.activity_profile_delete_my_account_btn).setVisibility(View.GONE);
		} else {
			findViewById(R.id.activity_profile_sign_out_btn).setOnClickListener(this);
			findViewById(R.id.activity_profile_delete_my_account_btn).setOnClickListener(this);
		}


		bindData();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		// Gaining focus records the field and puts the cursor at the end of its text; losing it
		// commits the text through lostFocus.
		if (hasFocus) {
			currentFocused = (EdoEditView2) v;
			currentFocused.setSelection(currentFocused.getText().length());
			commonTitle.setRightText("Save");
			commonTitle.setLeftText("Cancel");
		} else {

			lostFocus();

		}
	}

	/**
	 * Writes only fields that differ from their old value, by type 1 to 6. Every old value must be
	 * non-null, since equals is called on it. Addresses are written as the map from the last
	 * accepted lookup, not the display text, or null when the field was emptied. Returns whether
	 * anything was written.
	 */
	private boolean saveProfile(){
		boolean hasChanged = false;
		if (!oldFirstName.equals(firstName)) {
			hasChanged = true;
			dataService.setUserInfo(EdoConstants.USERINFO_FIRSTNAME, firstName);
		}

		if (!oldLastName.equals(lastName)) {
			hasChanged = true;
			dataService.setUserInfo(EdoConstants.USERINFO_LASTNAME, lastName);
		}

		if (!oldPhoneName.equals(phoneNumber)) {
			hasChanged = true;
			dataService.setUserInfo(EdoConstants.USERINFO_PHONE, phoneNumber);
		}

		if (!oldUserEmail.equals(userEmail)) {
			hasChanged = true;
			dataService.setUserInfo(EdoConstants.USERINFO_EMAIL, userEmail);
		}

		if (!oldHomeAddr.equals(homeAddr)) {
			hasChanged = true;
			dataService.setUserInfo(EdoConstants.USERINFO_HOMEADDR, TextUtils.isEmpty(homeAddr) ? null : mHomeAddressInfo);
		}

		if (!oldWorkAddr.equals(workAddr)) {
			hasChanged = true;
			dataService.setUserInfo(EdoConstants.USERINFO_WORKADDR, TextUtils.isEmpty(workAddr) ? null : mWorkAddressInfo);
		}

		return hasChanged;
	}

	private void bindData(){

		setValue(txtFirstName, firstName);
		setValue(txtLastName, lastName);
		setValue(txtPhone, phoneNumber);
		setValue(txtEmail, userEmail);
		setValue(txtHomeAddress, homeAddr);
		setValue(txtWorkAddress, workAddr);
	}

	/**
	 * Commits the focused field's text into its value field and restores the back-arrow title.
	 * Returns true unless an address lookup was started, in which case the address value stays
	 * unchanged until AddressQueryCallback's dialog is accepted.
	 */
	private boolean lostFocus(){

		boolean ret = true;

		// Nothing is being edited, so there is nothing to commit.
		if(currentFocused==null){
			return ret;
		}

		commonTitle.setRightText("");
		commonTitle.setLeftImg(R.drawable.backarrow, R.string.back);

		int viewId = currentFocused.getId();
		if (viewId == R.id.activity_profile_first_name_txt) {
			String tmpFirstName = this.txtFirstName.getTextFix();
			if (!tmpFirstName.equals(firstName)) {
				firstName = tmpFirstName;
				setValue(txtFirstName, firstName);
			}
		} else if (viewId == R.id.activity_profile_last_name_txt) {

			String tmpLastName = this.txtLastName.getTextFix();
			if (!tmpLastName.equals(lastName)) {
				lastName = tmpLastName;
				setValue(txtLastName, lastName);
			}
		} else if (viewId == R.id.activity_profile_phone_txt) {
			String tmpPhoneNumber = this.txtPhone.getTextFix();
			if (!tmpPhoneNumber.equals(phoneNumber)) {
				phoneNumber = tmpPhoneNumber;
				setValue(txtPhone, phoneNumber);
			}
		} else if (viewId == R.id.activity_profile_email_txt) {
			String tmpEmail = this.txtEmail.getTextFix();
			if (!tmpEmail.equals(userEmail)) {
				// An empty email is accepted as well as one that passes checkEmail; any other text
				// shows an alert and the field is reset to the last accepted email.
				if (EdoUtilities.checkEmail(tmpEmail) || TextUtils.isEmpty(tmpEmail)) {
					this.userEmail = tmpEmail;
					setValue(txtEmail, userEmail);
				} else {
					EdoDialogHelper.alert(this, "Invalid Email",
							"Oops! It seems like you have entered an invalid email. Please check again.",
							android.R.drawable.ic_dialog_info);
					this.txtEmail.setTextFix(this.userEmail);
				}
			}
		} else if (viewId == R.id.activity_profile_home_addr_txt) {
			String editInputString = txtHomeAddress.getTextFix();
			// Clearing an address skips the lookup and stores an empty string, which saveProfile
			// then writes as null.
			if (TextUtils.isEmpty(editInputString)) {
				homeAddr = "";
				setValue(txtHomeAddress, homeAddr);
			} else if (!editInputString.equals(homeAddr)) {
				// Type 5 (home here, 6 for work) is passed to the lookup and comes back as the
				// request code in AddressQueryCallback.
				startAddrQuery(5, editInputString);
				ret = false;
			}
		} else if (viewId == R.id.activity_profile_work_addr_txt) {
			String editInputString = txtWorkAddress.getTextFix();
			if (TextUtils.isEmpty(editInputString)) {
				workAddr = "";
				setValue(txtWorkAddress, workAddr);
			} else if (!editInputString.equals(workAddr)) {
				startAddrQuery(6, editInputString);
				ret = false;
			}
		}

		// currentFocused is nulled only after the branch above has read its text, since every
		// branch needs the view's id and content.
		currentFocused.clearFocus();
		currentFocused = null;

		return ret;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.common_title_left_img) {
			finish();

		} else if (viewId == R.id.activity_profile_sign_out_btn) {
			// Temporary accounts are sent to the delete screen; others must confirm before logging
			// out.
			if (UserManager.getInstance().isTemporaryAccount()) {
				Intent intent = new Intent(ProfileActivity.this, DeleteAccountActivity.class);
				startActivity(intent);
			} else {
				EdoDialogHelper.confirm(this, R.string.are_you_sure_to_logout, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						EdoReporting.logEvent("S_MyProfile_SignOut");
						EdoLog.v(TAG, "logoutUser");
						// The loading dialog stays up until logoutCallback dismisses it.
						progressDialog.show(getSupportFragmentManager(), "loading...");
						dataService.logoutUser(true, logoutCallback);

					}

				}, null);
			}

		} else if (viewId == R.id.activity_profile_delete_my_account_btn){
				Intent intent = new Intent(ProfileActivity.this, DeleteAccountActivity.class);
				startActivity(intent);
		} else if (viewId == R.id.common_title_right_txt) {
			// If the image takes focus, the edited field loses it, and onFocusChange runs
			// lostFocus to commit its text before saveProfile compares values.
			findViewById(R.id.activity_profile_profile_img).requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			saveProfile();

			// Moving the snapshots forward makes the next Save diff from here and makes Cancel
			// return to these values. An address still waiting on its lookup keeps its older value
			// at this point.
			oldFirstName = firstName;
			oldLastName = lastName;
			oldPhoneName = phoneNumber;
			oldUserEmail = userEmail;
			oldHomeAddr =homeAddr;
			oldWorkAddr = workAddr;

		} else if (viewId == R.id.common_title_left_txt) {

			if (currentFocused != null) {
				// Emptying the text before clearFocus means the lostFocus run that clearFocus
				// triggers takes the empty-value path, so it starts no address lookup and shows no
				// email alert; whatever it stores is then overwritten from the snapshot below.
				currentFocused.setText("");
				currentFocused.clearFocus();
				currentFocused = null;
				commonTitle.setRightText("");
				commonTitle.setLeftImg(R.drawable.backarrow, R.string.back);

				// Every field, not only the edited one, goes back to its snapshot, so edits
				// committed since the last Save are dropped too.
				firstName = oldFirstName;
				lastName = oldLastName;
				phoneNumber = oldPhoneName;
				userEmail = oldUserEmail;
				homeAddr = oldHomeAddr;
				workAddr = oldWorkAddr;

				bindData();

			}

			// Hiding the keyboard happens whether or not a field was being edited.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		}
	}

	/**
	 * Shows a value in a field, enabled, and picks the field's left icon: one set of drawables for
	 * an empty value and another for a filled one. The name fields match no branch and keep their
	 * icon.
	 */
	void setValue(EdoEditView2 view, String value) {
		int viewId = view.getId();

		view.setEnableFix(true);
		view.setTextFix(value);
		if (TextUtils.isEmpty(value)) {
			if (viewId == R.id.activity_profile_phone_txt) {
				view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edo_phone_button, 0, 0, 0);
			} else if (viewId == R.id.activity_profile_email_txt) {
				view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edo_email_button, 0, 0, 0);
			} else if (viewId == R.id.activity_profile_home_addr_txt) {
				view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edo_home_button, 0, 0, 0);
			} else if (viewId == R.id.activity_profile_work_addr_txt) {
				view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edo_work_button, 0, 0, 0);
			}

		} else {
			if (viewId == R.id.activity_profile_phone_txt) {
				view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_small_down, 0, 0, 0);
			} else if (viewId == R.id.activity_profile_email_txt) {
				view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email_small_down, 0, 0, 0);
			} else if (viewId == R.id.activity_profile_home_addr_txt) {
				view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.home_small_down, 0, 0, 0);
			} else if (viewId == R.id.activity_profile_work_addr_txt) {
				view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.work_small_down, 0, 0, 0);
			}
		}
	}

	/**
	 * Starts an address lookup for type 5 (home) or 6 (work) with the loading dialog showing; its
	 * result arrives in AddressQueryCallback.
	 */
	private void startAddrQuery(int type , String addr) {
		EdoOpHelperCallback cb =  new AddressQueryCallback();
		EdoGoogleApiHelper googleQuery = new EdoGoogleApiHelper(type, cb);
		isCancelled = false;
		progressDialog.show(getSupportFragmentManager(), "loading");
		googleQuery.execute(addr);
	}

	private IEdoDataCallback logoutCallback = new IEdoDataCallback() {

		@Override
		public void callback(int error, Object data) {
			progressDialog.dismiss();
			// The backup preference decides where the user lands once logged out; both targets
			// clear the activities above them.
			String loginType = EdoUtilities.getAcctBackupPref("loginType");
			// A known login type goes back to the login screen, otherwise to the first-time screen
			if (loginType!=null && !"0".equals(loginType)) {

				Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("loginType", loginType);
				startActivity(intent);

			} else {
				Intent intent = new Intent(ProfileActivity.this, FirstTimeStaticActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();

		}

	};

	/**
	 * Handles an address lookup's result, with request 5 for home and 6 for work. Result 0 asks
	 * the user to confirm the resolved address, -4 only shows a toast, and any other result shows
	 * an error dialog that can still accept the returned data and then puts the cursor back in the
	 * field.
	 */
	class AddressQueryCallback implements EdoOpHelperCallback {
		@Override
		public void callback(final int request, final int result, String resultOjbject, final HashMap<String, Object> extras) {
			// The loading dialog is dismissed only while the activity is alive, and nothing
			// further runs once it is finishing.
			if (!ProfileActivity.this.isFinishing()) {

				progressDialog.dismiss();
			}

			if (isCancelled || ProfileActivity.this.isFinishing()) {
				return;
			}

			if (result == 0) {
				EdoDialogFragment fragment;
				String msg = "";

				if (request == 5) {
					msg = "Confirm that your home address is " + resultOjbject + "?";
				} else if (request == 6) {
					msg = "Confirm that your work address is " + resultOjbject + "?";
				}

				// Correct the address
				fragment = EdoDialogFragment.confirm(getString(R.string.confirm_address), msg, android.R.drawable.ic_dialog_info,
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Accepting stores the lookup's map and displays its "address" entry; the
						// listeners treat any request other than 5 as the work address.
						if (request == 5) {
							mHomeAddressInfo=extras;
							if (mHomeAddressInfo != null) {
								homeAddr = "" + mHomeAddressInfo.get("address");
								setValue(txtHomeAddress, homeAddr);
							}
						} else {
							mWorkAddressInfo=extras;
							if (mWorkAddressInfo != null) {
								workAddr = "" + mWorkAddressInfo.get("address");
								setValue(txtWorkAddress, workAddr);
							}
						}
                        // With no field being edited, the confirmed address is written at once and
                        // its snapshots move forward, so it needs no separate Save. saveProfile
                        // also writes any other field that differs from its snapshot.
                        if (currentFocused == null) {
                            saveProfile();
                            oldHomeAddr = homeAddr;
                            oldWorkAddr = workAddr;
                        }
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Keep the valid address
						if (request == 5) {
							txtHomeAddress.setTextFix(homeAddr);
						} else {
							txtWorkAddress.setTextFix(workAddr);
						}
					}
				});

				fragment.show(getSupportFragmentManager(), "alert");

			} else if (result == -4) {

				// The lookup could not verify the address: the field keeps its typed text and the
				// address value is left unchanged.
				EdoDialogHelper.toast(R.string.unable_verify_address);

			} else {
				EdoDialogFragment fragment;
				String msg = "";

				if (request == 5) {
					// The invalid_address string is formatted with "home" or "work" to name the
					// field.
					msg = String.format(getString(R.string.invalid_address), "home");
				} else if (request == 6) {
					msg = String.format(getString(R.string.invalid_address), "work");
				}

				// Pop-up message for invalid address and wait for user input a
				// correct address.
				fragment = EdoDialogFragment.confirm("Error", msg, android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The returned map is still stored if present, then the field asks for
						// focus again so the user can correct it.
						if (request == 5) {
							mHomeAddressInfo=extras;
							if (mHomeAddressInfo != null) {
								homeAddr = "" + mHomeAddressInfo.get("address");
								setValue(txtHomeAddress, homeAddr);
							}
							// If the field takes focus here, onFocusChange sets currentFocused
							// before the check below, so no save happens and the address is saved
							// with the next Save or lookup.
							txtHomeAddress.requestFocus();
						} else {
							mWorkAddressInfo=extras;
							if (mWorkAddressInfo != null) {
								workAddr = "" + mWorkAddressInfo.get("address");
								setValue(txtWorkAddress, workAddr);
							}
							txtWorkAddress.requestFocus();
						}

                        if (currentFocused == null) {
                            saveProfile();
                            oldHomeAddr = homeAddr;
                            oldWorkAddr = workAddr;
                        }
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Keep the valid address
						if (request == 5) {
							// Declining puts the field's text back to the last accepted address,
							// dropping the rejected input.
							txtHomeAddress.setTextFix(homeAddr);
						} else {
							txtWorkAddress.setTextFix(workAddr);
						}

					}
				});

				// Each lookup result shows its dialog under the same "alert" tag.
				fragment.show(getSupportFragmentManager(), "alert");

			}
		}
	}
}
