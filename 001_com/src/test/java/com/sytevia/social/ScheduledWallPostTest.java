package com.sytevia.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.fasterxml.jackson.databind.JsonNode;
import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.ui30.FacebookBirthdayActivity;

/**
 * A birthday wall post sent from its card waits in the server's schedule (the card schedules even
 * "send now" three minutes ahead); when its time comes the server posts it with the user's
 * Facebook token and completes the task, and the card then shows it delivered. An e-mail greeting
 * runs its e-mail action alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduledWallPostTest {

    @Test
    public void aDueWallPostIsPostedByTheServerAndTheCardShowsItDelivered() throws Exception {
        String user = "poster@example.com";
        FacebookBirthdayActivity card = card(user, "5001", "Happy birthday, Kai!");
        card.findViewById(R.id.activity_facebook_birthday_schedule_post_btn).performClick();
        assertTrue(AppRun.waitUntil(() -> serverState(user) == 5, 10000));
        long due = AppRun.backend().getScheduledActions(user).get(0).path("scheduledDate").asLong();
        // the server runs it minutes after the app's change; here a second passes so the two differ in time
        AppRun.settle(1100);

        assertEquals(0, AppRun.backend().runScheduledActions(due - 1));
        assertTrue(SocialSteps.received().isEmpty());
        assertEquals(1, AppRun.backend().runScheduledActions(due));
        assertEquals(List.of("facebook post 100042: Happy birthday, Kai!"), SocialSteps.received());
        assertEquals("fb-token-5001", AppRun.backend().getSocialPosts().get(0).path("token").asText());
        assertTrue(AppRun.backend().getScheduledActions(user).isEmpty());
        assertEquals(6, serverState(user));

        AppRun.refresh();
        assertEquals(6, AppRun.dataService().getTaskById("bd-5001").state);
        FacebookBirthdayActivity reopened = AppRun.launch(FacebookBirthdayActivity.class, card.getIntent());
        AppRun.settle(500);
        AppRun.screenshot(reopened, "birthday-delivered");
        assertEquals("Delivered",
                ((Button) reopened.findViewById(R.id.activity_facebook_birthday_schedule_post_btn)).getText().toString());
    }

    @Test
    public void aDueEmailGreetingIsMailedAndNotPostedOnTheWall() throws Exception {
        String user = "mailer@example.com";
        FacebookBirthdayActivity card = card(user, "5002", "Happy birthday by mail");
        card.findViewById(R.id.activity_facebook_birthday_email_btn).performClick();
        card.findViewById(R.id.activity_facebook_birthday_to_btn).performClick();
        shadowOf(card).receiveResult(shadowOf(card).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("email", "kai@example.com"));
        card.findViewById(R.id.activity_facebook_birthday_schedule_post_btn).performClick();
        assertTrue(AppRun.waitUntil(() -> serverState(user) == 5, 10000));
        JsonNode scheduled = AppRun.backend().getScheduledActions(user).get(0);
        assertEquals("[56]", scheduled.path("actionIds").toString());
        assertEquals("kai@example.com", scheduled.path("payload").path("receiverEmail").asText());

        assertEquals(1, AppRun.backend().runScheduledActions(scheduled.path("scheduledDate").asLong()));
        assertEquals(6, serverState(user));
        assertFalse(SocialSteps.received().toString().contains("Happy birthday by mail"));
    }

    /** Logs in, connects Facebook and opens from the feed Kai's birthday card, today, with the greeting typed. */
    private static FacebookBirthdayActivity card(String user, String facebookId, String greeting) throws Exception {
        AppRun.login(user, "Secret123");
        AppRun.backend().addTask(user, SocialSteps.task("bd-5001", 100, 1, "Kai Moreno's birthday",
                "{\"receiverName\":\"Kai Moreno\",\"receiverId\":\"100042\",\"birthday\":" + System.currentTimeMillis() / 1000
                        + "}", ""));
        AppRun.connectFacebook(facebookId, user);
        AppRun.refresh();
        FacebookBirthdayActivity card = (FacebookBirthdayActivity) SocialSteps.openCard(100);
        ((EditText) card.findViewById(R.id.activity_facebook_birthday_message_edit)).setText(greeting);
        return card;
    }

    /** The state of the birthday task as the server keeps it. */
    private static int serverState(String user) {
        for (JsonNode t : AppRun.backend().getTasks(user)) {
            if ("bd-5001".equals(t.path("taskId").asText())) {
                return t.path("state").asInt();
            }
        }
        return -1;
    }
}
