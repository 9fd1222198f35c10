package com.sytevia.popups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.notification.AppEventReciver;
import com.sytevia.services.EdoDataService;
import com.sytevia.ui30.EmptyActivity;
import com.sytevia.ui30.FeedbackActivity;
import com.sytevia.ui30.LoginActivity;
import com.sytevia.ui30.ProfileActivity;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.utils.EdoUtilities;

/**
 * The app's pop-ups (AppEventReciver opening EmptyActivity): the rating prompt, the Facebook
 * reminder, the session-expired notice and the premium congratulations each open on their
 * trigger, and only over the screens that allow them (the feed, a card, the settings).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopupsTest {

    /** The actions of the pop-up alarms the app has set. */
    private static List<String> popupAlarms() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<String> actions = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("action"));
        }
        return actions;
    }

    /** Starts the data service as Android does when the app starts for the given time. */
    private static void startServiceOnRun(int run) {
        EdoUtilities.setPref("run_count", String.valueOf(run));
        Robolectric.setupService(EdoDataService.class);
    }

    @Test
    public void theRatingPromptComesEveryTenthRunAndLeadsToFeedback() {
        AppRun.startLoggedIn("rate@example.com", "Secret123");
        startServiceOnRun(10);
        assertTrue(popupAlarms().contains("RATING"));
        AppRun.fireAlarm(AppEventReciver.class);
        EmptyActivity popup = (EmptyActivity) AppRun.next(5000);
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        AppRun.screenshot(rating.getWindow().getDecorView(), "popup-rating");
        assertEquals("Enjoying SyteVia?", shadowOf(rating).getTitle().toString());
        rating.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity feedback = AppRun.next(5000);
        assertEquals(FeedbackActivity.class, feedback.getClass());
        assertTrue(popup.isFinishing());
        ((EditText) feedback.findViewById(R.id.activity_feedback_edit)).setText("Too many cards");
        feedback.findViewById(R.id.common_title_right_txt).performClick();
        assertTrue(feedback.isFinishing());

        // not again within ten days, and only on every tenth run
        startServiceOnRun(20);
        assertFalse(popupAlarms().contains("RATING"));
        EdoUtilities.setPref("last_time_rating" + EdoUtilities.getAppVersion(), "0");
        startServiceOnRun(21);
        assertFalse(popupAlarms().contains("RATING"));
    }

    @Test
    public void theFacebookReminderShowsOnceOverTheFeed() {
        AppRun.startLoggedIn("fb@example.com", "Secret123");
        assertTrue(AppRun.fireAlarm(AppEventReciver.class) > 0);
        EmptyActivity popup = (EmptyActivity) AppRun.next(5000);
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        AppRun.screenshot(reminder.getWindow().getDecorView(), "popup-facebook");
        assertEquals("Connect with Facebook to get more out of SyteVia.", shadowOf(reminder).getTitle().toString());
        assertEquals("0", EdoUtilities.getPref("FacebookRemind"));
        reminder.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.settle(300);
        assertTrue(popup.isFinishing());
        AppRun.launch(SmartTaskActivity.class);
        assertFalse(popupAlarms().contains("FACEBOOK_NOTIFY"));
    }

    @Test
    public void anEndedSessionAsksToLogInAgainOnceTheFeedIsInFront() throws Exception {
        String token = AppRun.login("gone@example.com", "Secret123");
        Activity profile = AppRun.launch(ProfileActivity.class);
        // the session ends on the server (signed out elsewhere)
        java.net.HttpURLConnection logout = (java.net.HttpURLConnection) new java.net.URL(
                AppRun.backend().getBaseUrl() + "/authentication/logout").openConnection();
        logout.setDoOutput(true);
        logout.getOutputStream().write(("{\"accessToken\":\"" + token + "\"}").getBytes("UTF-8"));
        assertEquals(200, logout.getResponseCode());

        AppRun.refresh();
        assertEquals("1", EdoUtilities.getPref("upgradeToken"));
        assertNull(AppRun.next(1000));
        profile.finish();
        AppRun.launch(SmartTaskActivity.class);
        AppRun.refresh();
        assertEquals(EmptyActivity.class, AppRun.next(5000).getClass());
        Activity login = AppRun.next(5000);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals("Please reconnect your Email account for SyteVia to resume service.", ShadowToast.getTextOfLatestToast());
        assertFalse(EdoUtilities.isLogined());
        assertNull(EdoUtilities.getPref("upgradeToken"));
    }

    @Test
    public void theCongratulationsShowOnceTheServerMadeTheUserPremium() {
        AppRun.login("vip@example.com", "Secret123");
        AppRun.launch(SmartTaskActivity.class);
        // the mark an upgrade leaves; it waits until the server's user is premium
        EdoUtilities.setPref("premiumCongrat", "1");
        AppRun.refresh();
        assertNull(AppRun.next(1000));
        AppRun.backend().grantPremium("vip@example.com");
        AppRun.refresh();
        assertEquals(EmptyActivity.class, AppRun.next(5000).getClass());
        Dialog congratulations = ShadowDialog.getLatestDialog();
        AppRun.screenshot(congratulations.getWindow().getDecorView(), "popup-congratulations");
        assertTrue(AppRun.texts(congratulations.getWindow().getDecorView()).contains("Congratulations!"));
        congratulations.findViewById(R.id.fragment_premium_congratulations_btn).performClick();
        AppRun.settle(300);
        assertFalse(congratulations.isShowing());
        assertEquals("0", EdoUtilities.getPref("premiumCongrat"));
        // the load may announce it twice; Android folds a second start of the pop-up on top (CLEAR_TOP) into it
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        AppRun.refresh();
        assertNull(AppRun.next(1000));
    }
}
