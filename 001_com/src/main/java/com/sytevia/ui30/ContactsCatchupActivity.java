/*
 * Lets the user pick one of their connected email accounts and buy the "flashback_01" in-app item
 * for it, and lists the accounts already marked as flashback. onCreate builds the static texts and
 * asks EdoApplication for the data service. callback(int, Object) receives that service, wires the
 * click listeners, subscribes to data changes and calls bindData, which sorts the accounts of four
 * connections into a purchasable list and a flashback list. The connect button hands the selected
 * account to EdoPurchaseHelper, and mPurchaseCallback marks that account as flashback on success
 * and rebinds the lists.
 */
package com.sytevia.ui30;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.billing.util.EdoPurchaseHelper;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.customcontrols.EdoPremiumCongratulationsFragment;
import com.sytevia.customcontrols.EdoProgressDialog2;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataChanged;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsCatchupActivity extends BaseActivity implements View.OnClickListener, IEdoDataCallback {
    TextView txtAccount;
    Button btnConnect;
    String selectedAccount;
    /**
     * Index into accountsList of the chosen account, or -1 when none is chosen; selectedAccount
     * holds that entry's "account" value as a string.
     */
    int selectedAccountIndex = -1;
    /**
     * Accounts that can still be bought for; accountsFlashBackList holds those whose "flashBack"
     * flag parses as true. Both lists are created in callback and refilled in place by bindData.
     */
    List<HashMap<String, Object>> accountsList;
    List<HashMap<String, Object>> accountsFlashBackList;
    ListView addedList;
    IEdoDataService dataService;
    Dialog progressDialog;
    /**
     * Value of the "account" intent extra; bindData tries to preselect the entry whose "account"
     * equals it.
     */
    String defaultAccount = null;
    View addedListTitle;

    /**
     * Set when the connect button is pressed: the account's "type" for reporting, and a one-entry
     * map from its account id to its account map for markFlashback.
     */
    String currAcctType;
    HashMap<String, Object> currFlashBackAcct;

    /**
     * Registered with dataService.listen(…, 2) in callback and removed with the same type in
     * onDestroy. It passes null to bindData, so computeDefautAccount leaves the current index as
     * it is.
     */
    IEdoDataChanged dataChangedCallback = new IEdoDataChanged() {
        @Override
        public void callback(int type, int subType, String msgStr, Map<String, Object> extras) {
            EdoLog.i(TAG, "data changed. type=" + type);
            if (type == 2) {
                bindData(null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_catchup);

        EdoReporting.logEvent("S_ContactAdded");
        defaultAccount = getIntent().getStringExtra("account");
        String tip = getString(R.string.contacts_catchup_tip2);
        SpannableString spanableInfo = new SpannableString(tip);
        // The tip text must contain each of these words, because indexOf returns -1 otherwise and
        // setSpan rejects a negative start. For example, in the text "See FAQ", start is 4 and end
        // is 7, so the link and bold styles cover exactly "FAQ".
        String[] clickableStrs = new String[]{"FAQ"};
        for (int i = 0; i < clickableStrs.length; i++) {
            int start = tip.indexOf(clickableStrs[i]);
            int end = start + clickableStrs[i].length();
            spanableInfo.setSpan(new FAQClickable(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanableInfo.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }


        TextView txtFooter2Tip = (TextView) findViewById(R.id.activity_contacts_catchup_footer2_txt);
        txtFooter2Tip.setText(spanableInfo);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, so the
        // FAQ link would not respond.
        txtFooter2Tip.setMovementMethod(LinkMovementMethod.getInstance());

        addedListTitle = findViewById(R.id.activity_contacts_catchup_connected_account_list_title);
        addedList = (ListView) findViewById(R.id.activity_contacts_catchup_connected_account_list);
        txtAccount = (TextView) findViewById(R.id.activity_contacts_catchup_account_txt);
        TextView txtTip = (TextView) findViewById(R.id.activity_contacts_catchup_tip_txt);
        // Fills the placeholder in the tip string with the duration string from EdoConfig; the
        // connect button shows the configured price instead of a fixed label.
        txtTip.setText(String.format(getString(R.string.contacts_catchup), EdoConfig.getInstance().flashbackContactsDurationDisplayString()));
        btnConnect = (Button) findViewById(R.id.activity_contacts_catchup_connect_btn);
        btnConnect.setText(EdoConfig.getInstance().flashbackContactsPrice());
        // The service object reaches callback(int, Object) below, which finishes the setup; until
        // that runs, the button and account field have no click listener.
        EdoApplication.getDataService(this);

        initProgressDialog();
        EdoReporting.logViewScreen2("menu");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EdoLog.d(TAG, "Destroying helper.");
        // Disposes any purchase helper still in flight before the data-change listener is removed.
        endPurchase();

        if (dataService != null)
            dataService.disconnect(dataChangedCallback, 2);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        EdoLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The purchase helper gets the first chance to consume the result; super handles it only
        // when there is no helper or the helper returns false.
        if (purchaseHelper != null && purchaseHelper.onActivityResult(requestCode, resultCode, data)) {
            EdoLog.d(TAG, "onActivityResult handled by purchaseHelper.");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void callback(int result, Object data) {
        // The listeners are attached only here, because onClick reads accountsList and
        // selectedAccountIndex, which exist only once the service has arrived.
        btnConnect.setOnClickListener(this);
        txtAccount.setOnClickListener(this);
        dataService = (IEdoDataService) data;
        dataService.listen(dataChangedCallback, 2);

        // The lists must exist before bindData, since bindData clears them rather than creating
        // them.
        accountsList = new ArrayList<HashMap<String, Object>>();
        accountsFlashBackList = new ArrayList<HashMap<String, Object>>();
        bindData(defaultAccount);
    }

    /**
     * Rebuilds both account lists from the service, shows or hides the flashback section, and then
     * decides which purchasable account the account field shows.
     */
    private void bindData(String defaultAcct) {
        accountsList.clear();
        accountsFlashBackList.clear();

        // Querying the connections in a fixed order fixes the order of accountsList across
        // connections, so index 0 is the first eligible account of the first connection. The order
        // within one connection follows HashMap iteration.
        HashMap<String, Object> accountsGoogle = dataService.getConnection(21);
        getFlashBackAccounts(accountsList, accountsFlashBackList, accountsGoogle);
        HashMap<String, Object> accountsYahoo = dataService.getConnection(13);
        getFlashBackAccounts(accountsList, accountsFlashBackList, accountsYahoo);
        HashMap<String, Object> accountsImap = dataService.getConnection(26);
        getFlashBackAccounts(accountsList, accountsFlashBackList, accountsImap);
        HashMap<String, Object> accountsExchange = dataService.getConnection(24);
        getFlashBackAccounts(accountsList, accountsFlashBackList, accountsExchange);

        if (accountsFlashBackList.size() == 0) {
            addedListTitle.setVisibility(View.GONE);
            addedList.setVisibility(View.GONE);
        } else {
            addedListTitle.setVisibility(View.VISIBLE);
            addedList.setVisibility(View.VISIBLE);
            // A fresh adapter is set on every bind, and it reads accountsFlashBackList directly.
            addedList.setAdapter(new FlashBackAccountAdapter());
        }

        if (accountsList.isEmpty()) {
            selectedAccountIndex = -1;
            selectedAccount = null;
            txtAccount.setText("Select an email account");
            txtAccount.setTextColor(getResources().getColor(R.color.edo_gray_light_text));
        } else {
            computeDefautAccount(defaultAcct);
            boolean bounded = false;
            // The selection counts as already bound when the field already shows the entry's
            // account or display name, so its text is left alone.
            if (selectedAccountIndex > 0 && selectedAccountIndex < accountsList.size()) {
                HashMap<String, Object> selectedAccount = accountsList.get(selectedAccountIndex);
                String displayString = txtAccount.getText().toString();
                if (displayString.equals(selectedAccount.get("account"))) {
                    bounded = true;
                } else if (displayString.equals(selectedAccount.get("accountDisplayName"))) {
                    bounded = true;
                }

            }

            // Example: the default account matches index 2 of 3, but the field shows the
            // placeholder. The selection is not bound, the index stays 2, and the field is set to
            // that entry's display name, or to its account id when it has no display name.
            if (!bounded) {
                // fall back to the first account when nothing valid is selected
                if (selectedAccountIndex < 0 || selectedAccountIndex >= accountsList.size())
                    selectedAccountIndex = 0;
                selectedAccount = "" + accountsList.get(selectedAccountIndex).get("account");
                Object name = accountsList.get(selectedAccountIndex).get("accountDisplayName");
                if (name == null) {
                    txtAccount.setText(selectedAccount);
                } else {
                    txtAccount.setText("" + name);
                }
                txtAccount.setTextColor(getResources().getColor(R.color.edo_gray_dark_text));
            }
        }
    }

    /**
     * Each value of the connection map must itself be an account map with a numeric "state",
     * because Integer.parseInt throws on a missing state (read as "null"). The connection map must
     * not be null.
     */
    private static final void getFlashBackAccounts(List<HashMap<String, Object>> accountsList, List<HashMap<String, Object>> accountsFlashBackList, HashMap<String, Object> accounts) {
        for (String key : accounts.keySet()) {
            HashMap<String, Object> as = (HashMap<String, Object>) accounts.get(key);
            String status = "" + as.get("state");
            int statusInt = Integer.parseInt(status);
            boolean flashBack = false;
            // Boolean.parseBoolean returns true only for "true" in any letter case, so any other
            // value leaves the account out of the flashback list.
            if (as.containsKey("flashBack")) {
                try {
                    String flashBackStr = as.get("flashBack").toString();
                    flashBack = Boolean.parseBoolean(flashBackStr);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // A flashback account is listed whatever its state. Other accounts are purchasable
            // unless their state is -1 or 3. For example, state "0" with flashBack "TRUE" goes to
            // the flashback list, and state "3" with no flag is dropped.
            if (flashBack) {
                accountsFlashBackList.add(as);
            } else {
                if (statusInt != -1 &&
                        statusInt != 3) {
                    accountsList.add(as);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_contacts_catchup_connect_btn:
                // A temporary user is offered a confirm dialog that opens SignupOrLoginActivity
                // with type 1; no purchase starts.
                if (UserManager.getInstance().isTemporaryAccount()) {
                    EdoDialogFragment fragment = EdoDialogFragment.confirm("You must create or log in to an ExampleApp account before purchasing \"Catch All Contacts\".", null, android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ContactsCatchupActivity.this, SignupOrLoginActivity.class);
                            intent.putExtra("type", 1);
                            startActivity(intent);
                        }
                    }, null);
                    fragment.show(getSupportFragmentManager(), "alert");

                } else if (TextUtils.isEmpty(selectedAccount) || selectedAccountIndex == -1) {
                    EdoDialogFragment fragment = EdoDialogFragment.alert2("Please select an email account to purchase Catch All Contacts on.", null, android.R.drawable.ic_dialog_info, null);
                    fragment.show(getSupportFragmentManager(), "alert");
                } else {
                    Map<String, Object> acct = accountsList.get(selectedAccountIndex);
                    // currAcctType keeps its previous value when the account has no "type".
                    if (acct.containsKey("type")) {
                        currAcctType = acct.get("type").toString();
                    }
                    // The single entry has the same shape as a getConnection result, an account id
                    // mapped to its account map, and it is kept so that mPurchaseCallback can mark
                    // the same account.
                    currFlashBackAcct = new HashMap<String, Object>();
                    Object acctId = acct.get("account");
                    currFlashBackAcct.put(acctId.toString(), acct);
                    startPurchase("flashback_01", currFlashBackAcct);
                }
                break;
            case R.id.activity_contacts_catchup_account_txt:
                // With no purchasable accounts, the field goes straight to the add-connection
                // sheet.
                if (accountsList.isEmpty()) {
                    showAccountSelection();
                } else {
                    // The extra last slot is the add option. With two accounts the array has
                    // length 3, and tapping index 2 opens showAccountSelection.
                    String[] options = new String[accountsList.size() + 1];
                    for (int i = 0; i < accountsList.size(); i++) {
                        Object name = accountsList.get(i).get("accountDisplayName");
                        if (name == null) {
                            name = accountsList.get(i).get("account");
                        }
                        options[i] = "" + name;
                    }
                    options[accountsList.size()] = "Add another email account";
                    EdoDialogFragment fragment = EdoDialogFragment.actionSheet("Select an email account", options, -1, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Any other index selects that account and updates the field the same
                            // way as the fallback in bindData.
                            if (which == accountsList.size()) {
                                showAccountSelection();
                            } else {
                                selectedAccountIndex = which;
                                selectedAccount = "" + accountsList.get(which).get("account");
                                Object name = accountsList.get(which).get("accountDisplayName");
                                if (name == null) {
                                    txtAccount.setText(selectedAccount);
                                } else {
                                    txtAccount.setText("" + name);
                                }
                                txtAccount.setTextColor(getResources().getColor(R.color.edo_gray_dark_text));
                            }
                        }
                    });
                    fragment.show(getSupportFragmentManager(), "action_sheet");
                }
                break;
        }
    }

    private void showAccountSelection() {
        // Each option position maps to one of the same connection ids that bindData queries; an
        // unmatched index keeps 21.
        String[] options = new String[]{"Google", "Yahoo! Mail", "Exchange", "IMAP"};
        EdoDialogFragment fragment = EdoDialogFragment.actionSheet("Add Connections", options, -1, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int accountId = 21;
                if (which == 0) {
                    accountId = 21;
                } else if (which == 1) {
                    accountId = 13;
                } else if (which == 2) {
                    accountId = 24;
                } else if (which == 3) {
                    accountId = 26;
                }
                // Opens AccountInfoActivity with the chosen connection id and a "from" marker.
                Intent intent = new Intent(ContactsCatchupActivity.this, AccountInfoActivity.class);
                intent.putExtra("from", "cantactscatchup");
                intent.putExtra("account_id", accountId);
                startActivity(intent);
            }
        });
        fragment.show(getSupportFragmentManager(), "account_add_selection");
    }

    // In-app purchase handling:
    private EdoPurchaseHelper purchaseHelper;

    /**
     * Handles every purchase result. It first disposes the helper and hides the progress dialog,
     * then shows a message chosen from the result code and reports success or error with
     * currAcctType.
     */
    EdoOpHelperCallback mPurchaseCallback = new EdoOpHelperCallback() {

        @Override
        public void callback(int request, int result, String resultObject, HashMap<String, Object> extras) {
            endPurchase();
            dismissProgressDialog();
            if (result == 0) {
                // mark the purchased account as flashback
                dataService.markFlashback(currFlashBackAcct);

                // The index is reset to -1 before bindData(null), so bindData falls back to index
                // 0. After the purchased account moves to the flashback list, the first remaining
                // purchasable account becomes selected.
                AQUtility.post(new Runnable() {
                    @Override
                    public void run() {
                        selectedAccountIndex = -1;
                        selectedAccount = null;
                        txtAccount.setText("Select an email account");
                        txtAccount.setTextColor(getResources().getColor(R.color.edo_gray_light_text));
                        bindData(null);
                    }
                });
                // The congratulations fragment is shown with type 1 and a click callback that does
                // nothing.
                EdoPremiumCongratulationsFragment fragment = new EdoPremiumCongratulationsFragment();
                fragment.setType(1);
                fragment.setCallback(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                fragment.show(getSupportFragmentManager(), "congratulations");

            } else if (result == -2) {
                EdoDialogHelper.toast("Please check your google account or upgrade google play service!");
            } else if (result == -3) {
                EdoDialogHelper.toast("Please upgrade google play service!");
            } else if (result == -6) {
                EdoDialogHelper.toast("Billing failed. Please check your account!");
            } else if (result == -8) {
                EdoDialogHelper.toast("You have already owned the item. Please use make sure the network is available then refresh!");
            } else if (result == -10) {
                EdoDialogHelper.toast("Server or Network error. Please try again later!");
            } else if (result == -5) {
                EdoDialogHelper.toast("Cancelled!");
            } else {
                EdoDialogHelper.toast("Oops! Purchase failed!");
            }

            if (result == 0) {
                EdoReporting.logPurchaseSuccess2("menu", currAcctType);
            } else {
                EdoReporting.logPurchaseError2("menu", currAcctType, String.valueOf(result));
            }
        }
    };

    /**
     * Creates a new helper for each purchase; mPurchaseCallback disposes it when the result
     * arrives.
     */
    private void startPurchase(String sku, HashMap<String, Object> accounts) {
        EdoReporting.logPurchaseButtonTapped2("menu", currAcctType);
        try {
            showProgressDialog();
            String userName = UserManager.getInstance().getUserName();
            purchaseHelper = new EdoPurchaseHelper(this, userName);
            purchaseHelper.inappPurchase(sku, 0, mPurchaseCallback, accounts);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Clearing the field after dispose means later calls here, from mPurchaseCallback or
     * onDestroy, and onActivityResult skip a helper that was already disposed.
     */
    private void endPurchase() {
        if (purchaseHelper != null) {
            purchaseHelper.dispose();
            purchaseHelper = null;
        }
    }

    /**
     * Linear search by "account", where the first match wins. Example: a target "a@x" found at
     * index 1 sets the index to 1. No match, a null target or an empty list leaves
     * selectedAccountIndex unchanged.
     */
    void computeDefautAccount(String targetAcct) {
        if (accountsList == null || accountsList.isEmpty() || targetAcct == null) {
            return;
        }
        for (int i = 0; i < accountsList.size(); i++) {
            Map<String, Object> acct = accountsList.get(i);
            if (!acct.containsKey("account")) {
                continue;
            }
            if (targetAcct.equals(acct.get("account"))) {
                selectedAccountIndex = i;
                return;
            }
        }
    }

    private void initProgressDialog() {
        progressDialog = new EdoProgressDialog2(this);
        // Cancelable, so the user can dismiss the spinner before the purchase callback does.
        progressDialog.setCancelable(true);
    }

    private void showProgressDialog() {
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        progressDialog.dismiss();
    }

    /**
     * Draws the FAQ span in blue without an underline; a tap opens EdoWebActivity with the help
     * page passed as the "url" extra.
     */
    class FAQClickable extends ClickableSpan {
        public FAQClickable() {
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(getResources().getColor(R.color.edo_blue));
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), EdoWebActivity.class);
            intent.putExtra("url", "http://support.vendor.example/forums/23052316-Contacts-Catch-All");
            startActivity(intent);
        }
    }


    /**
     * Shows the flashback accounts read live from accountsFlashBackList. Every row uses the same
     * id 0, and each row's label is the display name or, failing that, the account id.
     */
    class FlashBackAccountAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return accountsFlashBackList == null ? 0 : accountsFlashBackList.size();
        }

        @Override
        public Object getItem(int position) {
            return accountsFlashBackList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled convertView is reused as is; the inflated layout's root must be a
                // TextView because getView casts it.
                convertView = getLayoutInflater().inflate(R.layout.item_simple_text_black, null);
            }
            HashMap<String, Object> item = accountsFlashBackList.get(position);
            TextView txtTitle = (TextView) convertView;
            Object name = item.get("accountDisplayName");
            if (name == null) {
                name = item.get("account");
            }
            txtTitle.setText("" + name);
            return convertView;
        }
    }
}
