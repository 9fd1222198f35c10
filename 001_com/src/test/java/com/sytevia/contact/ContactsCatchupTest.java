package com.sytevia.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.ui30.ContactsCatchupWebActivity;

/**
 * The Contacts Catch-Up page is told the user is not premium, and its buy button (driven through
 * the page's bridge, as the page's script calls it) needs a connected mail account and then goes
 * to the store, which finds nothing paid: the account is not marked as caught up.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsCatchupTest {

    @Test
    public void theCatchUpNeedsAMailAccountAndIsNotGrantedWithoutPayment() {
        AppRun.login("catchup@example.com", "secret");
        ContactsCatchupWebActivity page = AppRun.launch(ContactsCatchupWebActivity.class);
        AppRun.settle(500);
        WebView web = page.findViewById(R.id.activity_web_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // Android's WebView reports the page finished once it has read it; Robolectric's reads none.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertTrue(url, url.contains("/contactCatchAll.html?") && url.contains("isPremium=false"));

        page.performSelector("JSPurchase:", "flashback_01");
        assertEquals("Please select an email account to purchase Catch All Contacts on.", ShadowToast.getTextOfLatestToast());

        HashMap<String, Object> imap = new HashMap<>();
        imap.put("account", "kim@mail.example");
        imap.put("host", "imap.mail.example");
        imap.put("password", "secret");
        AppRun.dataService().addAccount(26, imap);
        AppRun.settle(500);
        assertEquals("javascript:EDO.catchall.updateData('kim@mail.example','[]')", shadowOf(web).getLastLoadedUrl());
        ShadowToast.reset();
        page.performSelector("JSPurchase:", "flashback_01");
        assertTrue(AppRun.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertNotEquals("Please select an email account to purchase Catch All Contacts on.", ShadowToast.getTextOfLatestToast());
        @SuppressWarnings("unchecked")
        Map<String, Object> account = (Map<String, Object>) AppRun.dataService().getConnection(26).get("kim@mail.example");
        assertFalse(account.containsKey("flashBack"));
    }
}
