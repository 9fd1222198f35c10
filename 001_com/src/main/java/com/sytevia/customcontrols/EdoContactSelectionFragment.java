/*
 * Asks which account should receive contact data, writes that data on a background thread, and
 * reports the outcome to a Handler. getInstance stores the existing raw contacts (cvs), the data
 * to write (params) and the Handler. onCreate builds one entry for the local option plus one per
 * AccountManager account, and ids holds, for each entry, the raw contact _ID to merge into, or 0.
 * A tap runs asyncTask with the position, which merges into ids[which] when it is positive and
 * adds without merging otherwise. Results arrive as message 6 with arg1 set to 0 for success or -1
 * for failure, and cancel sends message 2 with arg1 -2.
 */
package com.sytevia.customcontrols;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.sytevia.R;
import com.sytevia.contact.EdoContactAddHelper;
import com.sytevia.utils.EdoReporting;

import java.util.HashMap;
import java.util.List;

public class EdoContactSelectionFragment extends DialogFragment {
	static final String TAG = EdoContactSelectionFragment.class.getSimpleName();
	Handler handler;
	Account[] accounts;
	String[] accountsList;
	long[] ids;
	List<ContentValues> cvs;
	HashMap<String, Object> params;
	
	AsyncTask<Integer, Void, Void> asyncTask = new AsyncTask<Integer, Void, Void>() {

		@Override
		protected Void doInBackground(Integer... args) {
			// which indexes both accountsList and ids. Position 0 is the local entry and maps to a
			// null Account, while which = 2 uses accounts[1].
			int which = args[0];
			int result = 0;
			try {
				Account account = null;
				if (which > 0)
					account = accounts[which - 1];
				if (ids[which] > 0) {
					//merge with contact
					result = EdoContactAddHelper.addDataToContactWithMerge(ids[which], params);
				} else {
					//add to the account without merging
					result = EdoContactAddHelper.addDataToContactWithoutMerge(params, account);
				}
			} catch (Exception ex) {
				// An exception leaves result at 0, so it is reported as failure (arg1 -1), the
				// same as a helper call that returns 0.
				ex.printStackTrace();
				EdoReporting.logError(TAG, ex.getMessage());
			}
			if (handler != null)
				handler.sendMessage(Message.obtain(null, 6, result == 0 ? -1 : 0, 0));
			return null;
		}
	
	};
	
	public static final EdoContactSelectionFragment getInstance(List<ContentValues> cvs, HashMap<String, Object> params, Handler handler) {
		EdoContactSelectionFragment f = new EdoContactSelectionFragment();
		f.setCancelable(false);
		f.handler = handler;
		f.params = params;
		f.cvs = cvs;
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			//the contact data is not kept across recreation, so close the dialog
			dismiss();
		} else {
			try {
				Context ctx = getActivity();
				AccountManager accountManager = AccountManager.get(ctx);
				accounts = accountManager.getAccounts();
				accountsList = new String[accounts.length + 1];
				// ids runs parallel to accountsList: index 0 is local and index i + 1 is
				// accounts[i]. A value of 0 means there is no raw contact to merge with.
				ids = new long[accounts.length + 1];
				accountsList[0] = ctx.getString(R.string.local);
				for (int i = 0; i < accounts.length; i++) {
					String accountName = accounts[i].name;
					String accountType = accounts[i].type;
					if (cvs != null && cvs.size() > 0) {
						for (int j = 0; j < cvs.size(); j++) {
							ContentValues cv = cvs.get(j);
							long id = cv.getAsLong(BaseColumns._ID);
							String type = cv.getAsString(RawContacts.ACCOUNT_TYPE);
							String name = cv.getAsString(RawContacts.ACCOUNT_NAME);
							// An account whose name and type equal those of a raw contact gets the
							// (Merge) label and that contact's _ID, and the scan for this account
							// stops there.
							if (accountName != null && accountName.equals(name)
									&& accountType != null && accountType.equals(type)) {
								//this account already holds the contact, so recommend merging with it
								accountsList[i + 1] = accountName + "(Merge)";
								ids[i + 1] = id;
								break;
							} else if (type != null && type.startsWith("vnd.sec.contact")) {
								//this is local account, so recommend merge with the contact
								accountsList[0] = ctx.getString(R.string.local) + "(Merge)";
								// The local match is found by the raw contact's account type
								// prefix. Because this check sits inside the account loop, it runs
								// only when at least one account exists, and a later matching row
								// overwrites ids[0].
								ids[0] = id;
								continue;
							}
						}
					}
					// An account with no matching raw contact gets its plain name and id 0, so
					// choosing it adds the data without merging.
					if (TextUtils.isEmpty(accountsList[i + 1])) {
						accountsList[i + 1] = accountName;
						ids[i + 1] = 0;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}			
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLongArray("ids", ids);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;
		// accountsList stays null when account loading threw, or when the fragment was recreated
		// and dismissed in onCreate.
		if (accountsList == null || accountsList.length == 0) {
			//theoretically, don't allow this happen
			Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("No contact found");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton(android.R.string.ok, null);
			dialog = builder.create();
		} else {
			dialog = new AlertDialog.Builder(getActivity())
		    		.setTitle(R.string.select_account)
		    		.setIcon(android.R.drawable.ic_dialog_info)
		    		.setNegativeButton(android.R.string.cancel, new OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    				if (handler != null)
		    					handler.sendMessage(Message.obtain(null, 2, -2, 0));
		    			}
		    		})
		    		.setSingleChoiceItems(accountsList, -1, new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    				asyncTask.execute(which);
		    				dismiss();
		    			}
		    		})
		    		.create();
		}
		return dialog;
	}

}
