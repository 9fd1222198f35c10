package com.sytevia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sytevia.AppRun;
import com.sytevia.desktop.DesktopWindowManager;

/**
 * The com.telnonix event engine, started by the boot broadcast: its working rules play a sound
 * when the screen goes off and show the floating window when it comes on.
 */
@RunWith(RobolectricTestRunner.class)
public class EventEngineTest {

    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        AppRun.settle(300);
        AppRun.runServices();
    }

    @Test
    public void afterBootScreenOffPlaysTheSoundAndScreenOnShowsTheFloatingWindow() throws Exception {
        AppRun.loginWithSampleTasks("engine@example.com");
        Context app = RuntimeEnvironment.getApplication();
        // the phone's notification sound at a volume it can be heard, and the players the app makes
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        broadcast(Intent.ACTION_SCREEN_OFF); // nothing listens before the boot
        assertTrue(players.isEmpty());

        broadcast(Intent.ACTION_BOOT_COMPLETED);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertFalse(DesktopWindowManager.isFooterWindowShowing());

        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(1, players.size());
        assertTrue(DesktopWindowManager.isFooterWindowShowing() && DesktopWindowManager.isSmallWindowShowing());
    }
}
