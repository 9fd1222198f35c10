package com.sytevia.op;

import com.sytevia.common.EdoConstants;
import com.sytevia.task.Task;

/**
 * Cancels the server actions scheduled for a task with the JSON-RPC method
 * "unscheduleMultipleActions"; the callback may be null.
 */
public final class EdoUnscheduleTaskHelper {
	private final Task mTask;
	private final EdoOpHelperCallback mCallback;

	public EdoUnscheduleTaskHelper(Task task, EdoOpHelperCallback callback) {
		mTask = task;
		mCallback = callback;
	}

	public void execute() {
		EdoScheduleTaskHelper.send(mTask, EdoConstants.API_METHOD_UNSCHEDULEACTIONS, false, mCallback);
	}
}
