package com.sytevia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.google.android.gcm.GCMRegistrar;
import com.sytevia.AppRun;
import com.sytevia.ui30.FacebookBirthdayActivity;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.ui30.TaskDetailActivity;

/**
 * Push messages: the device's GCM registration reaches the server, and a message GCM delivers
 * becomes a notification that opens the screen of its kind.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushNotificationTest {

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Delivers a GCM message with the extras (name, value, ...) the way GCM does and runs the
     * services the app starts for it.
     */
    private static void push(String... extras) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.sytevia");
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(message);
        AppRun.settle(200);
        AppRun.runServices();
    }

    /** Waits for the notification the push shows and returns the status bar's notifications. */
    private static List<Notification> shown() {
        AppRun.waitUntil(() -> !shadowOf(notifications()).getAllNotifications().isEmpty(), 15000);
        return shadowOf(notifications()).getAllNotifications();
    }

    /** Delivers the push, checks its notification's title and text, taps it and returns the screen it opens. */
    private static Activity open(String title, String text, String... extras) throws Exception {
        notifications().cancelAll();
        push(extras);
        Notification n = shown().get(0);
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        n.contentIntent.send();
        Activity screen = AppRun.next(5000);
        AppRun.settle(1000);
        return screen;
    }

    @Test
    public void eachKindOfPushShowsANotificationThatOpensItsScreen() throws Exception {
        String user = "push@example.com";
        AppRun.loginWithSampleTasks(user);
        AppRun.connectFacebook("4001", user);

        Activity feed = open("SyteVia news", "New cards for you", "message", "New cards for you", "notifTitle", "SyteVia news");
        assertEquals(SmartTaskActivity.class, feed.getClass());
        assertTrue(AppRun.shows(feed, "Maria Lopez"));

        Activity detail = open("SyteVia", "Add Maria Lopez to your contacts?", "message",
                "Add Maria Lopez to your contacts?", "id", "sample-contact-1", "taskType", "10");
        assertEquals(TaskDetailActivity.class, detail.getClass());
        assertTrue(AppRun.shows(detail, "Add Maria Lopez to Contacts"));

        Activity birthday = open("Birthday", "Anna turns 30 today", "message", "Anna turns 30 today",
                "notifTitle", "Birthday", "id", "sample-birthday-1", "taskType", "100", "username", user);
        AppRun.screenshot(birthday, "push-birthday");
        assertEquals(FacebookBirthdayActivity.class, birthday.getClass());
        assertTrue(AppRun.shows(birthday, "Anna Svensson's birthday is Today"));

        String token = GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());
        assertFalse(token.isEmpty());
        assertTrue(AppRun.waitUntil(() -> token.equals(AppRun.backend().getUser(user).path("pushToken").asText()), 10000));
    }

    @Test
    public void pushesForAnotherUserAnOffDoItOrALoggedOutAppAreDropped() throws Exception {
        AppRun.loginWithSampleTasks("drop@example.com");

        push("message", "Hi Bob", "username", "bob@example.com");
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // the birthday Do-it is off without Facebook: its push is dropped, the contact one shown
        push("message", "Anna turns 30 today", "id", "sample-birthday-1", "taskType", "100");
        push("message", "Add Maria?", "id", "sample-contact-1", "taskType", "10");
        shown();
        AppRun.settle(1000);
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Add Maria?", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        AppRun.dataService().logoutUser(false, null);
        AppRun.settle(500);
        push("message", "Welcome back");
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
