/*
 * Shows contacts recently added for the user by merging two server requests into one list.
 * onCreate shows a loading dialog, creates the adapter and fires loadData and loadData2 together.
 * Both call the same completed-tasks endpoint with different task types and share callbackCount:
 * whichever response comes back first attaches the adapter to the list, and the second dismisses
 * the dialog. Each response appends to the same adapter and resets the tip text from the combined
 * count.
 */
package com.sytevia.ui30;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.ui30.adapter.ContactAddAdapter;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactAddedActivity extends BaseActivity {

    ListView            listView;
    ContactAddAdapter   adapter;
    EdoDialogFragment   progressDialog;
    /**
     * Counts finished requests across both callbacks. It reaches 2 once both have returned, even
     * after failures, because it is incremented before the body is checked.
     */
    int                 callbackCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdoReporting.logEvent("S_ContactAdded");
        setContentView(R.layout.activity_contact_added);
        listView = (ListView)findViewById(R.id.activity_contact_added_list);

        progressDialog = EdoDialogFragment.loading(null, null);
        progressDialog.show(getSupportFragmentManager(), "loading");

        adapter = new ContactAddAdapter(this);
        // The two requests are not chained; they run side by side and may finish in either order.
        loadData();
        loadData2();
    }

    private void loadData()
    {

        EdoAjaxCallback cb = new EdoAjaxCallback() {

            @Override
            public void callback(String url, String object, AjaxStatus status) {
                // Example: if loadData2 answers first, its callback sets the adapter (count 1),
                // and loadData's later callback dismisses the dialog (count 2).
                callbackCount ++;
                if(callbackCount == 2)
                {
                    progressDialog.dismiss();
                }
                else if(callbackCount == 1)
                    listView.setAdapter(adapter);

                // A null body skips parsing but has already counted toward dismissing the dialog.
                if(object != null)
                {
                    try
                    {
                        JSONObject json = new JSONObject(object);
                        JSONArray array = json.optJSONArray("genericList");
                        // This response's genericList goes into the adapter as a whole array,
                        // unlike loadData2, which unpacks each entry.
                        adapter.addData(array);
                        adapter.notifyDataSetChanged();

                        TextView txtTip = (TextView)findViewById(R.id.activity_contact_added_tip_txt);
                        // Re-evaluated after each response, so once both have arrived the tip
                        // reflects entries from both requests.
                        if(adapter.getCount() > 0)
                            txtTip.setText(R.string.contact_added_tip);
                        else
                            txtTip.setText(R.string.contact_added_tip_empty);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }

        };
        HashMap<String, String> params = new HashMap<String, String>();
        // The "userName" parameter carries the access token, not a name.
        params.put("userName", UserManager.getInstance().getEdoAccessToken());
        params.put("taskType", String.valueOf(10));
        // staleTime is a cutoff 30 days back, in seconds: the current time minus 30*24*60*60 =
        // 2,592,000.
        params.put("staleTime", String.valueOf(System.currentTimeMillis()/1000 - 30*24*60*60));

        String url = EdoUtilities.buildUrl(EdoEnvironment.getServerUrl(), "/persistence/getCompletedTasks", EdoUtilities.getDeviceId(), params);
        cb.url(url).type(String.class);
        cb.async(AQUtility.getContext());
    }

    private void loadData2()
    {

        EdoAjaxCallback cb = new EdoAjaxCallback() {

            @Override
            public void callback(String url, String object, AjaxStatus status) {
                callbackCount ++;
                if(callbackCount == 2)
                {
                    progressDialog.dismiss();
                }
                else if(callbackCount == 1)
                    listView.setAdapter(adapter);

                if(object != null)
                {
                    try
                    {
                        JSONObject json = new JSONObject(object);
                        JSONArray array = json.optJSONArray("genericList");

                        if(array != null)
                        {
                            // Flattens each entry's payload.contacts array into single contact
                            // rows.
                            for(int i = 0; i < array.length(); i ++)
                            {
                                JSONObject jo = array.optJSONObject(i);
                                long date = jo.optLong("lastUpdateDate");
                                // An entry without payload or contacts is skipped, so the
                                // remaining entries of this response are still added.
                                jo = jo.optJSONObject("payload");
                                JSONArray addedContacts = jo == null ? null : jo.optJSONArray("contacts");
                                if(addedContacts == null)
                                    continue;
                                for(int j = 0; j < addedContacts.length(); j ++)
                                {
                                    JSONObject contact = addedContacts.optJSONObject(j);
                                    String firstName = contact.optString("firstName");
                                    String lastName = contact.optString("lastName");
                                    // Trimming covers a missing part: a first name "Ann" with an
                                    // empty last name gives "Ann", not "Ann ".
                                    String title = (firstName + " " + lastName).trim();
                                    // Only contacts flagged as added are kept. Each one gets the
                                    // computed title and its parent entry's lastUpdateDate before
                                    // it goes into the adapter.
                                    if(contact.optBoolean("added"))
                                    {
                                        contact.put("title", title);
                                        contact.put("lastUpdateDate", date);
                                        adapter.addData(contact);
                                    }
                                    else
                                    {
                                        EdoLog.d("Contact", "Skip:" + title);
                                    }
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();

                        TextView txtTip = (TextView)findViewById(R.id.activity_contact_added_tip_txt);
                        if(adapter.getCount() > 0)
                            txtTip.setText(R.string.contact_added_tip);
                        else
                            txtTip.setText(R.string.contact_added_tip_empty);
                    }
                    catch(Exception ex)
                    {
                        // A parse error abandons the rest of this response, while rows already
                        // added and the other request's data stay in the adapter.
                        ex.printStackTrace();
                    }
                }
            }

        };
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userName", UserManager.getInstance().getEdoAccessToken());
        // Task type 5455 asks for the second set, whose entries carry contacts inside a payload
        // rather than rows ready for the adapter.
        params.put("taskType", String.valueOf(5455));
        params.put("staleTime", String.valueOf(System.currentTimeMillis()/1000 - 30*24*60*60));

        String url = EdoUtilities.buildUrl(EdoEnvironment.getServerUrl(), "/persistence/getCompletedTasks", EdoUtilities.getDeviceId(), params);
        cb.url(url).type(String.class);
        cb.async(AQUtility.getContext());
    }

}
