package com.sytevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.fasterxml.jackson.databind.JsonNode;
import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.task.Task;
import com.sytevia.ui30.PreferencesActivity;
import com.sytevia.ui30.SmartTaskActivity;

/**
 * Calendar discovery from the device calendar (the calendar provider stand-in): events become
 * cards with the server's enrichment, follow the calendar's changes, and leave when their calendar
 * is hidden.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarDiscoveryTest {
    private static final long HOUR = 3600 * 1000L;

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** A calendar the account owns, as a synced Google calendar is. */
    private static long calendar(String account, String name) {
        ContentValues cal = new ContentValues();
        cal.put(Calendars.ACCOUNT_NAME, account);
        cal.put(Calendars.ACCOUNT_TYPE, "com.google");
        cal.put(Calendars.OWNER_ACCOUNT, account);
        cal.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        return ContentUris.parseId(resolver().insert(Calendars.CONTENT_URI, cal));
    }

    /** An hour-long event starting on the minute, the given hours from now. */
    private static long event(long calendarId, String title, int inHours, String location, String notes) {
        long start = (System.currentTimeMillis() / 60000 + inHours * 60) * 60000;
        ContentValues ev = new ContentValues();
        ev.put(Events.CALENDAR_ID, calendarId);
        ev.put(Events.TITLE, title);
        ev.put(Events.DTSTART, start);
        ev.put(Events.DTEND, start + HOUR);
        ev.put(Events.EVENT_TIMEZONE, "UTC");
        ev.put(Events.EVENT_LOCATION, location);
        ev.put(Events.DESCRIPTION, notes);
        return ContentUris.parseId(resolver().insert(Events.CONTENT_URI, ev));
    }

    /** The live (new or opened) calendar cards by title. */
    private static HashMap<String, Task> calendarCards() {
        HashMap<String, Task> cards = new HashMap<>();
        for (Task t : AppRun.dataService().getTasksByType(2012)) {
            if (t.state == 1 || t.state == 4) {
                cards.put(t.title, t);
            }
        }
        return cards;
    }

    @Test
    public void eventsBecomeCardsWithTheServersEnrichment() {
        long cal = calendar("ann@example.com", "Ann");
        event(cal, "Design review", 3, "5 Market Street, San Francisco", "Dial +1 415 555 0100 to join");
        event(cal, "Budget call", 5, "", "");
        HashMap<String, Object> here = new HashMap<>();
        here.put("latitude", "37.7793");
        here.put("longitude", "-122.4193");
        EdoLocationManager.simulateLocation(true, here);

        AppRun.login("ann@example.com", "Secret123");

        SmartTaskActivity feed = AppRun.feed("calendar-feed");
        assertTrue(AppRun.shows(feed, "Design review") && AppRun.shows(feed, "Budget call"));
        HashMap<String, Task> cards = calendarCards();
        assertEquals(2, cards.size());
        HashMap<String, Object> review = cards.get("Design review").payload;
        assertEquals("1", review.get("detected"));
        assertTrue(review.get("address").toString().endsWith("San Francisco, CA, USA"));
        assertTrue(review.get("distance").toString().matches("\\d+[.,]\\d (km|mi)"));
        assertEquals("[+1 415 555 0100]", review.get("phoneNumber").toString());
        assertFalse(cards.get("Budget call").payload.containsKey("address"));
        // the event with a place gets the server's time-to-leave alert two hours ahead
        assertTrue(AppRun.waitUntil(() -> AppRun.backend().getScheduledActions("ann@example.com").size() == 1, 10000));
        JsonNode alert = AppRun.backend().getScheduledActions("ann@example.com").get(0);
        assertTrue(alert.toString().contains(String.valueOf(cards.get("Design review").dueDate - 7200)));
    }

    @Test
    public void discoveryFollowsTheCalendar() {
        long cal = calendar("carl@example.com", "Carl");
        long review = event(cal, "Code review", 3, "", "");
        long lunch = event(cal, "Team lunch", 4, "", "");
        event(cal, "Standup", 5, "", "");
        event(cal, "Too far ahead", 24 * 30, "", "");
        long declined = event(cal, "Vendor pitch", 5, "", "");
        ContentValues answer = new ContentValues();
        answer.put(Attendees.EVENT_ID, declined);
        answer.put(Attendees.ATTENDEE_EMAIL, "carl@example.com");
        answer.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_DECLINED);
        resolver().insert(Attendees.CONTENT_URI, answer);
        ContentValues allDay = new ContentValues();
        allDay.put(Events.ALL_DAY, 1);
        resolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, event(cal, "Holiday", 2, "", "")), allDay,
                null, null);

        AppRun.login("carl@example.com", "Secret123");
        HashMap<String, Task> cards = calendarCards();
        assertEquals(new TreeSet<>(List.of("Code review", "Team lunch", "Standup")), new TreeSet<>(cards.keySet()));
        long due = cards.get("Code review").dueDate;
        String standup = cards.get("Standup").taskId;

        // the lunch is cancelled and the review moved an hour later
        resolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, lunch), null, null);
        ContentValues moved = new ContentValues();
        moved.put(Events.DTSTART, (due + 3600) * 1000);
        moved.put(Events.DTEND, (due + 7200) * 1000);
        resolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, review), moved, null, null);
        AppRun.refresh();

        cards = calendarCards();
        assertEquals(new TreeSet<>(List.of("Code review", "Standup")), new TreeSet<>(cards.keySet()));
        assertEquals(due + 3600, cards.get("Code review").dueDate);
        assertEquals(standup, cards.get("Standup").taskId);
    }

    @Test
    public void hidingACalendarRemovesItsCards() {
        event(calendar("dora@example.com", "Personal"), "Dentist", 3, "450 Sutter Street, San Francisco", "");
        event(calendar("dora.work@example.com", "Work"), "Standup", 3, "", "");
        AppRun.login("dora@example.com", "Secret123");
        assertTrue(calendarCards().keySet().containsAll(List.of("Dentist", "Standup")));
        assertTrue(AppRun.waitUntil(() -> AppRun.backend().getScheduledActions("dora@example.com").size() == 1, 10000));

        // Preferences > Linked calendars: untick "Personal" and confirm
        PreferencesActivity prefs = AppRun.launch(PreferencesActivity.class);
        AppRun.settle(500);
        prefs.findViewById(R.id.activity_preferences_calendar_selection).performClick();
        AppRun.settle(500);
        DialogFragment chooser = (DialogFragment) prefs.getSupportFragmentManager().findFragmentByTag("calendar_accounts");
        AlertDialog dialog = (AlertDialog) chooser.getDialog();
        ListView rows = dialog.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if ("Personal".equals(((TextView) row.findViewById(R.id.item_calendar_display_name)).getText().toString())) {
                row.performClick();
            }
        }
        AppRun.settle(300);
        AppRun.screenshot(dialog.getWindow().getDecorView(), "calendar-chooser");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil(() -> !calendarCards().containsKey("Dentist"), 10000);
        // its time-to-leave alert is cancelled on the server
        assertTrue(AppRun.waitUntil(() -> AppRun.backend().getScheduledActions("dora@example.com").isEmpty(), 10000));
        assertTrue(AppRun.texts(prefs).contains(prefs.getString(R.string.linked_calendars) + "(1)"));

        AppRun.refresh();
        SmartTaskActivity feed = AppRun.feed("calendar-hidden");
        assertTrue(AppRun.shows(feed, "Standup"));
        assertFalse(AppRun.shows(feed, "Dentist"));
    }
}
