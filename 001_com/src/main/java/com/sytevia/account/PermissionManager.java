/*
 * Checks, starts, records and removes the current user's connections to external account
 * providers, through one shared instance. isConnected takes a requirement string such as
 * "provider|perm|perm", reads the user's per-provider account map and a permission string cached
 * in preferences, and answers whether the account is usable. connect picks a sign-in route from
 * the start of the permission string: a SocialAuth adapter, a Facebook or Dropbox helper, or a
 * settings dialog. Each route gets an AuthenticationCallback, which stores the returned tokens
 * through the data service, shows toasts, then reports the result code to the callback saved in
 * mPermCallback. connect and reconnect write mCtx, mPermCallback and authCallback, so a new
 * request replaces the fields of any earlier one. Provider names map to the integer type codes of
 * getProviderType and getProviderName, and the same codes go to the data service's addAccount and
 * delAccount.
 */
package com.sytevia.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.dropbox.client2.android.AuthActivity;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.op.EdoEvernoteUtils;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.recipe.Recipe;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.AccountInfoActivity;
import com.sytevia.ui30.RequestPermissionsActivity2;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.common.EdoConstants;

import java.util.ArrayList;
import java.util.HashMap;

import org.brickred.socialauth.android.SocialAuthAdapter;

public class PermissionManager {

    /**
     * Log tag passed to the EdoLog and Log calls in this class, including those made from the
     * inner AuthenticationCallback.
     */
    public static String TAG = "PermissionManager";

    /**
     * Created on the first getInstance call and kept for the life of the process; every caller
     * shares its callbacks and context fields.
     */
    private static PermissionManager uniqueInstance = null;

    // Proxy for social network connection and DB operation during
    // the connection.
    private SocialAuthAdp mAuthAdp = null;

    /**
     * Caller's callback for the current single-provider connect. AuthenticationCallback invokes it
     * with the auth result code, and onMultiAccountActivityDestroyed may invoke it too. Each
     * connect overwrites it, so a caller whose request was replaced is not notified.
     */
    private EdoPermissionCallback mPermCallback;
    /**
     * Set only by the list and recipe forms of connect, and fired with 0 by
     * onMultiPermissionDestroyed once the permission request screen is gone.
     */
    private EdoPermissionCallback mMultiPermCallback;
    /**
     * Parent for the EdoUser and settings dialogs. connect and reconnect set it, and it is nulled
     * at the end of every authentication callback.
     */
    private FragmentActivity mCtx = null;  // Current context
    /**
     * Kept only so the finishing AuthenticationCallback can reset the Facebook helper. It is
     * cleared after any provider's result, not only Facebook's.
     */
    private SocialAuthFacebook mAuthFacebook;
    /**
     * Callback for the most recent request. Each connect branch creates a fresh one before
     * starting its sign-in flow.
     */
    private AuthenticationCallback authCallback;

    /**
     * Lazily creates the shared instance on the first call. Later calls return that same object,
     * so its fields carry over between callers.
     */
    public static PermissionManager getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new PermissionManager();
        }
        return uniqueInstance;
    }


    /**
     * Reads the "accessToken" entry of the current user's account map for the provider. "Facebook"
     * must match exactly, while the other names ignore case, so "twitter" works but "facebook"
     * returns "". Providers not listed here, such as Google, Yahoo or Salesforce, also return "",
     * and a map without the key returns null.
     */
    public String accessToken(String provider)
    {
        User user = UserManager.getInstance().user();
        if (provider.equals("Facebook"))
        {
            return (String) user.facebookAccount.get("accessToken");
        }
        else if (provider.equalsIgnoreCase("Twitter"))
        {
            return (String) user.twitterAccount.get("accessToken");
        }
        else if (provider.equalsIgnoreCase("LinkedIn"))
        {
            return (String) user.linkedInAccount.get("accessToken");
        }
        else if (provider.equalsIgnoreCase("Evernote"))
        {
            return (String) user.evernoteAccount.get("accessToken");
        }
        else if (provider.equalsIgnoreCase("Dropbox"))
        {
            return (String) user.dropboxAccount.get("accessToken");
        }
        else if (provider.equalsIgnoreCase("Box"))
        {
            return (String) user.boxAccount.get("accessToken");
        }
        else if (provider.equalsIgnoreCase("Instagram"))
        {
            return (String) user.instagramAccount.get("accessToken");
        }
        else
        {
            return "";
        }
    }
    
    /**
     * Reads the "secretToken" entry, which processSocialNetResult stores for LinkedIn, Twitter,
     * Evernote and Dropbox. Facebook and Instagram are not listed, so they get "", like any
     * unknown name.
     */
    public String tokenSecret(String provider)
    {
        User user = UserManager.getInstance().user();
        if (provider.equalsIgnoreCase("Twitter"))
        {
            return (String) user.twitterAccount.get("secretToken");
        }
        else if (provider.equalsIgnoreCase("LinkedIn"))
        {
            return (String) user.linkedInAccount.get("secretToken");
        }
        else if (provider.equalsIgnoreCase("Evernote"))
        {
            return (String) user.evernoteAccount.get("secretToken");
        }
        else if (provider.equalsIgnoreCase("Dropbox"))
        {
            return (String) user.dropboxAccount.get("secretToken");
        }
        else if (provider.equalsIgnoreCase("Box"))
        {
            return (String) user.boxAccount.get("secretToken");
        }
        else
        {
            return "";
        }
    }

    // Determine whether the permission has been enabled
    // permission format: provider[|requiredPermissions...]
    //
    public boolean isConnected(String permissionStr)
    {
        boolean ret = false;
        if (EdoUtilities.isEmpty(permissionStr))
        {
            ret = true;  // No permission is required, so return true
        }
        else if (permissionStr.startsWith("Contacts")
                 || permissionStr.startsWith("Location")
                 || permissionStr.startsWith("Calendar"))
        {
            ret = true;
        }
        else if (permissionStr.startsWith("iCloud"))
        {
            ret = false;  // iCloud is not supported
        }
        else
        {
            // split takes a regular expression, so the pipe is escaped. For
            // "Facebook|publish_actions|email" the provider is "Facebook" and each later element
            // is one required permission.
            String[] permissionVal = permissionStr.split("\\|");
            String provider = permissionVal[0];
            // For EdoUser, element 1 holds a comma list of profile fields such as "email,name".
            // Elements after it are not read. A bare "EdoUser" counts as connected.
            if ("EdoUser".equals(provider))
            {
                ret = true;
                if (permissionVal.length > 1)
                    ret = checkEdoUserPermission(permissionVal[1]);
            }
            else
            {
                // An unsupported provider gets null here and an account with no entries gets an
                // empty map. In both cases ret stays false and no permission check is done.
                HashMap<String, Object> acctMap = getAccountMap(provider);
                if (acctMap != null && !acctMap.isEmpty())
                {
                    // In a multi-connection map every value is itself one account's map with its
                    // own "state". A single-connection map holds "state" directly.
                    boolean isMultiConnectionAccount = isMultiConnectionAccount(provider);
                    if (isMultiConnectionAccount)
                    {
                        for (Object o : acctMap.values())
                        {
                            // Any one connected sub-account is enough. For example, two Google
                            // accounts with one connected make "Google" count as connected.
                            if (isConnectedState((HashMap<String, Object>) o))
                            {
                                ret = true;  // At least there is one account that connected successfully
                                break;
                            }
                        }    
                    }
                    else
                    {
                        ret = isConnectedState(acctMap);        
                    }
                    
                }
                
                // Required permissions are checked only after a connection is found. Each one is
                // matched as a substring of the cached string, so a requirement passes wherever it
                // appears inside that string.
                if (ret)
                {
                    String permisssions = getPermissions(provider);
                    for (int i = 1; i < permissionVal.length; i++)
                    {
                        // A missing cache fails only when at least one permission is required; for
                        // a bare provider name the loop body never runs.
                        if (permisssions == null) return false;
                        
                    	// Every required permission must be among the cached permissions.
                        if (permisssions.contains(permissionVal[i]) == false) {
                            return false;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns false at the first required field that is missing: "email" needs a non-empty email,
     * and "name" needs a first name or a last name. Other tokens are ignored. Example:
     * "email,name" with an email and only a last name set returns true.
     */
    private boolean checkEdoUserPermission(String permissions)
    {
        boolean ret = false;
        String[] permVal = permissions.split(",");
        UserManager userManager = UserManager.getInstance();
        for (int i=0; i<permVal.length; i++)
        {
            if ("email".equals(permVal[i]))
            {
                String email = userManager.getUserInfo(EdoConstants.USERINFO_EMAIL);
                if (TextUtils.isEmpty(email)) return ret;
            }
            else if ("name".equals(permVal[i]))
            {
                String firstName = userManager.getUserInfo(EdoConstants.USERINFO_FIRSTNAME);
                String lastName = userManager.getUserInfo(EdoConstants.USERINFO_LASTNAME);
                if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) return ret;
            }
        }
        ret = true;
        return ret;
    }
    
    /**
     * Exact-case lookup that returns the user's own map field, not a new map, so changes to the
     * result affect the user object. Unknown names log a warning and return null, which callers
     * must handle.
     */
    public HashMap<String, Object> getAccountMap(String provider)
    {
        HashMap<String, Object> ret = null;
        User user = UserManager.getInstance().user();

        if (provider.equals("Facebook"))
            ret = user.facebookAccount;
        else if (provider.equals("LinkedIn"))
            ret = user.linkedInAccount;
        else if (provider.equals("Twitter"))
            ret = user.twitterAccount;
        else if (provider.equals("Google"))
            ret = user.googleAccount;
        else if (provider.equals("Yahoo"))
            ret = user.yahooAccounts;
        else if (provider.equals("Exchange"))
            ret = user.exchangeAccounts;
        else if (provider.equals("IMAP"))
            ret = user.imapAccounts;
        else if (provider.equals("Evernote"))
            ret = user.evernoteAccount;
        else if (provider.equals("Dropbox"))
            ret = user.dropboxAccount;
        else if (provider.equals("Box"))
            ret = user.boxAccount;
        else if (provider.equals("Salesforce"))
            ret = user.salesforceAccount;
        else if (provider.equals("Instagram"))
            ret = user.instagramAccount;
        else
        {
            EdoLog.w(TAG, provider + " is not supported");
        }
        return ret;
    }

    /**
     * Only the eight listed names return false. Every other value returns true, including Google,
     * Yahoo, Exchange, IMAP, unknown names and null. isConnected relies on this to decide whether
     * the account map holds sub-accounts.
     */
    public static boolean isMultiConnectionAccount(String provider)
    {
    	boolean ret = true;
    	
    	// Social accounts are not multiple connections. 
    	if ("Facebook".equals(provider)) return false;
    	if ("Twitter".equals(provider)) return false;
    	if ("LinkedIn".equals(provider)) return false;
    	if ("Evernote".equals(provider)) return false;
    	if ("Dropbox".equals(provider)) return false;
    	if ("Box".equals(provider)) return false;
    	if ("Salesforce".equals(provider)) return false;
    	if ("Instagram".equals(provider)) return false;
    	// Other accounts are all multiple connection.
    	
    	return ret;
    	
    }
    
    /**
     * The "state" value is stored as a string and is parsed to an int before User.isConnectedState
     * judges it. A missing map, a missing state or a non-numeric state all give false; a parse
     * failure only prints a stack trace.
     */
    private boolean isConnectedState(HashMap<String, Object> acctMap)
    {
        if (acctMap != null)
        {
            String state = (String) acctMap.get("state");
            if (state != null)
            {
                try
                {
                    int stateVal = Integer.parseInt(state);
                    return User.isConnectedState(stateVal);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Chooses the sign-in route by prefix, so "Facebook|publish_actions" takes the Facebook
     * branch. "Contacts" reports 0 at once. "Location", "Calendar", "iCloud" and unrecognised
     * prefixes do nothing, and permCallback is never called for them.
     */
    public void connect(String permission, FragmentActivity ctx, EdoPermissionCallback permCallback)
    {
        // Both fields are stored before any flow starts, because the result arrives later in
        // AuthenticationCallback, which reads mPermCallback, and the dialogs below read mCtx.
        mCtx = ctx;
        mPermCallback = permCallback;
        if (permission.startsWith("Facebook"))
        {
            authCallback = new AuthenticationCallback("Facebook");
            // The Facebook helper comes from a shared getInstance and is kept in mAuthFacebook so
            // that the finishing callback can reset it. The text after the first pipe is passed as
            // extra permissions, or null when there is none.
            mAuthFacebook = SocialAuthFacebook.getInstance(SocialAuthAdapter.Provider.FACEBOOK, authCallback, ctx);
            // permission maybe have following format: "Facebook|publish_action,publish_stream"
            //
            String[] permissionVal = permission.split("\\|");
            mAuthFacebook.authorize(permissionVal.length > 1 ? permissionVal[1] : null);
        }
        else if (permission.startsWith("LinkedIn"))
        {
            authCallback = new AuthenticationCallback("LinkedIn");
            // Each OAuth provider gets a new SocialAuthAdp that replaces any adapter left in
            // mAuthAdp from an earlier request.
            mAuthAdp = new SocialAuthAdp(SocialAuthAdapter.Provider.LINKEDIN, authCallback, ctx);
            mAuthAdp.authorize();
        }
        else if (permission.startsWith("Twitter"))
        {
            authCallback = new AuthenticationCallback("Twitter");
            mAuthAdp = new SocialAuthAdp(SocialAuthAdapter.Provider.TWITTER, authCallback, ctx);
            mAuthAdp.authorize();
        }
        else if (permission.startsWith("Evernote"))
        {
            authCallback = new AuthenticationCallback("Evernote");
            mAuthAdp = new SocialAuthAdp(SocialAuthAdapter.Provider.EVERNOTE, authCallback, ctx);
            mAuthAdp.authorize();
        }
        else if (permission.startsWith("Dropbox"))
        {
        	// With the Dropbox app installed, the dedicated SocialAuthDropbox helper is used and
        	// held only in a local variable. Otherwise Dropbox goes through the same adapter route
        	// as the other OAuth providers.
        	if (AuthActivity.hasDropboxApp(ctx)) {
                authCallback = new AuthenticationCallback("Dropbox");
                SocialAuthDropbox mAuthDropbox = SocialAuthDropbox.getInstance(SocialAuthAdapter.Provider.DROPBOX,
                        authCallback, ctx);
                mAuthDropbox.authorize();
        	}
        	else {
        		// use mobile oauth
	            authCallback = new AuthenticationCallback("Dropbox");
	            mAuthAdp = new SocialAuthAdp(SocialAuthAdapter.Provider.DROPBOX, authCallback, ctx);
	            mAuthAdp.authorize();
        	}
        }
        else if (permission.startsWith("Box"))
        {
            authCallback = new AuthenticationCallback("Box");
            mAuthAdp = new SocialAuthAdp(SocialAuthAdapter.Provider.BOX, authCallback, ctx);
            mAuthAdp.authorize();
        }
        else if (permission.startsWith("Salesforce"))
        {
            authCallback = new AuthenticationCallback("Salesforce");
            mAuthAdp = new SocialAuthAdp(SocialAuthAdapter.Provider.SALESFORCE, authCallback, ctx);
            mAuthAdp.authorize();
        }
        else if (permission.startsWith("Instagram"))
        {
            authCallback = new AuthenticationCallback("Instagram");
            mAuthAdp = new SocialAuthAdp(SocialAuthAdapter.Provider.INSTAGRAM, authCallback, ctx);
            mAuthAdp.authorize();
        }
        else if (permission.startsWith("EdoUser"))
        {
            // EdoUser needs no OAuth. The user's stored first name, last name and email are handed
            // to a dialog, and its result reaches processUserInfo through the callback when the
            // result's provider is "EdoUser".
            authCallback = new AuthenticationCallback("EdoUser");
            HashMap<String, Object> extras = new HashMap<String, Object>();
            UserManager userManager = UserManager.getInstance();
            String firstName = userManager.getUserInfo(EdoConstants.USERINFO_FIRSTNAME);
            String lastName = userManager.getUserInfo(EdoConstants.USERINFO_LASTNAME);
            String email = userManager.getUserInfo(EdoConstants.USERINFO_EMAIL);
            extras.put("firstName", firstName);
            extras.put("lastName", lastName);
            extras.put("email", email);
            Dialog dlg = new EdoUserObjAuthDlg(mCtx, "EdoUser", permission, authCallback, extras);
            dlg.show();
        }
        else if (permission.startsWith("Google"))
        {
            authCallback = new AuthenticationCallback("Google");
            mAuthAdp = new SocialAuthAdp(SocialAuthAdapter.Provider.GOOGLE, authCallback, ctx);
            mAuthAdp.authorize();
        }
        else if (permission.startsWith("Yahoo"))
        {
            authCallback = new AuthenticationCallback("Yahoo");
            mAuthAdp = new SocialAuthAdp(SocialAuthAdapter.Provider.YAHOO, authCallback, ctx);
            mAuthAdp.authorize();
        }
        else if (permission.startsWith("Contacts"))
        {
            // No operation is required, just call the callback;
            if (permCallback != null)
                permCallback.callback(0,  null);
        }
        else
        {
            // IMAP, Exchange and POP open the account settings dialog with null extras. Any other
            // prefix reaching this point leaves provConstStr null and nothing happens.
            String provConstStr = null;
            if (permission.startsWith("IMAP"))
            {
                provConstStr = "IMAP";
            }
            else if (permission.startsWith("Exchange"))
            {
                provConstStr = "Exchange";
            }
            else if (permission.startsWith("POP"))
            {  // Network setting dialog
                provConstStr = "POP";
            }
            
            if (provConstStr != null)
            {
                authCallback = new AuthenticationCallback(provConstStr);
                Dialog dlg = new EdoAuthDialog(mCtx, provConstStr, permission, authCallback, null);
                dlg.show();
            }
        }
            
    }

    /**
     * Passes a null callback, so mPermCallback is cleared and no caller hears the result of this
     * reconnect.
     */
    public void reconnect(String permission, FragmentActivity ctx, HashMap<String, Object> extras)
    {
        reconnect(permission, ctx, extras, null);
    }
    
    
    /**
     * For IMAP, Exchange and POP the given permCallback is stored directly; the fallback through
     * connect installs it otherwise.
     */
    public void reconnect(String permission, FragmentActivity ctx, HashMap<String, Object> extras, EdoPermissionCallback permCallback)
    {
        // mCtx is set here for the dialog path. The fallback path sets it again inside connect.
        mCtx = ctx;
        String provConstStr = null;
        if (permission.startsWith("IMAP"))
        {
            provConstStr = "IMAP";
        }
        else if (permission.startsWith("Exchange"))
        {
            provConstStr = "Exchange";
        }
        else if (permission.startsWith("POP"))
        {  // Network setting dialog
            provConstStr = "POP";
        }
        
        // IMAP, Exchange and POP are re-enabled through the settings dialog;
        // everything else goes through a normal connect.
        //
        if (provConstStr != null)
        {
            mPermCallback = permCallback;
            authCallback = new AuthenticationCallback(provConstStr);
            // Unlike connect, this passes the caller's extras on to the settings dialog.
            Dialog dlg = new EdoAuthDialog(mCtx, provConstStr, permission, authCallback, extras);
            dlg.show();
        }
        else
        {
            connect(permission, ctx, permCallback);
        }
        
    }
    
    
    public void connect(String permission, FragmentActivity ctx)
    {
        connect(permission, ctx, null);
    }

    /**
     * Asks the recipe which permissions discovery needs and hands them, with recipe.doId as
     * "TASK_TYPE", to RequestPermissionsActivity2. mPermCallback is left untouched. The caller
     * hears back through mMultiPermCallback when onMultiPermissionDestroyed runs.
     */
    public void connect(Recipe recipe, FragmentActivity ctx, EdoPermissionCallback permCallback)
    {
        ArrayList<String> permissions = recipe.permissionsForDiscovery();
        mMultiPermCallback = permCallback;
        Intent reqPermIntent = new Intent(ctx, RequestPermissionsActivity2.class);
        reqPermIntent.putExtra("permissions", permissions);
        reqPermIntent.putExtra("TASK_TYPE", recipe.doId);
        ctx.startActivity(reqPermIntent);
    }
    
    /**
     * Same as the recipe form, but the caller gives the permission list directly and no
     * "TASK_TYPE" extra is sent.
     */
    public void connect(ArrayList<String> permissions, FragmentActivity ctx, EdoPermissionCallback permCallback)
    {
        mMultiPermCallback = permCallback;
        Intent reqPermIntent = new Intent(ctx, RequestPermissionsActivity2.class);
        reqPermIntent.putExtra("permissions", permissions);
        ctx.startActivity(reqPermIntent);
    }
    
    /**
     * Single-connection providers are removed at once with the same type codes as getProviderType,
     * for example 29 for Box. Every other name, such as Google, Yahoo, Exchange or IMAP, opens
     * AccountInfoActivity with the name under "account_type" and deletes nothing here.
     */
    public void disconnect(String provider, Context ctx)
    {
        IEdoDataService mDataService = EdoApplication.getDataService();
        if (provider.startsWith("Facebook"))
        {
            mDataService.delAccount(2, null, null);
        }
        else if (provider.startsWith("LinkedIn"))
        {
            mDataService.delAccount(14, null, null);
        }
        else if (provider.startsWith("Twitter"))
        {
            mDataService.delAccount(5, null, null);
        }
        else if (provider.startsWith("Evernote"))
        {
            mDataService.delAccount(25, null, null);
        }
        else if (provider.startsWith("Dropbox"))
        {
            mDataService.delAccount(15, null, null);
        }
        else if (provider.startsWith("Box"))
        {
            mDataService.delAccount(29, null, null);	
        }
        else if (provider.startsWith("Salesforce"))
        {
            mDataService.delAccount(30, null, null);	        	
        }
        else if (provider.startsWith("Instagram"))
        {
            mDataService.delAccount(36, null, null);           
        }
        else
        {
            Intent intent =  new Intent(ctx, AccountInfoActivity.class);
            intent.putExtra("account_type", provider);
            ctx.startActivity(intent);
        }
    }
    
    
    
    /**
     * Reverse of getProviderType: 29 gives "Box" and 36 gives "Instagram". Codes outside the
     * twelve listed return null.
     */
    public static String getProviderName(int type)
    {
        return 
        type == 2?"Facebook":
        type == 21?"Google":
        type == 13?"Yahoo":
        type == 24?"Exchange":
        type == 26?"IMAP":
        type == 25?"Evernote":
        type == 14?"LinkedIn":
        type == 5?"Twitter":
        type == 15?"Dropbox":
        type == 29?"Box":	
        type == 30?"Salesforce":
        type == 36?"Instagram":
        null;
    }
    
    /**
     * Exact-case match only, so "google" logs an error and returns -1 instead of 21.
     */
    public static int getProviderType(String provider)
    {
        if ("Facebook".equals(provider)) return 2;
        if ("Google".equals(provider)) return 21;
        if ("Yahoo".equals(provider)) return 13;
        if ("Exchange".equals(provider)) return 24;
        if ("IMAP".equals(provider)) return 26;
        if ("Evernote".equals(provider)) return 25;
        if ("LinkedIn".equals(provider)) return 14;
        if ("Twitter".equals(provider)) return 5;
        if ("Dropbox".equals(provider)) return 15;
        if ("Box".equals(provider)) return 29;
        if ("Salesforce".equals(provider)) return 30;
        if ("Instagram".equals(provider)) return 36;
        EdoLog.e(TAG, "error provier:" + provider);
        return -1;
    }


    // Process the result returned from social connection.
    //
    private boolean processFacebookResult(HashMap<String, Object> values)
    {
        // Adapter result keys are renamed to fb-prefixed account keys: tokenKey becomes
        // fbAccessToken, tokenSecret becomes fbTokenSecret and expires becomes fbExpirationDate.
        // Profile fields are stored as strings only when present.
        Object fbAccessToken = values.get("tokenKey");
        Object fbTokenSecret = values.get("tokenSecret");
        Object expires = values.get("expires");
        HashMap<String, Object> account = new HashMap<String, Object>();
        boolean ret = false;

        if (fbAccessToken != null)
        {
            account.put("fbAccessToken", fbAccessToken);

            if (fbTokenSecret != null)
            {
                account.put("fbTokenSecret", fbTokenSecret);
            }

            if (expires != null)
            {
                account.put("fbExpirationDate", expires);
            }

            Object fbId = values.get("validatedId");
            Object firstName = values.get("firstName");
            Object lastName = values.get("lastName");
            Object email = values.get("email");
            Object gender = values.get("gender");
            Object birthday = values.get("birthday");

            if (fbId != null)
                account.put("fbId", fbId.toString());

            if (firstName != null)
                account.put("firstName", firstName.toString());

            if (lastName != null)
                account.put("lastName", lastName.toString());

            if (email != null)
                account.put("email", email.toString());

            if (gender != null)
                account.put("gender", gender.toString());

            if (birthday != null)
                account.put("birthday", birthday.toString());

            // With no data service nothing is stored, yet the method still returns true. The
            // callback ignores this return value either way.
            IEdoDataService dataService = EdoApplication.getDataService();
            if (dataService != null)
            {
                // Update an existing connection, otherwise add a new one
                if (dataService.getConnectionState(2) == 1)
                {
                    dataService.updateAccount(2, account);
                }
                else
                {
                    dataService.addAccount(2, account);
                }
            }
            ret = true;
        }
        else
        {
            // Without a token nothing is stored. The caller still reports the original success
            // code to mPermCallback.
            EdoLog.e(TAG, "fbAccessToken cannot be null!");
        }
        return ret;
    }
    
    private boolean processSocialNetResult(int type, HashMap<String, Object> values)
    {
        // The adapter's tokenKey and tokenSecret are saved as "accessToken" and "secretToken", the
        // keys that accessToken() and tokenSecret() read back from the user's account map.
        HashMap<String, Object> account = new HashMap<String, Object>();
        Object accessToken = values.get("tokenKey");
        Object secretToken = values.get("tokenSecret");
        account.put("accessToken", accessToken);
        account.put("secretToken", secretToken);

        Object accountId = values.get("validatedId");
        // An empty validated id is left out, so the account map then has no "account" entry.
        if (accountId != null && accountId.toString().length() > 0)
            account.put("account", accountId);

        EdoApplication.getDataService().addAccount(type, account);
        // After storing, Evernote accounts are checked with their id and token. The check only
        // logs its result code and text and does not change the stored account.
        if (type == 25)
        {
            EdoEvernoteUtils utils = new EdoEvernoteUtils((String)accountId, (String)accessToken);
            utils.checkAccount(new EdoOpHelperCallback() {

                @Override
                public void callback(int request, int result, String resultObject,
                        HashMap<String, Object> extras)
                {
                    Log.i(TAG, "result = " + result + "  " + resultObject);
                }
            });

        }

        // Always true, whatever addAccount returns, so the "account already exists" toast never
        // appears for these providers.
        return true;
    }
    
    /**
     * accessToken and refreshToken are put even when null. The id, email and instance_url are
     * added only when the result has them.
     */
    private boolean processSalesforceResult(int type, HashMap<String, Object> values)
    {
        HashMap<String, Object> account = new HashMap<String, Object>();
        Object accessToken = values.get("tokenKey");
        Object refreshToken = values.get("refreshToken");
        Object validatedId = values.get("validatedId");
        Object email = values.get("email");
        account.put("accessToken", accessToken);
        account.put("refreshToken", refreshToken);
        if (validatedId != null)
            account.put("account", validatedId);
        if (email != null)
            account.put("email", email);
        Object instanceUrl = values.get("instance_url");
        if (instanceUrl != null)
            account.put("instance_url", instanceUrl);

        EdoApplication.getDataService().addAccount(type, account);

        return true;
    }
    
    /**
     * Used for both Box and Instagram. The method always returns true, so the duplicate toast
     * cannot appear for them either.
     */
    private boolean processBoxAuthResult(int type, HashMap<String, Object> values)
    {
        HashMap<String, Object> account = new HashMap<String, Object>();
        Object accessToken = values.get("tokenKey");
        Object validatedId = values.get("validatedId");
        Object expires = values.get("expires");
        Object refreshToken = values.get("refreshToken");
        account.put("accessToken", accessToken);

        if (validatedId != null)
            account.put("account", validatedId);

        if (refreshToken != null)
            account.put("refreshToken", refreshToken);
        
        if (expires != null)
        	account.put("expires", expires);
        
        // The granted scope is cached under the provider name so that isConnected can check
        // required permissions. Type 36 gives "Instagram", and the key becomes
        // "PermisssionInstagram".
        Object scope = values.get("scope");
        if (scope != null) {
        	String prov = getProviderName(type);
        	storePermissions(prov, scope.toString());
        }

        EdoApplication.getDataService().addAccount(type, account);

        return true;
    }
    

    /**
     * Handles Google (21) and Yahoo (13). Returns addAccount's result, and the callback reads
     * false as "account already exists". A missing provider or a provider that does not match the
     * type also returns false, which shows that same toast.
     */
    private boolean processMultiConnAccount(int type, HashMap<String, Object> values)
    {
        boolean ret = false;

        Object accessToken = values.get("tokenKey");
        Object tokenSecret = values.get("tokenSecret");

        Object expiresObj = values.get("expires");
        long expires = 0;
        if (expiresObj != null)
        {
            try
            {
                // If parsing fails, expires stays 0, and 0 is stored unchanged instead of being
                // shifted to a clock time.
                expires = Long.parseLong(expiresObj.toString());
            }
            catch (Exception e)
            {
                EdoLog.e(TAG, "Parsing expires error !");
            }
            // Convert the relative lifetime into an absolute time in seconds
            if (expires != 0)
                expires = expires + System.currentTimeMillis() / 1000;
        }

        Object account = values.get("validatedId");
        Object accountDisplayName = values.get("accountDisplayName");
        Object provider = values.get("provider");

        if (provider != null)
        {
            String provStr = provider.toString();
            EdoLog.d(TAG, provStr + " is connected");
            if ((provStr.equalsIgnoreCase("Google") && type == 21)
            || (provStr.equalsIgnoreCase("Yahoo") && type == 13))
            {
                HashMap<String, Object> acct = new HashMap<String, Object>();
                acct.put("accessToken", accessToken);
                acct.put("tokenSecret", tokenSecret);
                acct.put("expires", expires);
                acct.put("account", account);
                acct.put("accountDisplayName", accountDisplayName);

                // The extra renewal value differs by provider: Google keeps its refreshToken and
                // Yahoo keeps its sessionHandle.
                if (type == 21)
                {
                    Object refreshToken = values.get("refreshToken");
                    acct.put("refreshToken", refreshToken);
                }
                else if (type == 13)
                {
                    Object sessionHandle = values.get("sessionHandle");
                    acct.put("sessionHandle", sessionHandle);
                }

                ret = EdoApplication.getDataService().addAccount(type, acct);
            }
            else
            {
                EdoLog.e(TAG, "account not match: provider=" + provStr + " type=" + type);
            }
        }

        return ret;
    }

    /**
     * Handles IMAP and Exchange settings-dialog results. Removing "provider" lets the rest of the
     * map be stored as the account unchanged. This changes the caller's map, which is harmless
     * because the callback already read the provider name.
     */
    private boolean processSelfValidateAccount(int type, HashMap<String, Object> values)
    {
        values.remove("provider");
        return EdoApplication.getDataService().addAccount(type, values);
    }

    /**
     * The whole result map, including its "provider" entry, goes to setUserInfo, and its boolean
     * decides whether the duplicate toast shows.
     */
    private boolean processUserInfo(HashMap<String, Object> values)
    {
        IEdoDataService dataService = EdoApplication.getDataService();
        return dataService.setUserInfo(values);
    }

    /**
     * One instance per request. Sign-in adapters and dialogs call it once with a result code and
     * the result values.
     */
    private class AuthenticationCallback implements
    SocialAuthAdp.SocialAuthCallback
    {
        /**
         * The provider argument is not kept. Routing uses the "provider" entry of the result
         * values instead.
         */
        public AuthenticationCallback(String provider)
        {
        }

        @Override
        public void callback(int result, HashMap<String, Object> values)
        {
            EdoLog.d(TAG, "AuthenticationCallback code = " + result + " values = "
                    + (values == null ? null : values.keySet()));
            // Starts true so that only the branches that assign it can raise the "already exists"
            // toast. Facebook, LinkedIn, Twitter, Evernote, Dropbox, Box, Salesforce, Instagram
            // and unknown names leave it true.
            boolean addAcctFlag = true;
            // 0: success, -5: already authorized
            if ((result == 0 || result == -5) && values != null)
            {
                // On success with no provider entry nothing is stored, but the result is still
                // reported to the callback below.
                Object provider = values.get("provider");
                //
                // If the value of provider is not null, then it is social
                // network
                // otherwise, it is IMAP/Exchange network or third party
                // account
                if (provider != null)
                {
                    String provStr = provider.toString();

                    if (provStr.equalsIgnoreCase("Facebook"))
                        processFacebookResult(values);
                    else if (provStr.equalsIgnoreCase("LinkedIn"))
                    	processSocialNetResult(14, values);
                    else if (provStr.equalsIgnoreCase("Twitter"))
                    	processSocialNetResult(5, values);
    	            else if (provStr.equalsIgnoreCase("Evernote"))
    	            	processSocialNetResult(25, values);
    	            else if (provStr.equalsIgnoreCase("Dropbox"))
                        processSocialNetResult(15, values);
    	            else if (provStr.equalsIgnoreCase("Box"))
    	            	processBoxAuthResult(29, values);
    	            else if (provStr.equalsIgnoreCase("Salesforce"))
    	            	processSalesforceResult(30, values);
    	            else if (provStr.equalsIgnoreCase("Instagram"))
    	                processBoxAuthResult(36, values);
                    else if (provStr.equalsIgnoreCase("Google"))
                        addAcctFlag = processMultiConnAccount(21, values);
                    else if (provStr.equalsIgnoreCase("Yahoo"))
                        addAcctFlag = processMultiConnAccount(13, values);
                    else if (provStr.equalsIgnoreCase("IMAP"))
                        addAcctFlag = processSelfValidateAccount(
                                26, values);
                    else if (provStr.equalsIgnoreCase("Exchange"))
                        addAcctFlag = processSelfValidateAccount(
                                24, values);
                    else if (provStr.equalsIgnoreCase("EdoUser"))
                    {
                        addAcctFlag = processUserInfo(values);
                    }
                    
                    
                    if (!addAcctFlag)
                    {
                        EdoDialogHelper.toast(R.string.account_already_exists);    
                    }
                    
                    // The event name is built from the provider text exactly as received, for
                    // example "Google" gives "U_ConnGoogleEverOn". Facebook connections are not
                    // logged.
                    if (!provStr.equalsIgnoreCase("Facebook")) {
                    	String event = "U_Conn" + provStr + "EverOn";
                    	EdoReporting.logUniqueEvent(event);
                    }
                }

                // "Already authorized" results are stored like successes and then also get the
                // auth toast for their code.
                if (result == -5) {
                	EdoDialogHelper.toastForAuth(result);
                }
            }
            else if (result == -2)
            {
                // User cancelled
                String provStr = "";
                // A cancel from the EdoUser dialog gets a message explaining why the name and
                // email are needed. Other cancels get the generic toast for code -2.
                if (values != null && values.containsKey("provider"))
                {
                    provStr = values.get("provider").toString();
                }
                if ("EdoUser".equalsIgnoreCase(provStr))
                {
                    EdoDialogHelper.toast("Oops!\nYour name and email address are required to send a birthday greeting via email.");
                }
                else
                {
                    EdoDialogHelper.toastForAuth(result);    
                }
            }
            else
            {
                // Any other code prefers the "message" text from the result, and falls back to the
                // toast for the code when there is none.
                String errMsg = null;
                if (values != null)
                {
                    Object msgObj = values.get("message");
                    if (msgObj != null)
                        errMsg = msgObj.toString();
                }

                if (errMsg != null)
                    EdoDialogHelper.toast(errMsg);
                else
                    EdoDialogHelper.toastForAuth(result);
            }

            // This runs for every outcome, so the caller always gets the raw result code. The
            // field is not cleared, so the same callback can fire again from
            // onMultiAccountActivityDestroyed.
            if (mPermCallback != null)
            {
                mPermCallback.callback(result, null);
            }
            // The shared Facebook helper is reset after any provider's result, so the next
            // Facebook connect starts from a fresh helper.
            if (mAuthFacebook != null) {
            	mAuthFacebook.reset();
            	mAuthFacebook = null;
            }
            // Clearing the context means a later dialog needs another connect or reconnect to set
            // mCtx first.
            mCtx = null;
        }
    }

    /***
     * Callback for destruction of MultiAccountActivity.
     *
     * @param result
     * @param extras
     */
    public void onMultiAccountActivityDestroyed(int result, HashMap<String, Object> extras)
    {
        // extras is ignored. Only the result code reaches the stored single-connect callback,
        // which the auth callback may already have invoked.
        if (mPermCallback != null)
        {
            mPermCallback.callback(result, null);
        }

    }

    public void onMultiPermissionDestroyed()
    {
        // Always reports 0, whichever permissions were granted. Callers must check again, for
        // example with isConnected, to find out what they got.
        if (mMultiPermCallback != null)
        {
            mMultiPermCallback.callback(0, null);
        }
    }

    
    
    
    
    // Following methods cache permissions for each account in the preferences.
    //
    static void storePermissions(String provider, String permissions) {
    	// The preference key is the fixed prefix plus the provider name, for example
    	// "PermisssionBox". A new value overwrites the older one.
    	String key = "Permisssion" + provider;
    	EdoUtilities.setPref(key, permissions);
    } 
    
    static void resetPermissions(String provider) {
    	// Removing the key makes getPermissions and checkPermissions see no cached value for this
    	// provider until storePermissions runs again.
    	String key = "Permisssion" + provider;
    	EdoUtilities.removePref(key);
    }
    
    static String getPermissions(String provider) {
    	String key = "Permisssion" + provider;
    	// Returns the raw cached string. isConnected matches required permissions against it by
    	// substring.
    	String permisssion = EdoUtilities.getPref(key);
    	return permisssion;
    }
    
    static boolean checkPermissions(String provider, String permission) {
    	String key = "Permisssion" + provider;
    	String permissions = EdoUtilities.getPref(key);
    	boolean result = false;
    	// With nothing cached the result is false. Otherwise it is a substring test, so "email"
    	// passes for a cached "read,email".
    	if (permissions != null)
    		result = permissions.contains(permission);
    	return result;
    }
}
