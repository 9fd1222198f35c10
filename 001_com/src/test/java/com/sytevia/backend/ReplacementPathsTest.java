package com.sytevia.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.fasterxml.jackson.databind.JsonNode;
import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.notification.EdoNotification;
import com.sytevia.ui30.TaskDetailActivity;
import com.sytevia.utils.EdoAppHelper;
import com.sytevia.utils.EdoUtilities;

/**
 * The backend paths the app calls on its own: at its start the install ping and the download of
 * the html pages (htmls.zip, not sent again while unchanged), and the error report.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplacementPathsTest {

    @Test
    public void theFirstStartPingsTheInstallAndUnpacksTheServersPagesOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pages = new File(app.getExternalCacheDir(), "htmls");
        File page = new File(pages, "webdo_android-3.1.html");
        // the Last-Modified of the download is kept once the pages are unpacked
        assertTrue(AppRun.waitUntil(() -> EdoUtilities.getPref("Last-Modified") != null, 10000));
        try (InputStream asset = app.getAssets().open("htmls/webdo_android-3.1.html")) {
            assertEquals(new String(asset.readAllBytes(), StandardCharsets.UTF_8), Files.readString(page.toPath()));
        }
        assertTrue(new File(pages, "weather/index.html").exists());
        List<JsonNode> installs = AppRun.backend().getInstalls();
        JsonNode ping = installs.get(installs.size() - 1);
        assertEquals(EdoUtilities.getDeviceType(), ping.path("device").asText());
        assertEquals(EdoUtilities.getAppVersion(), ping.path("appVersion").asText());

        // the next start sends no ping, and the unchanged pages are not sent again
        page.delete();
        EdoAppHelper.runCount();
        AppRun.settle(2000);
        assertFalse(page.exists());
        assertEquals(installs.size(), AppRun.backend().getInstalls().size());
    }

    @Test
    public void aNotifiedTaskTheDeviceNoLongerHasIsReportedToTheServer() throws Exception {
        AppRun.login("lost@example.com", "Secret123");
        Context app = RuntimeEnvironment.getApplication();
        EdoNotification.notify(app, "Call Ann", "in 10 minutes", "gone-1", 10, 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        n.contentIntent.send();
        Activity detail = AppRun.next(5000);
        assertEquals(TaskDetailActivity.class, detail.getClass());

        assertTrue(AppRun.waitUntil(() -> AppRun.backend().getErrorReports().toString().contains("TaskNotFound"), 10000));
        JsonNode report = AppRun.backend().getErrorReports().get(AppRun.backend().getErrorReports().size() - 1);
        assertEquals("TaskNotFound=gone-1", report.path("message").asText());
        assertEquals("lost@example.com", report.path("userName").asText());
        assertEquals(EdoUtilities.getDeviceId(), report.path("deviceId").asText());
        assertEquals(app.getString(R.string.task_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
    }
}
