package com.sytevia.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.ui30.FirstTimeStaticActivity;
import com.sytevia.ui30.SignupOrLoginActivity;
import com.sytevia.ui30.SplashActivity;

/** Steps the account tests share: filling the app's forms and answering its dialogs. */
final class AccountSteps {
    private AccountSteps() {
    }

    static EditText field(Activity screen, int id) {
        return (EditText) screen.findViewById(id);
    }

    /** Fills the sign-up tab of SignupOrLoginActivity and taps Sign Up. */
    static void fillSignUp(Activity form, String email, String password) {
        field(form, R.id.fragment_signup_tab_email_edit).setText(email);
        field(form, R.id.fragment_signup_tab_password_edit).setText(password);
        field(form, R.id.fragment_signup_tab_password_confirm_edit).setText(password);
        form.findViewById(R.id.fragment_signup_tab_sigun_btn).performClick();
    }

    /** Signs up on the form and returns the screen the app opens then. */
    static Activity signUp(Activity form, String email, String password) {
        fillSignUp(form, email, password);
        return AppRun.next(15000);
    }

    /** The sign-up form as the app opens it from its settings (type 1 = sign up, 2 = log in). */
    static Activity signupOrLogin(int type) {
        return AppRun.launch(SignupOrLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SignupOrLoginActivity.class).putExtra("type", type));
    }

    /** From the app's start: the intro, its last page, "Explore as Guest"; returns the feed. */
    static Activity exploreAsGuest() {
        AppRun.launch(SplashActivity.class);
        FirstTimeStaticActivity intro = (FirstTimeStaticActivity) AppRun.next(5000);
        ((ViewPager) intro.findViewById(R.id.activity_first_time_pager)).setCurrentItem(4, false);
        intro.findViewById(R.id.activity_first_time_action_btn).performClick();
        return AppRun.next(15000);
    }

    /** Title and message of the dialog on screen, or null if none shows. */
    static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : shadowOf(d).getTitle() + " " + shadowOf(d).getMessage();
    }

    /** Taps the positive (or, with false, the negative) button of the dialog on screen. */
    static void answer(boolean positive) {
        AppRun.waitUntil(() -> dialog() != null, 5000);
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(positive ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.settle(300);
    }
}
