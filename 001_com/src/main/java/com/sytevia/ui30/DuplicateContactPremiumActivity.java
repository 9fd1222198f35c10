/*
 * Shows a stored task's groups of duplicate contacts, lets the user pick which groups to merge,
 * and handles the task's title-bar actions (back, share, info, archive, delete). onCreate only
 * reads the task id and requests the data service. Everything that needs the task is built in
 * callback once the service arrives, so task, contacts, adapter, progressDialog and btnMergeAll
 * are null before then. A merge runs in MergeTask: it merges the selected groups, records the
 * unselected ones as excluded, saves the task, then completes it through EdoDoHelper. On success,
 * FindDuplicateTask stores a fresh task built from newly found duplicates and swaps it into the
 * same screen.
 */
package com.sytevia.ui30;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.contact.EdoContactDiscovery;
import com.sytevia.contact.EdoContactDuplicateHelper;
import com.sytevia.customcontrols.CommonTaskDetailTitle;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.dal.EdoContactDuplicateExcludedDAL;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.op.EdoDoHelper;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.ui30.adapter.DuplicateContactsAdapter;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.QuickActionsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DuplicateContactPremiumActivity extends BaseActivity implements
        View.OnClickListener, IEdoDataCallback {

    TextView txtTitle;
    Button btnMergeAll;

    IEdoDataService dataService;
    Task task;
    ArrayList<Map<String, Object>> contacts;
    String taskId;
    /**
     * Created only when the task's state allows merging; MergeTask and FindDuplicateTask show and
     * dismiss this one instance.
     */
    EdoDialogFragment progressDialog;
    /**
     * Set on the first merge-button press with a selection, so the are-you-sure dialog appears at
     * most once per activity instance.
     */
    boolean hasShowWarning;
    /**
     * Group count when the task was loaded; it is not refreshed when FindDuplicateTask swaps in a
     * new task.
     */
    int originalSize;
    DuplicateContactsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdoReporting.logEvent("S_DuplicateContactPremium");
        setContentView(R.layout.activity_duplicate_contact_premium);
        Bundle bundle = getIntent().getExtras();
        if(null != bundle){
            taskId    = bundle.getString("TASK_ID");
        }
        // Setup goes on in callback, which receives the data service as its argument; nothing here
        // touches the task yet.
        EdoApplication.getDataService(this);
    }

    @Override
    public void callback(int requestCode, final Object object) {
        dataService     = (IEdoDataService)object;
        // taskId stays null when the activity started without extras; any failure that follows is
        // caught at the end of this method, which leaves the screen partly built.
        task            = dataService.getTaskById(taskId);
        try {
            CommonTaskDetailTitle commonTitle = (CommonTaskDetailTitle)findViewById(R.id.activity_duplicate_contact_premium_title);
            commonTitle.setOnClickListener(this);
            commonTitle.processTopbar(task);

            // payload "duplicates" holds one map per duplicate group; the keys name, sourceName,
            // accountType, EDOUniqueID and contacts are read from each group in onClick and
            // MergeTask.
            contacts    = (ArrayList<Map<String, Object>>)task.payload.get("duplicates");
            originalSize = contacts.size();
            txtTitle    = (TextView) findViewById(R.id.activity_duplicate_contact_premium_title_txt);
            txtTitle.setText(String.format("Merge %d Contacts", originalSize));
            ListView listView = (ListView) findViewById(R.id.activity_duplicate_contact_premium_list);
            // The adapter gets the whole payload rather than the list, and it owns the selection
            // state that is read later through getSelectedItems and getUnselectedItems.
            adapter = new DuplicateContactsAdapter(this, task.payload);

            // selection and merging are only offered for task states 4 and 1
            if(task.state != 4 && task.state != 1){
                View wrapper = findViewById(R.id.activity_duplicate_contact_premium_select_disselect_container);
                wrapper.setVisibility(View.GONE);
            } else {
                adapter.setItemClickable(true);
                adapter.setOnItemSelectChanged(new IEdoDataCallback() {
                    @Override
                    public void callback(int i, Object object) {
                        // The adapter passes the current selection count as object, so the title
                        // follows it; for example, deselecting one of 5 groups shows Merge 4
                        // Contacts.
                        txtTitle.setText(String.format("Merge %d Contacts", object));
                    }
                });
                LinearLayout footer = new LinearLayout(this);
                footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                footer.setGravity(Gravity.CENTER_HORIZONTAL);
                footer.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView txtTips = new TextView(this);
                txtTips.setText("Deselected contacts from this list will not be shown again. To merge them at a later time, go to the preferences for this feature in the Do Its page");
                txtTips.setGravity(Gravity.CENTER_HORIZONTAL);
                txtTips.setPadding((int)getResources().getDimension(R.dimen.margin_s_x),(int)getResources().getDimension(R.dimen.margin_s_x),(int)getResources().getDimension(R.dimen.margin_s_x),(int)getResources().getDimension(R.dimen.margin_s_x));
                txtTips.setLayoutParams(params);


                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) getResources().getDimension(R.dimen.button_h));
                int mar = AQUtility.dip2pixel(this, 15);
                btnParams.setMargins(0, mar, 0, mar);
                btnMergeAll = new Button(this);
                btnMergeAll.setLayoutParams(btnParams);
                btnMergeAll.setMinimumWidth(AQUtility.dip2pixel(this, 180));
                btnMergeAll.setText("Merge Contacts");
                btnMergeAll.setBackgroundResource(R.drawable.edo_button_wide);
                btnMergeAll.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                btnMergeAll.setTextColor(Color.BLACK);

                btnMergeAll.setOnClickListener(this);
                footer.addView(txtTips);
                footer.addView(btnMergeAll);

                // The tips text and merge button sit in a list footer, so they scroll below the
                // last group instead of staying fixed on screen.
                listView.addFooterView(footer);
                progressDialog = EdoDialogFragment.loading(null, null);
            }
            listView.setAdapter(adapter);

            // These listeners are set for every state, but outside states 4 and 1 their container
            // is hidden, so they can't be reached there.
            findViewById(R.id.activity_duplicate_contact_premium_select_all_btn).setOnClickListener(this);
            findViewById(R.id.activity_duplicate_contact_premium_deselect_all_btn).setOnClickListener(this);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        // The merge button is built in code with no id, so it is matched by reference before the
        // id checks.
        if(view == btnMergeAll) {
            if(adapter.getSelectedItems().isEmpty()) {
                EdoDialogFragment dialog = EdoDialogFragment.confirm("Oops", getString(R.string.no_contact_selected), android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming with nothing selected still runs MergeTask, which then merges
                        // nothing and records every group as excluded.
                        new MergeTask().execute();
                    }
                }, null);
                dialog.show(getSupportFragmentManager(), "confirm");
            } else {
                if (hasShowWarning) {
                    new MergeTask().execute();
                } else {
                    // Set before the user answers, so a cancelled warning is not shown again and
                    // the next press merges straight away.
                    hasShowWarning = true;
                    EdoDialogHelper.confirm(this, R.string.are_you_sure_to_merge_all_contacts, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new MergeTask().execute();
                        }
                    }, null);
                }
            }
        } else if (viewId == R.id.common_task_detail_back_btn){
            finish();
        } else if (viewId == R.id.common_task_detail_share_btn){
            QuickActionsHelper.share(this, task, null);
        } else if(viewId == R.id.common_task_detail_info_btn){
            Intent intent = new Intent(this, TaskInfoActivity.class);
            intent.putExtra("TASK_ID", taskId);
            intent.putExtra("TASK_TYPE", task.taskType);
            startActivity(intent);
        } else if(viewId == R.id.common_task_detail_archieve_btn){
            EdoDialogFragment dialog = EdoDialogFragment.confirm("Move this card to the History view?", null, android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Archiving excludes every group the way MergeTask excludes unselected
                        // ones: each row goes to the excluded-duplicates table with null fields
                        // stored as empty strings, and its EDOUniqueID is listed under payload
                        // "excluded".
                        ArrayList<Map<String, Object>> contacts = (ArrayList<Map<String, Object>>) task.payload.get("duplicates");
                        if (null != contacts) {
                            EdoContactDuplicateExcludedDAL duplicateDAL = new EdoContactDuplicateExcludedDAL();
                            List<String> unselectedIds = new ArrayList<String>();
                            List<ContentValues> excludedList = new ArrayList<ContentValues>();
                            for (Map<String, Object> item : contacts) {
                                unselectedIds.add("" + item.get("EDOUniqueID"));
                                Object name = item.get("name");
                                Object organization = item.get("organization");
                                Object accountName = item.get("sourceName");
                                Object accountType = item.get("accountType");
                                ContentValues cv = new ContentValues();
                                cv.put("contact_name", name == null ? "" : name.toString());
                                cv.put("company", organization == null ? "" : organization.toString());
                                cv.put("account_name", accountName == null ? "" : accountName.toString());
                                cv.put("account_type", accountType == null ? "" : accountType.toString());
                                excludedList.add(cv);
                            }
                            duplicateDAL.insert(excludedList);
                            task.payload.put("excluded", unselectedIds);

                            dataService.updateTask(task, true, 6);
                        }
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                    // The toast and finish run even if the block above threw, because the catch
                    // only prints the stack trace.
                    EdoDialogHelper.toast(R.string.done);
                    finish();
                }
            }, null);
            dialog.show(getSupportFragmentManager(), "alert");
        } else if(viewId == R.id.common_task_detail_delete_btn){
            EdoDialogHelper.confirm(this, R.string.are_you_sure_to_delete_this_task, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On failure the screen stays open until the failure dialog is confirmed, and
                    // that confirmation then closes it.
                    boolean result = dataService.taskReject(task, true);
                    if (result) {
                        EdoDialogHelper.toast(R.string.done);
                        finish();
                    } else {
                        EdoDialogHelper.confirm(DuplicateContactPremiumActivity.this, R.string.fail, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }, null);
                    }
                }
            }, null);

        } else if(viewId == R.id.activity_duplicate_contact_premium_select_all_btn){
            adapter.selectAll(true);
        } else if(viewId == R.id.activity_duplicate_contact_premium_deselect_all_btn){
            adapter.selectAll(false);
        }
    }


    /**
     * Searches for remaining duplicates, up to MAX_DUPS_OF_MERGEALL, and replaces the shown task
     * with a new one. It runs only from MergeTask's completion callback, while the progress dialog
     * is still showing.
     */
    class FindDuplicateTask extends AsyncTask<Void, Void, Task>{

        @Override
        protected Task doInBackground(Void... params) {
            ArrayList<Map<String, Object>> triggerList = EdoContactDiscovery.genTrigger(EdoContactDiscovery.MAX_DUPS_OF_MERGEALL);
            Task newtask = null;
            // When no duplicates remain, no task is created and null is returned, which makes
            // onPostExecute close the screen.
            if(!triggerList.isEmpty()) {
                newtask = EdoContactDiscovery.createCompositeMergeContactsTask(triggerList);
                // State 4 is one of the states that allow selection and merging, so the footer and
                // button built for the old task stay usable for the new one.
                newtask.state = 4;
                EdoSmartTaskDAL taskDal = EdoSmartTaskDAL.getInstance();
                taskDal.storeSmartTask(newtask);
            }

            return newtask;
        }

        @Override
        protected void onPostExecute(Task result) {
            progressDialog.dismiss();
            if(null == result){
                finish();
            }
            else {
                task        = result;
                contacts    = (ArrayList<Map<String, Object>>) task.payload.get("duplicates");
                txtTitle.setText(String.format("Merge %d Contacts", contacts.size()));
                // Only the data, title and task are replaced; views and listeners built in
                // callback are reused, and originalSize keeps the old count.
                adapter.setData(contacts);
                dataService.taskChangeNotify(true);
            }
        }
    }
    /**
     * Merges the selected groups off the UI thread and returns a count whose sign chooses the
     * message shown in onPostExecute.
     */
    class MergeTask extends AsyncTask<Void, Void, Integer>{

        @Override
        protected void onPreExecute() {
            progressDialog.show(getSupportFragmentManager(), "loading");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result  = 0;
            List<Map<String, Object>> selected = adapter.getSelectedItems();
            EdoContactDuplicateExcludedDAL duplicateDAL = new EdoContactDuplicateExcludedDAL();
            for(Map<String, Object> item : selected){
                // Each group's "contacts" list holds the raw contacts to merge; their _id values
                // become the id array passed with the group's account name and type.
                ArrayList<Map<String, Object>> dups = (ArrayList<Map<String, Object>>)item.get("contacts");
                String ids[] = new String[dups.size()];
                for(int i=0; i<ids.length; i++){
                    String id = ""+dups.get(i).get("_id");
                    ids[i] = id;
                }
                String accountName = item.get("sourceName").toString();
                String accountType = item.get("accountType").toString();
                int d = EdoContactDuplicateHelper.mergeAccount(accountName, accountType, ids);
                // A return of 0 from mergeAccount counts as a failed group; the toast is posted to
                // the main thread because doInBackground runs on a worker thread.
                if(d==0) {
                    final String name = "" + item.get("name");
                    AQUtility.post(new Runnable() {
                        @Override
                        public void run() {
                            EdoDialogHelper.toast(String.format("Oops, Merge %s failed.", name));
                        }
                    });
                }
                // result sums the values mergeAccount returns, and the success message shows that
                // sum.
                result += d;
            }
            // Unselected groups are saved as excluded so they are not offered again, as the footer
            // tip tells the user.
            List<Map<String, Object>> excluded = adapter.getUnselectedItems();
            List<String> unselectedIds = new ArrayList<String>();
            List<ContentValues> excludedList = new ArrayList<ContentValues>();
            for(Map<String, Object> item : excluded){
                unselectedIds.add("" + item.get("EDOUniqueID"));
                Object name = item.get("name");
                Object organization = item.get("organization");
                Object accountName = item.get("sourceName");
                Object accountType = item.get("accountType");
                ContentValues cv = new ContentValues();
                cv.put("contact_name", name == null ? "" : name.toString());
                cv.put("company", organization == null ? "" : organization.toString());
                cv.put("account_name", accountName == null ? "" : accountName.toString());
                cv.put("account_type", accountType == null ? "" : accountType.toString());
                excludedList.add(cv);
            }
            duplicateDAL.insert(excludedList);

            task.payload.put("excluded", unselectedIds);

            // The task is saved with its excluded list before completion is attempted in
            // onPostExecute.
            dataService.updateTask(task, false);

            HashMap<String, String> p = new HashMap<String, String>();
            p.put("count", "" + result);
            EdoReporting.logEventWithParams("MergeAll", p);

            // When nothing merged, the count becomes minus the number of excluded groups; for
            // example, nothing merged with 2 groups deselected returns -2, and only nothing merged
            // with nothing deselected returns 0.
            if(0 == result){
                result = -excluded.size();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer count) {
            // A count above 0 shows the success toast, exactly 0 shows the no-duplicates alert,
            // and a negative count shows nothing; in every case the task is then completed below.
            if(count>0) {
                EdoDialogHelper.toast(String.format(getString(R.string.merge_all_success), count));
            }
            else if(count>=0) {
                EdoDialogFragment dialog = EdoDialogFragment.alert2(getResources().getString(R.string.no_duplicate_contact), null, android.R.drawable.ic_dialog_info, null);
                dialog.show(getSupportFragmentManager(), "alert");
                // Only the zero case dismisses the progress dialog here; otherwise it stays up
                // until the completion callback or FindDuplicateTask dismisses it.
                progressDialog.dismiss();
            }
            // The merged task is captured so the completion callback completes this task, even
            // though FindDuplicateTask later replaces the task field.
            final Task oldTask = task;
            EdoDoHelper doHelper = new EdoDoHelper(DuplicateContactPremiumActivity.this, oldTask, new EdoOpHelperCallback() {
                @Override
                public void callback(int i, int result, String s, HashMap<String, Object> hashMap) {
                    // On success the merged task is completed and a search for remaining
                    // duplicates starts; FindDuplicateTask then dismisses the progress dialog that
                    // is still showing.
                    if(result == 0) {
                        dataService.taskComplete(oldTask);
                        new FindDuplicateTask().execute();
                    }
                    else {
                        progressDialog.dismiss();
                        // -4: network failure, -2: no toast
                        if (result == -4) {
                            EdoDialogHelper.toast(R.string.failed_since_network_issue);
                        } else {
                            if (result != -2) {
                                EdoDialogHelper.toast(R.string.fail);
                            }
                        }
                    }
                }
            });
            doHelper.doItWithoutUI();
        }
    }
}
