/*
 * Merges the raw contacts listed in the task payload into one account through
 * EdoContactDuplicateHelper.mergeAccount. Up to 100 ids are merged on the calling thread, and more
 * than that in an AsyncTask. The action reads the params, task, ctx and handler fields, so the
 * payload must carry "contacts", "sourceName" and "accountType". A merge result of 0 is reported
 * as no duplicates, as a dialog when an activity is set and as a toast otherwise, and any
 * exception shows a failure message instead.
 */
package com.sytevia.clientactions;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.sytevia.R;
import com.sytevia.contact.EdoContactDuplicateHelper;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.task.Task;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class EdoActionClientMergeContact extends EdoBaseAction {

	public EdoActionClientMergeContact() {

	}

	/**
	 * Sets params from task.payload, so task must not be null here.
	 */
	public EdoActionClientMergeContact(FragmentActivity ctx, Handler handler,
			Task task) {
		this.task = task;
		this.ctx = ctx;
		this.handler = handler;
		this.params = task.payload;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected int executeInternal() {
		try {
			if (params != null) {
				ArrayList<HashMap<String, Object>> contacts = (ArrayList<HashMap<String, Object>>) params
						.get("contacts");
				String[] rawContactIds = new String[contacts.size()];
				for (int i = 0; i < rawContactIds.length; i++) {
					// Each contact map must hold an "_id"; a missing one throws
					// NullPointerException, which lands in the catch and returns 1.
					String id = contacts.get(i).get("_id").toString();
					rawContactIds[i] = id;
				}
				
				if (rawContactIds.length > 100)			// more than 100 contacts are merged in the background
				{
					// The background path returns 0 at once, before the merge has run; its outcome
					// is shown only by onPostExecute.
					asyncExec(rawContactIds);
				}
				else
				{
					String accountName = task.payload.get("sourceName")
							.toString();
					String accountType = task.payload.get("accountType")
							.toString();
					int result = EdoContactDuplicateHelper.mergeAccount(
							accountName, accountType, rawContactIds);
					// Only a zero result leads to the no-duplicate message and a return of 2; any
					// other result falls through to return 0.
					if (result == 0) {
						if (ctx == null) {
							EdoDialogHelper.toast(R.string.no_duplicate_contact);
						} else {
							EdoDialogFragment alert = EdoDialogFragment.alert2(
									ctx.getString(R.string.merge_contacts_failed),
									ctx.getString(R.string.no_duplicate_contact),
									android.R.drawable.ic_dialog_info,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Dismissing the dialog posts a Message with what=2,
											// arg1=0 and arg2=-1, but only when a handler was
											// given.
											if (handler != null) {
												Message msg = Message.obtain(
														null,
														2,
														0,
														-1);
												handler.sendMessage(msg);
											}
										}
									});
							alert.show(ctx.getSupportFragmentManager(), "show");
						}
						return 2;
					}
				}
			}

			// Also reached when params is null, so an empty payload returns the same code as a
			// finished merge.
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			if (ctx == null) {
				EdoDialogHelper.toast("Merge Contact Failed. Does not support your phone.");
			} else {
				EdoDialogHelper
						.alert(ctx,
								ctx.getString(R.string.merge_contacts_failed),
								"Sorry, does not support your phone.",
								android.R.drawable.ic_dialog_info);
			}
		}
		return 1;
	}

	/**
	 * mergeAccount runs off the UI thread. onPostExecute shows its alert through ctx, or a toast
	 * when no activity is set.
	 */
	private void asyncExec(final String[] rawContactIds) {
		// doInBackground ignores its varargs and reads rawContactIds from the enclosing method and
		// task.payload from the action, on the worker thread.
		AsyncTask<String[], Void, Integer> async = new AsyncTask<String[], Void, Integer>() {

			@Override
			protected Integer doInBackground(String[]... params) {
				
				String accountName = task.payload.get("sourceName")
						.toString();
				String accountType = task.payload.get("accountType")
						.toString();
				int result = EdoContactDuplicateHelper.mergeAccount(
						accountName, accountType, rawContactIds);

				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// This alert has no click listener, so the handler gets no message on this path.
				if (result == 0) {
					if (ctx == null) {
						EdoDialogHelper.toast(R.string.no_duplicate_contact);
					} else {
						EdoDialogHelper.alert(ctx,
								ctx.getString(R.string.merge_contacts_failed),
								ctx.getString(R.string.no_duplicate_contact),
								android.R.drawable.ic_dialog_info);
					}
				}
			}

		};
		
		async.execute(rawContactIds);
	}
}
