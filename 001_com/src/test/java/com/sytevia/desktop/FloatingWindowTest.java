package com.sytevia.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.ui30.PreferencesActivity;

/**
 * The floating desktop window: the preference's mode decides whether it shows when the event
 * engine brings it up (screen on); it shows the top card and the memory in use.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatingWindowTest {

    /** Picks the desktop-window mode in the preferences, then turns the screen on. */
    private static void chooseModeAndTurnTheScreenOn(PreferencesActivity prefs, int mode) {
        prefs.findViewById(R.id.activity_preferences_desktop_settings_btn).performClick();
        AppRun.settle(300);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(mode);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppRun.settle(300);
        AppRun.runServices();
        AppRun.settle(1000);
    }

    @Test
    public void theWindowShowsTheTopCardWhenItsPreferenceIsOnAndHidesWhenOff() throws Exception {
        AppRun.loginWithSampleTasks("window@example.com");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        PreferencesActivity prefs = AppRun.launch(PreferencesActivity.class);
        AppRun.settle(500);

        chooseModeAndTurnTheScreenOn(prefs, 0); // "Normal"
        FloatWindowFooter footer = DesktopWindowManager.getFooterWindow(prefs);
        FloatWindowSmallView badge = DesktopWindowManager.getSmallWindow(prefs);
        AppRun.screenshot(footer, "floating-footer");
        AppRun.screenshot(badge, "floating-badge");
        assertTrue(DesktopWindowManager.isFooterWindowShowing() && DesktopWindowManager.isSmallWindowShowing());
        assertEquals(FloatWindowFooter.viewWidth, footer.getWidth()); // its layout's size, 300dp
        assertEquals("Call the dentist", ((TextView) footer.findViewById(R.id.desktop_title)).getText().toString());
        assertTrue(AppRun.texts(badge).get(0).matches("\\d+%"));

        AppRun.touch(badge, 10, 10); // a tap on the badge folds the footer away
        AppRun.touch(badge, 10, 10); // a second tap while it folds is ignored
        AppRun.settle(1000);
        assertFalse(DesktopWindowManager.isFooterWindowShowing());
        assertEquals(null, footer.getParent());

        AppRun.touch(badge, 10, 10); // the badge unfolds it, and its own button folds it again
        AppRun.settle(1000);
        footer.findViewById(R.id.desktop_go_to_sytevia).performClick();
        AppRun.settle(1000);
        assertFalse(DesktopWindowManager.isFooterWindowShowing());
        AppRun.touch(badge, 10, 10);
        AppRun.settle(1000);
        assertTrue(footer.getParent() != null);

        chooseModeAndTurnTheScreenOn(prefs, 3); // "None"
        assertFalse(DesktopWindowManager.isFooterWindowShowing() || DesktopWindowManager.isSmallWindowShowing());
        assertEquals(null, badge.getParent());
    }
}
