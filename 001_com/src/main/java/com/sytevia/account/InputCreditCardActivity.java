/*
 * Collects a credit card's number, expiry month and year, CVV and zip code, then posts them as
 * JSON to the server. If the starting intent carries credit_card_token, it updates that stored
 * card; otherwise it creates a new card token. onCreate only sets the layout and hands the
 * activity to EdoApplication.getDataService. Looking up views, attaching listeners and prefilling
 * the fields all happen in callback() once it receives the IEdoDataService. Focus listeners on the
 * month and year fields validate and store those values. onAddClick rechecks every field and sends
 * the request, and the shared EdoAjaxCallback writes the returned token into the user's ccTokens
 * map before finishing with RESULT_OK.
 */
package com.sytevia.account;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.common.EdoAQuery;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.EdoCreditCartEditText;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.BaseActivity;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class InputCreditCardActivity extends BaseActivity implements View.OnFocusChangeListener, IEdoDataCallback {
    public static final String TAG = "InputCreditCardActivity";
    EdoAQuery aquery;
    IEdoDataService dataService;
    User user;
    /**
     * A non-empty value means edit mode. onAddClick then sends an update instead of a create, and
     * the response handler removes this key from ccTokens before storing the returned token.
     */
    String creditCardToken;
    EdoCreditCartEditText editCreditCard;
    /**
     * For a new card this is the full number, read from the field at submit. In edit mode it is
     * the stored cardNumber value. Only its last four characters are kept after a successful
     * response.
     */
    String creditCardNum;
    EditText editExpireMonth;
    EditText editExpireYear;
    EditText editCVV;
    EditText editZipcode;
    String cvv;
    /**
     * month and year stay 0 until onFocusChange accepts a value or edit mode prefills them, and
     * onAddClick treats month 0 as missing. year holds two digits and is compared against the
     * current year modulo 100.
     */
    int month;
    int year;
    String zipcode;
    /**
     * Sent as cardType. In edit mode it is parsed from the stored info only when that value is all
     * digits; otherwise it stays 0 until a new card is submitted.
     */
    int creditType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_credit_card);

        // View setup waits for callback(), which receives the data service as its data argument.
        EdoApplication.getDataService(this);

    }

    /**
     * Created in callback(). It is shown just before a request is sent and dismissed first thing
     * in the response handler.
     */
    EdoDialogFragment progressDialog = null;

    @Override
    public void callback(int result, Object data) {
        // The token is read here rather than in onCreate, so edit mode is decided when the service
        // arrives. With no extras or no credit_card_token, the screen stays in create mode.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            creditCardToken = bundle.getString("credit_card_token");
        }
        dataService = (IEdoDataService) data;
        user = UserManager.getInstance().user();
        progressDialog = EdoDialogFragment.loading(null, null);
        editCreditCard = (EdoCreditCartEditText) findViewById(R.id.activity_input_credit_card_number);
        editExpireMonth = (EditText) findViewById(R.id.activity_input_credit_card_month);
        editExpireYear = (EditText) findViewById(R.id.activity_input_credit_card_year);
        editCVV = (EditText) findViewById(R.id.activity_input_credit_card_cvv);
        editZipcode = (EditText) findViewById(R.id.activity_input_credit_card_zip_code);
        editExpireMonth.setOnFocusChangeListener(this);
        editExpireYear.setOnFocusChangeListener(this);
        editZipcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;

                // Only the IME Done action on the zip field submits. onAddClick ignores its View
                // argument, so null is passed. Other actions return false, so the default handling
                // still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v
                            .getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    //Hide input keyboard
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    //Quickly add credit card
                    onAddClick(null);
                    handled = true;
                }
                return handled;
            }
        });
        aquery = new EdoAQuery(this);
        // Edit mode needs a token plus a ccTokens map on the user, and the entry for this token is
        // read without a null check. The number field is disabled and shows a mask followed by the
        // stored digits.
        if (!TextUtils.isEmpty(creditCardToken) && user.paymentMethods != null && user.paymentMethods.get("ccTokens") != null) {
            //edit the credit card
            HashMap<String, Object> hmTemp = user.paymentMethods;
            HashMap<String, Object> ccTokens = (HashMap<String, Object>) hmTemp.get("ccTokens");
            HashMap<String, String> cardInfo = (HashMap<String, String>) ccTokens.get(creditCardToken);

            editCreditCard.setEnabled(false);
            editCreditCard.setEnableCheck(false);
            creditCardNum = cardInfo.get("cardNumber");
            editCreditCard.setText("**** **** **** " + creditCardNum);
            ((Button) findViewById(R.id.activity_input_credit_card_add)).setText("Update");

            //expiry date month
            String tmp = cardInfo.get("expiryMonth");
            // A one-digit stored month is zero-padded to match the two-digit format onFocusChange
            // requires, e.g. "3" becomes "03" and month becomes 3.
            if (tmp.length() == 1)
                tmp = "0" + tmp;

            editExpireMonth.setText(tmp);
            month = Integer.parseInt(tmp);

            //expiry date year
            tmp = cardInfo.get("expirtyYear");
            // Read from the expirtyYear key, the same key the response handler writes, so a card
            // saved by this screen prefills here.
            editExpireYear.setText(tmp);
            year = Integer.parseInt(tmp);

            //zipcode
            zipcode = cardInfo.get("zipCode");
            editZipcode.setText(zipcode);

            if (!TextUtils.isEmpty(cardInfo.get("cardType")) && TextUtils.isDigitsOnly(cardInfo.get("cardType")))
                creditType = Integer.parseInt(cardInfo.get("cardType"));
        }
    }

    @Override
    protected void onStart() {
        // Reports the activity to EdoApplication as foreground on start and as background on stop,
        // keyed by TAG.
        EdoApplication.foreground(this, TAG);

        super.onStart();
    }

    @Override
    protected void onStop() {
        EdoApplication.background(this, TAG);

        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action bar home button closes the screen without setting a result.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onAddClick(View view) {
        boolean valid = true;

        // The number is read and checked only for new cards. In edit mode the field is disabled
        // and creditCardNum already holds the stored digits. Every check runs even after a
        // failure, so all bad fields get an error mark.
        if (TextUtils.isEmpty(this.creditCardToken)) {    //new credit card
            creditCardNum = editCreditCard.getCreditCardNum();
            if (TextUtils.isEmpty(creditCardNum)) {
                valid = false;
                editCreditCard.setError("");
            }
        }
        //expiry date
        if (month == 0) {
            // month is still 0 here when no valid two-digit month was accepted on focus loss.
            editExpireMonth.setError("1-12");
            valid = false;
        }
        Calendar c = Calendar.getInstance();
        // YEAR % 100 keeps the last two digits to match the two-digit field. A later year passes
        // and an earlier one fails. The same year fails if the expiry month is before the current
        // month: with Calendar.MONTH 2, the month must be at least 3.
        int currentYear = c.get(Calendar.YEAR) % 100;
        if (year > currentYear)
            ;
        else if (year < currentYear) {
            valid = false;
            editExpireYear.setError("");
        } else {
            // Calendar.MONTH is zero-based, month is 1-12
            if (month < c.get(Calendar.MONTH) + 1) {
                valid = false;
                editExpireYear.setError("");
            }
        }

        //CVV code
        cvv = editCVV.getEditableText().toString();
        // Only the length is checked: exactly 3 or 4 characters.
        if (cvv.length() != 3 && cvv.length() != 4) {
            valid = false;
            editCVV.setError("");
        }
        //zip code
        zipcode = editZipcode.getEditableText().toString();
        // For the zip code, only a minimum length of 5 characters is enforced.
        if (zipcode.length() < 5) {
            valid = false;
            editZipcode.setError("");
        }
        if (valid) {
            String path = EdoEnvironment.getServerUrl();
            // The dialog is shown before the request body is built, and the response handler
            // dismisses it.
            progressDialog.show(getSupportFragmentManager(), "loading");
            if (TextUtils.isEmpty(this.creditCardToken)) {    //new credit card
                // The create body carries the full card number, CVV and card type. The update body
                // in the other branch identifies the card by ccToken and sends only expiry and
                // zip.
                HashMap<String, String> value = new HashMap<>();
                value.put("cardNumber", this.creditCardNum);
                value.put("expiryMonth", String.valueOf(this.month));
                value.put("expiryYear", String.valueOf(this.year));
                value.put("cvvCode", cvv);
                value.put("zipCode", zipcode);
                this.creditType = editCreditCard.getCreditCardType();
                value.put("cardType", String.valueOf(creditType));
                try {
                    String executionData = EdoUtilities.objToJsonString(value);
                    StringEntity reqEntity = new StringEntity(executionData, "UTF-8");
                    // The JSON string becomes the raw request body through AQuery's %entity
                    // parameter. The same callback object serves both create and update.
                    callback.param("%entity", reqEntity);
                    ((AjaxCallback<String>) callback.url(path + "/payment/createCCToken")).type(String.class);
                    aquery.ajax(callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {  //edit an existed credit card
                HashMap<String, String> value = new HashMap<>();
                value.put("ccToken", creditCardToken);
                value.put("expiryMonth", String.valueOf(this.month));
                value.put("expiryYear", String.valueOf(this.year));
                value.put("zipCode", zipcode);
                try {
                    String executionData = EdoUtilities.objToJsonString(value);
                    StringEntity reqEntity = new StringEntity(executionData, "UTF-8");
                    callback.param("%entity", reqEntity);
                    ((AjaxCallback<String>) callback.url(path + "/payment/updateCCToken")).type(String.class);
                    aquery.ajax(callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles both create and update responses. A 200 response with a positive errorCode shows its
     * status text; an errorCode that is absent or 0 counts as success. Any non-200 status shows
     * the network error toast and logs the code.
     */
    EdoAjaxCallback callback = new EdoAjaxCallback() {

        @Override
        public void callback(String url, String object, AjaxStatus status) {
            progressDialog.dismiss();

            if (status.getCode() == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject jo = new JSONObject(object);
                    int errorCode = jo.optInt("errorCode");
                    if (errorCode > 0) {
                        //Failed
                        EdoLog.e(TAG, jo.optString("status"));
                        EdoDialogHelper.toast(jo.optString("status"));
                    } else {
                        String token = jo.optString("ccToken");
                        // On success, a new cardInfo map is stored under the token from the
                        // response, and ccTokens is created if missing. The entry for any old
                        // token is removed, and the activity finishes with RESULT_OK. Without a
                        // user or a paymentMethods map, nothing is stored and the screen stays
                        // open.
                        if (user != null && user.paymentMethods != null) {
                            HashMap<String, Object> hmTemp = user.paymentMethods;
                            HashMap<String, Object> ccTokens = (HashMap<String, Object>) hmTemp.get("ccTokens");
                            if (ccTokens == null) {
                                ccTokens = new HashMap<>();
                                hmTemp.put("ccTokens", ccTokens);
                            }
                            //Last 4 digits
                            String cardNumber = creditCardNum.substring(creditCardNum.length() - 4);
                            // cardNumber keeps the last four characters of creditCardNum, so a
                            // 16-digit number keeps its final 4 digits and a stored 4-digit value
                            // is kept whole. The CVV is stored as an empty string.
                            HashMap<String, String> cardInfo = new HashMap<>();
                            cardInfo.put("expirtyYear", String.valueOf(InputCreditCardActivity.this.year));
                            cardInfo.put("ccToken", token);
                            cardInfo.put("defaultCC", "1");
                            cardInfo.put("cardType", String.valueOf(creditType));
                            cardInfo.put("zipCode", zipcode);
                            cardInfo.put("expiryMonth", String.valueOf(month));
                            cardInfo.put("cardNumber", cardNumber);
                            cardInfo.put("state", "1");
                            cardInfo.put("cvvCode", "");
                            //Remove the old credit card info if necessary
                            if (!TextUtils.isEmpty(creditCardToken)) {
                                ccTokens.remove(creditCardToken);
                            }
                            ccTokens.put(token, cardInfo);
                            InputCreditCardActivity.this.setResult(RESULT_OK);
                            InputCreditCardActivity.this.finish();
                        } else {
                            EdoLog.w(TAG, "callback:failed");
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } else {
                EdoDialogHelper.toast(R.string.network_error);
                EdoLog.e(TAG, "" + status.getCode());
            }
        }
    };

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Acts only when the month or year field loses focus. An empty field is left alone.
        // Anything but exactly two digits is flagged, so "5" fails and "05" passes. On any error,
        // the stored month or year keeps its previous value.
        if (!hasFocus) {
            EditText edit = (EditText) v;
            String tmp = edit.getEditableText().toString();
            if (!TextUtils.isEmpty(tmp)) {
                if (!TextUtils.isDigitsOnly(tmp) || tmp.length() != 2) {
                    edit.setError("Invalid input");
                    return;
                }
                if (v.getId() == R.id.activity_input_credit_card_month) {
                    int m = Integer.parseInt(tmp);
                    if (m >= 1 && m <= 12) {
                        month = m;
                    } else {
                        edit.setError("1-12");
                    }
                } else if (v.getId() == R.id.activity_input_credit_card_year) {

                    // Applies the same year rule as onAddClick, using whatever month has been
                    // stored so far.
                    int y = Integer.parseInt(tmp);
                    Calendar c = Calendar.getInstance();
                    int currentYear = c.get(Calendar.YEAR) % 100;
                    if (y > currentYear)
                        ;
                    else if (y < currentYear) {
                        edit.setError("Invalid input");
                        return;
                    } else {
                        // Calendar.MONTH is zero-based, month is 1-12
                        if (month < c.get(Calendar.MONTH) + 1) {
                            edit.setError("Invalid input");
                            return;
                        }
                    }
                    year = y;
                }
            }
        }
    }
}
