/*
 * Shows the contacts in a task's payload as a selectable list and writes the chosen ones into the
 * device's default contacts account. onCreate only reads the task id and asks for the data
 * service. The screen is built in callback once the service arrives, and later handlers use the
 * dataService and task it stores. Selection changes flow from the adapter into onSelectionChanged,
 * which keeps the subtitle count and the add button in step. Leaving the screen reports back
 * through dataService: updateTask when hasAdded is set, otherwise taskReject or taskComplete
 * depending on the action.
 */
package com.sytevia.ui30;

import android.accounts.Account;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.contact.EdoContactAddHelper;
import com.sytevia.customcontrols.CommonTaskDetailTitle;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.ui30.adapter.ContactBatchAddAdapter;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ContactBatchAddActivity extends BaseActivity implements View.OnClickListener, IEdoDataCallback {

    /**
     * Id of the task to show, read from the TASK_ID extra; stays null when the intent has no
     * extras.
     */
    String taskId;
    Task task;

    ContactBatchAddAdapter adapter;

    /**
     * Set once any RESULT_OK result arrives in onActivityResult. When true, leaving calls
     * updateTask instead of taskReject or taskComplete, and a plain back also updates the task.
     */
    boolean hasAdded;

    /**
     * Add button from the list footer. It stays null when the task state does not allow adding,
     * which is why onSelectionChanged null-checks it.
     */
    View btnAdd;
    TextView txtSubTitle;

    IEdoDataService dataService;
    /**
     * Loading dialog, created only together with the footer, so it exists whenever the add button
     * can be clicked.
     */
    EdoDialogFragment progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdoReporting.logEvent("S_ContactBatchAdd");
        setContentView(R.layout.activity_contact_batch_add);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            taskId = bundle.getString("TASK_ID");
        }

        // The service is delivered to callback, which builds the rest of the screen; no list or
        // buttons are wired until then.
        EdoApplication.getDataService(this);
    }

    @Override
    public void callback(int result, Object data) {
        // The result code is not checked and data is taken to be the service. Any exception while
        // building the screen is only printed, and the views after the failing step stay unset.
        dataService = (IEdoDataService) data;
        try {
            task = dataService.getTaskById(taskId);

            TextView txtTitle = (TextView) findViewById(R.id.activity_contact_batch_add_title_txt);
            txtTitle.setText(task.title);

            txtSubTitle = (TextView)findViewById(R.id.activity_contact_batch_add_subtitle_txt);
            ListView listView = (ListView) findViewById(R.id.activity_contact_batch_add_list);
            adapter = new ContactBatchAddAdapter(this, task.payload);
            CommonTaskDetailTitle commonTitle = (CommonTaskDetailTitle)findViewById(R.id.activity_contact_batch_add_commontitle);
            commonTitle.setOnClickListener(this);
            commonTitle.processTopbar(task);

            // Number of items the adapter already reports as selected from the payload. It decides
            // whether a state-6 task still offers adding, and it seeds the subtitle.
            int originalSize = adapter.getSelectedCount();
            // Adding is offered for states 4 and 1, and for state 6 only when something is already
            // selected. For example, state 6 with 0 selected hides the select/deselect controls
            // and adds no button.
            if (task.state == 4 || task.state == 1 || (task.state == 6 && originalSize > 0)) {
                View footer = getLayoutInflater().inflate(R.layout.item_contact_batch_add_footer,null);
                btnAdd = footer.findViewById(R.id.activity_contact_batch_add_btn);
                btnAdd.setOnClickListener(this);
                adapter.setItemClickable(true);
                adapter.setOnItemSelectChanged(new IEdoDataCallback() {
                    @Override
                    public void callback(int result, Object data) {
                        // The adapter reports the new selected count as a boxed Integer.
                        int size = (Integer) data;
                        onSelectionChanged(size);
                    }
                });
                listView.addFooterView(footer);
                progressDialog = EdoDialogFragment.loading(null,null);
            } else {
                findViewById(R.id.activity_contact_batch_add_select_disselect_container).setVisibility(View.GONE);
            }
            // Must come after txtSubTitle is found above, because onSelectionChanged writes to it
            // without a null check.
            onSelectionChanged(originalSize);
            listView.setAdapter(adapter);

            // These listeners are set even when their container is hidden.
            findViewById(R.id.activity_contact_batch_add_select_all_btn).setOnClickListener(this);
            findViewById(R.id.activity_contact_batch_add_deselect_all_btn).setOnClickListener(this);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        saveAndFinish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result marks the task as changed. A null intent asks the adapter to update with
        // null. Otherwise the JSON in the contact extra becomes a HashMap for updateItem, and a
        // parse failure is only printed.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                try {
                    String newEditedContact = data.getStringExtra("contact");
                    ObjectMapper jsonMapper = EdoUtilities.jsonMapper();
                    JsonNode optNode = jsonMapper.readTree(newEditedContact);
                    HashMap<String,Object> params = jsonMapper.convertValue(optNode, new TypeReference<HashMap<String,Object>>() {});
                    adapter.updateItem(params);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                adapter.updateItem(null);
            }

            onSelectionChanged(adapter.getSelectedCount());
            hasAdded = true;
        }
    }

    /**
     * Needs txtSubTitle to be set first. Example: 0 hides the add button and shows "0 Contact", 1
     * shows "1 Contact", 3 shows "3 Contacts".
     */
    private void onSelectionChanged(int count) {
        if (count == 0) {
            if (btnAdd != null) {
                btnAdd.setVisibility(View.GONE);
            }
            txtSubTitle.setText("0 Contact");
        } else {
            if (btnAdd != null) {
                btnAdd.setVisibility(View.VISIBLE);
            }
            if (count == 1) {
                txtSubTitle.setText(String.format("%d Contact", count));
            } else {
                txtSubTitle.setText(String.format("%d Contacts", count));
            }
        }
    }

    /**
     * Both the title back button and system back end here. The task is updated only if a result
     * came in; otherwise the screen just closes.
     */
    private void saveAndFinish() {
        if (hasAdded) {
            dataService.updateTask(task, false, 0);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        EdoDialogFragment fragment;
        if (R.id.common_task_detail_back_btn == viewId) {
            saveAndFinish();
        } else if (R.id.common_task_detail_delete_btn == viewId) {
            fragment = EdoDialogFragment.confirm(getString(R.string.are_you_sure_to_delete_this_task)
                    , null, android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // After a result, the task is updated with flag true and value 2; without one,
                    // it is rejected through taskReject.
                    if (hasAdded) {
                        dataService.updateTask(task, true, 2);
                    } else {
                        dataService.taskReject(task, true);
                    }
                    finish();
                }
            }, null);
            fragment.show(getSupportFragmentManager(),"alert");
        } else if (R.id.common_task_detail_archieve_btn == viewId) {
            fragment = EdoDialogFragment.confirm("Move this card to the History view?"
                    , null, android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same split as delete: updateTask with value 6 after a result, taskComplete
                    // otherwise.
                    if (hasAdded) {
                        dataService.updateTask(task, true, 6);
                    } else {
                        dataService.taskComplete(task);
                    }
                    EdoDialogHelper.toast(R.string.done);
                    finish();
                }
            }, null);
            fragment.show(getSupportFragmentManager(),"alert");
        } else if (R.id.activity_contact_batch_add_deselect_all_btn == viewId) {
            adapter.selectAll(false);
        } else if (R.id.activity_contact_batch_add_select_all_btn == viewId) {
            adapter.selectAll(true);
        } else if (R.id.common_task_detail_info_btn == viewId) {
            Intent intent = new Intent(this, TaskInfoActivity.class);
            intent.putExtra("TASK_ID", taskId);
            intent.putExtra("TASK_TYPE", task.taskType);
            startActivity(intent);
        } else if (R.id.activity_contact_batch_add_btn == viewId) {

            final List<Map<String,Object>> selected = adapter.getSelectedItems();
            // With nothing selected, a state-6 task gets a plain alert. Any other state gets a
            // confirm whose History choice runs the same completion as the archive action.
            if (selected.size() == 0) {
                if (task.state == 6) {
                    fragment = EdoDialogFragment.alert2("Oops!", "You have not selected any contacts to add.", android.R.drawable.ic_dialog_info, null);
                    fragment.show(getSupportFragmentManager(), "alert");
                } else {
                    fragment = EdoDialogFragment.confirm("Oops!",
                            "You have not selected any contacts to add. Tap [Cancel] to select contacts to add or tap [History] to move this task to History",
                            "History", "Cancel", android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (hasAdded) {
                                dataService.updateTask(task, true, 6);
                            } else {
                                dataService.taskComplete(task);
                            }
                            EdoDialogHelper.toast(R.string.done);
                            finish();
                        }
                    }, null);
                    fragment.show(getSupportFragmentManager(), "alert");
                }
            } else {
                // Disabled so a second tap cannot start another write while this one runs.
                v.setEnabled(false);
                AsyncTask<Void,Void,Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        // progressDialog is non-null here because the add button only exists in
                        // the branch that created it.
                        progressDialog.show(getSupportFragmentManager(),"loading");
                        for (Map<String,Object> item : selected) {
                            item.put("added",true);
                        }
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        Account account = EdoContactAddHelper.getDefaultAccount();
                        // Runs off the UI thread. Each selected map was flagged "added" on the UI
                        // thread before it is written to the default account.
                        for (Map<String,Object> item : selected) {
                            EdoContactAddHelper.addDataToContact(item, account);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        progressDialog.dismiss();
                        // Back on the UI thread after all writes: the task is updated with the
                        // same arguments the archive path uses after a result, then the screen
                        // closes.
                        dataService.updateTask(task, true, 6);
                        EdoDialogHelper.toast(R.string.done);
                        finish();
                    }
                };
                asyncTask.execute();
            }
        }
    }
}
