package com.sytevia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.sytevia.TestEdoApplication.lastRequest;

import java.util.Collections;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.samsung.android.sdk.accessory.ProviderPeer;
import com.sytevia.AppRun;
import com.sytevia.StartGear;
import com.sytevia.TestEdoApplication;
import com.sytevia.gear.consumer.R;

/** The watch's own page: what it says when there is no list to show, and a card from a notification. */
@RunWith(RobolectricTestRunner.class)
public class ConsumerPageTest {
    private final ProviderPeer phone = TestEdoApplication.peer();
    private ActivityController<EdoConsumerActivity> page;

    /** Opens the page with the intent given, closing the one before as Android would, and waits for its answer. */
    private EdoConsumerActivity open(Intent intent) {
        if (page != null) {
            page.pause().stop().destroy();
        }
        page = Robolectric.buildActivity(EdoConsumerActivity.class, intent).setup();
        AppRun.waitUntil(() -> page.get().isFinishing() || text(page.get(), R.id.edo_title).length() > 0, 5000);
        return page.get();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void noPhoneNotLoggedInAndEmptyListShowTheirMessages() {
        phone.detach();
        assertTrue(open(StartGear.launcher()).isFinishing());
        assertEquals(page.get().getString(R.string.no_matching_peer), ShadowToast.getTextOfLatestToast());

        phone.attach();
        EdoConsumerActivity shown = open(StartGear.launcher());
        assertEquals(shown.getString(R.string.login_on_phone), text(shown, R.id.edo_title));
        assertEquals(shown.getString(R.string.launch_on_phone), text(shown, R.id.doit));
        shown.findViewById(R.id.doit).performClick();
        AppRun.waitUntil(shown::isFinishing, 5000);
        assertEquals("launch", lastRequest().get("request"));

        phone.setSmartList(Collections.emptyList());
        shown = open(StartGear.launcher());
        assertEquals(shown.getString(R.string.no_items), text(shown, R.id.edo_title));
        assertEquals(shown.getString(R.string.done), text(shown, R.id.doit));
    }

    @Test
    public void aNotificationShowsItsCardAndViewsItOnThePhone() {
        phone.setSmartList(StartGear.cards());
        Intent notification = new Intent(StartGear.launcher()).putExtras(ProviderPeer.notificationExtras(StartGear.cards().get(1)));
        EdoConsumerActivity shown = open(notification);
        assertEquals("Buy milk", text(shown, R.id.edo_title));
        assertEquals("On the way home", text(shown, R.id.edo_subtitle));
        assertEquals(shown.getString(R.string.view_on_phone), text(shown, R.id.doit));

        shown.findViewById(R.id.doit).performClick();
        AppRun.waitUntil(shown::isFinishing, 5000);
        assertEquals("viewit", lastRequest().get("request"));
        assertEquals("run-2", lastRequest().get("taskId"));
        assertEquals("Shown on the phone: Buy milk", ShadowToast.getTextOfLatestToast());
    }
}
