package com.sytevia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.dropbox.client2.android.AuthActivity;
import com.facebook.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.customcontrols.EdoImageButton;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.AccountInfoActivity;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The connected-accounts jobs, each from the task feed of a newly logged-in user: the list of
 * services, a mail account checked by the server, sign-ins through the stand-ins, and
 * disconnecting. The connections a Do-it asks for are in DoItsTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectedAccountsTest {
    private static final String PASSWORD = "Passw0rd1";
    private static final List<String> SERVICES = Arrays.asList("Facebook", "Instagram", "Twitter", "LinkedIn",
            "Google", "Yahoo", "Exchange", "IMAP", "Dropbox", "Evernote", "Box", "Salesforce");

    @Test
    public void servicesAreListedWithTheirStateAndOpenTheirInfo() {
        Activity feed = AppRun.startLoggedIn("lia@mail.example", PASSWORD);
        HashMap<String, Object> dropbox = new HashMap<>();
        dropbox.put("accessToken", "db-token");
        AppRun.dataService().addAccount(15, dropbox);

        feed.findViewById(R.id.activity_smart_task_connections_btn).performClick();
        Activity screen = AppRun.next(5000);
        AppRun.screenshot(screen, "accounts-linked");
        GridView grid = screen.findViewById(R.id.activity_linked_accounts_grid);
        assertEquals(SERVICES.size(), grid.getChildCount());
        for (int i = 0; i < SERVICES.size(); i++) {
            EdoImageButton icon = (EdoImageButton) grid.getChildAt(i);
            assertEquals(SERVICES.get(i).toLowerCase() + "_connection", icon.getTag());
            // not connected services are drawn in grey
            assertEquals(SERVICES.get(i), !"Dropbox".equals(SERVICES.get(i)), icon.getImageView().getColorFilter() != null);
        }

        AccountInfoActivity info = open(grid, "Evernote");
        List<String> texts = AppRun.texts(info);
        assertEquals("Evernote", texts.get(0));
        assertTrue(texts.contains("Autosave contacts to EvernoteHello"));
        assertTrue(texts.contains("Connect"));
    }

    @Test
    public void mailAccountIsAddedOnlyWhenTheServerAcceptsIt() {
        String user = "mia@mail.example";
        AccountInfoActivity info = service(AppRun.startLoggedIn(user, PASSWORD), "IMAP");
        info.findViewById(R.id.activity_account_info_connect_btn).performClick();
        AppRun.settle(300);
        EdoAuthDialog form = (EdoAuthDialog) ShadowDialog.getLatestDialog();
        AppRun.screenshot(form.getWindow().getDecorView(), "accounts-imap-form");
        EditText email = form.findViewById(R.id.edit_email);
        EditText password = form.findViewById(R.id.edit_password);
        EditText server = form.findViewById(R.id.edit_server);
        View add = form.findViewById(R.id.add_account);
        String required = info.getString(R.string.require);

        add.performClick();
        assertEquals(required, String.valueOf(email.getError()));
        email.setText(user);
        add.performClick();
        assertEquals(required, String.valueOf(password.getError()));
        assertNull(ShadowToast.getTextOfLatestToast());

        password.setText("Secret1");
        server.setText("mail server");
        add.performClick();
        assertTrue(AppRun.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals("mail server is not a valid mail server.", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        assertEquals(0, AppRun.dataService().getConnection(26).size());

        server.setText("imap.mail.example");
        add.performClick();
        assertTrue(AppRun.waitUntil(() -> !form.isShowing()
                && AppRun.backend().getUser(user).path("imapAccounts").has(user), 10000));
        AppRun.settle(300);
        AppRun.screenshot(info, "accounts-imap-added");
        assertTrue(AppRun.texts(info).contains(user));
        JsonNode stored = AppRun.backend().getUser(user).path("imapAccounts").path(user);
        assertEquals("imap.mail.example", stored.path("host").asText());
        assertEquals("Secret1", stored.path("password").asText());
    }

    @Test
    public void facebookConnectionIsStoredOnTheUserAndSentToTheServer() throws Exception {
        String user = "fay@mail.example";
        Session.setStandInUser(new JSONObject().put("id", "2001").put("first_name", "Fay").put("last_name", "Lee")
                .put("email", user), "fb-token-2001", new Date(System.currentTimeMillis() + 86400000L));
        AccountInfoActivity info = service(AppRun.startLoggedIn(user, PASSWORD), "Facebook");
        info.findViewById(R.id.activity_account_info_connect_btn).performClick();
        assertTrue(AppRun.next(5000) instanceof FbAuthActivity);

        assertTrue(AppRun.waitUntil(() -> AppRun.backend().getUser(user).path("facebookAccount").has("account"), 10000));
        HashMap<String, Object> local = UserManager.getInstance().user().facebookAccount;
        assertEquals("2001", local.get("account"));
        assertEquals("fb-token-2001", local.get("accessToken"));
        JsonNode sent = AppRun.backend().getUser(user).path("facebookAccount");
        assertEquals("2001", sent.path("account").asText());
        assertEquals("fb-token-2001", sent.path("accessToken").asText());
        AppRun.screenshot(info, "accounts-facebook");
        assertTrue(AppRun.texts(info).contains("Disconnect"));
    }

    @Test
    public void otherServicesConnectThroughTheirSignInsOrReportTheError() {
        String user = "gus@mail.example";
        Activity feed = AppRun.startLoggedIn(user, PASSWORD);
        SocialAuthAdapter.setAccount(SocialAuthAdapter.Provider.GOOGLE, bundle("token", "g-token", "id",
                "gus@gmail.example", "display_name", "Gus", "refresh_token", "g-refresh", "expires_in", "3600"));
        connect(feed, "Google");
        assertTrue(AppRun.waitUntil(() -> AppRun.backend().getUser(user).path("googleAccount").has("gus@gmail.example"), 10000));
        assertEquals("g-refresh", AppRun.backend().getUser(user).path("googleAccount").path("gus@gmail.example")
                .path("refreshToken").asText());

        SocialAuthAdapter.setAccount(SocialAuthAdapter.Provider.EVERNOTE, bundle("token", "e-token", "id", "gus-ev"));
        connect(feed, "Evernote");
        assertTrue(AppRun.waitUntil(() -> "e-token".equals(AppRun.backend().getUser(user)
                .path("evernoteAccount").path("accessToken").asText()), 10000));

        // Dropbox signs in through the Dropbox app when the device has it
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo dropboxApp = new ResolveInfo();
        dropboxApp.activityInfo = new ActivityInfo();
        dropboxApp.activityInfo.packageName = "com.dropbox.android";
        dropboxApp.activityInfo.name = "com.dropbox.android.AuthActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.dropbox.android.AUTHENTICATE_V1").setPackage("com.dropbox.android"), dropboxApp);
        connect(feed, "Dropbox");
        ActivityController<DbAuthActivity> dbAuth = Robolectric
                .buildActivity(DbAuthActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals("com.dropbox.android", shadowOf(app).getNextStartedActivity().getPackage());
        AuthActivity.setAuthResult("db-key", "db-secret");
        dbAuth.pause().resume();
        assertTrue(AppRun.waitUntil(() -> "db-secret".equals(AppRun.backend().getUser(user)
                .path("dropboxAccount").path("secretToken").asText()), 10000));

        // without an account the sign-in reports its error and nothing is connected
        SocialAuthAdapter.setAccount(SocialAuthAdapter.Provider.TWITTER, null);
        AccountInfoActivity twitter = connect(feed, "Twitter");
        assertEquals("Sign-in with twitter is not available on this device", ShadowToast.getTextOfLatestToast());
        assertEquals(2, AppRun.dataService().getConnectionState(5));
        assertTrue(AppRun.texts(twitter).contains("Connect"));
    }

    @Test
    public void disconnectingRemovesTheConnection() {
        String user = "dan@mail.example";
        Activity feed = AppRun.startLoggedIn(user, PASSWORD);
        IEdoDataService ds = AppRun.dataService();
        HashMap<String, Object> imap = new HashMap<>();
        imap.put("account", user);
        imap.put("host", "imap.mail.example");
        imap.put("password", "Secret1");
        ds.addAccount(26, imap);
        HashMap<String, Object> facebook = new HashMap<>();
        facebook.put("fbId", "3001");
        facebook.put("fbAccessToken", "fb-token-3001");
        ds.addAccount(2, facebook);
        AppRun.refresh();

        // a mail account: its action sheet, then the confirmation
        AccountInfoActivity info = service(feed, "IMAP");
        ((ViewGroup) info.findViewById(R.id.activity_account_info_connected_account_list)).getChildAt(0).performClick();
        AppRun.settle(300);
        AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
        AppRun.screenshot(sheet.getWindow().getDecorView(), "accounts-mail-options");
        assertEquals(Arrays.asList("Disconnect", "Catch All Important Contacts"), AppRun.texts(sheet.getListView()));
        sheet.getListView().performItemClick(null, 0, 0);
        AppRun.settle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.waitUntil(() -> AppRun.backend().getUser(user).path("imapAccounts").size() == 0, 10000));
        assertFalse(AppRun.texts(info).contains(user));

        // a single-account service: the Disconnect button
        info = service(feed, "Facebook");
        info.findViewById(R.id.activity_account_info_delete_btn).performClick();
        AppRun.settle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.waitUntil(() -> AppRun.backend().getUser(user).path("facebookAccount").size() == 0, 10000));
        assertEquals(2, ds.getConnectionState(2));
        assertTrue(AppRun.texts(info).contains("Connect"));
    }

    /** Opens the linked accounts from the feed and taps the service. */
    private static AccountInfoActivity service(Activity feed, String name) {
        feed.findViewById(R.id.activity_smart_task_connections_btn).performClick();
        return open((GridView) AppRun.next(5000).findViewById(R.id.activity_linked_accounts_grid), name);
    }

    private static AccountInfoActivity open(GridView grid, String name) {
        int i = SERVICES.indexOf(name);
        grid.performItemClick(grid.getChildAt(i), i, 0);
        return (AccountInfoActivity) AppRun.next(5000);
    }

    /** Opens the service's info from the feed and taps Connect. */
    private static AccountInfoActivity connect(Activity feed, String name) {
        AccountInfoActivity info = service(feed, name);
        info.findViewById(R.id.activity_account_info_connect_btn).performClick();
        AppRun.settle(300);
        return info;
    }

    private static Bundle bundle(String... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            b.putString(keyValues[i], keyValues[i + 1]);
        }
        return b;
    }
}
