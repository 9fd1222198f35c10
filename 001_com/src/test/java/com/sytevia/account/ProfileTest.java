package com.sytevia.account;

import static com.sytevia.account.AccountSteps.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.ui30.LoginActivity;
import com.sytevia.ui30.ProfileActivity;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.utils.EdoUtilities;

/** The profile screen (opened from the settings): editing it, and logging out and back in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** Gives the field the focus, types into it and returns it. */
    private static EditText type(Activity profile, int id, String text) {
        EditText edit = field(profile, id);
        edit.requestFocus();
        edit.setText(text);
        return edit;
    }

    @Test
    public void anEditedNameIsSavedToTheServer() {
        AppRun.login("pat@example.com", "Secret123");
        Activity profile = AppRun.launch(ProfileActivity.class);
        AppRun.settle(300);
        assertEquals("pat@example.com", field(profile, R.id.activity_profile_email_txt).getText().toString());
        type(profile, R.id.activity_profile_first_name_txt, "Pat");
        profile.findViewById(R.id.common_title_right_txt).performClick();
        assertTrue(AppRun.waitUntil(() -> "Pat".equals(AppRun.backend().getUser("pat@example.com").path("firstName").asText()), 10000));
    }

    @Test
    public void anInvalidEmailIsRefusedAndTheOldOneKept() {
        AppRun.login("kim@example.com", "Secret123");
        Activity profile = AppRun.launch(ProfileActivity.class);
        AppRun.settle(300);
        EditText email = type(profile, R.id.activity_profile_email_txt, "kim-at-example");
        profile.findViewById(R.id.activity_profile_profile_img).requestFocus();
        AppRun.settle(300);
        assertTrue(AccountSteps.dialog(), AccountSteps.dialog().contains("Invalid Email"));
        assertEquals("kim@example.com", email.getText().toString());
        assertEquals("kim@example.com", AppRun.dataService().getUserInfo(4));
    }

    @Test
    public void aHomeAddressLookedUpAndSavedCanBeClearedAgain() {
        AppRun.login("lou@example.com", "Secret123");
        Activity profile = AppRun.launch(ProfileActivity.class);
        AppRun.settle(300);
        type(profile, R.id.activity_profile_home_addr_txt, "100 Oak Street, Oakland");
        profile.findViewById(R.id.activity_profile_profile_img).requestFocus();
        AccountSteps.answer(true);
        assertFalse(AppRun.dataService().getUserInfo(5).isEmpty());

        type(profile, R.id.activity_profile_home_addr_txt, "");
        profile.findViewById(R.id.activity_profile_profile_img).requestFocus();
        profile.findViewById(R.id.common_title_right_txt).performClick();
        AppRun.settle(300);
        assertEquals("", AppRun.dataService().getUserInfo(5));
    }

    @Test
    public void loggingOutAndBackIn() {
        AppRun.login("max@example.com", "Secret123");
        Activity profile = AppRun.launch(ProfileActivity.class);
        AppRun.settle(300);
        profile.findViewById(R.id.activity_profile_sign_out_btn).performClick();
        AccountSteps.answer(true);
        Activity login = AppRun.next(10000);
        assertEquals(LoginActivity.class, login.getClass());
        assertFalse(EdoUtilities.isLogined());
        assertEquals("max@example.com", field(login, R.id.activity_login_username_edit).getText().toString());
        field(login, R.id.activity_login_password_edit).setText("Secret123");
        login.findViewById(R.id.activity_login_login_btn).performClick();
        assertEquals(SmartTaskActivity.class, AppRun.next(15000).getClass());
        assertEquals("max@example.com", EdoUtilities.getUserName());
        AppRun.refresh(); // lets the load that follows the log-in end before the next test logs in
    }
}
