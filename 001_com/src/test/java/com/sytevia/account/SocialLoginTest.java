package com.sytevia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.ui30.LoginActivity;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.ui30.SplashActivity;
import com.sytevia.utils.EdoUtilities;

/** Sign-in with Facebook and Google through the sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {

    /** The log-in screen as the splash opens it for a user who last signed in with that provider. */
    private static Activity loginScreen(String loginType) {
        return AppRun.launch(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("loginType", loginType));
    }

    @Test
    public void facebookAndGoogleSignInsLandOnTheFeed() throws Exception {
        AppRun.facebookUser("1001", "dee@example.com");
        AppRun.launch(SplashActivity.class);
        AppRun.next(5000).findViewById(R.id.activity_first_time_login_btn).performClick();
        AppRun.next(5000).findViewById(R.id.activity_signup_or_login_facebook_btn).performClick();
        AppRun.next(5000); // the Facebook session screen
        assertEquals(SmartTaskActivity.class, AppRun.next(15000).getClass());
        assertEquals("dee@example.com", AppRun.backend().getUser("1001").path("email").asText());
        assertEquals("2", EdoUtilities.getAcctBackupPref("loginType"));
        AppRun.refresh(); // lets the load that follows the sign-in end before the next one

        Bundle google = new Bundle();
        google.putString("id", "g-77");
        google.putString("token", "google-token");
        google.putString("email", "gina@example.com");
        SocialAuthAdapter.setAccount(SocialAuthAdapter.Provider.GOOGLEPLUS, google);
        loginScreen("21").findViewById(R.id.activity_login_google_btn).performClick();
        assertEquals(SmartTaskActivity.class, AppRun.next(15000).getClass());
        assertEquals("gina@example.com", AppRun.backend().getUser("g-77").path("email").asText());
        assertEquals("g-77", EdoUtilities.getUserName());
    }

    @Test
    public void facebookSignInFailsWithoutAUserAndLogsAReturningUserIn() throws Exception {
        AppRun.facebookUser(null, null);
        Activity login = loginScreen("2");
        login.findViewById(R.id.activity_login_facebook_btn).performClick();
        AppRun.next(5000);
        assertTrue(AppRun.waitUntil(() -> AccountSteps.dialog() != null, 10000));
        assertTrue(AccountSteps.dialog().contains(login.getString(R.string.authentication_failed)));
        AccountSteps.answer(true);
        assertFalse(EdoUtilities.isLogined());

        // The account exists after the first sign-in, so the second one logs in to it.
        AppRun.facebookUser("2002", "fay@example.com");
        String[] tokens = new String[2];
        for (int i = 0; i < 2; i++) {
            loginScreen("2").findViewById(R.id.activity_login_facebook_btn).performClick();
            AppRun.next(5000);
            assertEquals(SmartTaskActivity.class, AppRun.next(15000).getClass());
            tokens[i] = EdoUtilities.getPref("syteviaAccessToken");
        }
        assertEquals("2002", EdoUtilities.getUserName());
        assertNotEquals(tokens[0], tokens[1]);
    }
}
