package com.sytevia.account;

import static com.sytevia.account.AccountSteps.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.ui30.DeleteAccountActivity;
import com.sytevia.ui30.FirstTimeStaticActivity;
import com.sytevia.ui30.ProfileActivity;
import com.sytevia.utils.EdoUtilities;

/** Deleting the account from the profile screen. */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest {

    /** Fills the feedback (required), confirms and returns the screen the app opens then. */
    private static Activity delete(Activity screen) {
        screen.findViewById(R.id.activity_delete_account_btn).performClick();
        assertEquals(screen.getString(R.string.require), field(screen, R.id.activity_del_acct_edit_input).getError());
        field(screen, R.id.activity_del_acct_edit_input).setText("Just testing");
        screen.findViewById(R.id.activity_delete_account_btn).performClick();
        AccountSteps.answer(true);
        return AppRun.next(10000);
    }

    @Test
    public void deletingTheAccountRemovesItOnTheServer() {
        AppRun.login("dan@example.com", "Secret123");
        Activity profile = AppRun.launch(ProfileActivity.class);
        AppRun.settle(300);
        profile.findViewById(R.id.activity_profile_delete_my_account_btn).performClick();
        Activity screen = AppRun.next(5000);
        assertEquals(DeleteAccountActivity.class, screen.getClass());
        assertEquals(FirstTimeStaticActivity.class, delete(screen).getClass());
        assertThrows(IllegalArgumentException.class, () -> AppRun.backend().getUser("dan@example.com"));
        assertFalse(EdoUtilities.isLogined());
    }

    @Test
    public void aGuestDeletesItsAccountInPlaceOfSigningOut() {
        AccountSteps.exploreAsGuest();
        String device = EdoUtilities.getDeviceId();
        Activity profile = AppRun.launch(ProfileActivity.class);
        AppRun.settle(300);
        Button signOut = (Button) profile.findViewById(R.id.activity_profile_sign_out_btn);
        assertEquals("Delete My Account", signOut.getText().toString());
        signOut.performClick();
        assertEquals(FirstTimeStaticActivity.class, delete(AppRun.next(5000)).getClass());
        assertThrows(IllegalArgumentException.class, () -> AppRun.backend().getUser(device));
    }
}
