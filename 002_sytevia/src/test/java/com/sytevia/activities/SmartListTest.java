package com.sytevia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.sytevia.TestEdoApplication.lastRequest;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.samsung.android.sdk.accessory.ProviderPeer;
import com.sytevia.AppRun;
import com.sytevia.StartGear;
import com.sytevia.TestEdoApplication;
import com.sytevia.gear.consumer.R;

/** The smart list: from the app's start, and the cards' "Do it" and the phone's indications. */
@RunWith(RobolectricTestRunner.class)
public class SmartListTest {
    private final ProviderPeer phone = TestEdoApplication.peer();

    /** Starts the app with the run's smart list on the phone and returns the smart-list screen. */
    private EdoSmartlistActivity start() {
        phone.setSmartList(StartGear.cards());
        List<Activity> screens = StartGear.start();
        assertEquals(2, screens.size());
        return (EdoSmartlistActivity) screens.get(1);
    }

    private static ViewPager pager(EdoSmartlistActivity list) {
        return (ViewPager) list.findViewById(R.id.viewpager);
    }

    private static String title(EdoSmartlistActivity list, int page) {
        return ((TextView) list.mViewList.get(page).findViewById(R.id.edo_title)).getText().toString();
    }

    @Test
    public void theAppConnectsAndShowsThePhonesSmartList() {
        EdoSmartlistActivity list = start();
        assertEquals(1, phone.getReceived().size());
        assertEquals("smartlist", lastRequest().get("request"));
        assertEquals(3, pager(list).getAdapter().getCount());
        assertEquals("Call Anna back", title(list, 0));
        assertEquals("Team lunch", title(list, 2));
        assertEquals("Do it", ((TextView) list.mViewList.get(0).findViewById(R.id.doit)).getText().toString());
    }

    @Test
    public void doItAsksThePhoneToDoTheCardAndRemovesIt() {
        EdoSmartlistActivity list = start();
        list.mViewList.get(0).findViewById(R.id.doit).performClick();
        AppRun.waitUntil(() -> pager(list).getAdapter().getCount() == 2, 5000);
        assertEquals("doit", lastRequest().get("request"));
        assertEquals("run-1", lastRequest().get("taskId"));
        assertEquals(2, pager(list).getAdapter().getCount());
        assertEquals("Buy milk", title(list, pager(list).getCurrentItem()));
        assertEquals("Done: Call Anna back", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theEmailActionOpensTheMailAppWithThePlainAddresses() {
        Map<String, String> card = StartGear.card("run-4", "Design review", "With two guests", "[{\"action\":5}]");
        card.put("email", "ann@example.org");
        card.put("attendees", "[{\"Email\":\"bo@example.org\"},{\"Email\":\"cy@example.org\"}]");
        phone.setSmartList(List.of(card));
        EdoSmartlistActivity list = (EdoSmartlistActivity) StartGear.start().get(1);
        list.mViewList.get(0).findViewById(R.id.doit).performClick();
        Intent mail = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("mailto:ann@example.org ;bo@example.org ;cy@example.org", mail.getDataString());
    }

    @Test
    public void updateReloadsTheListAndLogoutClosesTheScreens() {
        EdoSmartlistActivity list = start();
        phone.setSmartList(StartGear.cards().subList(1, 3));
        assertTrue(phone.sendUpdate());
        AppRun.waitUntil(() -> pager(list).getAdapter().getCount() == 2, 5000);
        assertEquals("smartlist", lastRequest().get("request"));
        assertEquals("Buy milk", title(list, 0));

        assertTrue(phone.sendLogout());
        AppRun.waitUntil(list::isFinishing, 5000);
        assertTrue(list.isFinishing());
        assertEquals(list.getString(R.string.logout_on_phone), ShadowToast.getTextOfLatestToast());
    }
}
