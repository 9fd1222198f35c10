/*
 * Shows a dialog where the user picks either the device-local option or one of the accounts known
 * to AccountManager, and reports the choice through an IEdoDataCallback set with setCallback.
 * onCreate reads the title and the default account name and type from the saved state, or from the
 * arguments on first creation. It then builds accountsList with the localized local label at index
 * 0 and account names after it, so list position p maps to accounts[p - 1]. onClick turns the
 * tapped position back into a result: null for local, an Account otherwise, or -2 for cancel.
 */
package com.sytevia.customcontrols;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sytevia.R;
import com.sytevia.services.IEdoDataCallback;

public class EdoContactAccountListFragment extends DialogFragment implements
		OnClickListener {
	static final String TAG = EdoContactAccountListFragment.class.getSimpleName();
	AccountAdapter adapter;
	IEdoDataCallback callback;
	String title;
	Account[] accounts;
	String defaultAccountName;
	String defaultAccountType;
	String[] accountsList;
	int selectedPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = null;
		if (savedInstanceState != null)
			bundle = savedInstanceState;
		else
			bundle = getArguments();
		if (bundle != null) {
			title = bundle.getString("title");
			defaultAccountName = bundle
					.getString("accountName");
			defaultAccountType = bundle
					.getString("accountType");
		}
		adapter = new AccountAdapter();
		Context ctx = getActivity();
		AccountManager accountManager = AccountManager.get(ctx);
		accounts = accountManager.getAccounts();
		// One extra slot holds the local entry. With two device accounts the array has three
		// entries: local, accounts[0].name and accounts[1].name.
		accountsList = new String[accounts.length + 1];
		String accountName = ctx.getString(R.string.local);
		accountsList[0] = accountName;
		// A missing default, or one equal to the local label ignoring case, selects row 0.
		// selectedPosition also stays at its initial 0 when no account below matches.
		if (TextUtils.isEmpty(defaultAccountName) || accountName.equalsIgnoreCase(defaultAccountName))
			selectedPosition = 0;
		for (int i = 0; i < accounts.length; i++) {
			accountsList[i + 1] = accounts[i].name;
			// Both name and type must match, because one name can appear under several account
			// types. The loop stops at the first match, so a match on accounts[1] selects row 2.
			if (!TextUtils.isEmpty(accounts[i].name) && accounts[i].name.equals(defaultAccountName)
					&& !TextUtils.isEmpty(accounts[i].type) && accounts[i].type.equals(defaultAccountType)) {
				selectedPosition = i + 1;
				break;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the same keys onCreate reads, so a recreated dialog keeps its title and
		// preselection. The callback itself is not saved and must be set again.
		outState.putString("title", title);
		outState.putString("accountName", defaultAccountName);
		outState.putString("accountType", defaultAccountType);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_info)
				.setNegativeButton(android.R.string.cancel, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null)
							callback.callback(-2,
									null);
					}
				}).setAdapter(adapter, this);
		if (TextUtils.isEmpty(title))
			builder.setTitle(R.string.select_account);
		else
			builder.setTitle(title);
		Dialog dialog = builder.create();
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (callback != null) {
			// Both the local entry and a real account report code 0, so callers tell them apart by
			// the null payload.
			if (which == 0) {
				//this is local account
				callback.callback(0, null);
			} else if (which > 0){
				Account account = accounts[which - 1];
				callback.callback(0, account);
			} else {
				callback.callback(-2, null);
			}
		}
		dismiss();
	}
	
	class AccountAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return accountsList == null ? 0 : accountsList.length;
		}

		@Override
		public Object getItem(int position) {
			return accountsList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater super_mInflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = super_mInflater.inflate(R.layout.item_calendar_account_single, null);
			}
			RadioButton cb = (RadioButton) convertView.findViewById(R.id.item_calendar_checked);
			TextView name = (TextView) convertView.findViewById(R.id.item_calendar_display_name);
			TextView accountName = (TextView) convertView.findViewById(R.id.item_calendar_account_name);
			String nameValue = "";
			String accountNameValue = "";
			// Row 0 has no Account behind it, so its second line is hidden. Every other row shows
			// the account name with its type underneath.
			if (position == 0) {
				//local
				nameValue = accountsList[position];
				accountNameValue = accountsList[position];
				accountName.setVisibility(View.GONE);
			} else {
				Account account = accounts[position - 1];
				accountName.setVisibility(View.VISIBLE);
				nameValue = account.name;
				accountNameValue = account.type;
			}
			// Every row sets its radio state both ways, so recycled views never keep a stale check
			// mark.
			if (selectedPosition == position)
				cb.setChecked(true);
			else
				cb.setChecked(false);
			
			name.setText(nameValue);
			accountName.setText(accountNameValue);
			return convertView;
		}
		
	}

	public void setCallback(IEdoDataCallback callback) {
		this.callback = callback;
	}
}
