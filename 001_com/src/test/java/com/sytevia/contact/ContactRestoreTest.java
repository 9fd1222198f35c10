package com.sytevia.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.ui30.DuplicateContactActivity;
import com.sytevia.ui30.DuplicateContactRestoreActivity;

/**
 * A merged pair is restored from the backup the merge left on the device, and once none is left,
 * from the server's history of merges and its contact store (a class of its own: the backup of the
 * address book must start afresh).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactRestoreTest {

    @Test
    public void aMergedPairIsRestoredFromItsBackup() throws Exception {
        AddressBook.add("Gus", "Park", null, "701");
        AddressBook.add("Gus", "Park", null, "702");
        AppRun.login("restore@example.com", "secret");
        DuplicateContactActivity card = AddressBook.openCard(DuplicateContactActivity.class, "Merge Contacts for Gus Park");
        card.findViewById(R.id.activity_duplicate_contact_merge_btn).performClick();
        AppRun.waitUntil(card::isFinishing, 5000);
        assertEquals(Arrays.asList("701 702"), AddressBook.phonesOf("Gus Park"));

        Activity restore = AppRun.launch(DuplicateContactRestoreActivity.class);
        restore.findViewById(R.id.item_duplicate_contact_header_select_btn).performClick();
        AddressBook.clickText(restore, "Restore");
        assertTrue(AppRun.waitUntil(() -> AddressBook.phonesOf("Gus Park").size() == 3, 5000));
        assertEquals(Arrays.asList("701", "701 702", "702"), AddressBook.phonesOf("Gus Park"));
        assertEquals(Arrays.asList(), AddressBook.restoreRows());

        // With no backup left on the device, the merge comes from the server's history and contact store.
        Activity fromServer = AppRun.launch(DuplicateContactRestoreActivity.class);
        AddressBook.pressOk();
        assertTrue(AppRun.waitUntil(() -> AppRun.texts(fromServer).contains("Gus Park(2)"), 5000));
        AddressBook.clickRow(fromServer, "Gus Park(2)");
        AddressBook.clickText(fromServer, "Restore");
        assertTrue(AppRun.waitUntil(() -> AddressBook.phonesOf("Gus Park").size() == 5, 5000));
        assertEquals(Arrays.asList("701", "701", "701 702", "702", "702"), AddressBook.phonesOf("Gus Park"));
    }
}
