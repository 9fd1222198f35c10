/*
 * Shows one duplicate-contact task card and lets the user open a contact, merge, archive or delete
 * the card. onCreate reads the task id from the launching intent and requests the data service.
 * The rest waits for callback, which loads the task, fills the title, count and list, and wires
 * the merge footer only for task states 4 and 1. User actions then go through onClick and
 * onItemClick. The merge action reports back through MyHandler, which reads the activity's
 * progressDialog, dataService and task fields.
 */
package com.sytevia.ui30;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.clientactions.EdoActionClientMergeContact;
import com.sytevia.clientactions.EdoBaseAction;
import com.sytevia.customcontrols.CommonTaskDetailTitle;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.dal.EdoContactDuplicateExcludedDAL;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.QuickActionsHelper;

import java.util.ArrayList;
import java.util.Map;

public class DuplicateContactActivity extends BaseActivity implements
		View.OnClickListener, IEdoDataCallback, AdapterView.OnItemClickListener {

	/**
	 * Assigned in callback, the same place that registers the click listeners that later read it.
	 */
	IEdoDataService dataService;
	boolean isPremium;
	Task task;
	String taskId;
	EdoDialogFragment progressDialog;

	/**
	 * Adapter over the contacts list; getCount returns 0 while contacts is still null, so the list
	 * shows no rows before callback runs.
	 */
	class DuplicateContactAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return contacts == null ? 0 : contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so onItemClick works from position alone.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_simple_text_with_right_arrow, null);
			}

			// The cast needs the root of the inflated row layout to be a TextView; recycled
			// convertView rows are reused as they are.
			TextView txtTitle = (TextView) convertView;
			// Row text comes from the activity's name field, which callback reads from the task
			// payload.
			txtTitle.setText(name);

			return convertView;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EdoReporting.logEvent("S_DuplicateContact");

		setContentView(R.layout.activity_duplicate_contact);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// taskId stays null when the intent has no extras, and callback then passes that null
			// to getTaskById.
			taskId = bundle.getString("TASK_ID");
		}

		// Created up front but shown only when a merge starts; MyHandler dismisses it.
		progressDialog = EdoDialogFragment.loading(null, null);

		// This activity is the IEdoDataCallback here, so the service arrives in callback.
		EdoApplication.getDataService(this);
	}

	ArrayList<Map<String, Object>> contacts;
	String name;

	@Override
	public void callback(int callbackId, Object value) {
		// callbackId is ignored; whatever value arrives is cast to the service.
		dataService = (IEdoDataService) value;

		// access type 1 is a premium user
		if (dataService.getAccessType() == 1) {
			isPremium = true;
			EdoLog.e(TAG, "should never get here");
		} else {
			isPremium = false;
		}

		// Any failure below is caught and only printed, which leaves the screen partly filled. For
		// example, if "duplicateCount" is missing, the null Integer throws when it is unboxed.
		try {
			task = dataService.getTaskById(taskId);

			int duplicateCount = (Integer) task.payload.get("duplicateCount");

			contacts = (ArrayList<Map<String, Object>>) task.payload
					.get("contacts");

			name = (String) task.payload.get("name");

			// set up title
			TextView txtTitle = (TextView) findViewById(R.id.activity_duplicate_contact_title_txt);
			txtTitle.setText(task.title);

			TextView txtNumber = (TextView) findViewById(R.id.activity_duplicate_contact_number_duplicates_txt);
			// For example, a duplicateCount of 3 shows "3 DUPLICATES".
			txtNumber.setText(duplicateCount + " DUPLICATES");

			ListView listView = (ListView) findViewById(R.id.activity_duplicate_contact_list);
			CommonTaskDetailTitle commonTitle = (CommonTaskDetailTitle) findViewById(R.id.activity_duplicate_contact_title);
			commonTitle.setOnClickListener(this);
			commonTitle.processTopbar(task);
			// merge buttons
			if (task.state == 4
					|| task.state == 1) {
				// Only states 4 and 1 get the merge buttons and item clicks; any other state shows
				// a list that does nothing when tapped.
				View footer = getLayoutInflater().inflate(
						R.layout.item_duplicate_contact_footer, null);
				listView.addFooterView(footer);
				footer.findViewById(R.id.activity_duplicate_contact_merge_all_btn)
						.setOnClickListener(this);
				footer.findViewById(R.id.activity_duplicate_contact_merge_btn)
						.setOnClickListener(this);
				listView.setOnItemClickListener(this);
			}

			DuplicateContactAdapter adapter = new DuplicateContactAdapter();
			// The footer is added before setAdapter, which older ListView versions require.
			listView.setAdapter(adapter);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// No header is added, so position indexes contacts directly.
		Map<String, Object> contact = contacts.get(position);
		// Concatenating with "" turns a numeric or string id into text, and a missing id into
		// "null".
		String contactId = contact.get("contact_id") + "";

		// start open contact on phone
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, null,
					"_id=?", new String[] { contactId }, null);
			// A matching _id row means the contact still exists; otherwise an alert explains that
			// the address book changed.
			if (cursor.getCount() > 0) {
				Intent contactIntent = new Intent(Intent.ACTION_VIEW,
						Uri.withAppendedPath(
								ContactsContract.Contacts.CONTENT_URI,
								contactId));
				contactIntent
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(contactIntent);

			} else {

				EdoDialogFragment alertDialog = EdoDialogFragment.alert2(
						"Contact does not found",
						"Looks like your address book has"
								+ " changed since these duplicates were" + " found.",
						android.R.drawable.ic_dialog_info, null);
				alertDialog.show(getSupportFragmentManager(), "alert");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The cursor is closed on every path, including after an exception.
			if (cursor != null)
				cursor.close();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_task_detail_back_btn:
			finish();
			break;

		case R.id.common_task_detail_share_btn: {
			QuickActionsHelper.share(this, task, null);
			break;
		}

		case R.id.common_task_detail_info_btn: {
			Intent intent = new Intent(this, TaskInfoActivity.class);
			intent.putExtra("TASK_ID", taskId);
			intent.putExtra("TASK_TYPE", task.taskType);
			startActivity(intent);
			break;
		}

		case R.id.common_task_detail_archieve_btn: {
			// When confirmed, stores the name, organization, source and account type in the
			// excluded table, with an empty string for each missing key, then updates the task and
			// closes.
			EdoDialogFragment alertDialog = EdoDialogFragment.confirm(
					"Move this card to the History view?", null,
					android.R.drawable.ic_dialog_info,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							EdoContactDuplicateExcludedDAL duplicateDAL = new EdoContactDuplicateExcludedDAL();
							Object name = task.payload.get("name");
							Object organization = task.payload
									.get("organization");
							Object accountName = task.payload.get("sourceName");
							Object accountType = task.payload.get("accountType");

							ContentValues cv = new ContentValues();
							cv.put("contact_name", name == null ? ""
									: name.toString());
							cv.put("company", organization == null ? ""
									: organization.toString());
							cv.put("account_name", accountName == null ? ""
									: accountName.toString());
							cv.put("account_type", accountType == null ? ""
									: accountType.toString());

							duplicateDAL.insert(cv);

							task.payload.put("added", false);
							dataService.updateTask(task, true, 6);

							EdoDialogHelper.toast(R.string.done);

							finish();
						}
					}, null);
			alertDialog.show(getSupportFragmentManager(), "alert");
			break;
		}

		case R.id.common_task_detail_delete_btn: {
			EdoDialogHelper.confirm(this,
					R.string.are_you_sure_to_delete_this_task,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The result of taskReject decides the outcome: on success a toast is
							// shown and the screen closes; on failure a dialog is shown whose
							// button closes the screen.
							boolean result = dataService.taskReject(task, true);
							if (result) {
								EdoDialogHelper.toast(R.string.done);
								finish();
							} else {
								EdoDialogHelper.confirm(
										DuplicateContactActivity.this,
										R.string.fail,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												finish();
											}
										}, null);
							}
						}
					}, null);
			break;
		}

		case R.id.activity_duplicate_contact_merge_all_btn: {
			// Premium users only get a log line; everyone else is sent to the premium page with
			// featureId 2.
			if (isPremium) {
				EdoLog.e(TAG, "premium user should has no such task");
			} else {
				Intent intent = new Intent(this, PremiumWebActivity.class);
				intent.putExtra("featureId", 2);
				startActivity(intent);
			}
			break;
		}
		case R.id.activity_duplicate_contact_merge_btn: {
			// The loading dialog is shown before the action runs, and MyHandler dismisses it when
			// the result arrives.
			progressDialog.show(getSupportFragmentManager(), "loading");
			EdoBaseAction action = new EdoActionClientMergeContact(this,
					new MyHandler(this), task);
			action.execute();
			break;
		}
		}
	}

	/**
	 * Static, so it holds the activity only through ctx. It is created in onClick with no Looper
	 * argument, so messages are handled on the UI thread.
	 */
	static class MyHandler extends Handler {

		DuplicateContactActivity ctx;

		public MyHandler(DuplicateContactActivity ctx) {
			this.ctx = ctx;
		}

		@Override
		public void handleMessage(Message msg) {

			{
				// Dismissed for every message, so any arg1 other than -1 or 0 just closes the
				// dialog.
				ctx.progressDialog.dismiss();

				// arg1: -1 merge failed, 0 merge succeeded
				if (msg.arg1 == -1) {
					EdoDialogHelper.toast(R.string.merge_contacts_failed);
				} else if (msg.arg1 == 0) {
					// The task is marked complete before the screen finishes.
					ctx.dataService.taskComplete(ctx.task);
					EdoDialogHelper.toast(R.string.done);
					ctx.finish();
				}
			}
		}
	}
}
