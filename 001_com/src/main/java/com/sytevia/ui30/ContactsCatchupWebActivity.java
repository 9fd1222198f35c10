/*
 * Shows an HTML page, either downloaded or bundled in assets, in a WebView and keeps it supplied
 * with the user's connected email accounts, then runs an in-app purchase for the account chosen on
 * the page. When the data service arrives through callback, the page URL is built with screen and
 * user parameters and loaded, and BindDataAsyncTask reads four connection groups and splits them
 * into selectable and already-flagged accounts. The task then waits until onPageFinished marks the
 * page ready and pushes the result to the page through the message queue. The page calls back
 * through performSelector, which runs the matching JS-prefixed method on the UI thread. JSPurchase
 * leads to EdoPurchaseHelper, whose result callback marks the account and rebinds. The account
 * lists, the selected index and the ready flag are shared between the UI thread and the bind task,
 * which holds sync_lock while it rebuilds them.
 */
package com.sytevia.ui30;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.billing.util.EdoPurchaseHelper;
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
import com.sytevia.utils.EdoSchemeHelper;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine.EdoNativeToJsMessageQueue;
import com.sytevia.webengine.EdoWebChromeClient;
import com.sytevia.common.EdoConstants;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactsCatchupWebActivity extends BaseActivity implements IEdoDataCallback, View.OnClickListener {

    WebView mWebview;
    ProgressBar progressBar;
    IEdoDataService dataService;

    /**
     * Accounts the user can pick, meaning entries not flagged flashBack whose state is neither -1
     * nor 3; created only in callback and refilled by each bind.
     */
    List<HashMap<String, Object>> accountsList;
    /**
     * Accounts whose flashBack flag is true; their names become flashBackEmails.
     */
    List<HashMap<String, Object>> accountsFlashBackList;

    String url;

    EdoProgressDialog2 progressDialog;

    public static final String FEATURE_ID = "featureId";
    /**
     * Read from the extras and passed to the page as the featureId query parameter.
     */
    int featureId;

    public static final String IS_ACTIVITY_RESULT = "is_activity_result";
    /**
     * Read from the extras; in this class it is only logged.
     */
    boolean isActivityResult;
    /**
     * When true, closeBack brings SmartTaskActivity forward before finishing.
     */
    boolean backToSmartList;

    EdoPurchaseHelper purchaseHelper;
    /**
     * Single-entry map from account name to account record, built for the current purchase and
     * later passed to markFlashback on success.
     */
    HashMap<String, Object> currFlashBackAcct;
    String currAcctType;

    /**
     * Index into accountsList of the chosen account; -1 means none is chosen yet, and a bind then
     * falls back to 0.
     */
    int selectedAccountIndex = -1;

    String selectedAccount;
    /**
     * Display names of flashBack accounts, rebuilt on each bind and sent to the page with every
     * update.
     */
    private String[] flashBackEmails;

    /**
     * Account name to preselect on the next bind; compared against each record's "account" value.
     */
    private String defaultAccount = null;

    /**
     * Zero-length array used only as a monitor so that binds rebuilding the lists do not overlap.
     */
    private byte[] sync_lock = new byte[0];
    /**
     * Set to true by onPageFinished and never reset, so only binds that start before the first
     * page load has finished wait for it.
     */
    private boolean isWebViewReady = false;

    /**
     * Queues JavaScript strings for mWebview; updateJsData sends all page updates through it.
     */
    EdoNativeToJsMessageQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_catchup_web);

        // Extras are optional; without them featureId stays 0, the flags stay false and no account
        // is preselected.
        Bundle bundle = getIntent().getExtras();

        if(bundle!=null) {
            featureId = bundle.getInt(FEATURE_ID);

            isActivityResult = bundle.getBoolean(IS_ACTIVITY_RESULT);
            backToSmartList = bundle.getBoolean("backToSmartList");

            defaultAccount  = bundle.getString("account");
        }

        EdoLog.d(TAG, "onCreate isActivityResult=" + isActivityResult
                + " backToSmartList=" + backToSmartList + " defaultAccount=" + defaultAccount);

        CommonTitle mTitle = (CommonTitle) findViewById(R.id.activity_web_title);
        mTitle.setLeftImgCallback(this);

        progressBar = (ProgressBar) findViewById(R.id.activity_web_progressbar);
        progressBar.setVisibility(View.VISIBLE);

        mWebview = (WebView) findViewById(R.id.activity_web_webview);

        // The JavaScript bridge is registered here, before loadUrl runs in callback, so the page
        // can call back as soon as it loads.
        initWebview();

        queue = new EdoNativeToJsMessageQueue(mWebview);

        progressDialog = new EdoProgressDialog2(this);
        progressDialog.setCancelable(true);

        // Asks for the data service; the activity passes itself as the IEdoDataCallback, and
        // callback then receives the service and starts the page load.
        EdoApplication.getDataService(this);
        EdoReporting.logViewScreen2("menu");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One second after resume, the WebView is made to treat its window as visible again and to
        // redraw.
        AQUtility.postDelayed(new Runnable(){

            @Override
            public void run() {
                mWebview.dispatchWindowVisibilityChanged(View.VISIBLE);
                mWebview.invalidate();
            }}, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(purchaseHelper!=null) {
            purchaseHelper.onDestroy();
        }

        if(dataService!=null) {
            // Removes the listener registered in callback, using the same 2 passed to listen.
            dataService.disconnect(dataChangedCallback, 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        EdoLog.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);

        // Pass on the activity result to the helper for handling
        if (purchaseHelper != null && purchaseHelper.onActivityResult(requestCode, resultCode, data)) {
            EdoLog.d(TAG, "onActivityResult handled by purchaseHelper.");
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @SuppressLint("SetJavaScriptEnabled") private void initWebview() {

        mWebview.setHorizontalScrollBarEnabled(false);
        mWebview.setScrollbarFadingEnabled(true);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.setWebChromeClient(new EdoWebChromeClient());
        mWebview.setWebViewClient(edoWebViewClient);
        mWebview.setVerticalScrollBarEnabled(false);
        // Exposes this activity to page scripts as GAJavaScript; only the @JavascriptInterface
        // performSelector overloads can be called from the page.
        mWebview.addJavascriptInterface(this, "GAJavaScript");

    }

    @Override
    public void callback(int type, Object result) {

        // The type argument is ignored; result is taken as the data service.
        dataService = (IEdoDataService) result;
        dataService.listen(dataChangedCallback, 2);

        // The lists are created here, so the bind task and JSShowEmailsPicker rely on this
        // callback having run first.
        accountsList = new ArrayList<HashMap<String, Object>>();
        accountsFlashBackList = new ArrayList<HashMap<String, Object>>();

        File dir= EdoUtilities.getHTMLFolder();

        // A page in the HTML folder takes precedence over the copy shipped in assets.
        if(dir!=null&&new File(dir, "/contactCatchAll.html").exists()) {

            url="file://"+EdoUtilities.getHTMLFolder().getAbsolutePath()+"/contactCatchAll.html";

        } else {
            // use default one from assets
            url = "file:///android_asset/htmls" + "/contactCatchAll.html";
        }

        //append extra information
        int app_scr_width = (int) (EdoUtilities.getScreenWidth(this)/EdoUtilities.getScreenDip(this));
        int app_scr_height = (int) (EdoUtilities.getScreenHeight(this)/EdoUtilities.getScreenDip(this));

        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The visible frame's top offset is subtracted, or 38 if it is 0; for example a height of
        // 640 with top 0 becomes 602.
        app_scr_height -= frame.top > 0 ? frame.top : 38;

        String firstName=dataService.getUserInfo(EdoConstants.USERINFO_FIRSTNAME);
        String lastName=dataService.getUserInfo(EdoConstants.USERINFO_LASTNAME);

        // isPremium is formatted with %s from a boolean, so it reads true only when
        // getAccessType() returns 1; the names are URI-encoded so spaces or ampersands cannot
        // break the query.
        url=String.format("%s?osType=android&screenWidth=%d&screenHeight=%d&appVersion=%s&isPremium=%s&firstName=%s&lastName=%s&cohort=%s&deviceModel=%s&featureId=%d", url, app_scr_width, app_scr_height, EdoUtilities.getAppVersionName(),(dataService.getAccessType()==1), Uri.encode(firstName), Uri.encode(lastName), dataService.getUserInfo(EdoConstants.USERINFO_COHORT_ID), EdoUtilities.getDeviceType(), featureId);

        mWebview.loadUrl(url);

        EdoLog.d(TAG,("Load:")+url);

        // Starts the first bind with the account from the extras so it can be preselected once the
        // lists are filled.
        bindData(defaultAccount);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.common_title_left_img) {
            closeBack();
        }
    }

    @Override
    public void onBackPressed() {
        closeBack();
    }

    private void bindData(String defaultAcct) {

        EdoLog.d(TAG, "bindData  defaultAcct=" + defaultAcct);
        // Stored in the field because the background task reads defaultAccount instead of taking a
        // parameter.
        defaultAccount = defaultAcct;

        new BindDataAsyncTask().execute();

    }

    @JavascriptInterface
    public void performSelector(final String selector) {
        if(AQUtility.isUIThread()) {
            invokeJavaMethod(selector);
        }
        else {
            AQUtility.post(new Runnable(){

                @Override
                public void run() {
                    invokeJavaMethod(selector);
                }});
        }
    }

    @JavascriptInterface
    public void performSelector(final String selector, final String arg1) {
        if(AQUtility.isUIThread()) {
            invokeJavaMethod(selector, arg1);
        }
        else {
            AQUtility.post(new Runnable(){

                @Override
                public void run() {
                    invokeJavaMethod(selector, arg1);
                }});
        }
    }

    @JavascriptInterface
    public void performSelector(final String selector, final String arg1, final String arg2) {
        if(AQUtility.isUIThread()) {
            invokeJavaMethod(selector, arg1, arg2);
        }
        else {
            AQUtility.post(new Runnable(){

                @Override
                public void run() {
                    invokeJavaMethod(selector, arg1, arg2);
                }});
        }
    }

    // Calls the declared JS-prefixed method named by args[0] (colons stripped) with the remaining String arguments.
    private void invokeJavaMethod(String... args) {
        try{
            int numberOfArgs = args.length;

            if(numberOfArgs<1) {
                EdoLog.e("PremiumWebActivity", ("Javascript called performSelector with no arguments"));
            } else {
                Class<?> []cArg = null;

                if(numberOfArgs>1) {
                    cArg = new Class[numberOfArgs-1];
                    for(int i=0; i <numberOfArgs-1; i++) {
                        cArg[i] = new String().getClass();
                    }
                }

                String methodName = args[0].replaceAll(":", "");
                // Only methods whose names start with JS can be reached from the page, which keeps
                // the other methods of this class out of reach.
                if(!methodName.startsWith("JS")) {
                    EdoLog.e("PremiumWebActivity", "Javascript called performSelector with unsupported selector: " + methodName);
                    return;
                }
                // getDeclaredMethod finds the package-private JS methods declared in this class; a
                // missing name or argument count mismatch throws, and the catch below only prints
                // it.
                Method methodHandler = getClass().getDeclaredMethod(methodName, cArg);
                methodHandler.invoke(this, Arrays.copyOfRange(args, 1, numberOfArgs));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    IEdoDataChanged dataChangedCallback = new IEdoDataChanged() {

        @Override
        public void callback(int keyType, int msgType, String message, Map<String, Object> userObj) {

            EdoLog.i(TAG, "data changed. type=" + keyType);

            // Only change notifications of keyType 2 trigger a rebind; passing null keeps the
            // current selectedAccountIndex if it is still in range.
            if(keyType==2) {
                bindData(null);
            }
        }};

    private void closeBack() {

        if(backToSmartList) {
            Intent intent = new Intent(this, SmartTaskActivity.class);
            // CLEAR_TOP reuses an existing SmartTaskActivity and removes the activities above it
            // instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        finish();
    }

    public class BindDataAsyncTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {

            // The lists are cleared and refilled in place, so two binds running at once would mix
            // their entries without this lock.
            synchronized (sync_lock)
            {
                accountsList.clear();
                accountsFlashBackList.clear();

                // The four connection groups are merged in this order, which sets the order of the
                // picker items and which account is index 0.
                HashMap<String, Object> accounts = dataService.getConnection(21);
                getFlashBackAccounts(accountsList, accountsFlashBackList, accounts);

                accounts = dataService.getConnection(13);
                getFlashBackAccounts(accountsList, accountsFlashBackList, accounts);

                accounts = dataService.getConnection(26);
                getFlashBackAccounts(accountsList, accountsFlashBackList, accounts);

                accounts = dataService.getConnection(24);
                getFlashBackAccounts(accountsList, accountsFlashBackList, accounts);

                if(accountsList.isEmpty()) {
                    selectedAccountIndex = -1;
                    selectedAccount = "";
                }
                else {
                    // If no record matches defaultAccount, the index keeps its previous value; for
                    // example an earlier pick of 1 survives a rebind with null.
                    computeDefautAccount(defaultAccount);

                    if(selectedAccountIndex==-1) {
                        selectedAccountIndex = 0;
                    }

                    // The range check protects against a stale index after the list shrinks; in
                    // that case selectedAccount keeps its previous text.
                    if(selectedAccountIndex >= 0 && selectedAccountIndex < accountsList.size()) {
                        Map<String, Object> currAcct = accountsList.get(selectedAccountIndex);
                        Object obj = currAcct.get("accountDisplayName");
                        if(obj != null) {
                            // The page receives the display name when present and otherwise the
                            // raw account name.
                            selectedAccount = obj.toString();
                        }
                        else {
                            selectedAccount = currAcct.get("account").toString();
                        }
                    }
                }

                flashBackEmails = new String[accountsFlashBackList.size()];
                for(int i=0; i<accountsFlashBackList.size(); ++i) {
                    Map<String, Object> acct = accountsFlashBackList.get(i);
                    Object obj = acct.get("accountDisplayName");
                    String name = "";
                    if(obj != null) {
                        name = obj.toString();
                    }
                    else {
                        name = acct.get("account").toString();
                    }

                    flashBackEmails[i] = name;
                }

                // the page must be loaded before data can be pushed to it
                while(!isWebViewReady) {
                    try {
                        EdoLog.w(TAG, "waiting for 50ms for webview ready");
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(isWebViewReady) break;
                }
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread after the lists are final, so the page always receives a
            // complete snapshot.
            updateJsData(selectedAccount, flashBackEmails);
        }
    }

    /**
     * Sorts each account record of one connection group into either the flashback list or the
     * selectable list.
     */
    private static final void getFlashBackAccounts(List<HashMap<String, Object>> accountsList, List<HashMap<String, Object>> accountsFlashBackList, HashMap<String, Object> accounts){
        for(Iterator<String> it = accounts.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            HashMap<String, Object> as = (HashMap<String, Object>) accounts.get(key);

            // state must be present and numeric; "null" or other text makes parseInt throw out of
            // the bind task.
            String status = as.get("state") + "";
            int statusInt = Integer.parseInt(status);

            boolean flashBack = false;
            if(as.containsKey("flashBack")) {
                try {
                    String str = as.get("flashBack").toString();
                    // parseBoolean returns true only for "true" in any letter case, so other
                    // values leave the account unflagged.
                    flashBack = Boolean.parseBoolean(str);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // Flagged accounts go to the flashback list whatever their state, so they are never
            // offered for selection.
            if(flashBack) {
                accountsFlashBackList.add(as);
            }
            else if(statusInt!=-1 && statusInt!=3) {
                accountsList.add(as);
            }
        }
    }

    private WebViewClient edoWebViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            EdoLog.d(TAG,"onPageStart:" + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            EdoLog.d(TAG,"onPageFinished:" + url);

            // Releases the wait in BindDataAsyncTask, so data is pushed only after the page's
            // scripts exist.
            isWebViewReady = true;

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            EdoLog.i(TAG,url);

            // URLs handled by the scheme helper stay in the app; any others fall to the default
            // client behaviour.
            boolean processed = EdoSchemeHelper.process(ContactsCatchupWebActivity.this, url);
            if(!processed) {
                processed = super.shouldOverrideUrlLoading(view, url);
            }

            return processed;
        }
    };

    void JSShowEmailsPicker() {
        // A temporary account is sent to the login prompt instead of the picker.
        if(UserManager.getInstance().isTemporaryAccount()) {
            showLoginAlert();
        }
        else {
            // With no selectable accounts the picker is skipped and the user goes straight to
            // adding a connection.
            if(accountsList.isEmpty()) {
                showAccountSelection();
            }
            else {
                String[] items  = new String[accountsList.size() + 1];

                for(int i=0; i<accountsList.size(); ++i) {

                    Object obj = accountsList.get(i).get("accountDisplayName");
                    if(obj==null) {
                        obj = accountsList.get(i).get("account");
                    }

                    String name =  obj + "";
                    items[i]=name;
                }

                // The extra last item means a tap with which equal to the list size opens account
                // creation instead of selecting an account.
                items[accountsList.size()]= "Add another email account";

                EdoDialogFragment dialog = EdoDialogFragment.actionSheet("Select an email account",
                        items, -1, null, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if(which == accountsList.size()) {
                                    showAccountSelection();
                                }
                                else {
                                    selectedAccountIndex = which;
                                    // selectedAccount is set to the raw account name here, while
                                    // the page is sent the display name.
                                    selectedAccount = "" + accountsList.get(which).get("account");
                                    Object obj = accountsList.get(which).get("accountDisplayName");
                                    String name = "";
                                    if(obj == null) {
                                        name = selectedAccount;
                                    }
                                    else {
                                        name = obj.toString();
                                    }

                                    updateJsData(name, flashBackEmails);
                                }
                            }
                        });
                dialog.setCancelable(true);
                dialog.show(getSupportFragmentManager(), "action_sheet");
            }
        }
    }

    void JSFaq() {
        Intent intent = new Intent(this, EdoWebActivity.class);
        intent.putExtra("url", "http://support.vendor.example/forums/23029703-Contacts-Catch-Up");
        startActivity(intent);
    }

    void JSPurchase(String path) {
        if(UserManager.getInstance().isTemporaryAccount()) {
            showLoginAlert();
        }
        else {
            startFlashbackPurchase(path);
        }
    }

    /**
     * Builds a call such as EDO.catchall.updateData('me@x','["a@y"]') and queues it for the page.
     */
    private void updateJsData(String selectedEmail, String[] purchasedEmails) {

        StringBuilder sb = new StringBuilder();
        sb.append("EDO.catchall.updateData(");
        // Backslashes are doubled before quotes are escaped; reversing the order would double the
        // backslashes added for quotes. For example O'Neil becomes O\'Neil.
        selectedEmail = selectedEmail.replace("\\", "\\\\").replace("'", "\\'");
        sb.append("'").append(selectedEmail).append("',");
        // The flashback names are sent as one JSON string, escaped the same way so they fit inside
        // the quoted literal.
        String arr = EdoUtilities.objToJsonString(purchasedEmails).replace("\\", "\\\\").replace("'", "\\'");
        sb.append("'").append(arr).append("')");

        queue.addJavaScript(sb.toString());
    }


    private void showLoginAlert() {
        EdoDialogFragment dialog = EdoDialogFragment.confirm("You must create or log in to a Nimbus account"
                + " before purchasing "+ "\"Catch All Contacts\".", null, android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ContactsCatchupWebActivity.this, SignupOrLoginActivity.class);
                // type 1 is passed to the signup or login screen, which starts when the user
                // confirms.
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        }, null);

        dialog.setCancelable(true);
        dialog.show(getSupportFragmentManager(), "alert");
    }

    private void showAccountSelection() {

        String[] items = {"Google", "Yahoo! Mail", "Exchange", "IMAP"};

        EdoDialogFragment dialog = EdoDialogFragment.actionSheet("Add Connections",
                items, -1, null, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Each choice maps to one of the four connection codes queried in
                        // BindDataAsyncTask; 21 is also the fallback.
                        int accountType = 21;

                        if(which==0) {
                            accountType = 21;
                        }
                        else if(which==1) {
                            accountType = 13;
                        }
                        else if(which==2) {
                            accountType = 24;
                        }
                        else if(which==3) {
                            accountType = 26;
                        }

                        Intent intent = new Intent(ContactsCatchupWebActivity.this, AccountInfoActivity.class);
                        intent.putExtra("from", "cantactscatchup");
                        intent.putExtra("account_id", accountType);
                        startActivity(intent);
                    }
                });
        dialog.setCancelable(true);
        dialog.show(getSupportFragmentManager(), "account_add_selection");
    }

    void computeDefautAccount(String targetAcct) {

        // With no target or an empty list, the index is left as it is.
        if(accountsList==null||accountsList.isEmpty()||targetAcct==null) {
            return;
        }
        for(int i=0; i<accountsList.size(); ++i) {
            Map<String, Object> acct = accountsList.get(i);
            // Only the raw "account" value is compared, not the display name; the first match
            // wins.
            if(acct.containsKey("account") && targetAcct.equals(acct.get("account"))) {
                selectedAccountIndex = i;
                return;
            }
        }
    }

    private void startFlashbackPurchase(String skuid) {

        Map<String, Object> acct = null;
        // A purchase needs a selected account that is still inside the current list.
        if(accountsList!=null&&!accountsList.isEmpty() && selectedAccountIndex>=0 && selectedAccountIndex<accountsList.size()) {
            acct = accountsList.get(selectedAccountIndex);
        }

        if(acct==null||acct.isEmpty()) {
            EdoDialogHelper.toast("Please select an email account to purchase Catch All Contacts on.");
            return;
        }

        if(acct.containsKey("type")) {
            // If the record has no "type", currAcctType keeps the value from an earlier purchase
            // for reporting.
            currAcctType = acct.get("type").toString();
        }

        currFlashBackAcct = new HashMap<String, Object>();
        Object obj = acct.get("account");
        // The map is keyed by the account's name, and the same map is passed to markFlashback when
        // the purchase succeeds.
        currFlashBackAcct.put(obj.toString(), acct);
        startPurchase("flashback_01", currFlashBackAcct);
    }

    private void startPurchase(String skuid, HashMap<String, Object> accounts) {
        EdoReporting.logPurchaseButtonTapped2("menu",currAcctType);
        try {
            showProgressDialog();
            String userID = UserManager.getInstance().getUserName();
            // The helper is stored in the field so onActivityResult can forward billing results to
            // it and endPurchase or onDestroy can release it.
            purchaseHelper = new EdoPurchaseHelper(ContactsCatchupWebActivity.this, userID);
            purchaseHelper.inappPurchase(skuid, 0, mPurchaseCallback, accounts);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the field stops onDestroy and onActivityResult from using a helper that has already
     * been disposed.
     */
    private void endPurchase() {
        if(purchaseHelper!=null) {
            purchaseHelper.dispose();
            purchaseHelper = null;
        }
    }

    EdoOpHelperCallback mPurchaseCallback = new EdoOpHelperCallback() {

        @Override
        public void callback(int commandId, int result, String resultObj, HashMap<String, Object> map) {
            String msg = resultObj;
            // The helper is released and the progress dialog closed before any outcome is handled,
            // for success and failure alike.
            endPurchase();
            dismissProgressDialog();
            if(result==0) {

                // The bought account gets its flashback flag, so the rebind below moves it from
                // the selectable list to the flashback list.
                dataService.markFlashback(currFlashBackAcct);
                AQUtility.post(new Runnable(){

                    @Override
                    public void run() {
                        // The selection is reset so the rebind falls back to the first remaining
                        // account.
                        selectedAccountIndex = -1;
                        selectedAccount = null;
                        bindData(null);
                    }});

                //show congratulations dialog.
                EdoPremiumCongratulationsFragment dlgHint = new EdoPremiumCongratulationsFragment();
                dlgHint.setType(1);
                dlgHint.setCallback(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dlgHint.show(getSupportFragmentManager(), "congratulations");

            }
            else if(result==-10){
                EdoDialogHelper.alert(ContactsCatchupWebActivity.this, msg);
            }
            else {
                EdoDialogHelper.toast(msg);
            }

            // Every outcome is reported, with the result code attached as text for failures.
            if(result == 0) {
                EdoReporting.logPurchaseSuccess2("menu", currAcctType);
            }
            else {
                EdoReporting.logPurchaseError2("menu",currAcctType, String.valueOf(result));
            }
        }
    };

    private void showProgressDialog() {
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        progressDialog.dismiss();
    }
}
