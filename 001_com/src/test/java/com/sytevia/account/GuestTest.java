package com.sytevia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.ui30.FirstTimeStaticActivity;
import com.sytevia.ui30.SignupOrLoginActivity;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.ui30.SplashActivity;
import com.sytevia.utils.EdoUtilities;

/** The intro, exploring as a guest, and turning the guest into a real account. */
@RunWith(RobolectricTestRunner.class)
public class GuestTest {

    @Test
    public void theIntroSkipsToItsLastPageAndExploresAsAGuest() {
        AppRun.launch(SplashActivity.class);
        Activity intro = AppRun.next(5000);
        ((ViewPager) intro.findViewById(R.id.activity_first_time_pager)).setCurrentItem(1, false);
        TextView action = (TextView) intro.findViewById(R.id.activity_first_time_action_txt);
        assertEquals("Skip", action.getText().toString());
        intro.findViewById(R.id.activity_first_time_action_btn).performClick();
        assertEquals(4, ((ViewPager) intro.findViewById(R.id.activity_first_time_pager)).getCurrentItem());
        assertEquals("Explore as Guest", action.getText().toString());
        intro.findViewById(R.id.activity_first_time_action_btn).performClick();
        assertEquals(SmartTaskActivity.class, AppRun.next(15000).getClass());
        String device = EdoUtilities.getDeviceId();
        assertEquals(device, EdoUtilities.getUserName());
        assertEquals(device, AppRun.backend().getUser(device).path("userName").asText());
        assertTrue(UserManager.getInstance().isTemporaryAccount());
    }

    private static List<String> taskIds(String user) {
        return AppRun.backend().getTasks(user).stream().map(t -> t.path("taskId").asText()).collect(Collectors.toList());
    }

    @Test
    public void upgradingTheGuestKeepsItsData() throws Exception {
        AccountSteps.exploreAsGuest();
        String device = EdoUtilities.getDeviceId();
        AppRun.backend().loadSampleTasks(device);
        List<String> tasks = taskIds(device);
        AppRun.dataService().setUserInfo(1, "Gus");
        assertTrue(AppRun.waitUntil(() -> "Gus".equals(AppRun.backend().getUser(device).path("firstName").asText()), 10000));

        Activity feed = AccountSteps.signUp(AccountSteps.signupOrLogin(SignupOrLoginActivity.SIGN_UP), "gus@example.com", "Secret123");
        assertEquals(SmartTaskActivity.class, feed.getClass());
        assertEquals("Gus", AppRun.backend().getUser("gus@example.com").path("firstName").asText());
        assertTrue(taskIds("gus@example.com").containsAll(tasks));
        assertThrows(IllegalArgumentException.class, () -> AppRun.backend().getUser(device));
        assertEquals("gus@example.com", EdoUtilities.getUserName());
        assertFalse(UserManager.getInstance().isTemporaryAccount());
    }

    @Test
    public void aGuestWhoseSessionEndedIsLoggedOutAndSentToTheSplash() {
        // A guest with a token the server never issued (as after the session ended there).
        AppRun.dataService().newUserLogedin(EdoUtilities.getDeviceId(), "ended-token", false,
                new HashMap<String, Object>(Map.of("loginType", 0)));
        AccountSteps.fillSignUp(AccountSteps.signupOrLogin(SignupOrLoginActivity.SIGN_UP), "gil@example.com", "Secret123");
        assertEquals(SplashActivity.class, AppRun.next(10000).getClass());
        assertFalse(EdoUtilities.isLogined());
        assertEquals(FirstTimeStaticActivity.class, AppRun.next(5000).getClass());
    }
}
