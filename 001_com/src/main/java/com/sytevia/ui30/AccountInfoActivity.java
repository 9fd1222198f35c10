/*
 * Shows one account provider's details and lets the user connect, disconnect, reconnect, delete or
 * buy an add-on for its accounts. The data service arrives asynchronously. Once it does, the
 * screen reads the provider from the intent extras and fills a title, an icon, a list of benefit
 * lines and a footer with a tappable privacy link. It then sets up either connect/delete buttons
 * or a list of connected accounts from the service's connection data. Button and row taps go
 * through one onClick to PermissionManager, the data service or an in-app purchase. A data-change
 * listener registered on the service refreshes the buttons or opens a follow-up screen. The
 * purchase helper lives from startPurchase until the purchase callback or onDestroy disposes it.
 */
package com.sytevia.ui30;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.PermissionManager;
import com.sytevia.account.UserManager;
import com.sytevia.billing.util.EdoPurchaseHelper;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.customcontrols.EdoPremiumCongratulationsFragment;
import com.sytevia.customcontrols.EdoProgressDialog2;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataChanged;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements View.OnClickListener so buttons and account rows share one dispatcher, and
 * IEdoDataCallback so it receives the data service from EdoApplication.getDataService.
 */
public class AccountInfoActivity extends BaseActivity implements View.OnClickListener, IEdoDataCallback {
	public static final String ACCOUNT_ID = "account_id";
	public static final String ACCOUNT_TYPE = "account_type";
	public static final String REDEEM = "redeem";
	
	/**
	 * Both maps are keyed by provider name and filled by initTips in onCreate. That happens before
	 * bindData reads them, which only runs once the service callback arrives.
	 */
	Map<String, String> FOOTERMAP;
	Map<String, String[]> TIPMAP;
	String accountType;
	/**
	 * Kept in step with accountType: whichever of the two intent extras is supplied, bindData
	 * derives the other through PermissionManager.
	 */
	int accountTypeId;
	/**
	 * Only set for providers that allow a single connection, from getConnectionState on each
	 * updateConnectionState.
	 */
	int accountState;
	boolean redeem;
	IEdoDataService dataService;
	/**
	 * Maps each account id to a per-account map read for keys such as "accountDisplayName",
	 * "state", "account" and "flashBack". It is replaced on every bindConnectedAccounts, so later
	 * dialog handlers see the list as of the last refresh.
	 */
	HashMap<String, Object> accountList;
	boolean isMultiConnAccount;
	/**
	 * When this "from" extra equals "cantactscatchup", one kind of data-change event opens
	 * ContactsCatchupWebActivity instead of refreshing this screen.
	 */
	String from;
	EdoProgressDialog2 progressDialog;
	
	/**
	 * Every footer text contains the exact phrase "Privacy Policy", which bindData searches for to
	 * place the link. A footer without it would give indexOf -1 and a negative span start.
	 */
	final String FACEBOOK_TIP = "Don't worry, we'll never post without your permission.\nCheck our Privacy Policy.";
	final String EXCHANGE_TIP = "Supports Exchange 2007 & above. EWS access required.\n\nYour data is yours and it is securely protected.\nCheck our Privacy Policy.";
	final String OTHER_TIP = "Your data is yours and it is securely protected.\nCheck our Privacy Policy.";
	
	/**
	 * Each array entry becomes one row in the benefit list. This array is also the fallback list
	 * when the provider has no TIPMAP entry.
	 */
	final String[] TIPS_FACEBOOK = new String[]{
		"Receive reminders in advance so you can scheduled greetings and gifts for your friends' birthdays",
		"See friend's trending posts in your feed",
		"Get noteworthy news posted by friends",
		"See the day's top photos",
		"RSVP to event invitations"
	};
	
	final String[] TIPS_TWITTER = new String[]{
		"Send birthday greetings",
		"Automatically sync my profile photo from Facebook"
	};
	
	final String[] TIPS_LINKEDIN = new String[]{
		"Job change alerts",
		"Invite people you interact with to connect",
	};
	
	final String[] TIPS_GMAIL = new String[]{
		"Access your boarding pass and receive flight status alerts",
		"Track packages automatically",
		"See your reservations for hotels, car rentals, and restaurants",
		"Access tickets for events",
		"RSVP to Evites and calendar events",
		"Get reminders when bills are due",
		"Set up meetings and file receipts",
		"Take various actions on other important emails",
	};
	
	final String[] TIPS_YAHOO = new String[]{
			"Access your boarding pass and receive flight status alerts",
			"Track packages automatically",
			"Access tickets for events",
			"RSVP to Evites and calendar events",
			"Get reminders when bills are due",
			"Set up meetings and file receipts",
			"Take various actions on other important emails"
		};

    final String[] TIPS_EXCHANGE = new String[]{
            "Access your boarding pass and receive flight status alerts",
            "Track packages automatically",
            "See your reservations for hotels, car rentals, and restaurants",
            "Access tickets for events",
            "RSVP to Evites and calendar events",
            "Get reminders when bills are due",
            "Set up meetings and file receipts",
            "Take various actions on other important emails"
    };

    final String[] TIPS_IMAP = new String[]{
			"Access your boarding pass and receive flight status alerts",
			"Track packages automatically",
			"See your reservations for hotels, car rentals, and restaurants",
			"Access tickets for events",
			"RSVP to Evites and calendar events",
			"Get reminders when bills are due",
			"Set up meetings and file receipts",
			"Take various actions on other important emails",
			"Connect to Hotmail, AOL and other email addresses"
		};
	
	final String[] TIPS_DROPBOX = new String[]{
			"Auto backup of emails and attachments"
	};
	
	final String[] TIPS_EVERNOTE = new String[]{
			"Auto backup of emails and attachments, and receipts",
			"Autosave contacts to EvernoteHello"
		};
	
	final String[] TIPS_BOX = new String[]{
			"Auto backup of emails and attachments"
		};

	final String[] TIPS_SALESFORCE = new String[]{
			"Save recent contacts from email conversations"
		};
	
	final String[] TIPS_INSTAGRAM = new String[]{
			"See Instagram's trending posts in your feed",
			"View the day's top photos from those you follow",
			"Check out tagged photos of you",
		};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initTips must run before the service callback calls bindData, since bindData reads
		// TIPMAP and FOOTERMAP without null checks.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_info);
		
		initTips();
		
		progressDialog = new EdoProgressDialog2(this);
		// The progress dialog is created once here and shown by startPurchase; the purchase
		// callback dismisses it.
		progressDialog.setCancelable(true);
		// the data service is delivered asynchronously through callback()
		EdoApplication.getDataService(this);
	}
	
	@Override
	public void callback(int result, Object data) {
		// The result code is ignored; the data object is cast straight to IEdoDataService. The
		// listener is registered first, then the views are bound, because binding needs
		// dataService for connection state.
		dataService=(IEdoDataService)data;
		dataService.listen(dataChangedCallback, 0);
		bindData();
		
	}
	
	@Override
	protected void onDestroy() {
		EdoLog.i(TAG, "onDestroy");
		// endPurchase disposes any pending billing helper. The listener is removed with the same
		// callback and argument given to listen. The null check covers a destroy that comes before
		// the service arrived.
		super.onDestroy();
		endPurchase();
		if (dataService != null)  {
			dataService.disconnect(dataChangedCallback, 0);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		EdoLog.d(TAG, "onActivityResult("+requestCode + "," + resultCode + "," + data);

	    // Billing flow results go to the purchase helper first; only results it reports as not
	    // handled reach the superclass.
	    if (purchaseHelper != null && purchaseHelper.onActivityResult(requestCode, resultCode, data)) {
	    	EdoLog.d(TAG, "onActivityResult handled by purchaseHelper.");
	    }else {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	/**
	 * Builds the static part of the screen once from the extras, then delegates the
	 * connection-dependent part to updateConnectionState. ACCOUNT_TYPE wins if both extras are
	 * present. With no extras, or neither key, it returns early and leaves the views empty with no
	 * click listeners.
	 */
	private void bindData() {
		CommonTitle common_title = (CommonTitle)findViewById(R.id.activity_account_info_common_title);
		
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if(b.containsKey(ACCOUNT_TYPE))
			{
				accountType = b.getString(ACCOUNT_TYPE);
				accountTypeId = PermissionManager.getProviderType(accountType);
			} else if(b.containsKey(ACCOUNT_ID)){
				accountTypeId = b.getInt(ACCOUNT_ID);
				accountType = PermissionManager.getProviderName(accountTypeId);
			} else {
				return;
			}
			
			// A missing "from" extra leaves from null, which only disables the follow-up-screen
			// path in dataChangedCallback.
			from = b.getString("from");
			redeem = b.getBoolean(REDEEM);
			
			isMultiConnAccount = PermissionManager.isMultiConnectionAccount(accountType);

			// The raw provider name is the title, except that two provider keys are swapped for
			// longer display titles.
			String title = accountType;
			if ("Google".equals(title))
				title = "Gmail";
			else if ("Yahoo".equals(title))
				title = "Yahoo! Mail";
			
			common_title.setTitle(title);
			
			String[] tips;
			// An unknown provider still gets a filled list: the fallback tips are shown and the
			// mismatch is logged.
			if (TIPMAP.containsKey(accountType)) {
				tips = TIPMAP.get(accountType);
			}else {
				tips = TIPS_FACEBOOK;
				EdoLog.e(TAG, "Unknow account type" + accountType);
			}
			
			ImageView img_title_icon = (ImageView)findViewById(R.id.template_what_can_i_do_with_this_title_img);
			// The icon name is the lowercased provider plus a suffix; for example "IMAP" becomes
			// "imap_connection". Locale.US keeps the lowercasing independent of the device
			// language.
			String drawableResource = accountType.toLowerCase(Locale.US) + "_connection";
			img_title_icon.setImageResource(EdoUtilities.getResId(drawableResource, this, R.drawable.class));
			
			
			ViewGroup container = (ViewGroup)findViewById(R.id.template_what_can_i_do_with_this_container);
			// Rows are appended without clearing the container, and each is inflated with no
			// parent.
			for (String tipString : tips) {
				View viewItem = getLayoutInflater().inflate(R.layout.item_tip, null);
				
				TextView txt_tip  = (TextView)viewItem.findViewById(R.id.item_tip_txt);
				txt_tip.setText(tipString);
				
				container.addView(viewItem);
			}
			
			String footerString = null;
			// Only providers with their own footer use it; all others share OTHER_TIP.
			if (FOOTERMAP.containsKey(accountType)) 
				footerString = FOOTERMAP.get(accountType);
			else
				footerString = OTHER_TIP;
			
			SpannableString spanableInfo = new SpannableString(footerString);
			// Worked example for OTHER_TIP: the first sentence and newline take 49 characters,
			// "Check our " brings the index to 59, and the span ends at 59 + 14 = 73, just before
			// the final period.
			int indexPrivacyPolicy = footerString.indexOf("Privacy Policy");
			int end = indexPrivacyPolicy + "Privacy Policy".length();
			
			// A clickable span and a bold span cover the same range, so the link text is both
			// styled and tappable.
			spanableInfo.setSpan(new PrivacyPolicyClickable(), indexPrivacyPolicy, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanableInfo.setSpan(new StyleSpan(Typeface.BOLD), indexPrivacyPolicy, end, 
											Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			TextView txtFooterTip = (TextView)findViewById(R.id.activity_account_info_footer_txt);
			txtFooterTip.setText(spanableInfo);
			// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
			txtFooterTip.setMovementMethod(LinkMovementMethod.getInstance());
			
			updateConnectionState();
		}
	}
	
	/**
	 * Called from bindData and again from dataChangedCallback, so every branch sets visibility,
	 * text and background explicitly rather than relying on the previous state.
	 */
	private void updateConnectionState() {
		Button btnConnect = (Button)findViewById(R.id.activity_account_info_connect_btn);
		btnConnect.setOnClickListener(this);
		
		
		ViewGroup connectedAccountsContainer = (ViewGroup)findViewById(R.id.activity_account_info_connected_account_container);
		// Multi-connection providers show the account list, and the same connect button becomes
		// "Add Account". The delete button is not touched on this path.
		if (isMultiConnAccount) {
			
			connectedAccountsContainer.setVisibility(View.VISIBLE);
				btnConnect.setText("Add Account");
			
			ViewGroup layoutConnectedAccounts = (ViewGroup)findViewById(R.id.activity_account_info_connected_account_list);
			bindConnectedAccounts(layoutConnectedAccounts);
			
		}else {
			Button btnDelete = (Button)findViewById(R.id.activity_account_info_delete_btn);
			
			connectedAccountsContainer.setVisibility(View.GONE);
			
			accountState = dataService.getConnectionState(accountTypeId);
			// State 1 shows only the delete button. State 3 shows both buttons with "Reconnect"
			// styling. Any other value shows only the plain "Connect" button.
			if(accountState == 1){
				btnConnect.setVisibility(View.GONE);
				btnDelete.setVisibility(View.VISIBLE);
				btnDelete.setOnClickListener(this);
			}else {
				btnConnect.setVisibility(View.VISIBLE);
				if(accountState == 3){
					btnConnect.setText("Reconnect");
					btnConnect.setBackgroundResource(R.drawable.edo_button_blue_reconnect_round);
					btnDelete.setVisibility(View.VISIBLE);
					btnDelete.setOnClickListener(this);
				}else{
					btnConnect.setText("Connect");
                    btnConnect.setBackgroundResource(R.drawable.edo_button_blue_round);
                    btnDelete.setVisibility(View.GONE);
				}
			}
        }
	}

	/**
	 * Clears the container first so repeated refreshes do not stack rows, then rebuilds rows from
	 * a fresh getConnection call. A null result leaves the list empty.
	 */
	void bindConnectedAccounts(ViewGroup container) {
		container.removeAllViews();
		accountList = dataService.getConnection(accountTypeId);
		if (accountList != null) {
			int accountCount = accountList.keySet().size();
			int index=0;
			for (String accountId : accountList.keySet()) {
				EdoLog.d(TAG, container + " Account: " + accountId);
				Object acct = accountList.get(accountId);
				// Each value must be a HashMap, and "state" must be present and numeric. Otherwise
				// the cast, toString or parseInt throws. parseInt accepts either an Integer or a
				// numeric string, since both go through toString.
				HashMap<String,Object> accountMap = (HashMap<String, Object>) acct;
				Object accountName = accountMap.get("accountDisplayName");
				String status = accountMap.get("state").toString();
				
				int statusInt = Integer.parseInt(status);
				// Accounts whose state is 3 get no row.
				if (statusInt != 3) {
					View item = buildAccountItem(accountName==null?accountId:accountName.toString(), accountId, statusInt);
					container.addView(item);
				}
				
				index++;
				// index counts every entry, including skipped ones, so a divider follows each
				// entry except the last. With three entries, dividers are added after the first
				// and second.
				if (index<accountCount) {
					// add division
                    ViewGroup.LayoutParams paramsDivision = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,AQUtility.dip2pixel(this, 1.0F));
					View division = new View(this);
					division.setLayoutParams(paramsDivision);
					division.setBackgroundColor(getResources().getColor(R.color.edo_gray_division));
					
					container.addView(division);
				}
			}
		}
	}
	
	/**
	 * The inflated row has no view id, so its taps fall to the last branch of onClick. That branch
	 * recovers the account from the MyAccount stored as the row's tag. Status -1 shows the expired
	 * label.
	 */
	View buildAccountItem(String accountName, String accountId, int status) {
		View parent = getLayoutInflater().inflate(R.layout.item_account_connection, null);
		TextView txtView = (TextView)parent.findViewById(R.id.item_account_connection_name);
		View labelExpired = parent.findViewById(R.id.item_account_connection_expired);
		
		String dispName = accountName;
		if (!accountName.equals(accountId)) {
			dispName = accountName;
		}else {
			if("Yahoo".equals(accountType)){
				dispName = accountName;
			}
		}
		
		txtView.setText(dispName);
		if (status == -1) {
			labelExpired.setVisibility(View.VISIBLE);
		}else {
			labelExpired.setVisibility(View.GONE);
		}
		
		parent.setOnClickListener(this);
		
		MyAccount ma = new MyAccount(accountId, dispName, status);
		parent.setTag(ma);
		
		return parent;
	}

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // In multi-connection mode this same button is labelled "Add Account", so connect also
        // adds further accounts.
        if (viewId == R.id.activity_account_info_connect_btn) 
        {
            PermissionManager pm = PermissionManager.getInstance();
            pm.connect(accountType, AccountInfoActivity.this);
        }
        else if (viewId == R.id.activity_account_info_delete_btn) 
        {
            final PermissionManager pm = PermissionManager.getInstance();
            // The provider name is formatted into the confirmation string resource. Only the
            // positive button triggers the disconnect; the negative one has no listener.
            String msg = String.format(
                    getString(R.string.delete_account_confirm), accountType);
            String positiveStr = getString(R.string.disconnect);
            String negativeStr = getString(R.string.stay_connect);
            EdoDialogFragment dlg = EdoDialogFragment.confirm(
                    getString(R.string.app_name), msg, positiveStr, negativeStr,
                    android.R.drawable.ic_dialog_info,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) 
                        {
                            pm.disconnect(accountType,
                                    AccountInfoActivity.this);
                        }
                    }, null);
            dlg.show(getSupportFragmentManager(),
                    "alert");
        }
        else if(viewId == R.id.activity_account_info_footer3_btn)
        {
            boolean isBusiness = true;
            boolean isPremium = false;
            if (!isBusiness && !isPremium) 
            {
                EdoDialogFragment dlg = EdoDialogFragment.alert2("Oops!",
                        "To redeem this promotion, " +
                        " you must have an Evernote Premium or Business account.",
                        android.R.drawable.ic_dialog_info, null);
                dlg.show(getSupportFragmentManager(), "alert");
            } 
            else 
            {
                String msg = String.format(
                        "As an Evernote %s user, you can use SyteVia Premium " +
                        "free for the rest of 2014. Upgrade now!",
                        isBusiness ? "Business" : "Premium");
                EdoDialogFragment dlg = EdoDialogFragment.confirm(
                        "Congrats!",
                        msg, "Upgrade", "Not now",
                        android.R.drawable.ic_dialog_info,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                
                            }
                        }, null);
                
                dlg.show(getSupportFragmentManager(), "alert");
            }
        }
        else 
        {
            // Any other clicked view is treated as an account row; a view without a tag is
            // ignored.
            if (v.getTag() != null){
                MyAccount myAcct = (MyAccount) v.getTag();
                optionsForAccount(myAcct);
            }
		}
	}
	
	/**
	 * Status -1 gets a three-way dialog to reconnect, cancel or delete. Any other status looks up
	 * the current account map. If flashBack has been bought, only a disconnect confirmation is
	 * offered; otherwise an action sheet offers disconnect or the purchase.
	 */
	private void optionsForAccount(final MyAccount myAcct) {
        
		if (myAcct != null){
		    
			if (myAcct.status == -1) 
			{
			    String msg = "Oops! Your " + myAcct.accountName + " connection has expired. " +
			            "Please reconnect again.";
			            
			    EdoDialogFragment dlg = 
			            EdoDialogFragment.confirm(getString(R.string.app_name), msg, 
			                    "Reconnect", getString(android.R.string.cancel), "Delete", 
			            android.R.drawable.ic_dialog_info, 
			            new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) 
                            {
                                //reconnect account
                                PermissionManager pm = PermissionManager.getInstance();
                                // The account map is read from accountList when the button is
                                // tapped, not when the dialog was built, so a refresh in between
                                // supplies the newer map.
                                Object acct = accountList.get(myAcct.accountId);
                                HashMap<String,Object> accountMap = (HashMap<String, Object>)acct;
                                pm.reconnect(accountType, 
                                        AccountInfoActivity.this, accountMap);
                            }
                        }, 
                        null, 
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) 
                            {
                                //Just remove the account
                                dataService.delAccount(accountTypeId, myAcct.accountId, null);
                            }
                        });
			    dlg.show(getSupportFragmentManager(), "confirm");
			}
			else 
			{
			    HashMap<String,Object> currAccount = (HashMap<String, Object>) accountList.get(myAcct.accountId);
			    // Nothing happens if the account has vanished from accountList since its row was
			    // built.
			    if (currAccount != null) 
			    {
		            boolean hasBought = hasBought(currAccount);
		            if (hasBought) 
		            {
	                    String confirmMessage = String.format(getString(R.string.delete_account_confirm), myAcct.accountName);
	                    EdoDialogHelper.confirm(
	                            AccountInfoActivity.this,
	                            R.string.disconnect, 
	                            confirmMessage,
	                            new DialogInterface.OnClickListener() {
	                                @Override 
	                                public void onClick(DialogInterface arg0,
	                                        int arg1) {
	                                    dataService.delAccount(accountTypeId, myAcct.accountId, null);
	                                }
	                            }, 
	                            null);
		            }
		            else
		            {
		                String[] options = new String[]{
		                        getString(R.string.disconnect),
		                        "Catch All Important Contacts"};
		                
		                // Stored in a field so the asynchronous purchase callback can pass it to
		                // markFlashback. It is a one-entry map keyed by the account's "account"
		                // value and is overwritten each time the sheet opens, so the callback
		                // marks the account chosen last.
		                currFlashBackAcct = new HashMap<String, Object>();
		                currFlashBackAcct.put(currAccount.get("account").toString(), 
		                        currAccount);
		                
		                OptionFragment dlg = OptionFragment.actionSheet("Please select an action", 
		                        options, 
        		                new DialogInterface.OnClickListener()
        					    {
        							@Override
        							public void onClick(DialogInterface dialog,
        									int which) 
        							{
        								// which is the position in the options array: 0
        								// disconnects, 1 starts the purchase.
        								if (which == 0 ) 
        								{
        				                    String confirmMessage = String.format(getString(R.string.delete_account_confirm), myAcct.accountName);
        				                    EdoDialogHelper.confirm(
        				                            AccountInfoActivity.this,
        				                            R.string.disconnect, 
        				                            confirmMessage,
        				                            new DialogInterface.OnClickListener() {
        				                                @Override
        				                                public void onClick(DialogInterface arg0,
        				                                        int arg1) {
        				                                    dataService.delAccount(accountTypeId, myAcct.accountId, null);
        				                                }
        				                            }, 
        				                            null);
        				                }
        								else if (which == 1) 
        								{
        								    //check login or not
        								    boolean loginBefore = 
        								            !UserManager.getInstance().isTemporaryAccount();
        								    if (!loginBefore) 
        								    {
        								        EdoDialogFragment alert = 
        				                                EdoDialogFragment.confirm("You must create or log in to an " +
        				                                        "SyteVia account before purchasing \"Catch All Contacts\".", 
        				                                        null, android.R.drawable.ic_dialog_info, 
        				                                        new DialogInterface.OnClickListener() 
        				                                        {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        Intent it = new Intent(AccountInfoActivity.this, 
                                                                                SignupOrLoginActivity.class);
                                                                        it.putExtra("type", 1);
                                                                        startActivity(it);
                                                                    }
        				                                            
        				                                        },
        				                                        null);
        				                                alert.show(getSupportFragmentManager(), "alert");
        								    }
        								    else
        								    {
        								        startPurchase("flashback_01", currFlashBackAcct);
        								    }
        								}
        							}
        		                });
        		                
        		                dlg.show(getSupportFragmentManager(), "actionsheet");
		            }
                }
            }
		}
	}
	
	/**
	 * Keys must match the provider names from the intent or PermissionManager exactly, including
	 * case, or bindData falls back to the default tips and footer.
	 */
	void initTips() {
		TIPMAP = new HashMap<String, String[]>();
		TIPMAP.put("Facebook", TIPS_FACEBOOK);
		TIPMAP.put("Twitter", TIPS_TWITTER);
		TIPMAP.put("LinkedIn", TIPS_LINKEDIN);
		TIPMAP.put("Google", TIPS_GMAIL);
		TIPMAP.put("Yahoo", TIPS_YAHOO);
		TIPMAP.put("Exchange", TIPS_EXCHANGE);
		TIPMAP.put("IMAP", TIPS_IMAP);
		TIPMAP.put("Dropbox", TIPS_DROPBOX);
		TIPMAP.put("Evernote", TIPS_EVERNOTE);
		TIPMAP.put("Box", TIPS_BOX);
		TIPMAP.put("Salesforce", TIPS_SALESFORCE);
		TIPMAP.put("Instagram", TIPS_INSTAGRAM);
		
		FOOTERMAP = new HashMap<String, String>();
		FOOTERMAP.put("Facebook", FACEBOOK_TIP);
		FOOTERMAP.put("Exchange", EXCHANGE_TIP);
	}
	
	/**
	 * A non-static inner class so it can use the activity's getResources and startActivity.
	 */
	class PrivacyPolicyClickable extends ClickableSpan{
		
		
		public PrivacyPolicyClickable() {
			super();
		}
	 
		@Override
		public void updateDrawState(TextPaint ds) {
			// super applies the default link paint first. Then the underline is removed and the
			// colour overridden.
			super.updateDrawState(ds);
	        ds.setUnderlineText(false);
	        ds.setColor(getResources().getColor(R.color.edo_blue));
	    }
		@Override
		public void onClick(View widget) {
			Intent it = new Intent(widget.getContext(), EdoWebActivity.class);
			// The page address is the web app base URL plus "/privacy.php", passed under the "url"
			// extra.
			it.putExtra("url", EdoEnvironment.getWebAppUrl() + "/privacy.php");
			startActivity(it);
		}
		
	}
	
	/**
	 * A plain value holder carried as a row tag so onClick can identify the tapped account and its
	 * status.
	 */
	static class MyAccount{
		public String accountId;
		public String accountName;
		public int status;
		
		public MyAccount(String id, String name, int status) {
			super();
			this.accountId = id;
			this.accountName = name;
			this.status = status;
		}
	}
	
    /**
     * Only dataType 2 is acted on; every other event is just logged.
     */
    IEdoDataChanged dataChangedCallback = new IEdoDataChanged() {
		
		@Override
		public void callback(int dataType, int dataSubType, String itemId,
				Map<String, Object> extraData) {
			EdoLog.i(TAG, "!!!!!data changed:"+dataType);
			
			if (dataType == 2) 
            {
			    // From the catch-up entry point, subtype 1 opens the catch-up screen, passing the
			    // account id when extraData has one. CLEAR_TOP reuses an existing instance in the
			    // back stack. Other subtypes and entry points re-run updateConnectionState.
			    if("cantactscatchup".equals(from) && dataSubType == 1)
                {
                    Intent it = new Intent(AccountInfoActivity.this, 
                            ContactsCatchupWebActivity.class);
                    //pass account id
                    if (extraData != null && extraData.containsKey("account")) {
                        it.putExtra("account", 
                                extraData.get("account").toString());
                    }
                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(it);
                } 
                else 
                {
                    updateConnectionState();
                }
            }
		}
	};
	
	/*
     * In-app billing
     * */
    EdoPurchaseHelper purchaseHelper = null;
    HashMap<String, Object> currFlashBackAcct = null;
    /**
     * Logs the tap and shows the progress dialog. It then creates a fresh helper with the current
     * user name and starts the purchase, with mPurchaseCallback receiving the outcome. The helper
     * is kept in a field so onActivityResult can forward billing results to it. Exceptions are
     * printed and not rethrown.
     */
    private void startPurchase(String sku, HashMap<String, Object> accounts)
    {
        EdoReporting.logPurchaseButtonTapped2("ConnectionScreen", String.valueOf(accountTypeId));
        
        try {
            progressDialog.show();
            String editAddress = UserManager.getInstance().getUserName();
            purchaseHelper = new EdoPurchaseHelper(this, editAddress);
            purchaseHelper.inappPurchase(sku, 0, mPurchaseCallback, accounts);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Safe to call repeatedly: the field is nulled after dispose, so both the purchase callback
     * and onDestroy can call it.
     */
    private void endPurchase() {
        if (purchaseHelper != null) {
            purchaseHelper.dispose();
            purchaseHelper = null;
        }
    }
    
    /**
     * Returns true only when "flashBack" is present and its string form is "true" in any letter
     * case. For example, "TRUE" gives true and "1" gives false.
     */
    private final boolean hasBought(HashMap<String,Object> account)
    {
        if (account.containsKey("flashBack")) 
        {
            String flag = account.get("flashBack").toString();
            
            try {
                boolean f = Boolean.parseBoolean(flag);
                if (f) {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        return false;
    }
    
    EdoOpHelperCallback mPurchaseCallback = new EdoOpHelperCallback() {
        @Override
        public void callback(int request, int result, String resultObject, HashMap<String, Object> extra) 
        {
            // The helper is disposed and the progress dialog dismissed before the result is
            // examined, so this happens for every outcome.
            endPurchase();
            progressDialog.dismiss();

            // Result 0 marks the chosen account through the service and shows the congratulations
            // dialog. Each listed negative code picks its own toast, and any other value gets the
            // generic failure toast.
            if (result == 0) 
            {
                dataService.markFlashback(currFlashBackAcct);

                EdoPremiumCongratulationsFragment dlg = new EdoPremiumCongratulationsFragment();
                dlg.setType(1);
                dlg.setCallback(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dlg.show(getSupportFragmentManager(), "congratulations");
            }
            else if(result == -2)
            {
                EdoDialogHelper.toast("Please check your google account or upgrade google play service!");
            }
            else if(result == -3)
            {
                EdoDialogHelper.toast("Please upgrade google play service!");
            }
            else if(result == -6)
            {
                EdoDialogHelper.toast("Billing failed. Please check your account!");
            }
            else if(result == -8)
            {
                EdoDialogHelper.toast("You have already owned the item. Please use make sure the network " +
                        "is available then refresh!");
            }
            else if(result == -10)
            {
                EdoDialogHelper.toast("Server or Network error. Please try again later!");
            }
            else if(result == -5)
            {
                EdoDialogHelper.toast("Cancelled!");
            }
            else
            {
                EdoDialogHelper.toast("Oops! Purchase failed!");
            }
            
            // Success or error is reported separately from the toasts; errors include the raw
            // result code.
            if (result == 0) 
            {
                EdoReporting.logPurchaseSuccess2("ConnectionScreen", 
                        String.valueOf(accountTypeId));
            } else {
                EdoReporting.logPurchaseError2("ConnectionScreen", 
                        String.valueOf(accountTypeId), String.valueOf(result));
            }
        }
    };
    
    /**
     * Static so the framework can re-create it with the no-argument constructor. Title and options
     * are restored from arguments or saved state. The click callback is a plain field and is not
     * saved, so after re-creation it is null and a tap only dismisses the dialog.
     */
    public static class OptionFragment extends DialogFragment
    {
        String title;
        String[] options;
        DialogInterface.OnClickListener itemClickedCallback;

        public static OptionFragment actionSheet(String title, 
                String[] options, 
                DialogInterface.OnClickListener itemClickedCallback)
        {
            OptionFragment dlg = new OptionFragment();
            Bundle b = new Bundle();
            b.putString("title", title);
            b.putStringArray("options", options);
            dlg.setCancelable(true);
            dlg.setArguments(b);
            dlg.itemClickedCallback = itemClickedCallback;

            return dlg;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Saved state takes priority over the original arguments; both store the same two
            // keys.
            Bundle b = (savedInstanceState != null)
                    ? savedInstanceState
                    : getArguments();

            if (b != null) {
                title = b.getString("title");
                options = b.getStringArray("options");
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity())
                    .setTitle(title)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setSingleChoiceItems(options, -1,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    OptionFragment.this.dismiss();
                                    if (itemClickedCallback != null) {
                                        itemClickedCallback.onClick(dialog,
                                                which);
                                    }
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, null);

            return builder.create();
        }

        @Override
        public void onSaveInstanceState(Bundle arg0) {
            // Stores the same keys that onCreate reads back.
            super.onSaveInstanceState(arg0);
            arg0.putString("title", title);
            arg0.putStringArray("options", options);
        }
    }
}
