package com.sytevia.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.TestEdoApplication;
import com.sytevia.notification.AppEventReciver;
import com.sytevia.ui30.EmptyActivity;
import com.sytevia.ui30.LoginActivity;
import com.sytevia.ui30.PremiumWebActivity;
import com.sytevia.utils.EdoUtilities;

/**
 * Going premium: the premium page's purchase through Google Play (whose stand-in sells nothing),
 * the daily re-check of what the user owns there, and the free-upgrade offer to Galaxy S5 users,
 * whose receipt the server refuses. Premium comes only from the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PremiumTest {

    @Test
    public void aPurchaseOnThePremiumPageEndsUnpaid() {
        Activity feed = AppRun.startLoggedIn("buyer@example.com", "Secret123");
        feed.findViewById(R.id.activity_smart_task_title_menu).performClick();
        AppRun.next(5000).findViewById(R.id.activity_account_settings_go_premium_btn).performClick();
        PremiumWebActivity premium = (PremiumWebActivity) AppRun.next(5000);
        WebView page = ReflectionHelpers.getField(premium, "webview");
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.contains("/premium.html?") && url.contains("isPremium=false"));

        AppRun.bridge(page, "JSPurchasecurrentFeatureId:", "edo_premium_monthly", "0");
        assertTrue(AppRun.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 8000));
        assertEquals("Unable to buy item", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppRun.backend().getUser("buyer@example.com").path("accessType").asInt());
        assertEquals(0, AppRun.dataService().getAccessType());
    }

    @Test
    public void theDailyCheckCountsNoUnsignedPurchaseAndRunsOncePerDay() {
        // the store reports items bought by this user, but no purchase carries the app's key's signature
        TestEdoApplication.billing.addPurchase("com.sytevia", "subs", "edo_premium_monthly", "owner@example.com");
        TestEdoApplication.billing.addPurchase("com.sytevia", "inapp", "flashback_01", "owner@example.com");
        AppRun.login("owner@example.com", "Secret123");
        assertTrue(AppRun.waitUntil(() -> EdoUtilities.getPref("lastQueryPurchase") != null, 10000));
        AppRun.settle(500);
        // an item the app counted would have been consumed; nothing made the user premium
        assertEquals("[flashback_01]", TestEdoApplication.billing.getPurchases(3, "com.sytevia", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").toString());
        assertNull(EdoUtilities.getPref("premiumCongrat"));
        assertNull(EdoUtilities.getPref("flashbackCongrat"));
        assertEquals(0, AppRun.dataService().getAccessType());

        String hourAgo = String.valueOf(System.currentTimeMillis() / 1000 - 3600);
        EdoUtilities.setPref("lastQueryPurchase", hourAgo);
        AppRun.refresh();
        AppRun.settle(500);
        assertEquals(hourAgo, EdoUtilities.getPref("lastQueryPurchase"));
        // a failed verification earlier asks for a check on the next load
        EdoUtilities.setPref("purchaseError", "1");
        AppRun.refresh();
        assertTrue(AppRun.waitUntil(() -> !hourAgo.equals(EdoUtilities.getPref("lastQueryPurchase")), 5000));
        assertNull(EdoUtilities.getPref("purchaseError"));
    }

    @Test
    public void theGalaxyS5FreeUpgradeIsRefusedByTheServer() {
        ShadowBuild.setModel("SM-G900F");
        AppRun.backend().createAccount("s5@example.com", "Secret123");
        Activity login = AppRun.launch(LoginActivity.class, new android.content.Intent(
                org.robolectric.RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("loginType", "17"));
        ((EditText) login.findViewById(R.id.activity_login_username_edit)).setText("s5@example.com");
        ((EditText) login.findViewById(R.id.activity_login_password_edit)).setText("Secret123");
        login.findViewById(R.id.activity_login_login_btn).performClick();
        AppRun.next(15000);
        // Android stops the login screen under the feed; here it is closed (only screens in front get pop-ups)
        login.finish();
        // ten seconds after a new user's first load the offer comes up over the feed
        assertTrue(AppRun.waitUntil(() -> AppRun.fireAlarm(AppEventReciver.class) > 0, 15000));
        EmptyActivity popup = (EmptyActivity) AppRun.next(5000);
        AlertDialog offer = (AlertDialog) ((EmptyActivity.MyPremiumFragment) popup.getSupportFragmentManager()
                .findFragmentByTag("action")).getDialog();
        AppRun.screenshot(offer.getWindow().getDecorView(), "premium-s5-offer");
        offer.findViewById(R.id.fragment_premium_tips_go_premium_btn).performClick();

        assertTrue(AppRun.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != offer, 10000));
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your purchase could not be confirmed: The purchase receipt could not be verified.",
                shadowOf(refusal).getMessage().toString());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(300);
        assertTrue(popup.isFinishing());
        assertEquals("false", EdoUtilities.getPref("show_premium"));
        assertEquals(0, AppRun.backend().getUser("s5@example.com").path("accessType").asInt());
        assertNotEquals(1, AppRun.dataService().getAccessType());
    }
}
