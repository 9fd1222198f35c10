package com.sytevia.calendar;

import com.sytevia.task.Task;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.UUID;

/**
 * Builds the reminder tasks (type 2083) the user adds by hand. The task is not stored here; the
 * caller stores it and arms its alarm.
 */
public final class EdoReminder {

    private EdoReminder() {
    }

    /**
     * dueDateSecs is in epoch seconds. The task is open (state 4), non-recurring, and keeps its
     * title and due date in the payload as well, where updateTask reads them back. It stays active
     * until one hour after the due time, and its alarm fires at the due time. The subtitle is the
     * recipe's due-time text ("Tomorrow · 9:00 AM"), which the alarm's notification shows.
     */
    public static Task create(long dueDateSecs, String title) {
        Task task = new Task(UUID.randomUUID().toString());
        task.discover(Task.TaskTypeReminders);
        task.accept();

        task.title = title;
        task.dueDate = dueDateSecs;
        task.expiryDate = dueDateSecs + 60 * 60;
        task.payload.put("title", title);
        task.payload.put("dueDate", dueDateSecs);

        task.reminder = Task.TaskReminderDayOf;
        task.inputStream = Task.TaskStreamReminder;
        task.recurringCompletionCounter = -1;
        task.taskAction = Task.TaskActionNone;
        task.deviceId = EdoUtilities.getDeviceId();
        task.deviceSensitive = false;
        task.onSmartList = false;
        task.location = new HashMap<String, Object>();
        task.formatSubtitle();
        return task;
    }
}
