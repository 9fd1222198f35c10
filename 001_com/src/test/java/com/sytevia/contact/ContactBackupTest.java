package com.sytevia.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sytevia.AppRun;

/** The address book is backed up to the server's contact store with the load, and a changed contact again on the next scan. */
@RunWith(RobolectricTestRunner.class)
public class ContactBackupTest {

    @Test
    public void theAddressBookIsBackedUpAndAChangedContactIsSentAgain() throws Exception {
        AddressBook.add("Mia", "Fox", "Initech", "301");
        AddressBook.add("Mia", "Fox", "Initech", "302");
        AddressBook.add("Ned", "Bay", null);
        AppRun.login("backup@example.com", "secret");
        assertEquals(Arrays.asList("Mia Fox Initech [[\"MOBILE\",\"301\"]]", "Mia Fox Initech [[\"MOBILE\",\"302\"]]",
                "Ned Bay null []"), backedUp());

        long rawId;
        try (Cursor c = AddressBook.resolver().query(Data.CONTENT_URI, new String[] {Data.RAW_CONTACT_ID},
                Phone.NUMBER + "=?", new String[] {"302"}, null)) {
            c.moveToFirst();
            rawId = c.getLong(0);
        }
        ContentValues home = new ContentValues();
        home.put(Data.RAW_CONTACT_ID, rawId);
        home.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        home.put(Phone.NUMBER, "303");
        home.put(Phone.TYPE, Phone.TYPE_HOME);
        AddressBook.resolver().insert(Data.CONTENT_URI, home);
        AppRun.dataService().discoverLocal(1);
        assertTrue(AppRun.waitUntil(() -> backedUp().contains("Mia Fox Initech [[\"MOBILE\",\"302\"],[\"HOME\",\"303\"]]"), 10000));
    }

    /** The records in the server's contact store of this user and device: name, company and phones. */
    private static List<String> backedUp() {
        List<String> out = new ArrayList<>();
        for (JsonNode r : AppRun.backend().getContacts("backup@example.com")) {
            assertEquals(com.sytevia.utils.EdoUtilities.getDeviceId(), r.path("deviceId").asText());
            out.add(r.path("firstName").asText() + " " + r.path("lastName").asText() + " "
                    + r.path("organization").asText(null) + " " + r.path("phone"));
        }
        out.sort(null);
        return out;
    }
}
