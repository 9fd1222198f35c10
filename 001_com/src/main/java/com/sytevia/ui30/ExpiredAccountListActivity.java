/*
 * Shows a dialog that lists accounts whose connections have expired and sends Reconnect to the
 * right account screen. onCreate asks EdoApplication for the data service with this activity as
 * the callback. When callback receives the service, it reads the invalid-account list and calls
 * bindAccount. bindAccount then shows either the list dialog or a failure alert. The dialog
 * fragment reads that list from the host through the reference saved in onAttach, and each of its
 * exit paths finishes the activity.
 */
package com.sytevia.ui30;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.PermissionManager;
import com.sytevia.account.User;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoUtilities;

import java.util.List;
import java.util.Locale;

public class ExpiredAccountListActivity extends FragmentActivity implements IEdoDataCallback
{
	IEdoDataService dataService;
	List<User.AccountKeyInfo> invalidAccounts;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_layout);
		// The layout's text is hidden, so only the dialog shown later has content.
		findViewById(R.id.dialog_text).setVisibility(View.GONE);
		
		//needs to reload account list
		EdoApplication.getDataService(this);
	}

	static class AccountCheckingViewHolder
    {
        ImageView accountIcon;
        TextView accountName;
        TextView txtStatus;
    }
	
	/**
	 * Feeds the dialog's row list. getItem and getItemId return fixed values, so only getCount and
	 * getView carry data.
	 */
	static class AccountCheckingAdapter extends BaseAdapter
    {
		List<User.AccountKeyInfo> invalidAccounts;
		FragmentActivity activity;
		public AccountCheckingAdapter(FragmentActivity activity, List<User.AccountKeyInfo> keys)
	    {
	        this.activity = activity;
	        this.invalidAccounts = keys;
	    }
		
		@Override
		public int getCount() {
			// A null list gives zero rows.
			return invalidAccounts==null?0:invalidAccounts.size();
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			// Rows are inflated only when no recycled view comes in. The holder is stored as the
			// tag, and the lookups below reuse it.
			if (convertView == null) {
            
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            convertView =  inflater.inflate(R.layout.item_expired_account, null);
            
            // With exactly one expired account, the single row gets 15dp padding above and below.
            // This is applied only when the row is inflated.
            if(invalidAccounts.size()==1)
    		{
    			int padding = AQUtility.dip2pixel(activity, 15);
    			convertView.setPadding(0, padding, 0, padding);
    		}
            AccountCheckingViewHolder holder=new AccountCheckingViewHolder();
            holder.accountIcon = (ImageView)convertView.findViewById(R.id.item_account_checking_type_icon);
            holder.accountName = (TextView)convertView.findViewById(R.id.item_account_checking_name);
            holder.txtStatus = (TextView)convertView.findViewById(R.id.item_account_status);
            convertView.setTag(holder);
        }
		
		
		User.AccountKeyInfo aKey = invalidAccounts.get(index);
		AccountCheckingViewHolder holder=(AccountCheckingViewHolder)convertView.getTag();
		holder.accountName.setText(aKey.displayName);
		
		holder.txtStatus.setText(R.string.expired);
		String providerName = PermissionManager.getProviderName(aKey.type);
		// The icon name is the provider name in lower case plus "_connection_expired". For
		// example, "Facebook" gives "facebook_connection_expired", which is then resolved to a
		// drawable id.
		String drawableIconName = providerName.toLowerCase(Locale.US) + "_connection_expired";
		int resourceId = EdoUtilities.getResId(drawableIconName, activity, R.drawable.class);
		holder.accountIcon.setImageResource(resourceId);
		
		return convertView;
		}
		
	}

	@Override
	public void callback(int event, Object extras) {

		// The event code is ignored. extras must be the data service, or the cast fails.
		dataService = (IEdoDataService)extras;
		invalidAccounts = dataService.getInvalidAccount();
		bindAccount();
	}
	
	public static class MyDialogFragment extends DialogFragment
	{
		ExpiredAccountListActivity activity;
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// The cast requires this fragment to be hosted by ExpiredAccountListActivity. The
			// reference is what onCreateDialog and the button handlers use.
			this.activity = (ExpiredAccountListActivity)activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			activity.finish();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.reconnect_account);
			builder.setAdapter(new AccountCheckingAdapter(activity, activity.invalidAccounts), null);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					activity.finish();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			});
			builder.setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens AccountInfoActivity with the shared type as "account_id" only when
					// every account has the same type. For example, types [2, 2] open
					// AccountInfoActivity with 2, while [2, 21] hit a mismatch and open
					// LinkedAccountsActivity. This needs a non-empty list, which bindAccount
					// guarantees before showing the dialog.
					int accountId = activity.invalidAccounts.get(0).type;
					if(activity.invalidAccounts.size()>1)
					{
						for(int i=1; i < activity.invalidAccounts.size(); i++)
						{
							int newId = activity.invalidAccounts.get(i).type;
							if(accountId!=newId)
							{
								Intent intent = new Intent(activity, LinkedAccountsActivity.class);
								startActivity(intent);
								activity.finish();
								return;
							}
						}
					}
					
					Intent intent = new Intent(activity, AccountInfoActivity.class);
					intent.putExtra("account_id", accountId);
					startActivity(intent);
					activity.finish();
				}
			});
			Dialog dialog = builder.create();
			return dialog;
		}
	}
	
	void bindAccount()
	{
		if(invalidAccounts!=null && invalidAccounts.size() > 0)
		{
			FragmentManager fm = getSupportFragmentManager();
			// An earlier dialog with the same tag is dismissed first, so repeated callbacks leave
			// only one dialog showing.
			MyDialogFragment prev =  (MyDialogFragment) fm.findFragmentByTag("expired_accounts");
			if (prev != null) {
		    	prev.dismiss();
		    } 
			MyDialogFragment dialog = new MyDialogFragment();
			dialog.show(fm, "expired_accounts");
		}
		else
		{
			// A null or empty list shows a failure alert instead, and its button finishes the
			// activity.
			EdoDialogFragment dialog = EdoDialogFragment.alert2(getString(R.string.fail), null, android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which) 
				{
					finish();
				}
			});
			dialog.show(getSupportFragmentManager(), "alert");
		}
	}
}
