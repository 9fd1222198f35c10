/*
 * Collects mail-server credentials in a full-screen dialog whose layout and fields depend on the
 * provider name. The name maps to type 1 for imap, type 2 for exchange, and type 3 for anything
 * else. onCreate inflates the matching layout and prefills the fields from the extras map.
 * Pressing add account checks the input, shows a spinner and calls
 * EdoUserAuthHelper.validateAccount with this dialog as its callback. The result comes back
 * through callback, which either reports 0 with an account map to the SocialAuthCallback or shows
 * a toast and keeps the dialog open for another try. Back and spinner cancel both report -2 with
 * null.
 */
package com.sytevia.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sytevia.R;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.customcontrols.EdoProgressDialog2;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoUserAuthHelper;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.Locale;

import org.brickred.socialauth.android.Util;

public class EdoAuthDialog extends Dialog implements View.OnClickListener, EdoOpHelperCallback {
    private static final String TAG = "SocialAuthDialog";
    public static final int BLUE = 0xFF6D84B4;
    public static final int PADDING = 2;
    public static final int MARGIN = 4;


    private View mContent;
    private Context mContext;
    private EditText editUsername;
    private EditText editPasswd;
    private EditText editEmail;
    private EditText editDomain;
    private EditText editServer;
    private EditText editPort;
    private Dialog mSpinner;
    /**
     * Set when the spinner is cancelled, so a validation result that arrives later is dropped
     * instead of reporting a second outcome.
     */
    private boolean mCalcelled = false;
    /**
     * Receives 0 with the account values on success, or -2 with null on back or spinner cancel;
     * failed validations are shown as toasts and never forwarded here.
     */
    private final SocialAuthAdp.SocialAuthCallback mPermCallback;
    private String mUserName = null;
    private String mHostName = null;
    private String mPasswd = null;
    private String mEmail = null;
    /**
     * For type 3 this holds the port text rather than a domain; for type 2 it holds the domain.
     */
    private String mDomain = null;
    private final String mProviderName;
    // 1 = IMAP, 2 = Exchange, 3 = POP3
    private int mAuthAcctType;
    private HashMap<String,Object> inExtraInfo;



    public EdoAuthDialog(final Context context, final String provider, final String permissionsUrl,
                         final SocialAuthAdp.SocialAuthCallback callback,  final HashMap<String, Object> extras) {
        super(context);
        mProviderName = provider;
        mPermCallback = callback;
        mContext = context;
        inExtraInfo=extras;
        // Matching ignores case, and every other name, including an unknown one, falls through to
        // type 3.
        if (mProviderName.toString().equalsIgnoreCase("imap")) {
            mAuthAcctType = 1;
        } else if (mProviderName.toString().equalsIgnoreCase("exchange")) {
            mAuthAcctType = 2;
        } else {
            mAuthAcctType = 3;
        }
        // The context must be an Activity; show and dismiss later check this owner for
        // isFinishing.
        setOwnerActivity((Activity) context);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.getDisplayDpi(getContext());
        // The spinner is tied to the owner activity, not to this dialog, and stays up while
        // validation runs.
        mSpinner = new EdoProgressDialog2(getOwnerActivity());
        mSpinner.setCancelable(true);

        LayoutInflater layoutInflater = getLayoutInflater();
        if (mAuthAcctType == 1) {
            mContent = layoutInflater.inflate(R.layout.dialog_input_account_imap, null);
        } else if (mAuthAcctType == 2) {
            mContent = layoutInflater.inflate(R.layout.dialog_input_account_exchange, null);
        } else {
            mContent = layoutInflater.inflate(R.layout.dialog_input_account_pop, null);
        }
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonTitle title = (CommonTitle) mContent.findViewById(R.id.dialog_input_account_commontitle);
        title.setLeftImgCallback(this);
        setContentView(mContent);
        Window window = getWindow();
        // Full-size layout with a transparent background lets the inflated view draw the whole
        // screen itself.
        window.setLayout(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        mSpinner.setOnCancelListener(new OnCancelListener() {

            public void onCancel(final DialogInterface dialog) {
                // Dismisses first, then marks cancellation so callback ignores the pending result.
                EdoAuthDialog.this.dismiss();
                mCalcelled = true;
                mPermCallback.callback(-2, null);
            }
        });
        findViewById(R.id.add_account).setOnClickListener(this);

        editEmail = (EditText) findViewById(R.id.edit_email);
        editPasswd = (EditText) findViewById(R.id.edit_password);
        editServer = (EditText) findViewById(R.id.edit_server);
        // Done on the server field submits the form by simulating a click on add account.
        editServer.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The type 1 layout has only email, password and server, so editUsername, editDomain and
        // editPort stay null there. editDomain is null for type 3 and editPort for type 2, so any
        // code reading them must check the type first.
        if (mAuthAcctType == 2) {

            editUsername = (EditText) findViewById(R.id.edit_username);
            editDomain = (EditText) findViewById(R.id.edit_domain);
        } else if (mAuthAcctType == 3) {
            editUsername = (EditText) findViewById(R.id.edit_username);
            editPort = (EditText) findViewById(R.id.edit_port);
        }
        fillValues();
        editServer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean handled = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        InputMethodManager imm = (InputMethodManager) v
                                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        findViewById(R.id.add_account).performClick();
                        handled = true;
                        break;
                }
                return handled;
            }
        });
        setOnKeyListener(new OnKeyListener() {
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    dismiss();
                    mPermCallback.callback(-2, null);
                    return true;
                }
                return false;
            }
        });
    }

    public void show() {
        // Skips showing while the owner activity is finishing, so no window is attached to an
        // activity that is going away.
        if (EdoAuthDialog.this.getOwnerActivity() == null
                || !EdoAuthDialog.this.getOwnerActivity().isFinishing()) {
            super.show();
        }

    }

    public void dismiss() {
        if (EdoAuthDialog.this.getOwnerActivity() == null
                || !EdoAuthDialog.this.getOwnerActivity().isFinishing()) {
            // Any exception from the framework dismiss is printed and swallowed, so closing never
            // propagates an error to the caller.
            try {
                super.dismiss();
            } catch (Exception ecp) {
                ecp.printStackTrace();
            }
        }
    }

    public void onClick(final View v) {
        // The title's back image closes the dialog without notifying mPermCallback.
        if (v.getId() == R.id.common_title_left_img) {
            dismiss();
            return;
        }

        // Lower-casing with the English locale keeps the result independent of the device
        // language.
        mEmail = editEmail.getText().toString().trim().toLowerCase(Locale.ENGLISH);
        mPasswd = editPasswd.getText().toString().trim();
        mHostName = editServer.getText().toString().trim();
        if (mAuthAcctType == 2) {
            mUserName = editUsername.getText().toString().trim();
            mDomain = editDomain.getText().toString().trim();
        } else if (mAuthAcctType == 3) {
            mUserName = editUsername.getText().toString().trim();
            mDomain = editPort.getText().toString().trim();
        }

        // Checks stop at the first failure: empty email, then malformed email, then empty
        // password, so only one error is shown per click. The email-format check is skipped for
        // type 1, where fillValues puts the account value into this field.
        if (EdoUtilities.isEmpty(mEmail)) {
            editEmail.setError(mContext.getString(R.string.require));
        }else if (!EdoUtilities.checkEmail(mEmail) && mAuthAcctType != 1) {
            editEmail.setError(mContext.getString(R.string.email));
        }else if (EdoUtilities.isEmpty(mPasswd)) {
            editPasswd.setError(mContext.getString(R.string.require));
        }
        else {
            if (EdoUtilities.isEmpty(mHostName)) {

            }

            // Only add account submits; the Done key reaches here by simulating that click. For
            // type 1, mUserName and mDomain are still null when passed on.
            if (v.getId() == R.id.add_account) {
                mSpinner.show();
                EdoUserAuthHelper.validateAccount(mEmail, mUserName, mPasswd, mHostName, mDomain,
                        mAuthAcctType, this);
            }
        }
    }

    public void callback(final int cmd, final int status, final String inObj,
                         final HashMap<String, Object> extras) {
        // The spinner is dismissed on every result, including one that arrives after a cancel.
        mSpinner.dismiss();
        if (mCalcelled) {
            return;
        }
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("provider", mProviderName);
        if (status == 0) {
            if (mAuthAcctType == 1) {
                values.putAll(extras);
            } else if (mAuthAcctType == 2) {
                values.putAll(extras);
            } else if (mAuthAcctType == 3) {
                values.put("email", mEmail);
                if (mUserName != null && mUserName.length() > 0) {
                    values.put("account", mUserName);
                } else {
                    values.put("account", mEmail);
                }
                values.put("host", mHostName);
                values.put("password", mPasswd);
                values.put("port", mDomain);
            }
            dismiss();
            mPermCallback.callback(0, values);
        } else {
            // Status -4 shows the network error toast. Any other non-zero status shows the
            // helper's message if there is one, or a generic account error. The dialog stays open
            // for another attempt.
            if (status == -4) {
                EdoDialogHelper.toast(R.string.network_error);
            } else if (inObj != null && inObj.length() > 0) {
                EdoDialogHelper.toast(inObj);
            } else {
                EdoDialogHelper.toast(R.string.auth_accounterror);
            }
        }
    }
    /**
     * Keys differ per type: type 1 puts "account" into the email field and also reads "host".
     * Types 2 and 3 read "email", "account" and "host", plus "domain" or "port". When an email
     * value is filled, focus moves to the password field.
     */
    private void fillValues()
    {
        if (inExtraInfo == null || inExtraInfo.isEmpty())
            return;
        Object obj;
        if (mAuthAcctType == 1) {
            obj=inExtraInfo.get("account");
            if(obj!=null)
            {
                editEmail.setText(obj.toString());
                editPasswd.requestFocus();
            }
            obj=inExtraInfo.get("host");

            if(obj!=null)
                editServer.setText(obj.toString());
        } else if (mAuthAcctType == 2) {
            obj=inExtraInfo.get("email");
            if(obj!=null)
            {
                editEmail.setText(obj.toString());
                editPasswd.requestFocus();
            }

            obj=inExtraInfo.get("account");
            if(obj!=null)
                editUsername.setText(obj.toString());

            obj=inExtraInfo.get("host");
            if(obj!=null)
                editServer.setText(obj.toString());

            obj=inExtraInfo.get("domain");
            if(obj!=null)
                editDomain.setText(obj.toString());

        } else if (mAuthAcctType == 3) {
            obj=inExtraInfo.get("email");
            if(obj!=null)
            {
                editEmail.setText(obj.toString());
                editPasswd.requestFocus();
            }

            obj=inExtraInfo.get("account");
            if(obj!=null)
                editUsername.setText(obj.toString());

            obj=inExtraInfo.get("host");
            if(obj!=null)
                editServer.setText(obj.toString());

            obj=inExtraInfo.get("port");
            if(obj!=null)
                editPort.setText(obj.toString());

        }

    }
    /**
     * Fills fixed sample values into the type 2 or type 3 fields and leaves type 1 untouched.
     */
    void testInputAccount() {
        if (mAuthAcctType == 1) {
        } else if (mAuthAcctType == 2) {
            editEmail.setText("tester.one@mail.example");
            editUsername.setText("");
            editPasswd.setText("PASSWORD_PLACEHOLDER");
            editDomain.setText("");
        } else if (mAuthAcctType == 3) {
            editEmail.setText("tester.two@mail.example");
            editUsername.setText("tester.two@mail.example");
            editPasswd.setText("PASSWORD_PLACEHOLDER");
            editServer.setText("pop3.live.com");
            editPort.setText("995");
        }
    }

}
