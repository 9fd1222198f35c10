package com.sytevia.op;

import android.os.AsyncTask;

import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.task.Task;

import java.util.ArrayList;

/**
 * Refreshes the shown distance of every direction task (2002, 2003) after the distance unit
 * changed, then calls back once with the number of tasks updated.
 */
public final class EdoDirectionsUpdate {
	private final EdoOpHelperCallback mCallback;

	public EdoDirectionsUpdate(EdoOpHelperCallback callback) {
		mCallback = callback;
	}

	public void execute() {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
				int count = 0;
				for (int type : new int[] {Task.TaskTypeDirectionsToHome, Task.TaskTypeDirectionsToWork}) {
					ArrayList<Task> tasks = dal.getTasksByType(type);
					for (Task task : tasks) {
						EdoDirectionsHelper.parparePayload(task);
						task.formatSubtitle();
						if (dal.updateTask(task) == 1) {
							count++;
						}
					}
				}
				return count;
			}

			@Override
			protected void onPostExecute(Integer count) {
				if (mCallback != null) {
					mCallback.callback(0, count, null, null);
				}
			}
		}.execute();
	}
}
