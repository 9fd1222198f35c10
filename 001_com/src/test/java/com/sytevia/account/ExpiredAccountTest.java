package com.sytevia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.AccountInfoActivity;
import com.sytevia.ui30.ExpiredAccountListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * A connection the server marks expired is offered for reconnection while the task feed is in
 * front, and reconnecting it from there clears it (a class of its own: the offer depends on which
 * screens are in the foreground).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpiredAccountTest {

    @Test
    public void expiredConnectionIsListedAndReconnectingClearsIt() {
        String user = "eve@mail.example";
        AppRun.startLoggedIn(user, "Passw0rd1");
        IEdoDataService ds = AppRun.dataService();
        HashMap<String, Object> imap = new HashMap<>();
        imap.put("account", user);
        imap.put("host", "imap.mail.example");
        imap.put("password", "Old1");
        ds.addAccount(26, imap);
        AppRun.refresh();

        AppRun.backend().expireConnection(user, "imapAccounts", user);
        AppRun.refresh();
        Activity host = AppRun.next(5000);
        assertTrue(host instanceof ExpiredAccountListActivity);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        AppRun.screenshot(offer.getWindow().getDecorView(), "accounts-expired-list");
        assertEquals(Arrays.asList(user, "Expired"), AppRun.texts(offer.getListView()));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AccountInfoActivity info = (AccountInfoActivity) AppRun.next(5000);
        AppRun.screenshot(info, "accounts-expired-info");
        List<String> texts = AppRun.texts(info);
        assertEquals("IMAP", texts.get(0));
        assertTrue(texts.containsAll(Arrays.asList(user, "Expired")));
        ((ViewGroup) info.findViewById(R.id.activity_account_info_connected_account_list)).getChildAt(0).performClick();
        AppRun.settle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(300);

        EdoAuthDialog form = (EdoAuthDialog) ShadowDialog.getLatestDialog();
        assertEquals(user, ((EditText) form.findViewById(R.id.edit_email)).getText().toString());
        assertEquals("imap.mail.example", ((EditText) form.findViewById(R.id.edit_server)).getText().toString());
        ((EditText) form.findViewById(R.id.edit_password)).setText("New2");
        form.findViewById(R.id.add_account).performClick();
        assertTrue(AppRun.waitUntil(() -> "New2".equals(AppRun.backend().getUser(user).path("imapAccounts")
                .path(user).path("password").asText()), 10000));
        assertTrue(ds.getInvalidAccount().isEmpty());
        AppRun.settle(300);
        assertFalse(AppRun.texts(info).contains("Expired"));
        assertEquals(1, ds.getConnectionState(26));
    }
}
