package com.sytevia.recipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.lang3.StringEscapeUtils;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import com.fasterxml.jackson.databind.JsonNode;
import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.ui30.RecipeActivity;
import com.sytevia.ui30.RecipeSettingsActivity;
import com.sytevia.ui30.RecipeSettingsMultiActivity;
import com.sytevia.ui30.RequestPermissionsActivity2;
import com.sytevia.ui30.SplashActivity;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine.EdoWebdoEngine;

/**
 * The Do-its screen on the Do-definitions of recipe/test-dodef.json, served by the backend
 * replacement: the list by section, turning a Do-it off and on, its settings (single and
 * multiple) and the connections it asks for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoItsTest {

    @Test
    public void listShowsTheServedDefinitionsBySection() throws Exception {
        RecipeActivity doIts = openDoIts("list@example.com");
        AppRun.screenshot(doIts, "doits-list");
        List<String> texts = AppRun.texts(doIts);
        int at = -1;
        for (String text : Arrays.asList("Garden", "2 of 3 enabled", "Pick the Tomatoes", "Water the Plants",
                "Share the Harvest", "Office", "2 of 2 enabled", "Weekly Report", "Email Alerts")) {
            int next = texts.subList(at + 1, texts.size()).indexOf(text);
            assertTrue(text + " after position " + at + " in " + texts, next >= 0);
            at += next + 1;
        }
    }

    @Test
    public void turningADoItOffAndOnIsKeptAndSentToTheServer() throws Exception {
        RecipeActivity doIts = openDoIts("toggle@example.com");
        toggle(doIts, "Water the Plants");
        assertFalse(checkbox(doIts, "Water the Plants").isChecked());
        assertFalse(pref(EdoUtilities.jsonMapper().readTree(doIts.getFileStreamPath("edoUserPreferences.json")), 9001)
                .path("enabled").asBoolean(true));
        assertServerPref("toggle@example.com", 9001, p -> !p.path("enabled").asBoolean(true));

        RecipeActivity again = AppRun.launch(RecipeActivity.class);
        AppRun.settle(500);
        assertFalse(checkbox(again, "Water the Plants").isChecked());
        assertTrue(AppRun.texts(again).contains("1 of 3 enabled"));

        toggle(again, "Water the Plants");
        assertTrue(checkbox(again, "Water the Plants").isChecked());
        assertServerPref("toggle@example.com", 9001, p -> p.path("enabled").asBoolean());
    }

    @Test
    public void aChangedSettingShowsAgainWhenReopened() throws Exception {
        RecipeActivity doIts = openDoIts("settings@example.com");
        RecipeSettingsActivity settings = openPreference(doIts, "Weekly Report", RecipeSettingsActivity.class);
        assertFalse(pageSettings(settings).has("reportDay"));

        // the page answers the back button with the settings it shows, the device fields included
        settings.findViewById(R.id.common_title_left_img).performClick();
        EdoWebdoEngine.getInstance().performSelector("savePreferences",
                "{\"reportDay\":\"Monday\",\"appVersion\":\"3.3.0\",\"osType\":\"android\",\"screenWidth\":360}");
        AppRun.settle(500);
        assertTrue(settings.isFinishing());
        assertServerPref("settings@example.com", 9003, p -> "Monday".equals(p.path("doSettings").path("reportDay").asText()));

        RecipeSettingsActivity reopened = openPreference(doIts, "Weekly Report", RecipeSettingsActivity.class);
        assertEquals("Monday", pageSettings(reopened).path("reportDay").asText());
    }

    @Test
    public void aMultipleSettingEntryIsAddedAndAFreeUserGetsOnlyOne() throws Exception {
        RecipeActivity doIts = openDoIts("multi@example.com");
        RecipeSettingsMultiActivity multi = openPreference(doIts, "Email Alerts", RecipeSettingsMultiActivity.class);
        TextView add = multi.findViewById(R.id.item_preference_multi_footer_title);
        assertEquals("Add alert criteria", add.getText().toString());

        add.performClick();
        RecipeSettingsActivity entry = (RecipeSettingsActivity) AppRun.next(5000);
        EdoWebdoEngine.getInstance().performSelector("savePreferences",
                "{\"_prefName\":\"Mail from Anna\",\"sender\":\"anna@example.com\"}");
        AppRun.settle(500);
        assertTrue(entry.isFinishing());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(multi);
        AppRun.settle(1500);
        AppRun.screenshot(multi, "doits-multi");
        assertTrue(AppRun.texts(multi).contains("Mail from Anna"));
        assertServerPref("multi@example.com", 2045,
                p -> p.path("doSettings").path("_multipleSettings").toString().contains("\"sender\":\"anna@example.com\""));

        add.performClick();
        assertEquals(3, AppRun.next(5000).getIntent().getIntExtra("featureId", 0));
    }

    @Test
    public void enablingADoItAsksForTheConnectionsItNeeds() throws Exception {
        RecipeActivity doIts = openDoIts("connect@example.com");
        assertFalse(checkbox(doIts, "Share the Harvest").isChecked());

        // a refused connection ends the request and leaves the Do-it off
        toggleWithoutWaiting(doIts, "Share the Harvest");
        RequestPermissionsActivity2 request = (RequestPermissionsActivity2) AppRun.next(5000);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Twitter", "LinkedIn"), items(list));
        shadowOf(list).clickOnItem(0);
        AppRun.settle(500);
        assertTrue(request.isFinishing());
        assertFalse(checkbox(doIts, "Share the Harvest").isChecked());

        SocialAuthAdapter.setAccount(SocialAuthAdapter.Provider.TWITTER, account("tw-1"));
        SocialAuthAdapter.setAccount(SocialAuthAdapter.Provider.LINKEDIN, account("li-1"));
        toggleWithoutWaiting(doIts, "Share the Harvest");
        request = (RequestPermissionsActivity2) AppRun.next(5000);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        AppRun.settle(500);
        // the sign-in page would have covered the request; coming back shows what is left
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(request);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(request);
        AppRun.settle(300);
        list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("LinkedIn"), items(list));
        shadowOf(list).clickOnItem(0);
        AppRun.settle(1000);
        assertTrue(request.isFinishing());
        assertTrue(checkbox(doIts, "Share the Harvest").isChecked());
    }

    /**
     * Serves the test's Do-definitions, logs a new user in and opens the Do-its from the feed's
     * title button, as the app does.
     */
    static RecipeActivity openDoIts(String user) throws Exception {
        AppRun.backend().setDoDefinitions(new String(
                DoItsTest.class.getResourceAsStream("/recipe/test-dodef.json").readAllBytes(), "UTF-8"));
        AppRun.login(user, "Secret123");
        AppRun.launch(SplashActivity.class);
        Activity feed = AppRun.next(5000);
        feed.findViewById(R.id.activity_smart_task_title_doits).performClick();
        RecipeActivity doIts = (RecipeActivity) AppRun.next(5000);
        AppRun.settle(500);
        return doIts;
    }

    /** The list row of the Do-it with this name. */
    static View row(RecipeActivity doIts, String name) {
        ListView list = doIts.findViewById(R.id.activity_recipe_pinnedListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_recipe_title);
            if (title != null && name.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + AppRun.texts(doIts));
    }

    static CheckBox checkbox(RecipeActivity doIts, String name) {
        return row(doIts, name).findViewById(R.id.item_recipe_status_checkbox);
    }

    /** Opens the row's details and taps its on/off switch. */
    static void toggleWithoutWaiting(RecipeActivity doIts, String name) {
        View row = row(doIts, name);
        if (row.findViewById(R.id.item_recipe_detail_layout).getVisibility() != View.VISIBLE) {
            row.findViewById(R.id.item_recipe_title_layout).performClick();
            AppRun.settle(300);
        }
        row(doIts, name).findViewById(R.id.item_recipe_status).performClick();
    }

    static void toggle(RecipeActivity doIts, String name) {
        toggleWithoutWaiting(doIts, name);
        AppRun.settle(500);
    }

    /** Opens the row's details, taps its first preference entry and returns the screen it opens. */
    static <T extends Activity> T openPreference(RecipeActivity doIts, String name, Class<T> screen) {
        View row = row(doIts, name);
        if (row.findViewById(R.id.item_recipe_detail_layout).getVisibility() != View.VISIBLE) {
            row.findViewById(R.id.item_recipe_title_layout).performClick();
            AppRun.settle(300);
        }
        row(doIts, name).findViewById(R.id.item_recipe_preferences1).performClick();
        return screen.cast(AppRun.next(5000));
    }

    /** The settings the settings screen handed to its page (loadAndRenderPreference's first argument). */
    static JsonNode pageSettings(RecipeSettingsActivity settings) throws Exception {
        ViewGroup container = settings.findViewById(R.id.activity_recipe_setting_webview_container);
        String js = shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl();
        String prefix = "javascript:EDO.webdo.data.loadAndRenderPreference('";
        assertTrue(js, js.startsWith(prefix));
        String arg = js.substring(prefix.length(), js.indexOf("', '", prefix.length()));
        return EdoUtilities.jsonMapper().readTree(StringEscapeUtils.unescapeEcmaScript(arg));
    }

    /** Waits until the server holds a preference of the user for the Do-it that passes the check. */
    static void assertServerPref(String user, int doType, java.util.function.Predicate<JsonNode> check) {
        JsonNode[] last = new JsonNode[1];
        boolean ok = AppRun.waitUntil(() -> check.test(last[0] = pref(
                AppRun.backend().getUser(user).path("doPreferences"), doType)), 10000);
        assertTrue("server preference of " + doType + ": " + last[0], ok);
    }

    /** The preference of the Do-it in a list of preferences (a missing node if there is none). */
    static JsonNode pref(JsonNode prefs, int doType) {
        for (JsonNode p : prefs) {
            if (p.path("doType").asInt() == doType) {
                return p;
            }
        }
        return prefs.path("none");
    }

    /** The rows a list dialog shows. */
    static List<String> items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.item_simple_text_txt)).getText().toString());
        }
        return out;
    }

    static Bundle account(String id) {
        Bundle account = new Bundle();
        account.putString("token", "token-" + id);
        account.putString("secret", "secret-" + id);
        account.putString("id", id);
        account.putString("display_name", "Gardener " + id);
        return account;
    }
}
