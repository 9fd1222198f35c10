package com.sytevia.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.account.UserRewards;
import com.sytevia.ui30.InviteFriendsWebActivity;
import com.sytevia.ui30.PremiumWebActivity;

/**
 * The invite-friends page, opened from the premium page's invite link: an invitation carries a short link made by the shortening service,
 * which leads to the app's invite page with the user as referrer; redeeming the free month starts
 * a subscription that the store does not complete, so nothing is redeemed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InviteFriendsTest {
    /** The page the invite screen last opened shows. */
    private static String shownPage;

    /**
     * Opens the page and reports it loaded, as Android's WebView does once it has read it. The app
     * then runs a script URL in it; Android's WebView still reports the page's address after that
     * (the bridge checks it), Robolectric's reports the script, so the page's address is put back.
     */
    private static InviteFriendsWebActivity open(String user) {
        Activity feed = AppRun.startLoggedIn(user, "Secret123");
        feed.findViewById(R.id.activity_smart_task_title_menu).performClick();
        AppRun.next(5000).findViewById(R.id.activity_account_settings_go_premium_btn).performClick();
        PremiumWebActivity premium = (PremiumWebActivity) AppRun.next(5000);
        AppRun.bridge(ReflectionHelpers.getField(premium, "webview"), "JSGotoInviteScreen"); // the page's invite link
        InviteFriendsWebActivity invite = (InviteFriendsWebActivity) AppRun.next(5000);
        AppRun.settle(500);
        WebView web = invite.findViewById(R.id.activity_web_webview);
        String page = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        assertTrue(AppRun.waitUntil(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:EDO.updateRewardsStatus("), 5000));
        ReflectionHelpers.setField(shadowOf(web), "originalUrl", page);
        shownPage = page;
        return invite;
    }

    @Test
    public void invitationsByTextAndEmailCarryAShortLink() throws Exception {
        InviteFriendsWebActivity invite = open("friendly@example.com");
        AppRun.screenshot(invite, "invite-friends");

        AppRun.bridge(invite, "doInviteFriendsViaText");
        assertTrue(AppRun.waitUntil(() -> shadowOf(invite).peekNextStartedActivityForResult() != null, 8000));
        Intent sms = shadowOf(invite).getNextStartedActivityForResult().intent;
        assertEquals("smsto:", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        String link = body.substring(body.indexOf(AppRun.backend().getBaseUrl() + "/s/"));
        // the short link leads to the invite landing page with the user as referrer
        java.net.HttpURLConnection follow = (java.net.HttpURLConnection) new java.net.URL(link).openConnection();
        follow.setInstanceFollowRedirects(false);
        assertTrue(follow.getResponseCode() / 100 == 3);
        assertTrue(follow.getHeaderField("Location"), follow.getHeaderField("Location").endsWith("referrer=friendly%40example.com"));

        WebView web = invite.findViewById(R.id.activity_web_webview);
        ReflectionHelpers.setField(shadowOf(web), "originalUrl", shownPage); // after the app's scripts, as in open
        AppRun.bridge(invite, "doInviteFriendsViaEmail");
        assertTrue(AppRun.waitUntil(() -> shadowOf(invite).peekNextStartedActivityForResult() != null, 8000));
        Intent mail = shadowOf(invite).getNextStartedActivityForResult().intent;
        assertEquals("mailto:", mail.getDataString());
        android.text.Spanned text = (android.text.Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String mailed = text.getSpans(0, text.length(), android.text.style.URLSpan.class)[0].getURL();
        assertTrue(mailed, mailed.startsWith(AppRun.backend().getBaseUrl() + "/s/"));
    }

    @Test
    public void redeemingTheFreeMonthEndsUnpaid() {
        InviteFriendsWebActivity invite = open("redeemer@example.com");
        AppRun.bridge(invite, "JSRedeemMonthly");
        assertTrue(AppRun.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 8000));
        assertEquals("Unable to buy item", ShadowToast.getTextOfLatestToast());
        AppRun.settle(500);
        assertEquals(0, AppRun.backend().getUser("redeemer@example.com").path("accessType").asInt());
        assertNull(UserRewards.getInstance().getOneMonthPremium().get("redeemed"));
    }
}
