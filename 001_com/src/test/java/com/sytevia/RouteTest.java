package com.sytevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import com.sytevia.ui30.FirstTimeStaticActivity;
import com.sytevia.ui30.ProfileActivity;
import com.sytevia.ui30.RouterActivity;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.ui30.SplashActivity;

/** Where the app's entry points lead: the splash for a logged-in user, deep links, and the exit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RouteTest.ShadowEndingProcess.class)
public class RouteTest {

    /** On Android, killing the own process never returns; here it ends the run with this error. */
    static class ProcessEnded extends Error {
    }

    @Implements(android.os.Process.class)
    public static class ShadowEndingProcess extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            throw new ProcessEnded();
        }
    }

    @Test
    public void loggedInUserGoesFromTheSplashToTheFeed() {
        assertEquals(SmartTaskActivity.class, AppRun.startLoggedIn("rita@example.com", "Secret123").getClass());
        // The screens register themselves: the feed is the screen in front.
        assertEquals("SmartTaskActivity", EdoApplication.forgeground());
    }

    @Test
    public void deepLinkThroughTheRouterReachesItsScreen() {
        AppRun.login("lou@example.com", "Secret123");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sytevia://sytevia.com/profile?backToSmartList=true"));
        link.setComponent(link.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        assertEquals(RouterActivity.class.getName(), link.getComponent().getClassName());
        Activity router = AppRun.launch(RouterActivity.class, link);
        Activity screen = AppRun.next(5000);
        assertEquals(ProfileActivity.class, screen.getClass());
        assertTrue(screen.getIntent().getBooleanExtra("backToSmartList", false));
        assertTrue(router.isFinishing());
    }

    @Test
    public void backTwiceOnTheIntroShutsTheAppDown() {
        Activity intro = AppRun.launch(FirstTimeStaticActivity.class);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        intro.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(intro.getString(R.string.exit_app_confirm), ShadowToast.getTextOfLatestToast());
        intro.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Intent exit = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertTrue(exit.getBooleanExtra(SplashActivity.SHUTDOWN, false));
        // The splash plays its switch-off animation, then ends the process.
        assertThrows(ProcessEnded.class, () -> AppRun.next(5000));
    }
}
