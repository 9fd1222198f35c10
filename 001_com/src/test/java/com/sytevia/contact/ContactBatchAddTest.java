package com.sytevia.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.ui30.ContactAddedActivity;
import com.sytevia.ui30.ContactBatchAddActivity;
import com.sytevia.ui30.ContactEditActivity;

/**
 * Contacts the server found in the user's mail come as one card: one of them is edited before it
 * is saved, the others are added in a batch, and all three are then listed as added.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactBatchAddTest {

    @Test
    public void foundContactsAreAddedOneEditedAndListedAsAdded() throws Exception {
        AppRun.login("batch@example.com", "secret");
        AppRun.backend().addTask("batch@example.com", "{\"taskId\":\"mail-contacts-1\",\"taskType\":5455,\"state\":1,"
                + "\"group\":2,\"inputStream\":4,\"reminder\":-1,\"insertDate\":-60,\"lastUpdateTime\":-60,\"expiryDate\":86400,"
                + "\"title\":\"3 contacts found in your mail\",\"payload\":{\"contactsCount\":3,\"contacts\":["
                + "{\"firstName\":\"Jane\",\"lastName\":\"Doe\",\"phones\":{\"WORK\":\"901\"}},"
                + "{\"firstName\":\"Kim\",\"lastName\":\"Wu\",\"phones\":{\"MOBILE\":\"902\"}},"
                + "{\"firstName\":\"Leo\",\"lastName\":\"Diaz\",\"emails\":{\"WORK\":\"leo@diaz.example\"}}]}}");
        AppRun.refresh();
        ContactBatchAddActivity card = AddressBook.openCard(ContactBatchAddActivity.class, "3 contacts found in your mail");
        assertTrue(AppRun.texts(card).containsAll(Arrays.asList("3 Contacts", "Jane Doe", "Kim Wu", "Leo Diaz")));

        AddressBook.clickRow(card, "Kim Wu");
        Activity edit = AppRun.next(3000);
        assertEquals(ContactEditActivity.class, edit.getClass());
        EditText lastName = edit.findViewById(R.id.activity_contact_edit_last_name_edit);
        lastName.requestFocus();
        lastName.setText("Wu-Lin");
        edit.findViewById(R.id.common_title_right_txt).performClick();
        assertTrue(AppRun.waitUntil(edit::isFinishing, 5000));
        shadowOf(card).receiveResult(shadowOf(card).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        AppRun.settle(300);
        assertTrue(AppRun.texts(card).containsAll(Arrays.asList("2 Contacts", "Kim Wu-Lin(added)")));

        card.findViewById(R.id.activity_contact_batch_add_btn).performClick();
        assertTrue(AppRun.waitUntil(card::isFinishing, 5000));
        assertEquals(Arrays.asList("901"), AddressBook.phonesOf("Jane Doe"));
        assertEquals(Arrays.asList("902"), AddressBook.phonesOf("Kim Wu-Lin"));
        assertEquals(Arrays.asList(""), AddressBook.phonesOf("Leo Diaz"));
        assertEquals(Arrays.asList(), AddressBook.phonesOf("Kim Wu"));

        Activity added = AppRun.launch(ContactAddedActivity.class);
        assertTrue(AppRun.waitUntil(() -> AppRun.texts(added).containsAll(
                Arrays.asList("Jane Doe", "Kim Wu-Lin", "Leo Diaz")), 5000));
    }
}
