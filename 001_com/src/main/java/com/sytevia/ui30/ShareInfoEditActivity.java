/*
 * Lets the user edit a message and post it to the social account selected by the "type" extra,
 * either as a new post or as a comment on an object id. onCreate fills the editor from the extras,
 * using canned tips that rotate on a stored counter when no text is supplied. afterTextChanged
 * caps the text at MAX_LENGHT and updates the counter and the "Post" label. Tapping the title's
 * right text, or pressing Done on the keyboard, starts the async action for that type with
 * shareInfoCallback. The callback finishes with RESULT_OK on success, reconnects the permission
 * and posts again via reauthAndRetry on -6, and otherwise toasts an error; progressDialog spans
 * each attempt.
 */
package com.sytevia.ui30;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sytevia.R;
import com.sytevia.account.EdoCompletedSum;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.op.EdoCommentFbObject;
import com.sytevia.op.EdoCommentInstagramObj;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoPostOnFacebook;
import com.sytevia.op.EdoPostOnLinkedin;
import com.sytevia.op.EdoPostOnTwitter;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

public class ShareInfoEditActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    /**
     * Intent extra keys read in onCreate; COMMENT_OBJECT_ID also serves as the key for the object
     * id in the parameter maps given to the comment actions.
     */
    public static final String SHARE_ACCOUNT_TYPE = "type";
    public static final String COMMENT_OBJECT_ID = "objectId";

    public static final String SHARE_TEXT = "shareText";

    public static final String SHARE_VAR1 = "var1";
    public static final String SHARE_VAR2 = "var2";


    CommonTitle commonTitle;
    EditText editShareInfo;

    int type;
    private String mObjectId;
    TextView shareInfoTip;
    /**
     * Enforced in afterTextChanged by cutting off anything past this length.
     */
    static final int MAX_LENGHT = 140;

    EdoDialogFragment progressDialog;

    /**
     * Used for type 2 and also as the fallback for any type other than 5 or 14, including 36.
     */
    final String[] FB_TIPS =
            {"Never miss anything & save time with #QuickTask! www.quicktask.example/TimeSavedFB",
                    "How did I save time? Check out #QuickTask www.quicktask.example/TimeSavedFB",
                    "Time is money! I'm saving it with #QuickTask www.quicktask.example/TimeSavedFB",

                    "I've saved %s. Never miss anything & save time with #QuickTask! www.quicktask.example/TimeSavedFB",
                    "How did I save %s? Check out #QuickTask www.quicktask.example/TimeSavedFB",
                    "Time is money! I saved %s with #QuickTask www.quicktask.example/TimeSavedFB"};

    /**
     * Chosen by formatSharedTips for type 5.
     */
    final String[] TW_TIPS =
            {"Never miss anything & save time with @QuickTask! quicktask.example/Twtsaved",
                    "How did I save time? Check out @QuickTask quicktask.example/Twtsaved",
                    "Time is money! I'm saving it with @QuickTask quicktask.example/Twtsaved",

                    "I've saved %s. Never miss anything & save time with @QuickTask! quicktask.example/Twtsaved",
                    "How did I save %s? Check out @QuickTask quicktask.example/Twtsaved",
                    "Time is money! I saved %s with @QuickTask quicktask.example/Twtsaved"};

    /**
     * Chosen by formatSharedTips for type 14.
     */
    final String[] LINKEDIN_TIPS =
            {"Never miss anything & save time with QuickTask! http://quicktask.example/LInSaved",
                    "How did I save time? Check out QuickTask http://quicktask.example/LInSaved",
                    "Time is money! I'm saving it with QuickTask http://quicktask.example/LInSaved",

                    "I've saved %s. Never miss anything & save time with QuickTask! http://quicktask.example/LInSaved",
                    "How did I save %s? Check out QuickTask http://quicktask.example/LInSaved",
                    "Time is money! I saved %s with QuickTask http://quicktask.example/LInSaved"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_info_edit);

        commonTitle = (CommonTitle) findViewById(R.id.activity_share_info_edit_title);
        commonTitle.setRightTextCallback(this);


        editShareInfo = (EditText) findViewById(R.id.activity_share_info_edit_input_edit);

        shareInfoTip = (TextView) findViewById(R.id.activity_share_info_edit_tip);


        //addTextChangedListener
        editShareInfo.addTextChangedListener(this);

        // Done performs a click on the title's right text view, the same id that onClick handles,
        // so the keyboard and the title button post the same way.
        editShareInfo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    View view = commonTitle.findViewById(R.id.common_title_right_txt);
                    view.performClick();
                    handled = true;
                }
                return handled;
            }
        });


        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // type stays 0 when the extra is absent, and 0 matches none of the posting branches in
            // onClick.
            if (bundle.containsKey(SHARE_ACCOUNT_TYPE)) {
                type = bundle.getInt(SHARE_ACCOUNT_TYPE);
            }

            // For type 2 a null id means a new post and a non-null id means a comment; type 36
            // always sends the id as a comment target.
            mObjectId = bundle.getString(COMMENT_OBJECT_ID);


            //shared text has the highest priority
            if (bundle.containsKey(SHARE_TEXT)) {
                String temp = bundle.getString(SHARE_TEXT);
                editShareInfo.setText(temp);
            } else if (bundle.containsKey(SHARE_VAR1)) {
                // The stored counter falls back to 0 when the pref is missing or not all digits,
                // and is incremented after each use, so counters 0, 1, 2, 3 pick tip indexes 0, 1,
                // 2, 0 on successive openings.
                int timeSaved = bundle.getInt(SHARE_VAR1);

                String pref = EdoUtilities.getPref("shared_saving_time");
                int sharedTimes = 0;
                if (pref != null && TextUtils.isDigitsOnly(pref)) {
                    sharedTimes = Integer.parseInt(pref);
                }

                editShareInfo.setText(formatSharedTips(type, timeSaved, sharedTimes));

                EdoUtilities.setPref("shared_saving_time", String.valueOf(sharedTimes + 1));

            } else {
                String temp = bundle.getString(SHARE_VAR2);
                editShareInfo.setText(temp);
            }

            // Puts the cursor at the end of the prefilled text.
            editShareInfo.setSelection(editShareInfo.getText().length());

        } else {
            editShareInfo.setText("");
        }

        // The title shows "Post" only while there is text; afterTextChanged keeps this label in
        // step after every edit.
        commonTitle.setRightText(editShareInfo.getText().length() > 0 ? "Post" : "");

        // Created once and shown at the start of each post attempt; it can be cancelled, and the
        // callback paths dismiss it.
        progressDialog = EdoDialogFragment.loading(null, null);
        progressDialog.setCancelable(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.common_title_right_txt: {
                // Trimmed before the check, so a message of only whitespace is rejected and no
                // action starts.
                String share_info = editShareInfo.getText().toString().trim();

                if (TextUtils.isEmpty(share_info)) {
                    EdoDialogHelper.toast("Message should not be empty!");
                    return;
                }

                progressDialog.show(getSupportFragmentManager(), "loading");

                // Each type code maps to its own action class: 2 posts or comments on Facebook, 5
                // posts to Twitter, 14 posts to LinkedIn and 36 comments on an Instagram object.
                if (type == 2) {
                    if (mObjectId == null) {
                        EdoPostOnFacebook action = new EdoPostOnFacebook(shareInfoCallback, share_info);
                        action.execute();
                    } else {
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put(COMMENT_OBJECT_ID, mObjectId);
                        params.put("message", share_info);
                        EdoCommentFbObject action = new EdoCommentFbObject(this, params, shareInfoCallback);
                        action.execute();
                    }
                } else if (type == 5) {
                    EdoPostOnTwitter action = new EdoPostOnTwitter(shareInfoCallback, share_info);
                    action.execute();
                } else if (type == 14) {

                    EdoPostOnLinkedin action = new EdoPostOnLinkedin(shareInfoCallback, share_info);
                    action.execute();
                } else if (type == 36) {

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put(COMMENT_OBJECT_ID, mObjectId);
                    params.put("message", share_info);
                    EdoCommentInstagramObj action =
                            new EdoCommentInstagramObj(this, params, shareInfoCallback);
                    action.execute();
                }
            }
            break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // left holds the current length; the counter shows 140 minus it, so 100 characters display
        // 40.
        int left = s.length();

        if (left <= MAX_LENGHT) {
            shareInfoTip.setText(String.valueOf(MAX_LENGHT - left));
        } else {
            // Deleting the overflow edits s and fires afterTextChanged again with exactly 140
            // characters, which then sets the counter to 0.
            s.delete(MAX_LENGHT, s.length());
        }

        commonTitle.setRightText(s.length() > 0 ? "Post" : "");
    }


    /**
     * On 0 the activity closes with RESULT_OK; on -6 the progress dialog stays up while
     * reauthAndRetry runs; on -4 and every other code it is dismissed and the toast shows
     * resultObject, or a network_error or fail string when resultObject is empty.
     */
    private EdoOpHelperCallback shareInfoCallback = new EdoOpHelperCallback() {

        @Override
        public void callback(int request, int result, String resultObject,
                             HashMap<String, Object> extras) {

            EdoLog.i(TAG, "shareInfoCallback result=" + result);
            if (result == 0) {
                progressDialog.dismiss();
                setResult(Activity.RESULT_OK);
                finish();
            } else if (result == -6) {
                reauthAndRetry();
            } else if (result == -4) {
                progressDialog.dismiss();

                if (TextUtils.isEmpty(resultObject)) {
                    EdoDialogHelper.toast(R.string.network_error);
                } else {
                    EdoDialogHelper.toast(resultObject);
                }
            } else {
                progressDialog.dismiss();

                if (TextUtils.isEmpty(resultObject)) {
                    EdoDialogHelper.toast(R.string.fail);
                } else {
                    EdoDialogHelper.toast(resultObject);
                }
            }
        }
    };

    // the first three tips are plain, the last three take the time saved
    final String formatSharedTips(int type, int timeSaved, int timesSahred) {
        // Starts as FB_TIPS so an unrecognised type still gets a valid array.
        String[] tips = FB_TIPS;
        if (type == 2) {
            tips = FB_TIPS;
        } else if (type == 5) {
            tips = TW_TIPS;
        } else if (type == 14) {
            tips = LINKEDIN_TIPS;
        }

        String result;

        if (timeSaved == 0) {
            result = tips[timesSahred % 3];
        } else {
            String tip = tips[timesSahred % 3 + 3];
            result = String.format(tip, EdoCompletedSum.timeSavedSummaryString(timeSaved));
        }

        return result;
    }

    /**
     * Maps the account type to the permission string PermissionManager connects; Facebook asks for
     * "Facebook|publish_stream". Types with no mapping start nothing.
     */
    private void reauthAndRetry() {
        String permission = null;

        if(type == 2) {
            permission = "Facebook|publish_stream";
        }
        else if(type == 5) {
            permission = "Twitter";
        }
        else if(type == 14) {
            permission = "LinkedIn";
        }
        else if(type == 36) {
            permission = "Instagram";
        }

        if (permission != null) {
            PermissionManager pm = PermissionManager.getInstance();

            final EdoPermissionCallback permCallback = new EdoPermissionCallback() {
                @Override
                public void callback(int result, HashMap<String, Object> extras) {
                    if (result == 0) {
                        // Re-reads the editor and repeats the same dispatch as onClick with the
                        // same callback, so another -6 result would run this reconnect again.
                        String shareInfo = editShareInfo.getText().toString().trim();

                        if (type == 2) {
                            if (mObjectId == null) {
                                EdoPostOnFacebook action = new EdoPostOnFacebook(shareInfoCallback, shareInfo);
                                action.execute();
                            } else {
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put(COMMENT_OBJECT_ID, mObjectId);
                                params.put("message", shareInfo);
                                EdoCommentFbObject action = new EdoCommentFbObject(ShareInfoEditActivity.this, params,
                                        shareInfoCallback);
                                action.execute();
                            }
                        } else if (type == 5) {
                            EdoPostOnTwitter action = new EdoPostOnTwitter(shareInfoCallback, shareInfo);
                            action.execute();
                        } else if (type == 14) {

                            EdoPostOnLinkedin action = new EdoPostOnLinkedin(shareInfoCallback, shareInfo);
                            action.execute();
                        } else if (type == 36) {

                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put(COMMENT_OBJECT_ID, mObjectId);
                            params.put("message", shareInfo);
                            EdoCommentInstagramObj action = new EdoCommentInstagramObj(ShareInfoEditActivity.this, params,
                                    shareInfoCallback);
                            action.execute();
                        }
                    } else {
                        // A -2 result only dismisses the progress dialog; any other failure also
                        // shows an alert.
                        if (result != -2) {
                            progressDialog.dismiss();

                            EdoDialogHelper.alert(ShareInfoEditActivity.this, "Failed to get persmissions");
                        } else {
                            progressDialog.dismiss();
                        }
                    }
                }
            };
            // The activity is passed as the host for the connect flow, and permCallback receives
            // its result.
            pm.connect(permission, this, permCallback);
        }
    }


}
