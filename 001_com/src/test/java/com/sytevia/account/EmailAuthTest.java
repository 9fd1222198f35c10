package com.sytevia.account;

import static com.sytevia.account.AccountSteps.dialog;
import static com.sytevia.account.AccountSteps.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.ui30.FirstTimeStaticActivity;
import com.sytevia.ui30.LoginActivity;
import com.sytevia.ui30.SignupOrLoginActivity;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.ui30.SplashActivity;
import com.sytevia.utils.EdoUtilities;

/** Sign-up and log-in with an e-mail address and a password. */
@RunWith(RobolectricTestRunner.class)
public class EmailAuthTest {

    @Test
    public void signingUpFromTheIntroLandsOnTheFeedWithTheAccountOnTheServer() {
        AppRun.launch(SplashActivity.class);
        Activity intro = AppRun.next(5000);
        assertEquals(FirstTimeStaticActivity.class, intro.getClass());
        intro.findViewById(R.id.activity_first_time_sign_up_btn).performClick();
        Activity form = AppRun.next(5000);
        field(form, R.id.fragment_signup_tab_username_first_edit).setText("Ann");
        field(form, R.id.fragment_signup_tab_username_last_edit).setText("Lee");
        // The password's only capital is not in A-Z: the server must judge it by the app's rule.
        Activity feed = AccountSteps.signUp(form, "ann@example.com", "été-Ölbad-2024");
        assertEquals(SmartTaskActivity.class, feed.getClass());
        assertEquals("Ann", AppRun.backend().getUser("ann@example.com").path("firstName").asText());
        assertEquals("ann@example.com", EdoUtilities.getUserName());
        // The load that follows brings the server's user into the app.
        assertTrue(AppRun.waitUntil(() -> "Lee".equals(AppRun.dataService().getUserInfo(2)), 15000));
    }

    @Test
    public void anAddressWhoseDomainEndsInFourLettersCanSignUp() {
        Activity form = AccountSteps.signupOrLogin(SignupOrLoginActivity.SIGN_UP);
        AccountSteps.fillSignUp(form, "ann@example.info", "Secret123");
        assertTrue(AppRun.waitUntil(EdoUtilities::isLogined, 15000));
        assertEquals("ann@example.info", EdoUtilities.getUserName());
    }

    @Test
    public void badInputIsRefusedOnThePhoneOrWithTheServersMessage() {
        AppRun.backend().createAccount("eve@example.com", "Secret123");
        Activity login = AppRun.launch(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("loginType", "17"));
        field(login, R.id.activity_login_username_edit).setText("eve@example.com");
        // Blanks enable the button but count as an empty password: nothing is sent.
        field(login, R.id.activity_login_password_edit).setText("      ");
        login.findViewById(R.id.activity_login_login_btn).performClick();
        assertEquals(login.getString(R.string.require), field(login, R.id.activity_login_password_edit).getError());
        AppRun.settle(1000);
        assertNull(dialog());
        field(login, R.id.activity_login_password_edit).setText("Secret999");
        login.findViewById(R.id.activity_login_login_btn).performClick();
        assertTrue(AppRun.waitUntil(() -> dialog() != null, 10000));
        assertTrue(dialog(), dialog().contains("The user name or password is not correct."));
        AccountSteps.answer(true);
        assertEquals("", field(login, R.id.activity_login_password_edit).getText().toString());
        assertFalse(EdoUtilities.isLogined());

        // Sign-up: a password without a capital is refused on the phone, a taken e-mail by the server.
        Activity form = AccountSteps.signupOrLogin(SignupOrLoginActivity.SIGN_UP);
        AccountSteps.fillSignUp(form, "eve@example.com", "secret123");
        assertEquals(form.getString(R.string.password_too_simple),
                field(form, R.id.fragment_signup_tab_password_edit).getError());
        AccountSteps.fillSignUp(form, "eve@example.com", "Secret123");
        assertTrue(AppRun.waitUntil(() -> dialog() != null, 10000));
        assertTrue(dialog(), dialog().contains("already exists"));
        AccountSteps.answer(true);
        Activity loginTab = AppRun.next(5000);
        assertEquals("eve@example.com", field(loginTab, R.id.fragment_login_tab_username_edit).getText().toString());
    }

    @Test
    public void resetAndTermsPagesAreTheServersPages() {
        Activity login = AppRun.launch(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("loginType", "17"));
        login.findViewById(R.id.activity_login_forget_password_btn).performClick();
        assertPage(AppRun.next(5000), EdoEnvironment.getWebAppUrl() + "/reset/");
        Activity form = AccountSteps.signupOrLogin(SignupOrLoginActivity.SIGN_UP);
        form.findViewById(R.id.activity_signup_or_login_terms_and_conditions_btn).performClick();
        assertPage(AppRun.next(5000), EdoEnvironment.getWebAppUrl() + "/tos.php");
    }

    private static void assertPage(Activity web, String url) {
        assertEquals(url, ((WebView) web.findViewById(R.id.activity_web_webview)).getUrl());
    }
}
