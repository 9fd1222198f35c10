package com.sytevia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.calendar.EdoCalendarHelper;
import com.sytevia.customcontrols.EdoSwitch;
import com.sytevia.desktop.DesktopWindowManager;
import com.sytevia.desktop.DesktopWindowService;
import com.sytevia.notification.EdoNotification;
import com.sytevia.schedule.ScheduledDiscoverReceiver;
import com.sytevia.services.EdoDataServiceImp;
import com.sytevia.ui30.AccountSettingsActivity;
import com.sytevia.ui30.NotificationSettingsActivity;
import com.sytevia.ui30.PreferencesActivity;
import com.sytevia.ui30.SplashActivity;

/**
 * The settings hub and the preferences reached from it: units, calendars, refresh interval,
 * floating window, and the per-Do-it notifications with their sound. Each change is checked
 * where the app reads it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesTest {

    @Test
    public void aChangedUnitIsUsedByTheAppAndSentToTheServer() {
        PreferencesActivity prefs = openPreferences("units@example.com");
        AppRun.screenshot(prefs, "preferences");
        EdoSwitch temperature = prefs.findViewById(R.id.activity_preferences_temperature_value);
        assertTrue(temperature.getState());

        temperature.performClick();
        prefs.findViewById(R.id.common_title_left_img).performClick();
        assertEquals("c", UserManager.getInstance().getAppPreference("temperature"));
        assertTrue(AppRun.waitUntil(() -> "c".equals(AppRun.backend().getUser("units@example.com")
                .path("appPreferences").path("temperature").asText()), 10000));
        EdoSwitch again = AppRun.launch(PreferencesActivity.class).findViewById(R.id.activity_preferences_temperature_value);
        assertFalse(again.getState());
    }

    @Test
    public void chosenCalendarsAreHiddenAndTheDefaultOneTakesNewEvents() throws Exception {
        addCalendar("Home", "ann@example.com");
        long work = addCalendar("Work", "ann@work.example.com");
        PreferencesActivity prefs = openPreferences("calendars@example.com");
        assertTrue(AppRun.texts(prefs).contains("Linked calendars(2)"));

        AlertDialog select = dialogOf(prefs, R.id.activity_preferences_calendar_selection);
        ListView rows = select.getListView();
        rows.getAdapter().getView(2, null, rows).performClick(); // "Work" (row 0 selects all)
        select.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle(500);
        assertTrue(AppRun.texts(prefs).contains("Linked calendars(1)"));
        assertEquals(Arrays.asList("ann@work.example.comann@work.example.comcom.google"),
                Arrays.asList(EdoCalendarHelper.getExcludedAccount()));

        shadowOf(dialogOf(prefs, R.id.activity_preferences_default_calendar)).clickOnItem(1);
        AppRun.settle(300);
        assertTrue(AppRun.texts(prefs).contains("Default calendar(Work)"));
        String event = EdoCalendarHelper.insertEvent("Dentist", "", System.currentTimeMillis() + 3600000,
                System.currentTimeMillis() + 7200000, "", false, 0, null);
        try (Cursor c = prefs.getContentResolver().query(Uri.parse(event),
                new String[] {CalendarContract.Events.CALENDAR_ID}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(work, c.getLong(0));
        }
    }

    @Test
    public void refreshIntervalAndFloatingWindowModeTakeEffect() {
        PreferencesActivity prefs = openPreferences("window@example.com");
        String[] intervals = prefs.getResources().getStringArray(R.array.interval_time);
        assertEquals(3600000L, AppRun.alarm(ScheduledDiscoverReceiver.class).interval); // the default, set at log-in
        shadowOf(dialogOf(prefs, R.id.activity_preferences_refresh_interval_btn)).clickOnItem(2);
        AppRun.settle(300);
        assertEquals("2 hours", intervals[2]);
        assertTrue(AppRun.texts(AppRun.launch(PreferencesActivity.class)).contains(intervals[2]));
        assertEquals(2 * 3600000L, AppRun.alarm(ScheduledDiscoverReceiver.class).interval);
        EdoDataServiceImp service = (EdoDataServiceImp) AppRun.dataService();
        service.lastLocalDiscoverDate = 0; // the last discovery is more than ten minutes old
        AppRun.fireAlarm(ScheduledDiscoverReceiver.class);
        AppRun.runServices();
        assertTrue(AppRun.waitUntil(() -> service.lastLocalDiscoverDate > 0, 10000));
        service.logoutUser(false, null);
        assertNull(AppRun.alarm(ScheduledDiscoverReceiver.class));

        shadowOf(dialogOf(prefs, R.id.activity_preferences_desktop_settings_btn)).clickOnItem(2); // "Small window only"
        AppRun.settle(300);
        Robolectric.buildService(DesktopWindowService.class, new Intent().putExtra("type", 1)).create().startCommand(0, 1);
        AppRun.settle(300);
        assertTrue(DesktopWindowManager.isSmallWindowShowing());
        assertFalse(DesktopWindowManager.isFooterWindowShowing());
    }

    @Test
    public void aDoItsNotificationAndTheSoundAreKept() {
        PreferencesActivity prefs = openPreferences("notify@example.com");
        AppRun.dataService().saveUserSettings(2012, true, null); // "Next Calendar Event" switched on
        prefs.findViewById(R.id.activity_preferences_ring_btn).performClick();
        NotificationSettingsActivity notifications = (NotificationSettingsActivity) AppRun.next(5000);
        AppRun.screenshot(notifications, "notification-settings");
        CheckBox calendar = notificationRow(notifications);
        assertTrue(calendar.isChecked());

        ((android.view.View) calendar.getParent()).performClick();
        notifications.findViewById(R.id.common_title_left_img).performClick();
        assertTrue(AppRun.waitUntil(() -> {
            for (JsonNode p : AppRun.backend().getUser("notify@example.com").path("doPreferences")) {
                if (p.path("doType").asInt() == 2012) {
                    return !p.path("doSettings").path("_taskNotifEnabled").asBoolean(true);
                }
            }
            return false;
        }, 10000));
        NotificationSettingsActivity reopened = AppRun.launch(NotificationSettingsActivity.class);
        AppRun.settle(300);
        assertFalse(notificationRow(reopened).isChecked());

        reopened.findViewById(R.id.activity_notifications_ring_btn).performClick();
        ShadowActivity shadow = shadowOf(reopened);
        Uri chime = Uri.parse("content://media/internal/audio/media/7");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));
        EdoNotification.notify(reopened, "Team sync", "in 10 minutes", "task-1", 2012, 0);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(chime, shadowOf(nm).getAllNotifications().get(0).sound);
    }

    /** Logs a new user in and opens the preferences from the feed's menu, as the app does. */
    static PreferencesActivity openPreferences(String user) {
        AppRun.login(user, "Secret123");
        AppRun.launch(SplashActivity.class);
        AppRun.next(5000).findViewById(R.id.activity_smart_task_title_menu).performClick();
        AccountSettingsActivity hub = (AccountSettingsActivity) AppRun.next(5000);
        hub.findViewById(R.id.activity_account_settings_preferences_btn).performClick();
        return (PreferencesActivity) AppRun.next(5000);
    }

    /** Taps the button and returns the dialog it opens. */
    static AlertDialog dialogOf(Activity screen, int button) {
        screen.findViewById(button).performClick();
        AppRun.settle(300);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Adds a device calendar of the account (owned by it) and returns its id. */
    static long addCalendar(String name, String account) {
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        cv.put(CalendarContract.Calendars.ACCOUNT_NAME, account);
        cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        cv.put(CalendarContract.Calendars.OWNER_ACCOUNT, account);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(CalendarContract.Calendars.CONTENT_URI, cv);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** The check box of "Next Calendar Event" in the notification list. */
    static CheckBox notificationRow(NotificationSettingsActivity screen) {
        ListView list = screen.findViewById(R.id.activity_notifications_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView title = list.getChildAt(i).findViewById(R.id.item_recipe_title);
            if ("Next Calendar Event".equals(title.getText().toString())) {
                return list.getChildAt(i).findViewById(R.id.item_recipe_status_checkbox);
            }
        }
        throw new AssertionError("no Next Calendar Event in " + AppRun.texts(screen));
    }
}
