package com.sytevia.devtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sytevia.AppRun;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.test.TestToolsActivity;
import com.sytevia.ui30.AccountSettingsActivity;
import com.sytevia.ui30.DebugActivity;
import com.sytevia.ui30.LoginActivity;
import com.sytevia.ui30.SplashActivity;
import com.sytevia.utils.EdoUtilities;

/** The developer tools, opened from the version line of the account settings in a debuggable install. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeveloperToolsTest {

    /** Taps the tools row with the label. */
    private static void tap(Activity tools, String label) {
        ListView rows = tools.findViewById(R.id.list_view);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (label.equals(rows.getAdapter().getItem(i))) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                AppRun.settle(300);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Taps the positive button of the dialog on screen once it shows. */
    private static void confirm() {
        AppRun.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(300);
    }

    @Test
    public void theToolsShowDebugInfoSimulateALocationAndDeleteTheAccount() throws Exception {
        AppRun.login("tools@example.com", "Secret123");
        AppRun.launch(SplashActivity.class);
        AppRun.next(5000).findViewById(R.id.activity_smart_task_title_menu).performClick();
        AccountSettingsActivity settings = (AccountSettingsActivity) AppRun.next(5000);
        settings.findViewById(R.id.activity_account_settings_debug_btn).performClick();
        assertNull("a normal install keeps the tools closed", AppRun.next(1000));

        // A debuggable install: EdoApplication sets DEBUG from the package's debuggable flag.
        EdoApplication.DEBUG = true;
        settings = AppRun.launch(AccountSettingsActivity.class);
        settings.findViewById(R.id.activity_account_settings_debug_btn).performClick();
        Activity tools = AppRun.next(5000);
        AppRun.screenshot(tools, "developer-tools");
        assertEquals(TestToolsActivity.class, tools.getClass());

        tap(tools, "Debug Info");
        Activity info = AppRun.next(5000);
        AppRun.screenshot(info, "developer-debug-info");
        assertEquals(DebugActivity.class, info.getClass());
        assertTrue(AppRun.shows(info, "userName:tools@example.com"));

        tap(tools, "Simulated Location");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.dialog_settings_input_edit)).setText("1 Market Street, San Francisco");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        confirm(); // "Confirm the address is ...?"
        assertTrue(TestToolsActivity.isSimulateLocation);
        Location here = EdoLocationManager.getInstance().getLocation();
        assertEquals(37.79, here.getLatitude(), 0.05);
        assertEquals(-122.40, here.getLongitude(), 0.05);

        tap(tools, "Delete My Account");
        confirm();
        assertEquals(LoginActivity.class, AppRun.next(10000).getClass()); // an e-mail user logs in again
        assertFalse(EdoUtilities.isLogined());
        assertThrows(IllegalArgumentException.class, () -> AppRun.backend().getUser("tools@example.com"));
    }
}
