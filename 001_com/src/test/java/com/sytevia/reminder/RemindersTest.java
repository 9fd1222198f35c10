package com.sytevia.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.schedule.ScheduledReceiver;
import com.sytevia.task.Task;
import com.sytevia.ui30.ReminderAddActivity;
import com.sytevia.ui30.RemindersActivity;
import com.sytevia.ui30.RemindersCompletedActivity;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.ui30.TaskDetailActivity;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine.EdoWebdoEngine;

/**
 * Reminders from the feed's Reminders button: adding them with a date and time, the list, swiping
 * one to complete, undo or delete it, the completed list, and the alarm of a due reminder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemindersTest {

    @Test
    public void addedRemindersAreListedByTime() {
        RemindersActivity reminders = openWithTwoReminders("list@example.com");

        AppRun.screenshot(reminders, "reminders-list");
        System.out.println("reminders: " + AppRun.texts(reminders));
        assertEquals(List.of("Add a Reminder", "Swipe right to complete", "Call mom", "Pay rent"),
                titles(reminders));
        assertEquals("Tomorrow \u00b7 9:00 AM", subtitle(reminders, "Call mom"));
    }

    @Test
    public void swipingCompletesUndoesAndDeletes() {
        RemindersActivity reminders = openWithTwoReminders("swipe@example.com");

        swipe(reminders, "Call mom", true);
        assertEquals(List.of("Add a Reminder", "Swipe right to complete", "Pay rent"), titles(reminders));
        TextView footer = reminders.findViewById(R.id.item_reminder_footer_title);
        assertEquals("1 Completed", footer.getText().toString());

        footer.performClick();
        RemindersCompletedActivity completed = (RemindersCompletedActivity) AppRun.next(5000);
        AppRun.settle(500);
        AppRun.screenshot(completed, "reminders-completed");
        System.out.println("completed: " + AppRun.texts(completed));
        assertEquals(List.of("Call mom"), titles(completed));

        swipe(completed, "Call mom", true);
        assertEquals(List.of("Add a Reminder", "Swipe right to complete", "Call mom", "Pay rent"),
                titles(reminders));
        assertTrue(AppRun.dataService().getCompletedReminders(null).isEmpty());

        swipe(reminders, "Pay rent", false);
        assertEquals(List.of("Add a Reminder", "Swipe right to complete", "Call mom"), titles(reminders));
        List<Task> open = AppRun.dataService().getReminderTasks(null);
        assertEquals(1, open.size());
        assertEquals("Call mom", open.get(0).title);
    }

    @Test
    public void reminderWithoutNameIsRefused() {
        RemindersActivity reminders = openReminders("empty@example.com");
        reminders.findViewById(R.id.common_title_right_img).performClick();
        ReminderAddActivity add = (ReminderAddActivity) AppRun.next(5000);
        AppRun.screenshot(add, "reminder-add");
        System.out.println("add: " + AppRun.texts(add));
        int stored = AppRun.dataService().getReminderTasks(null).size();
        ((EditText) add.findViewById(R.id.activity_reminder_add_title_edit)).setText("   ");
        add.findViewById(R.id.activity_reminder_add_btn).performClick();
        AppRun.settle(300);

        assertEquals("Oops!\nPlease enter a reminder name.", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(stored, AppRun.dataService().getReminderTasks(null).size());
    }

    @Test
    public void dueReminderAlarmShowsItsNotification() {
        openWithTwoReminders("alarm@example.com");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());

        // the alarm is armed for the earlier reminder; once it has fired, for the next one
        assertEquals(tomorrowAt(9), AppRun.fireAlarm(ScheduledReceiver.class));
        assertEquals(1, shadowOf(nm).size());
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Call mom", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Today \u00b7 9:00 AM", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        assertEquals(tomorrowAt(10), AppRun.fireAlarm(ScheduledReceiver.class));
        assertEquals(2, shadowOf(nm).size());
    }

    @Test
    public void aTappedReminderAndItsNotificationOpenItsDetailWhoseDoItCompletesIt() throws Exception {
        RemindersActivity reminders = openWithTwoReminders("detail@example.com");
        AppRun.touch(row(reminders, "Pay rent"), 100, 100);
        Activity detail = AppRun.next(5000);
        AppRun.settle(500);
        assertEquals(TaskDetailActivity.class, detail.getClass());
        assertFalse(detail.isFinishing());
        assertTrue(AppRun.shows(detail, "loadAndRenderTask") && AppRun.shows(detail, "Pay rent"));
        detail.onBackPressed();

        AppRun.fireAlarm(ScheduledReceiver.class); // "Call mom" is due
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        detail = AppRun.next(5000);
        AppRun.settle(500);
        assertEquals(TaskDetailActivity.class, detail.getClass());
        assertFalse(detail.isFinishing());
        assertTrue(AppRun.shows(detail, "Call mom"));

        // What the page sends when its "Done" button is pressed.
        Task reminder = AppRun.dataService().getReminderTasks(null).get(0);
        assertEquals("Call mom", reminder.title);
        EdoWebdoEngine.getInstance().performSelector("executeTaskparams", EdoUtilities.objToJsonString(reminder), "{}");
        assertTrue(AppRun.waitUntil(detail::isFinishing, 5000));
        assertEquals("Call mom", AppRun.dataService().getCompletedReminders(null).get(0).title);
        assertTrue(titles(reminders).toString(), AppRun.waitUntil(
                () -> titles(reminders).equals(List.of("Add a Reminder", "Swipe right to complete", "Pay rent")), 5000));
    }

    /** Logs a new user in, opens the feed and taps its Reminders button. */
    static RemindersActivity openReminders(String user) {
        AppRun.login(user, "secret12");
        Activity feed = AppRun.launch(SmartTaskActivity.class);
        AppRun.settle(500);
        feed.findViewById(R.id.activity_smart_task_title_reminder).performClick();
        RemindersActivity reminders = (RemindersActivity) AppRun.next(5000);
        assertNotNull(reminders);
        return reminders;
    }

    /**
     * Opens the reminders of a new user and adds "Pay rent" for tomorrow at 10:00, then "Call mom"
     * for 9:00. The first reminder a user adds is confirmed in a dialog, which closes the add screen.
     */
    static RemindersActivity openWithTwoReminders(String user) {
        RemindersActivity reminders = openReminders(user);
        addReminder(reminders, "Pay rent", 10);
        AlertDialog success = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(success).getMessage().toString().startsWith("Success!"));
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        addReminder(reminders, "Call mom", 9);
        return reminders;
    }

    /** Adds a reminder for tomorrow at the hour through the add screen and its date/time picker. */
    static void addReminder(RemindersActivity reminders, String title, int hour) {
        AppRun.settle(1100);
        reminders.findViewById(R.id.common_title_right_img).performClick();
        ReminderAddActivity add = (ReminderAddActivity) AppRun.next(5000);
        ((EditText) add.findViewById(R.id.activity_reminder_add_title_edit)).setText(title);

        add.findViewById(R.id.activity_reminder_when_btn).performClick();
        AppRun.settle(300);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(tomorrowAt(hour));
        ((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(when.get(Calendar.YEAR),
                when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) picker.findViewById(R.id.timePicker1)).setCurrentHour(hour);
        ((TimePicker) picker.findViewById(R.id.timePicker1)).setCurrentMinute(0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(1100);

        add.findViewById(R.id.activity_reminder_add_btn).performClick();
        AppRun.settle(1000);
    }

    static long tomorrowAt(int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The titles of the rows a reminder list shows, top to bottom. */
    static List<String> titles(Activity screen) {
        List<String> out = new ArrayList<>();
        for (View row : rows(screen)) {
            out.add(((TextView) row.findViewById(R.id.item_reminder_title)).getText().toString());
        }
        return out;
    }

    static String subtitle(Activity screen, String title) {
        return ((TextView) row(screen, title).findViewById(R.id.item_reminder_subtitle)).getText().toString();
    }

    static List<View> rows(Activity screen) {
        ListView list = screen.findViewById(screen instanceof RemindersActivity
                ? R.id.activity_reminders_list : R.id.activity_reminders_completed_list);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.item_reminder_title) != null) {
                out.add(list.getChildAt(i));
            }
        }
        return out;
    }

    static View row(Activity screen, String title) {
        for (View row : rows(screen)) {
            if (title.equals(((TextView) row.findViewById(R.id.item_reminder_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title + " in " + titles(screen));
    }

    /** Drags a row's front view most of the way across with a finger, as a user swipes it. */
    static void swipe(Activity screen, String title, boolean right) {
        View row = row(screen, title);
        float middle = row.getWidth() / 2f;
        AppRun.touch(row, middle, middle + (right ? 0.45f : -0.45f) * row.getWidth());
        AppRun.settle(1500);
    }
}
