/*
 * Asks for a first name, last name and email address in a full-screen dialog and returns them
 * through a SocialAuthCallback, in the same map it was given. The constructor adds the provider
 * name to that map, creating the map when null. onCreate prefills the fields from the map and
 * focuses the first empty name. OK checks the input, writes the three values back and reports 0,
 * while back reports -2. show and dismiss do nothing while the owner activity is finishing.
 */
package com.sytevia.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.sytevia.R;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoProgressDialog2;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.Locale;

import org.brickred.socialauth.android.Util;

/**
 * Dialog with only user info such as name, email address.
 */

public class EdoUserObjAuthDlg extends Dialog implements View.OnClickListener {
    public static final int BLUE = 0xFF6D84B4;
    public static final int PADDING = 2;
    public static final int MARGIN = 4;

    private View mContent;
    private Dialog mSpinner;
    private EditText editFirstName;
    private EditText editLastName;
    private EditText editEmail;

    private String mFirstName = null;
    private String mLastName = null;
    private String mEmail = null;

    private Context mContext;
    private SocialAuthAdp.SocialAuthCallback mPermCallback;
    /**
     * When the caller passes a map, this is that same object, so every put here changes the
     * caller's extras in place.
     */
    private HashMap<String,Object> mExtras;

    public EdoUserObjAuthDlg(final Context context, final String provider, final String permissionsUrl,
                             final SocialAuthAdp.SocialAuthCallback callback, final HashMap<String, Object> extras) {
        super(context);

        mContext = context;
        mPermCallback = callback;
        mExtras=extras;
        if(mExtras==null) {
            mExtras=new HashMap<String,Object>();
        }
        // Replaces any "provider" value already in the caller's map.
        mExtras.put("provider",provider);
        // The context must be an Activity, or this cast throws.
        setOwnerActivity((Activity) context);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.getDisplayDpi(getContext());
        mSpinner = new EdoProgressDialog2(getOwnerActivity());
        mSpinner.setCancelable(true);

        mContent =  getLayoutInflater().inflate(R.layout.dialog_input_user_info, null);
        CommonTitle title = (CommonTitle) mContent.findViewById(R.id.dialog_input_account_commontitle);
        title.setLeftImgCallback(this);

        // Must run before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(mContent);


        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        editFirstName = (EditText) findViewById(R.id.edit_firstname);
        editLastName = (EditText) findViewById(R.id.edit_lastname);
        editEmail = (EditText) findViewById(R.id.edit_email);
        findViewById(R.id.user_info_ok).setOnClickListener(this);

        Object value=mExtras.get("firstName");
        // A missing key gives empty text rather than the string "null".
        String fn=value!=null ? value.toString() : "";
        editFirstName.setText(fn);
        value=mExtras.get("lastName");
        String ln=value!=null ? value.toString() : "";
        editLastName.setText(ln);
        value=mExtras.get("email");
        String em=value!=null ? value.toString() : "";
        editEmail.setText(em);

        // Focus goes to the first empty name field; when both names are present, the email field
        // gets it even if it is already filled.
        if (TextUtils.isEmpty(fn))
        {
            editFirstName.requestFocus();
        }else if(TextUtils.isEmpty(ln))
        {
            editLastName.requestFocus();
        }else
        {
            editEmail.requestFocus();
        }

        // Back reports -2 with mExtras, which holds the provider and any prefilled values but
        // nothing typed in this dialog.
        setOnKeyListener(new OnKeyListener() {
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    dismiss();
                    mPermCallback.callback(-2, mExtras);
                    return true;
                }
                return false;
            }
        });



    }

    public void show() {
        if (EdoUserObjAuthDlg.this.getOwnerActivity() == null
                || !EdoUserObjAuthDlg.this.getOwnerActivity().isFinishing()) {
            super.show();
        }

    }

    public void dismiss() {
        if (EdoUserObjAuthDlg.this.getOwnerActivity() == null
                || !EdoUserObjAuthDlg.this.getOwnerActivity().isFinishing()) {
            try {
                super.dismiss();
            } catch (Exception ecp) {
                ecp.printStackTrace();
            }
        }
    }

    public void onClick(final View v) {
        if(v.getId() == R.id.user_info_ok)
        {
            // Checks run in order: email present, email well formed, then at least one name. A
            // failure marks the field and returns without dismissing. For example, first name Ann,
            // a blank last name and a valid email pass.
            mEmail = editEmail.getText().toString().trim().toLowerCase(Locale.ENGLISH);
            mFirstName=editFirstName.getText().toString().trim();
            mLastName=editLastName.getText().toString().trim();
            if (EdoUtilities.isEmpty(mEmail)) {
                editEmail.setError(mContext.getString(R.string.require));
                return;
            }
            if (EdoUtilities.checkEmail(mEmail)== false) {
                editEmail.setError(mContext.getString(R.string.email));
                return;
            }

            // One name is enough; both name fields are flagged only when both are blank.
            if (TextUtils.isEmpty(mFirstName) && TextUtils.isEmpty(mLastName)) {
                editFirstName.setError(mContext.getString(R.string.require));
                editLastName.setError(mContext.getString(R.string.require));
                return;
            }

            mExtras.put("email",mEmail);
            mExtras.put("firstName",mFirstName);
            mExtras.put("lastName",mLastName);
            // The callback runs before dismiss, and the typed values overwrite any earlier ones
            // under the same keys.
            mPermCallback.callback(0, mExtras);
        }
        // Reached after a successful OK and for any other click, such as the title's back image,
        // which closes the dialog without calling back.
        dismiss();
    }

}
