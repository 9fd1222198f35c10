/*
 * Deletes the user's account after asking for feedback and a confirmation. The delete button is
 * wired only once the data service arrives in callback. On click, empty feedback is refused;
 * otherwise a confirm dialog leads to reading the access token, showing progress and logging out.
 * The logout callback then calls deleteMyAccount, whose response handler clears the backup
 * preference and returns to the first-time screen whatever the server answered.
 */
package com.sytevia.ui30;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoProgressDialog2;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

import org.apache.http.entity.StringEntity;

public class DeleteAccountActivity extends BaseActivity implements IEdoDataCallback,View.OnClickListener {
	IEdoDataService dataService;
	Task task;
	String taskId;
	int taskType;
	String url;
	WebView webView;

	public final String TAG = "DeleteAccountActivity";
	/**
	 * Runs deleteMyAccount on any logout result; the result value is only logged.
	 */
	private IEdoDataCallback logoutCallback = new IEdoDataCallback() {

		@Override
		public void callback(int result, Object data) {
			EdoLog.v(TAG, "logoutUser result=" + result + " data=" + result);
			deleteMyAccount();
		}
	};

	/**
	 * Read at confirmation time and sent by deleteMyAccount under the userName key.
	 */
	private String edoAccessToken;
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_account);
		EdoReporting.logEvent("S_DeleteAccount");
		mEdit = (EditText) findViewById(R.id.activity_del_acct_edit_input);
		progressDialog = new EdoProgressDialog2(this);
		EdoApplication.getDataService(this);
	}

	private EditText mEdit;

	@Override
	public void callback(int result, Object data) {
		dataService = (IEdoDataService) data;
		// Attaching the listener here keeps the button inert until dataService is set, which
		// logoutUser needs.
		findViewById(R.id.activity_delete_account_btn).setOnClickListener(this);
	}

	/**
	 * Shared handler for the delete request. It does not branch on the status code, so success and
	 * failure alike clear the backup preference and leave for FirstTimeStaticActivity.
	 */
	EdoAjaxCallback deactivateAcctCallback = new EdoAjaxCallback() {
		@Override
		public void callback(String url, String object, AjaxStatus status) {
			progressDialog.dismiss();
			int statusCode = status.getCode();
			String message = status.getMessage();
			EdoLog.d(TAG, statusCode + " " + message + " " + object);
			EdoUtilities.delAcctBackupPref(null);
			
			Intent intent = new Intent(DeleteAccountActivity.this, FirstTimeStaticActivity.class);
			// CLEAR_TOP closes any activities above an existing FirstTimeStaticActivity in the
			// task, and finish closes this one as well.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.activity_delete_account_btn) {
			// Feedback is trimmed, so a field holding only spaces counts as empty and gets the
			// Required error.
			String feedback = mEdit.getText().toString().trim();
			if (TextUtils.isEmpty(feedback)) {
				mEdit.setError("Required");
			} else {
				EdoDialogFragment fragment = EdoDialogFragment.confirm(
						"Are you sure to delete your account?",
						null,
						android.R.drawable.ic_dialog_info,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The token is captured before logoutUser and kept in a field,
								// because deleteMyAccount runs later from the logout callback.
								edoAccessToken = UserManager.getInstance().getEdoAccessToken();
								progressDialog.show();
								logoutUser();
							}
						}, null);
				fragment.setCancelable(true);
				fragment.show(getSupportFragmentManager(), "alert");
			}
		}
	}

	private void logoutUser() {
			EdoLog.v(TAG, "logoutUser");
			dataService.logoutUser(false, logoutCallback);
	}

	private void deactivateMyAccount() {
		String url = EdoEnvironment.getServerUrl()
				+ "/persistence/deletemydata/deactivateMyAccount";
		Log.i(TAG, "deactivate url:" + url);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userName", edoAccessToken);
		String feedback = mEdit.getText().toString().trim();
		params.put("feedback", feedback);
		StringEntity reqEntity;
		String reqData;
		try {
			reqData = EdoUtilities.objToJsonString(params);
			reqEntity = new StringEntity(reqData, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		HashMap<String, Object> ajaxParams = new HashMap<String, Object>();
		ajaxParams.put("%entity", reqEntity);
		deactivateAcctCallback.url(url).type(String.class).uiCallback(true)
				.params(ajaxParams);
		deactivateAcctCallback.memCache(false).fileCache(false).expire(1000);
		deactivateAcctCallback.async(AQUtility.getContext());
	}

	/**
	 * Builds a JSON body with userName set to the stored access token and the trimmed feedback,
	 * then sends it through deactivateAcctCallback; if the body cannot be encoded, it returns
	 * without sending.
	 */
	public void deleteMyAccount() {
		String url = EdoEnvironment.getServerUrl()
				+ "/persistence/deletemydata/deleteMyAccount";
		EdoLog.w(TAG, "deleteMyAccount: " + url);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userName", edoAccessToken);
		String feedback = mEdit.getText().toString().trim();
		params.put("feedback", feedback);
		StringEntity reqEntity;
		String reqData;
		try {
			reqData = EdoUtilities.objToJsonString(params);
			reqEntity = new StringEntity(reqData, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		HashMap<String, Object> ajaxParams = new HashMap<String, Object>();
		ajaxParams.put("%entity", reqEntity);
		// method 2 is an HTTP DELETE request
		deactivateAcctCallback.url(url).type(String.class).uiCallback(true)
				.params(ajaxParams).method(2);
		deactivateAcctCallback.async(this);
	}
}
