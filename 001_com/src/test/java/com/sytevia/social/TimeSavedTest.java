package com.sytevia.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.ui30.ShareInfoEditActivity;
import com.sytevia.ui30.TimeSavedActivity;

/**
 * The time saved: the server counts the user's completed tasks and each Do-it's time saved, the
 * screen shows the total, and a post about it goes to Facebook, Twitter or LinkedIn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeSavedTest {

    /**
     * Logs in a user whose server holds two contacts added (45 s each), a birthday greeted (90 s)
     * and a reminder done 120 times (30 s each): 3780 s over 123 tasks. Opens the time-saved screen
     * from the feed's menu.
     */
    private static TimeSavedActivity timeSaved(String user) throws Exception {
        AppRun.login(user, "Secret123");
        AppRun.backend().addTask(user, SocialSteps.task("c1", 10, 6, "Add Ann Lee to Contacts", "{}", ""));
        AppRun.backend().addTask(user, SocialSteps.task("c2", 10, 6, "Add Bo Chen to Contacts", "{}", ""));
        AppRun.backend().addTask(user, SocialSteps.task("b1", 100, 6, "Greet Cy", "{\"receiverName\":\"Cy\"}", ""));
        AppRun.backend().addTask(user, SocialSteps.task("r1", 2083, 4, "Water the plants", "{\"title\":\"Water the plants\"}",
                ",\"recurringCompletionCounter\":120"));
        AppRun.refresh();
        AppRun.launch(com.sytevia.ui30.SplashActivity.class);
        AppRun.next(5000).findViewById(R.id.activity_smart_task_title_menu).performClick();
        AppRun.next(5000).findViewById(R.id.activity_account_settings_time_saved_btn).performClick();
        TimeSavedActivity screen = (TimeSavedActivity) AppRun.next(5000);
        AppRun.settle(500);
        return screen;
    }

    @Test
    public void theScreenShowsTheTimeTheServerCountedFromTheCompletedTasks() throws Exception {
        TimeSavedActivity screen = timeSaved("saver@example.com");
        AppRun.screenshot(screen, "time-saved");
        List<String> shown = AppRun.texts(screen);
        assertTrue(shown.toString(), shown.contains("01 : 03") && shown.contains("HRS          MIN"));
        assertEquals("123", ((TextView) screen.findViewById(R.id.activity_time_saved_task_count_txt)).getText().toString());
    }

    @Test
    public void aPostAboutItReachesTheChosenNetworkWithTheTextTyped() throws Exception {
        TimeSavedActivity screen = timeSaved("poster@example.com");
        AppRun.facebookUser("3001", "poster@example.com");
        SocialAuthAdapter.setAccount(SocialAuthAdapter.Provider.TWITTER, account("tw-token", "tw-secret"));
        SocialAuthAdapter.setAccount(SocialAuthAdapter.Provider.LINKEDIN, account("li-token", "li-secret"));
        int[] buttons = {R.id.activity_time_saved_facebook_btn, R.id.activity_time_saved_twitter_btn,
                R.id.activity_time_saved_linkedin_btn};
        String[] services = {"facebook", "twitter", "linkedin"};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            Activity editor = AppRun.next(5000);
            if (!(editor instanceof ShareInfoEditActivity)) {
                editor = AppRun.next(5000); // after the network's sign-in screen
            }
            EditText text = editor.findViewById(R.id.activity_share_info_edit_input_edit);
            assertTrue(text.getText().toString(), text.getText().toString().contains("1 hour"));
            if (i == 0) {
                AppRun.screenshot(editor, "time-saved-share");
            }
            text.setText("An hour back this week, thanks to my Do-its (" + services[i] + ")");
            editor.findViewById(R.id.common_title_right_txt).performClick();
            assertTrue(AppRun.waitUntil(editor::isFinishing, 10000));
        }
        List<String> received = SocialSteps.received();
        for (String service : services) {
            assertTrue(received.toString(), received.stream().anyMatch(
                    p -> p.startsWith(service + " post") && p.endsWith("thanks to my Do-its (" + service + ")")));
        }
    }

    @Test
    public void theEditorCutsTextAt140AndShowsTheNetworksRefusal() throws Exception {
        TimeSavedActivity screen = timeSaved("twice@example.com");
        SocialAuthAdapter.setAccount(SocialAuthAdapter.Provider.TWITTER, account("tw-token-2", "tw-secret-2"));
        screen.findViewById(R.id.activity_time_saved_twitter_btn).performClick();
        Activity editor = AppRun.next(5000);
        EditText text = editor.findViewById(R.id.activity_share_info_edit_input_edit);
        text.setText(new String(new char[150]).replace('\0', 'x'));
        assertEquals(140, text.getText().length());
        assertEquals("0", ((TextView) editor.findViewById(R.id.activity_share_info_edit_tip)).getText().toString());

        text.setText("Same words twice");
        editor.findViewById(R.id.common_title_right_txt).performClick();
        assertTrue(AppRun.waitUntil(editor::isFinishing, 10000));
        screen.findViewById(R.id.activity_time_saved_twitter_btn).performClick();
        Activity again = AppRun.next(5000);
        ((EditText) again.findViewById(R.id.activity_share_info_edit_input_edit)).setText("Same words twice");
        again.findViewById(R.id.common_title_right_txt).performClick();
        assertTrue(AppRun.waitUntil(() -> "Status is a duplicate.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(again.isFinishing());
    }

    private static Bundle account(String token, String secret) {
        Bundle b = new Bundle();
        b.putString("token", token);
        b.putString("secret", secret);
        b.putString("id", token + "-id");
        b.putString("display_name", "Saver");
        return b;
    }
}
