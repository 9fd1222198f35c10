package com.sytevia.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.fasterxml.jackson.databind.JsonNode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.clientactions.EdoBaseAction;
import com.sytevia.task.Task;
import com.sytevia.ui30.EdoWebActivity;
import com.sytevia.ui30.GroupedTaskActivity;
import com.sytevia.ui30.HistoryAndScheduledActivity;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.ui30.SplashActivity;
import com.sytevia.ui30.TaskDetailActivity;
import com.sytevia.ui30.TaskInfoActivity;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine.EdoWebdoEngine;

/**
 * The task feed from the app's start: an account on the backend replacement holds the cards of
 * sample-tasks.json; the feed lists them, opens one, runs its "do it", swipes one away, refreshes,
 * and the history and scheduled screen lists and cancels them.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskFeedTest {

    @Test
    public void feedListsTheOpenCardsOfTheAccount() throws Exception {
        SmartTaskActivity feed = feedWithSampleCards("list@example.com");
        String shown = screen(feed);
        assertTrue(shown, shown.contains("Maria Lopez") && shown.contains("Tom Becker") && shown.contains("Call the dentist"));
        assertFalse("completed and scheduled cards stay off the feed: " + shown,
                shown.contains("Li Wei") || shown.contains("Priya Nair"));
    }

    @Test
    public void pullToRefreshFetchesTheCardsNewOnTheServer() throws Exception {
        AppRun.login("refresh@example.com", "Secret123");
        SmartTaskActivity feed = openFeed();
        assertFalse(screen(feed).contains("Tom Becker"));
        AppRun.backend().loadSampleTasks("refresh@example.com");

        PullToRefreshListView list = feed.findViewById(R.id.pull_refresh_list);
        list.setRefreshing();
        assertTrue(screen(feed), AppRun.waitUntil(() -> screen(feed).contains("Tom Becker"), 20000));
        assertTrue(AppRun.waitUntil(() -> !list.isRefreshing(), 5000));
    }

    @Test
    public void aTappedCardOpensInTheDetailScreen() throws Exception {
        SmartTaskActivity feed = feedWithSampleCards("open@example.com");
        touch(row(feed, android.R.id.list, "Add Tom Becker to Contacts"), 100, 100);

        Activity detail = AppRun.next(5000);
        assertEquals(TaskDetailActivity.class, detail.getClass());
        AppRun.settle(500);
        // Robolectric runs no script: the page is handed the task and the recipe's markup.
        String page = screen(detail);
        assertTrue(page, page.contains("loadAndRenderTask") && page.contains("Add Tom Becker to Contacts")
                && page.contains("Add to Contacts"));

        // A date field of the page asks for the native picker, and the picked date goes back to it.
        EdoWebdoEngine.getInstance().performSelector("showDatePicker", "{\"mode\":\"2\",\"format\":\"MM/dd/yyyy hh:mm:ss a z\"}");
        AppRun.settle(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle(500);
        assertTrue(screen(detail), screen(detail).matches(".*EDO.webdo.ui.setDate\\('\\d\\d/\\d\\d/\\d{4} .* GMT'\\);.*"));

        // A minimum given as a unix time stamp (seconds) keeps the earlier days out of the picker.
        long minimum = System.currentTimeMillis() / 1000 + 3 * 86400;
        EdoWebdoEngine.getInstance().performSelector("showDatePicker", "{\"mode\":\"1\",\"minimumDate\":\"" + minimum + "\"}");
        AppRun.settle(500);
        assertEquals(minimum * 1000, ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.datePicker1)).getMinDate());
    }

    @Test
    public void doItRunsTheCardsActionAndCompletesIt() throws Exception {
        SmartTaskActivity feed = feedWithSampleCards("doit@example.com");
        touch(row(feed, android.R.id.list, "Add Maria Lopez to Contacts"), 100, 100);
        Activity detail = AppRun.next(5000);
        AppRun.settle(500);

        // What the page sends when its "Add to Contacts" button is pressed.
        Task task = AppRun.dataService().getTaskById("sample-contact-1");
        EdoWebdoEngine.getInstance().performSelector("executeTaskparams", EdoUtilities.objToJsonString(task), "{}");
        AppRun.waitUntil(detail::isFinishing, 5000);

        assertTrue(detail.isFinishing());
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertEquals(6, AppRun.dataService().getTaskById("sample-contact-1").state);
        Cursor c = detail.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME + "=?", new String[] {"Maria"}, null);
        assertTrue("the contact is in the address book", c.getCount() > 0);
        assertTrue(AppRun.waitUntil(() -> serverTask("doit@example.com", "sample-contact-1").path("state").asInt() == 6, 10000));
    }

    @Test
    public void aCardSwipedAwayLeavesTheFeedAndTheServer() throws Exception {
        SmartTaskActivity feed = feedWithSampleCards("swipe@example.com");
        View card = row(feed, android.R.id.list, "Add Maria Lopez to Contacts");
        touch(card, card.getWidth() * 0.9f, card.getWidth() * 0.1f);
        touch(card, card.getWidth() * 0.9f, card.getWidth() * 0.9f);

        assertFalse(screen(feed).contains("Maria Lopez"));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertTrue(AppRun.waitUntil(() -> serverTask("swipe@example.com", "sample-contact-1").path("state").asInt() == 2, 10000));
    }

    @Test
    public void historyListsDoneCardsAndAScheduledOneIsCancelledOnTheServer() throws Exception {
        SmartTaskActivity feed = feedWithSampleCards("history@example.com");
        assertEquals(1, AppRun.backend().getScheduledActions("history@example.com").size());
        feed.findViewById(R.id.activity_smart_task_title_menu).performClick();
        AppRun.next(5000).findViewById(R.id.activity_account_settings_history_and_scheduled_btn).performClick();
        HistoryAndScheduledActivity history = (HistoryAndScheduledActivity) AppRun.next(5000);
        history.findViewById(R.id.activity_history_and_schedule_history_mode_btn).performClick();
        AppRun.settle(500);
        assertTrue(screen(history), screen(history).contains("Li Wei") && !screen(history).contains("Priya Nair"));

        history.findViewById(R.id.activity_history_and_schedule_scheduled_mode_btn).performClick();
        AppRun.settle(500);
        touch(row(history, R.id.activity_history_and_schedule_list, "Add Priya Nair to Contacts"), 100, 100);
        Activity detail = AppRun.next(5000);
        EdoWebdoEngine.getInstance().performSelector("cancelTask");
        confirm(detail);

        assertTrue(AppRun.waitUntil(() -> AppRun.backend().getScheduledActions("history@example.com").isEmpty(), 10000));
        assertTrue(AppRun.waitUntil(detail::isFinishing, 5000));
        assertEquals(4, AppRun.dataService().getTaskById("sample-contact-scheduled-1").state);
    }

    @Test
    public void aGroupListsTheCardsOfOneTypeAndDeletesThemAll() throws Exception {
        feedWithSampleCards("group@example.com");
        // As the feed's group footer opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupedTaskActivity.class).putExtra("task_type", 10);
        GroupedTaskActivity group = AppRun.launch(GroupedTaskActivity.class, intent);
        AppRun.settle(500);
        String shown = screen(group);
        assertTrue(shown, shown.contains("Maria Lopez") && shown.contains("Tom Becker") && !shown.contains("Call the dentist"));

        group.findViewById(R.id.common_title_right_img).performClick();
        confirm(group);
        assertTrue(group.isFinishing());
        assertTrue(AppRun.waitUntil(() -> serverTask("group@example.com", "sample-contact-1").path("state").asInt() == 2
                && serverTask("group@example.com", "sample-contact-2").path("state").asInt() == 2, 10000));
    }

    @Test
    public void clientActionsStartTheAppsTheirPayloadNames() throws Exception {
        AppRun.login("actions@example.com", "Secret123");
        SmartTaskActivity feed = openFeed();
        Task task = new Task();
        task.payload = new HashMap<>();
        task.payload.put("phonenumber", "+14155550134");
        task.payload.put("smsTo", "+14155550134");
        task.payload.put("smsText", "Running late");
        task.payload.put("emailRecipientEmail", "maria.lopez@northwind.example");
        task.payload.put("emailSubject", "Lunch");
        task.payload.put("targetUrl", "http://localhost:18765/faq");
        Handler handler = new Handler(Looper.getMainLooper());
        ShadowActivity shadow = shadowOf(feed);

        EdoBaseAction.getClientAction(feed, handler, "54", task).execute();
        Intent call = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+14155550134", call.getDataString());

        EdoBaseAction.getClientAction(feed, handler, "2123", task).execute();
        Intent sms = shadow.getNextStartedActivityForResult().intent;
        assertEquals("smsto:+14155550134", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("Running late"));

        EdoBaseAction.getClientAction(feed, handler, "53", task).execute();
        Intent mail = shadow.getNextStartedActivityForResult().intent;
        assertEquals("mailto:maria.lopez@northwind.example", mail.getDataString());
        assertEquals("Lunch", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        EdoBaseAction.getClientAction(feed, handler, "31", task).execute();
        Intent web = shadow.getNextStartedActivityForResult().intent;
        assertEquals(EdoWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost:18765/faq", web.getStringExtra("url"));
    }

    @Test
    public void theInfoPageTurnsTheDoItOffAndItsCardsLeaveTheFeed() throws Exception {
        SmartTaskActivity feed = feedWithSampleCards("info@example.com");
        touch(row(feed, android.R.id.list, "Add Tom Becker to Contacts"), 100, 100);
        AppRun.next(5000).findViewById(R.id.common_task_detail_info_btn).performClick();
        TaskInfoActivity info = (TaskInfoActivity) AppRun.next(5000);
        WebView page = info.findViewById(R.id.activity_task_info_webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("New Contacts From Email"));

        // What the page's "Show this Do-it's cards" switch sends when turned off.
        info.performSelector("JSToggleDoit", "false");
        SmartTaskActivity reopened = openFeed();
        assertFalse(screen(reopened), screen(reopened).contains("Tom Becker") || screen(reopened).contains("Maria Lopez"));
        assertFalse(AppRun.backend().getUser("info@example.com").path("doPreferences").get(0).path("enabled").asBoolean());
    }

    /** Logs a new user in, gives the account the sample cards, loads them and opens the feed as the app does. */
    private static SmartTaskActivity feedWithSampleCards(String user) throws Exception {
        AppRun.login(user, "Secret123");
        AppRun.backend().loadSampleTasks(user);
        final boolean[] loaded = {false};
        AppRun.dataService().loadApplication((result, data) -> loaded[0] = true);
        AppRun.waitUntil(() -> loaded[0], 30000);
        return openFeed();
    }

    static SmartTaskActivity openFeed() {
        AppRun.launch(SplashActivity.class);
        SmartTaskActivity feed = (SmartTaskActivity) AppRun.next(5000);
        AppRun.settle(500);
        return feed;
    }

    /** The row of a card list showing the task with this title. */
    private static View row(Activity screen, int listId, String title) {
        ListView list = screen.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object position = list.getChildAt(i).getTag(R.id.position);
            if (position != null && title.equals(((Task) list.getAdapter().getItem((Integer) position)).title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + title + " in " + screen(screen));
    }

    /** A finger put down at x1 and lifted at x2, halfway down the view. */
    private static void touch(View view, float x1, float x2) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        for (int i = 1; i <= 5 && x1 != x2; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, y, 0));
        AppRun.settle(400);
    }

    /** Presses the positive button of the confirmation the screen shows. */
    private static void confirm(Activity screen) {
        AppRun.settle(200);
        DialogFragment alert = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("alert");
        ((AlertDialog) alert.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle(1000);
    }

    private static JsonNode serverTask(String user, String taskId) {
        for (JsonNode t : AppRun.backend().getTasks(user)) {
            if (taskId.equals(t.path("taskId").asText())) {
                return t;
            }
        }
        return null;
    }

    private static String screen(Activity activity) {
        return String.join(" | ", AppRun.texts(activity));
    }
}
