/*
 * Lets the user choose contacts to restore from one of two sources and adds the chosen ones back
 * into the device contacts. On create it reads the rows stored by the duplicate-restore DAL. If
 * there are any, a local adapter lists them, and restoring re-adds each checked row's stored data
 * rows through EdoContactAddHelper on a background task and then deletes the row. If there are
 * none, the user is asked to confirm. Two completed-task requests then fill one shared server
 * adapter. Restoring from that list sends the checked names in a queryContacts JSON-RPC call,
 * rebuilds each returned contact that belongs to this device as mimetype rows, adds it, and
 * records the checked items' unique IDs as restored. The dataSourceServer flag picks which adapter
 * and which restore path the header buttons and the restore button use.
 */
package com.sytevia.ui30;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.contact.EdoContactAddHelper;
import com.sytevia.contact.EdoContactEnumConvert;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.dal.EdoContactDuplicateRestoreDAL;
import com.sytevia.dal.EdoContactRestoredDAL;
import com.sytevia.ui30.adapter.DuplicateContactRestore2Adapter;
import com.sytevia.ui30.adapter.DuplicateContactRestoreAdapter;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 有重复的时候显示重复的值，没有的时候，显示merge的值
 *
 */
public class DuplicateContactRestoreActivity extends BaseActivity implements View.OnClickListener
{
    TextView txtTips;
    /**
     * List header holding the select-all and unselect-all buttons; it stays hidden until a source
     * has at least one row to show.
     */
    View header;
    View btnSelectAll, btnUnselectAll;
    CommonTitle commonTitle;
    ListView listView;
    View emptyView;
    Button btnRestore;
    /**
     * One loading dialog is shared by the local restore, the completed-task fetch and the server
     * query; each path shows it and dismisses it itself.
     */
    EdoDialogFragment progressDialog;
    EdoContactDuplicateRestoreDAL contactRestoreDAL;
    boolean dataSourceServer; // 数据是否来自于服务器
    /**
     * Created anew on each getCompletedTasks call; both of its response callbacks append to this
     * same adapter.
     */
    DuplicateContactRestore2Adapter<JSONObject> adapterServer;
    /**
     * Assigned only when bindMergedContact finds stored rows; the local select and restore paths
     * read it.
     */
    DuplicateContactRestoreAdapter adapterLocal;

    /**
     * Counts responses to the two completed-task requests, so the first response can attach the
     * adapter and the second can close the loading dialog.
     */
    int callbackCount;

    /**
     * Builds the list with a hidden header and a hidden footer restore button, binds the local
     * rows, and offers the server fetch only when there are none.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdoReporting.logEvent("S_DuplicateContactRestore");
        setContentView(R.layout.activity_duplicate_contact_restore);
        commonTitle = (CommonTitle) findViewById(R.id.activity_duplicate_contact_restore_title);
        commonTitle.setRightTextCallback(this);
        txtTips = (TextView) findViewById(R.id.activity_duplicate_contact_restore_tip_txt);
        listView = (ListView)findViewById(R.id.activity_duplicate_contact_restore_list);
        emptyView = findViewById(R.id.activity_duplicate_contact_restore_empty_list);

        header = getLayoutInflater().inflate(R.layout.item_duplicate_contact_select_unselect_header, null);
        btnSelectAll = header.findViewById(R.id.item_duplicate_contact_header_select_btn);
        btnUnselectAll = header.findViewById(R.id.item_duplicate_contact_header_unselect_btn);
        btnSelectAll.setOnClickListener(this);
        btnUnselectAll.setOnClickListener(this);
        // Header and footer are added before any adapter is set, which older ListView versions
        // require.
        listView.addHeaderView(header);

        LinearLayout footer = new LinearLayout(this);
        footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footer.setGravity(Gravity.CENTER_HORIZONTAL);
        // The button takes its height from the button_h dimension and gets 15dp of margin above
        // and below. The 180dp minimum width keeps the short label from shrinking it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)getResources().getDimension(R.dimen.button_h));
        int padding = AQUtility.dip2pixel(this, 15);
        params.setMargins(0, padding, 0, padding);
        btnRestore = new Button(this);
        btnRestore.setLayoutParams(params);
        btnRestore.setMinimumWidth(AQUtility.dip2pixel(this, 180));
        btnRestore.setText("Restore");
        btnRestore.setBackgroundResource(R.drawable.edo_button_blue_round);
        btnRestore.setOnClickListener(this);
        footer.addView(btnRestore);
        listView.addFooterView(footer);
        // The restore button stays hidden until onItemSelectedChanged reports a positive count.
        btnRestore.setVisibility(View.GONE);
        header.setVisibility(View.GONE);

        progressDialog = EdoDialogFragment.loading(null, null);

        contactRestoreDAL = new EdoContactDuplicateRestoreDAL();
        // A true result means the local store had no rows, so the server path is used from now on.
        dataSourceServer = bindMergedContact();
        if(dataSourceServer)
        {
            // Only the positive button starts the server fetch. The negative listener is null, so
            // cancelling just closes the dialog and leaves the empty tip on screen.
            EdoDialogFragment fragment = EdoDialogFragment.confirm("Restore Contacts", "You have no contacts to restore at local. Do you need to get merged contacts from server?", android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getCompletedTasks();
                }
            }, null);
            fragment.show(getSupportFragmentManager(), "alert");
        }
    }

    @Override
    public void onClick(View v)
    {
        // The header buttons are matched by their layout ids. The restore button is built in code
        // with no id, so it is matched by reference below.
        switch(v.getId())
        {
            case R.id.item_duplicate_contact_header_select_btn:
                if(dataSourceServer)
                    adapterServer.selectAll(true);
                else
                    adapterLocal.selectAll(true);
                break;

            case R.id.item_duplicate_contact_header_unselect_btn:
                if(dataSourceServer)
                    adapterServer.selectAll(false);
                else
                    adapterLocal.selectAll(false);
                break;
        }
        if(v==btnRestore)
        {
            if(dataSourceServer)
                restoreContactFromServer();
            else
                restoreContactFromLocal();
        }
    }

    /**
     * Shows the restore button when count is positive. At zero or below it hides the button and
     * clears the title's right text.
     */
    public void onItemSelectedChanged(int count)
    {
        if(count>0)
        {
            btnRestore.setVisibility(View.VISIBLE);
        }
        else
        {
            btnRestore.setVisibility(View.GONE);
            commonTitle.setRightText(null);
        }
    }

    /**
     * Queries every stored restore row. If there is at least one, it binds them to the local
     * adapter and shows the header. Otherwise it shows the empty tip and returns true so the
     * caller falls back to the server.
     */
    private boolean bindMergedContact()
    {
        boolean loadFromServer = false;
        List<ContentValues> data = contactRestoreDAL.query();
        if(data.size()>0)
        {
            txtTips.setText(R.string.restore_contact_tips);
            adapterLocal = new DuplicateContactRestoreAdapter(this);
            adapterLocal.setData(data);
            listView.setAdapter(adapterLocal);
            header.setVisibility(View.VISIBLE);
        }
        else {
            txtTips.setText(R.string.restore_contact_tips_empty);
            loadFromServer = true;
        }
        return loadFromServer;
    }

    void restoreContactFromLocal()
    {
        progressDialog.show(getSupportFragmentManager(), "loading");
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            // Filled on the background thread and read in onPostExecute, which AsyncTask runs only
            // after doInBackground has finished.
            final List<ContentValues> failed = new ArrayList<ContentValues>();

            @Override
            protected Integer doInBackground(Void... params) {
                Collection<ContentValues> checked = adapterLocal.getCheckedItems();
                for(ContentValues item : checked)
                {
                    try {
                        // The contact_info column holds JSON as a list of contacts, each a list of
                        // data-row maps. For example, [[{...},{...}],[{...}]] adds two contacts,
                        // the first with two rows.
                        ArrayList<ArrayList<Map<String, Object>>> list =  (ArrayList<ArrayList<Map<String, Object>>>) EdoUtilities.jsonMapper().readValue(item.getAsString("contact_info"),
                                new TypeReference<ArrayList<ArrayList<Map<String, Object>>>>() {});
                        for(int i=0; i<list.size(); i++)
                        {
                            ArrayList<Map<String, Object>> data = list.get(i);
                            String dstAcctName = item.getAsString("account_name");
                            Account dstAcct;
                            // An account name of LOCAL, in any case, or an empty one gives a null
                            // account, so the contact is added without a named account. Any other
                            // name is paired with the row's account_type.
                            if("LOCAL".equalsIgnoreCase(dstAcctName) || TextUtils.isEmpty(dstAcctName))
                            {
                                dstAcct = null;
                            }
                            else
                            {
                                dstAcct = new Account(dstAcctName, item.getAsString("account_type"));
                            }

                            // Each inner list becomes one contact. If a later one throws, the
                            // contacts already added for this row stay added, but the row is kept
                            // and counted as failed.
                            EdoContactAddHelper.addDataToContact(null, data, dstAcct);
                        }
                        // The row is deleted only after its contacts were added.
                        contactRestoreDAL.delete(item.getAsString("_id"));
                    } catch (Exception ex)
                    {
                        // Any exception, whether from JSON parsing or from adding, marks the whole
                        // row failed. The loop then moves on to the next checked row.
                        ex.printStackTrace();
                        failed.add(item);
                    }
                }
                // This counts the checked items whose contacts were added, and the toast
                // shows this count.
                return checked.size() - failed.size();
            }

            @Override
            protected void onPostExecute(Integer integer) {
                // The restored rows leave the list on the UI thread, which draws it.
                ArrayList<ContentValues> restored = new ArrayList<ContentValues>(adapterLocal.getCheckedItems());
                // The failed rows are the same ContentValues instances taken from the checked set,
                // so removeAll drops exactly those. What remains is the rows that were deleted
                // from the store.
                restored.removeAll(failed);
                adapterLocal.getData().removeAll(restored);
                // When no rows remain, the empty tip and the empty view replace the list.
                // Otherwise only the checks on the remaining rows are cleared.
                if(adapterLocal.getData().size()==0) {
                    header.setVisibility(View.GONE);
                    txtTips.setText(R.string.restore_contact_tips_empty);
                    adapterLocal.notifyDataSetChanged();
                    emptyView.setVisibility(View.VISIBLE);
                }
                else {
                    adapterLocal.selectAll(false);
                }
                // Hides the button and clears the title's right text, as onItemSelectedChanged
                // does at zero.
                btnRestore.setVisibility(View.GONE);
                commonTitle.setRightText(null);
                progressDialog.dismiss();
                // With 5 rows checked and 1 failing, doInBackground returns 4, and that number is
                // shown here.
                EdoDialogHelper.toast(integer + " contact(s) have restored.");
            }
        };
        task.execute();
    }

    void restoreContactFromServer()
    {
        // Each query entry takes the given and family names from the first element of the item's
        // contacts array. For example, given Ann and family Lee becomes {firstName: Ann, lastName:
        // Lee}. A missing name field becomes an empty string through optString.
        Collection<JSONObject> data = adapterServer.getCheckedItems();
        List<Map<String,String>> list = new ArrayList<Map<String,String>>();
        for(JSONObject item : data)
        {
            try {
                JSONArray array = item.optJSONArray("contacts");
                // Items with an empty contacts array add nothing. If the key is missing,
                // optJSONArray returns null, the call here throws, and the catch skips that item.
                if(array.length()>0)
                {
                    HashMap<String,String> map = new HashMap<String,String>();
                    JSONObject first = array.optJSONObject(0);
                    String name = first.optString("vnd.android.cursor.item/name_given_name");
                    String lastName = first.optString("vnd.android.cursor.item/name_family_name");
                    map.put("firstName", name);
                    map.put("lastName", lastName);
                    list.add(map);
                }
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        // The query is sent even when no entries were collected.
        getContactFromServer(list);
    }

    /**
     * Sends two requests to the same completed-tasks endpoint that differ only in taskType. Their
     * callbacks share adapterServer and callbackCount, and the loading dialog closes only after
     * both have answered.
     */
    void getCompletedTasks()
    {
        progressDialog.show(getSupportFragmentManager(), "loading");
        EdoAjaxCallback callback = new EdoAjaxCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                // Whichever response arrives first attaches the empty view and the adapter, and
                // the second closes the dialog. A null response still counts toward the two.
                callbackCount++;
                if(callbackCount==2)
                {
                    progressDialog.dismiss();
                }
                else
                if(callbackCount==1)
                {
                    listView.setEmptyView(emptyView);
                    listView.setAdapter(adapterServer);
                }
                if(object!=null)
                {
                    try {
                        JSONObject json = new JSONObject(object);
                        JSONArray list = json.optJSONArray("genericList");
                        // A missing genericList makes optJSONArray return null, and the exception
                        // it causes is caught below. An empty list only hides the header.
                        if(list.length()>0)
                        {
                            txtTips.setText(R.string.restore_contact_tips);
                            for(int i=0; i<list.length(); i++)
                            {
                                JSONObject item = list.optJSONObject(i);
                                JSONObject payload = item.optJSONObject("payload");
                                // A payload whose added flag is present and false is skipped.
                                // Payloads without the flag, or with it true, are listed.
                                if(payload.has("added") && !payload.optBoolean("added"))
                                    continue;
                                // The server gives completedDate in seconds, and it is stored in
                                // milliseconds; for example 1500 becomes 1500000.
                                payload.put("completedDate", item.optLong("completedDate")*1000);
                                adapterServer.addData(payload);
                            }

                            // The header follows the adapter's total count, which can include
                            // items already added by the other response.
                            if(adapterServer.getCount()>0)
                                header.setVisibility(View.VISIBLE);
                            else
                                header.setVisibility(View.GONE);
                            adapterServer.notifyDataSetChanged();
                        }
                        else
                        {
                            header.setVisibility(View.GONE);
                        }

                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        };
        // Handles the second request. Here each task's payload carries a duplicates array, and
        // every duplicate becomes its own list item tagged with the task's completedDate in
        // milliseconds.
        EdoAjaxCallback callback2 = new EdoAjaxCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                callbackCount++;
                if(callbackCount==2)
                {
                    progressDialog.dismiss();
                }
                else
                if(callbackCount==1)
                {
                    listView.setEmptyView(emptyView);
                    listView.setAdapter(adapterServer);
                }
                try {
                    if(object!=null)
                    {
                        JSONObject json = new JSONObject(object);
                        JSONArray list = json.optJSONArray("genericList");
                        if(list.length()>0)
                        {
                            txtTips.setText(R.string.restore_contact_tips);
                            for(int i=0; i<list.length(); i++)
                            {
                                JSONObject taskObj = list.optJSONObject(i);
                                long completedDate = taskObj.optLong("completedDate")*1000;
                                JSONObject payload = taskObj.optJSONObject("payload");
                                // Each task must have a payload with a duplicates array. Otherwise
                                // the exception stops the loop, and items already added from this
                                // response stay in the adapter.
                                JSONArray duplicates = payload.optJSONArray("duplicates");
                                for (int j=0; j<duplicates.length(); j++)
                                {
                                    JSONObject item = duplicates.optJSONObject(j);
                                    item.put("completedDate", completedDate);
                                    adapterServer.addData(item);
                                }
                            }
                            if(adapterServer.getCount()>0)
                                header.setVisibility(View.VISIBLE);
                            else
                                header.setVisibility(View.GONE);
                            adapterServer.notifyDataSetChanged();
                        }
                    }

                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        };

        // Resetting the counter and using a fresh adapter lets a repeated fetch start with an
        // empty list and a new pair of responses.
        callbackCount = 0;
        adapterServer = new DuplicateContactRestore2Adapter<JSONObject>(this);
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("userName", UserManager.getInstance().getEdoAccessToken());
        param.put("taskType", String.valueOf(7));
        // staleTime is the current time in seconds minus 30 days (2,592,000 seconds).
        param.put("staleTime", String.valueOf(System.currentTimeMillis() / 1000 - 30 * 24 * 3600));
        String server = EdoEnvironment.getServerUrl();
        String func = "/persistence/getCompletedTasks";
        String url = EdoUtilities.buildUrl(server, func, EdoUtilities.getDeviceId(), param);
        callback.url(url).type(String.class).async(AQUtility.getContext());

        // The same parameter map is reused, with only taskType replaced, to build the second URL.
        param.put("taskType", String.valueOf(2077));
        url = EdoUtilities.buildUrl(server, func, EdoUtilities.getDeviceId(), param);
        callback2.url(url).type(String.class).async(AQUtility.getContext());
    }

    /**
     * Sends the checked names as queryFields to the contact storage service, then adds each
     * returned contact whose deviceId matches this device. On success, the checked items are
     * recorded and removed from the list.
     */
    void getContactFromServer(List<Map<String,String>> list)
    {
        // Locale.US keeps %d as plain ASCII digits. The JSON is built as a string because the same
        // string is both the request body and the input to the token below.
        String paramString = String.format(Locale.US,
                "{\"jsonrpc\":\"2.0\",\"method\":\"queryContacts\",\"params\":{\"sequenceId\":\"%d\",\"queryFields\":%s,\"mergeContacts\":false},\"id\":1}",
                UserManager.getInstance().getSequenceId(), EdoUtilities.objToJsonString(list));

        HashMap<String, Object> param = new HashMap<String, Object>();
        try {
            StringEntity entity = new StringEntity(paramString, "UTF-8");
            // AQuery sends a value stored under the %entity key as the raw request body instead of
            // form fields. If UTF-8 is rejected the map stays empty.
            param.put("%entity", entity);
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            e.printStackTrace();
        }

        progressDialog.show(getSupportFragmentManager(), "loading");
        EdoAjaxCallback callback = new EdoAjaxCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                // Set only after the whole response has been parsed and every matching contact
                // added. Any exception leaves it false, and then the failure toast is shown.
                boolean parsed = false;
                if(object!=null)
                {
                    try {
                        JsonNode json = EdoUtilities.jsonMapper().readTree(object);
                        // result.contacts is a list of groups, each group holding entries from one
                        // or more devices. A missing result or contacts key makes get return null,
                        // and the exception it causes ends parsing.
                        JsonNode result = json.get("result").get("contacts");
                        if(result.size()>0)
                        {
                            for (int i=0; i<result.size(); i++)
                            {
                                JsonNode item = result.get(i);
                                if(item.size()>0)
                                {
                                    for (int j=0; j<item.size(); j++)
                                    {
                                        JsonNode nodeInfo = item.get(j);
                                        String deviceId = nodeInfo.get("deviceId").asText();

                                        // 看是否是本设备的
                                        if(EdoUtilities.getDeviceId().equals(deviceId))
                                        {
                                            // Collects the data rows for one contact in the same
                                            // map-per-row shape that the local path reads from
                                            // contact_info. Every contact gets a name row, even
                                            // when both names are empty.
                                            ArrayList<Map<String,Object>> array = new ArrayList<Map<String,Object>>();
                                            Map<String,Object> byType;
                                            byType = new HashMap<String,Object>();
                                            byType.put("mimetype", "vnd.android.cursor.item/name");
                                            array.add(byType);

                                            // data2 and data3 are the given-name and family-name
                                            // columns of the Android structured-name row. The
                                            // firstName and lastName keys must be present, or get
                                            // returns null and parsing stops.
                                            String name = nodeInfo.get("firstName").asText();
                                            if(!TextUtils.isEmpty(name))
                                                byType.put("data2", name);
                                            name = nodeInfo.get("lastName").asText();
                                            if(!TextUtils.isEmpty(name))
                                                byType.put("data3", name);

                                            JsonNode node = nodeInfo.get("organization");
                                            JsonNode node2 = nodeInfo.get("jobTitle");
                                            // An organization row is added only when organization
                                            // or jobTitle exists. data1 holds the company and
                                            // data4 the job title.
                                            if(node!=null || node2!=null)
                                            {
                                                // *** organization ***
                                                byType = new HashMap<String,Object>();
                                                byType.put("mimetype", "vnd.android.cursor.item/organization");
                                                array.add(byType);
                                                if(node!=null)
                                                    byType.put("data1", node.asText());
                                                if(node2!=null)
                                                    byType.put("data4", node2.asText());
                                            }

                                            // Each phone entry is a pair of a type label and a
                                            // value. For example, [mobile, 555] gives data2 =
                                            // getPhoneType of mobile and data1 = 555.
                                            node = nodeInfo.get("phone");
                                            if(node!=null)
                                            {
                                                // *** phone ***
                                                for(int k=0; k<node.size(); k++)
                                                {
                                                    JsonNode node3 = node.get(k);
                                                    byType = new HashMap<String,Object>();
                                                    byType.put("mimetype", "vnd.android.cursor.item/phone_v2");
                                                    array.add(byType);
                                                    byType.put("data2", EdoContactEnumConvert.getPhoneType(node3.get(0).asText()));
                                                    byType.put("data1", node3.get(1).asText());
                                                }
                                            }

                                            // Email entries use the same label-and-value pair. The
                                            // label goes through getEmailType into data2, and the
                                            // address goes into data1.
                                            node = nodeInfo.get("email");
                                            if(node!=null)
                                            {
                                                // *** email ***
                                                for(int k=0; k<node.size(); k++)
                                                {
                                                    JsonNode node3 = node.get(k);
                                                    byType = new HashMap<String,Object>();
                                                    byType.put("mimetype", "vnd.android.cursor.item/email_v2");
                                                    array.add(byType);
                                                    byType.put("data2", EdoContactEnumConvert.getEmailType(node3.get(0).asText()));
                                                    byType.put("data1", node3.get(1).asText());
                                                }
                                            }

                                            // Address entries store the whole address text in
                                            // data1, which is the formatted-address column, and
                                            // the converted type label in data2.
                                            node = nodeInfo.get("address");
                                            if(node!=null)
                                            {
                                                // *** address ***
                                                for(int k=0; k<node.size(); k++)
                                                {
                                                    JsonNode node3 = node.get(k);
                                                    byType = new HashMap<String,Object>();
                                                    byType.put("mimetype", "vnd.android.cursor.item/postal-address_v2");
                                                    array.add(byType);
                                                    byType.put("data2", EdoContactEnumConvert.getStructuredPostalType(node3.get(0).asText()));
                                                    byType.put("data1", node3.get(1).asText());
                                                }
                                            }

                                            // IM entries put the handle in data1 and the label
                                            // converted by getImType in data2.
                                            node = nodeInfo.get("im");
                                            if(node!=null)
                                            {
                                                // *** im ***
                                                for(int k=0; k<node.size(); k++)
                                                {
                                                    JsonNode node3 = node.get(k);
                                                    byType = new HashMap<String,Object>();
                                                    byType.put("mimetype", "vnd.android.cursor.item/im");
                                                    array.add(byType);
                                                    byType.put("data2", EdoContactEnumConvert.getImType(node3.get(0).asText()));
                                                    byType.put("data1", node3.get(1).asText());
                                                }
                                            }

                                            // *** note ***
                                            byType = new HashMap<String,Object>();
                                            byType.put("mimetype", "vnd.android.cursor.item/note");
                                            array.add(byType);
                                            // Every restored contact gets a note row with a fixed
                                            // text.
                                            byType.put("data1", "Restored from SyteVia");

                                            // The null account adds the contact the same way the
                                            // local path does for a LOCAL or empty account name.
                                            EdoContactAddHelper.addDataToContact(null, array, null);
                                        }
                                    }
                                }
                            }
                        }

                        parsed = true;
                    }catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                // When the response was null or failed to parse, the checked items stay in the list.
                if(!parsed)
                {
                    // The request sets uiCallback(false), so this callback does not run on the UI
                    // thread. Dismissing the dialog and showing the toast are therefore posted to
                    // it.
                    AQUtility.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            EdoDialogHelper.toast("Failed to restore contact(s).");
                        }
                    });
                    return;
                }
                // The checked items are recorded as restored and removed from the list.
                AQUtility.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Collection<JSONObject> checked = adapterServer.getCheckedItems();
                        Collection<JSONObject> allData = adapterServer.getData();
                        for(JSONObject item : checked)
                        {
                            // Items without an EDOUniqueID are still removed from the list, but
                            // nothing is recorded for them.
                            String uid = item.optString("EDOUniqueID");
                            if(!TextUtils.isEmpty(uid))
                            {
                                ContentValues cv = new ContentValues();
                                cv.put("EDOUniqueID", uid);
                                EdoContactRestoredDAL.insert(cv);
                            }
                            allData.remove(item);
                        }
                        // When the list is now empty, the header is hidden and the empty tip is
                        // shown. The checks are cleared in either case.
                        if(allData.size()==0)
                        {
                            header.setVisibility(View.GONE);
                            txtTips.setText(R.string.restore_contact_tips_empty);
                        }
                        adapterServer.selectAll(false);
                        btnRestore.setVisibility(View.GONE);
                        commonTitle.setRightText(null);
                        // The count is the number of checked items, not the number of
                        // device-matching contacts that were actually added.
                        EdoDialogHelper.toast(checked.size() + " contact(s) have restored.");
                    }
                });
            }
        };
        // The token is the MD5 of the exact body string plus the security key, so the body and the
        // token must come from the same paramString.
        callback.header("EdoRequestToken", EdoUtilities.Md5(paramString+ EdoEnvironment.getEdoSecurityKey()));
        // The entity parameter makes this a request with the JSON body, sent to the contact
        // service's /storage/contact path.
        callback.url(EdoEnvironment.getContactUrl()+"/storage/contact").type(String.class).params(param).uiCallback(false)
                .async(AQUtility.getContext());
    }


}
