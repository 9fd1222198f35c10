/*
 * Lets the user edit one contact passed in as a JSON contact extra, writes it into the device's
 * default contacts account, and returns it to the caller. onCreate parses the JSON into the params
 * map, which is the shared state: bindData copies it into the fields, lostFocus copies edited text
 * back into it, and the save path writes it out. Text is committed only when a field loses focus,
 * so both save and back first flush the focused field. hasChanged records whether params was
 * altered; it decides the back prompt and whether the result carries the updated contact.
 */
package com.sytevia.ui30;

import android.accounts.Account;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sytevia.R;
import com.sytevia.contact.EdoContactAddHelper;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ContactEditActivity extends BaseActivity implements View.OnClickListener,View.OnFocusChangeListener {

    /**
     * Contact values keyed by names such as firstName, lastName, organization, notes and address,
     * plus phones and emails maps of label to value. It stays null when the intent has no contact
     * extra.
     */
    Map<String,Object> params;
    /**
     * Set by any committed edit that differs from params and by any row deletion; never reset.
     */
    boolean hasChanged;

    CommonTitle commonTitle;
    EditText editFirstName,editLastName,editOrganization,editNote,editAddress;
    ViewGroup phonesGroup,emailsGroup, otherGroup;
    /**
     * The field that currently has focus. lostFocus reads it and then clears it.
     */
    View focusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdoReporting.logEvent("S_ContactEdit");
        setContentView(R.layout.activity_contact_edit);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("contact")) {
            try {
                String contact = bundle.getString("contact");
                ObjectMapper jsonMapper = EdoUtilities.jsonMapper();
                JsonNode optNode = jsonMapper.readTree(contact);
                // phones and emails may arrive as JSON text nested inside the outer JSON. Such
                // text is parsed a second time, so later code can cast both entries to
                // Map<String,String>.
                params = jsonMapper.convertValue(optNode, new TypeReference<HashMap<String,Object>>() {});
                Object obj = params.get("phones");
                if (obj instanceof String) {
                    String p = (String) obj;
                    optNode = jsonMapper.readTree(p);
                    Map<String,String> phones = jsonMapper.convertValue(optNode, new TypeReference<HashMap<String,String>>() {});
                    params.put("phones", phones);
                }
                obj = params.get("emails");
                if (obj instanceof String) {
                    String p = (String) obj;
                    optNode = jsonMapper.readTree(p);
                    Map<String,String> emails = jsonMapper.convertValue(optNode, new TypeReference<HashMap<String,String>>() {});
                    params.put("emails", emails);
                }
                commonTitle = (CommonTitle)findViewById(R.id.activity_contact_edit_title);
                commonTitle.setRightTextCallback(this);
                commonTitle.setLeftImgCallback(this);

                editFirstName = (EditText)findViewById(R.id.activity_contact_edit_first_name_edit);
                editFirstName.setOnFocusChangeListener(this);
                editLastName = (EditText)findViewById(R.id.activity_contact_edit_last_name_edit);
                editLastName.setOnFocusChangeListener(this);
                editOrganization = (EditText)findViewById(R.id.activity_contact_edit_organization_edit);
                editOrganization.setOnFocusChangeListener(this);
                editNote = (EditText)findViewById(R.id.activity_contact_edit_note_edit);
                editNote.setOnFocusChangeListener(this);
                editAddress = (EditText)findViewById(R.id.activity_contact_edit_address_edit);
                editAddress.setOnFocusChangeListener(this);

                phonesGroup = (ViewGroup)findViewById(R.id.activity_contact_edit_phone_container);
                emailsGroup = (ViewGroup)findViewById(R.id.activity_contact_edit_email_container);
                otherGroup = (ViewGroup) findViewById(R.id.activity_contact_edit_other_container);
                // Runs only after params and every view reference are set. An exception anywhere
                // above is printed and leaves the screen unbound.
                bindData();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus only records the view; losing it commits the text through lostFocus.
        if (hasFocus) {
            focusView = v;
        } else {
            lostFocus();
        }
    }

    @Override
    public void onBackPressed() {
        // System back takes the same path as the title's back image, including the unsaved-changes
        // prompt.
        findViewById(R.id.common_title_left_img).performClick();
    }

    /**
     * Copies the trimmed text of focusView into params and sets hasChanged only when it differs.
     * For example, "  Ann " against a stored "Ann" trims to equal and changes nothing. A missing
     * key always counts as different, because equals(null) is false.
     */
    private void lostFocus() {
        if (focusView != null) {
            EditText editCur = ((EditText) focusView);
            String newValue = editCur.getText().toString().trim();
            final int viewId = focusView.getId();
            String tag;
            if (R.id.activity_contact_edit_first_name_edit == viewId) {
                String firstName = (String) params.get("firstName");
                if (!newValue.equals(firstName)) {
                    params.put("firstName", newValue);
                    hasChanged = true;
                }
            } else if (R.id.activity_contact_edit_last_name_edit == viewId) {
                String lastName = (String) params.get("lastName");
                if (!newValue.equals(lastName)) {
                    params.put("lastName", newValue);
                    hasChanged = true;
                }
            } else if (R.id.activity_contact_edit_organization_edit == viewId) {
                String organization = (String) params.get("organization");
                if (!newValue.equals(organization)) {
                    params.put("organization", newValue);
                    hasChanged = true;
                }
            } else if (R.id.activity_contact_edit_note_edit == viewId) {
                String notes = (String) params.get("notes");
                if (!newValue.equals(notes)) {
                    params.put("notes", newValue);
                    hasChanged = true;
                }
            } else if (R.id.activity_contact_edit_address_edit == viewId) {
                String address = (String) params.get("address");
                if (!newValue.equals(address)) {
                    params.put("address", newValue);
                    hasChanged = true;
                }
            } else if ((tag = (String) editCur.getTag()) != null) {
                if ("phones".equals(tag)) {
                    String subKey = (String)editCur.getTag(R.id.position);
                    Map<String,String> phones = (Map<String, String>) params.get("phones");
                    String oldValue = phones.get(subKey);
                    if (!newValue.equals(oldValue)) {
                        phones.put(subKey, newValue);
                        hasChanged = true;
                    }
                } else if ("emails".equals(tag)) {
                    String subKey = (String)editCur.getTag(R.id.position);
                    Map<String,String> emails = (Map<String, String>) params.get("emails");
                    String oldValue = emails.get(subKey);
                    if (!newValue.equals(oldValue)) {
                        emails.put(subKey, newValue);
                        hasChanged = true;
                    }
                }
			}
            // Cleared so that a later call does nothing until some field gains focus again.
            focusView = null;
        }
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        EdoDialogFragment fragemnt;
        if (viewId == R.id.common_title_right_txt) {
            //save
            if (focusView != null) {
                View fView = focusView;
                lostFocus();
                fView.clearFocus();
            }
            Object obj = params.get("firstName");
            // Either name is enough. An empty first name with lastName "Lee" passes; both empty
            // shows an error and stops the save.
            if (obj == null || TextUtils.isEmpty(obj.toString())) {
                obj = params.get("lastName");
                if (obj == null || TextUtils.isEmpty(obj.toString())) {
                    fragemnt = EdoDialogFragment.alert2("Error","Please enter the first name or the last name", android.R.drawable.ic_dialog_info, null);
                    fragemnt.show(getSupportFragmentManager(),"alert");
                    return;
                }
            }

            final EdoDialogFragment progressDialog = EdoDialogFragment.loading(null,null);
            AsyncTask<Void,Void,String> asyncTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                    progressDialog.show(getSupportFragmentManager(),"alert");
                }

                @Override
                protected String doInBackground(Void... p) {
                    Account account = EdoContactAddHelper.getDefaultAccount();
                    EdoContactAddHelper.addDataToContact(params, account);
                    return "";
                }

                @Override
                protected void onPostExecute(String result) {
                    // With changes, the whole params map is returned as JSON under contact, the
                    // key ContactBatchAddActivity.onActivityResult reads. Without changes,
                    // RESULT_OK carries no intent, which that method passes on as
                    // updateItem(null).
                    if (hasChanged) {
                        Intent intent = new Intent();
                        intent.putExtra("contact", EdoUtilities.objToJsonString(params));
                        setResult(RESULT_OK, intent);
                    } else {
                        setResult(RESULT_OK);
                    }
                    progressDialog.dismiss();
                    finish();
                }
            };
            asyncTask.execute();
        } else if (viewId == R.id.common_title_left_img) {
            if (focusView != null) {
                View fView = focusView;
                lostFocus();
                fView.clearFocus();
            }
            // Unsaved edits prompt: the positive choice triggers the save click, and the negative
            // one closes without saving.
            if (hasChanged) {
                fragemnt = EdoDialogFragment.confirm(null,"You have changed the contact, do you need to save?", android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    findViewById(R.id.common_title_right_txt).performClick();
                    }
                    }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                fragemnt.show(getSupportFragmentManager(),"alert");
            } else {
                finish();
            }

        } else {
            // The remaining clicks come from row delete buttons, which are tagged like their edit
            // fields; untagged views do nothing.
            String tag = (String) v.getTag();
            String subKey = (String)v.getTag(R.id.position);
            if (tag != null) {
                if ("phones".equals(tag)) {
                    Map<String,String> phones = (Map<String, String>) params.get("phones");
                    phones.remove(subKey);
                    hasChanged = true;
                    // The group is hidden once its last entry is removed.
                    if (phones.size() == 0) {
                        phonesGroup.setVisibility(View.GONE);
                    } else {
                        phonesGroup.setVisibility(View.VISIBLE);
                    }
                } else if ("emails".equals(tag)) {
                    Map<String,String> emails = (Map<String, String>) params.get("emails");
                    emails.remove(subKey);
                    hasChanged = true;
                    if (emails.size() == 0) {
                        emailsGroup.setVisibility(View.GONE);
                    } else {
                        emailsGroup.setVisibility(View.VISIBLE);
                    }
                }
                // If the focused field belongs to the deleted row, forget it, so a later lostFocus
                // cannot put the removed key back into the map.
                if (focusView != null && tag.equals(focusView.getTag()) && subKey != null
                        && subKey.equals(focusView.getTag(R.id.position))) {
                    focusView = null;
                }
                // The delete button's parent is the row, so removing that parent from its group
                // drops the whole row.
                View item = (View) v.getParent();
                ViewGroup itemParent = (ViewGroup) item.getParent();
                itemParent.removeView(item);
            }
        }
    }

    /**
     * Missing text values are shown as empty strings.
     */
    private void bindData() {
        String firstName = (String) params.get("firstName");
        String lastName = (String) params.get("lastName");
        String organization = (String) params.get("organization");
        String note = (String) params.get("notes");
        String address = (String) params.get("address");
        firstName = firstName == null ? "" : firstName;
        lastName = lastName == null ? "" : lastName;
        organization = organization == null ? "" : organization;
        note = note == null ? "" : note;
        address = address == null ? "" : address;
        editFirstName.setText(firstName);
        editLastName.setText(lastName);
        editOrganization.setText(organization);
        editNote.setText(note);
        editAddress.setText(address);

        // Entry rows start at child index 2 of the group, and children before that are left alone.
        // Each key reuses the child already at its index or inflates a new row there, so two
        // phones fill indexes 2 and 3 in the map's key order.
        Map<String,String> phones = (Map<String, String>) params.get("phones");
        if (phones != null) {
            int childCount = phonesGroup.getChildCount();
            for (int i = phones.size() + 2; i < childCount; i++) {
                phonesGroup.removeViewAt(i);
            }
            int i = 2;
            for(String key : phones.keySet()) {
                View item = phonesGroup.getChildAt(i);
                if (item == null) {
                    item = getLayoutInflater().inflate(R.layout.item_contact_edit, null);
                    phonesGroup.addView(item,i);
                }
                TextView txtTitle = (TextView)item.findViewById(R.id.item_contact_edit_title_txt);
                txtTitle.setText(key);
                EditText editView = (EditText) item.findViewById(R.id.item_contact_value_edit);
                // The field and its delete button both carry the group tag and the key, which
                // lostFocus and onClick use to find the entry.
                editView.setInputType(InputType.TYPE_CLASS_PHONE);
                editView.setText(phones.get(key));
                editView.setOnFocusChangeListener(this);
                editView.setTag("phones");
                editView.setTag(R.id.position, key);
                View btnDel = item.findViewById(R.id.item_contact_edit_del_btn);
                btnDel.setOnClickListener(this);
                btnDel.setTag("phones");
                btnDel.setTag(R.id.position, key);
                i++;
            }
        } else {
            // With no phones map, the whole group is hidden.
            phonesGroup.setVisibility(View.GONE);
        }

        Map<String,String> emails = (Map<String, String>) params.get("emails");
        if (emails != null) {
            int childCount = emailsGroup.getChildCount();
            for (int i = emails.size() + 2; i < childCount; i++) {
                emailsGroup.removeViewAt(i);
            }
            int i = 2;
            for(String key : emails.keySet()) {
                View item = emailsGroup.getChildAt(i);
                if (item == null) {
                    item = getLayoutInflater().inflate(R.layout.item_contact_edit, null);
                    emailsGroup.addView(item,i);
                }
                TextView txtTitle = (TextView)item.findViewById(R.id.item_contact_edit_title_txt);
                txtTitle.setText(key);
                EditText editView = (EditText) item.findViewById(R.id.item_contact_value_edit);
                // Same row binding as phones, with an email input type.
                editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                editView.setText(emails.get(key));
                editView.setOnFocusChangeListener(this);
                editView.setTag("emails");
                editView.setTag(R.id.position, key);
                View btnDel = item.findViewById(R.id.item_contact_edit_del_btn);
                btnDel.setOnClickListener(this);
                btnDel.setTag("emails");
                btnDel.setTag(R.id.position, key);
                i++;
            }
        } else {
            emailsGroup.setVisibility(View.GONE);
        }
    }
}
