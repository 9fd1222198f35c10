package com.sytevia.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.dal.EdoContactDuplicateExcludedDAL;
import com.sytevia.ui30.DuplicateContactActivity;
import com.sytevia.ui30.DuplicateContactExcludedActivity;
import com.sytevia.ui30.DuplicateContactPremiumActivity;
import com.sytevia.ui30.DuplicateContactPremiumListActivity;
import com.sytevia.ui30.PremiumWebActivity;

/**
 * Duplicate contacts from the app's start: the scan that runs with the load finds them, a card
 * merges one group, an archived group stays out of later scans, and merging all at once is for
 * premium users only. Each test uses its own names and looks at their cards only, since the app's
 * own tables outlive a test method.
 */
@RunWith(RobolectricTestRunner.class)
public class DuplicateContactsTest {

    @Test
    public void duplicatePairsAreFoundAndAChosenPairIsMerged() throws Exception {
        AddressBook.add("Ann", "Lee", null, "111");
        AddressBook.add("Ann", "Lee", null, "222");
        AddressBook.add("Bob", "Stone", "Acme", "333");
        AddressBook.add("Bob", "Stone", "Acme", "444");
        AddressBook.add("Carl", "Lone", null, "555");
        AppRun.login("merge@example.com", "secret");

        assertTrue(AddressBook.openCards(7).toString(), AppRun.waitUntil(() -> AddressBook.openCards(7)
                .containsAll(Arrays.asList("Merge Contacts for Ann Lee", "Merge Contacts for Bob Stone")), 10000));
        assertFalse(AddressBook.openCards(7).contains("Merge Contacts for Carl Lone"));
        DuplicateContactActivity card = AddressBook.openCard(DuplicateContactActivity.class, "Merge Contacts for Ann Lee");
        assertEquals(Arrays.asList("Merge Contacts for Ann Lee", "2 DUPLICATES", "Ann Lee", "Ann Lee"),
                AppRun.texts(card).subList(0, 4));
        card.findViewById(R.id.activity_duplicate_contact_merge_btn).performClick();

        assertTrue(AppRun.waitUntil(card::isFinishing, 5000));
        assertEquals(Arrays.asList("111 222"), AddressBook.phonesOf("Ann Lee"));
        assertEquals(Arrays.asList("333", "444"), AddressBook.phonesOf("Bob Stone"));
        assertFalse(AddressBook.openCards(7).contains("Merge Contacts for Ann Lee"));
        assertTrue(AddressBook.openCards(7).contains("Merge Contacts for Bob Stone"));
        assertTrue(AddressBook.restoreRows().contains("Ann Lee"));
    }

    @Test
    public void contactsWhoseCompanyAndNameOnlyReadAlikeJoinedAreNoPair() throws Exception {
        AddressBook.add("Eve", "Moss", "Zeta", "701");
        AddressBook.add("ZetaEve", "Moss", null, "702");
        AddressBook.add("Gus", "Pike", null, "711");
        AddressBook.add("Gus", "Pike", null, "712");
        AppRun.login("apart@example.com", "secret");

        assertTrue(AppRun.waitUntil(() -> AddressBook.openCards(7).contains("Merge Contacts for Gus Pike"), 10000));
        assertFalse(AddressBook.openCards(7).toString(), AddressBook.openCards(7).toString().contains("Moss"));
    }

    @Test
    public void anArchivedPairStaysOutOfTheNextScanUntilItsExclusionIsDeleted() throws Exception {
        AddressBook.add("Dana", "Ray", null, "601");
        AddressBook.add("Dana", "Ray", null, "602");
        AppRun.login("exclude@example.com", "secret");
        DuplicateContactActivity card = AddressBook.openCard(DuplicateContactActivity.class, "Merge Contacts for Dana Ray");
        card.findViewById(R.id.common_task_detail_archieve_btn).performClick();
        AddressBook.pressOk();
        assertTrue(card.isFinishing());

        // The next scan finds a new pair but not the archived one.
        AddressBook.add("Finn", "Hale", null, "611");
        AddressBook.add("Finn", "Hale", null, "612");
        AppRun.dataService().discoverLocal(1);
        assertTrue(AppRun.waitUntil(() -> AddressBook.openCards(7).contains("Merge Contacts for Finn Hale"), 10000));
        assertFalse(AddressBook.openCards(7).contains("Merge Contacts for Dana Ray"));

        Activity excluded = AppRun.launch(DuplicateContactExcludedActivity.class);
        assertTrue(AppRun.texts(excluded).contains("Dana Ray"));
        excluded.findViewById(R.id.item_duplicate_contact_header_select_btn).performClick();
        excluded.findViewById(R.id.item_footer_button).performClick();
        AppRun.settle(1500); // a person takes longer than the app's one-second pause between scans
        excluded.onBackPressed();
        assertTrue(AppRun.waitUntil(() -> AddressBook.openCards(7).contains("Merge Contacts for Dana Ray"), 10000));
    }

    @Test
    public void mergingAllAtOnceIsForPremiumUsersOnly() throws Exception {
        AddressBook.add("Hana", "Cole", null, "801");
        AddressBook.add("Hana", "Cole", null, "802");
        AddressBook.add("Ivan", "Roth", null, "811");
        AddressBook.add("Ivan", "Roth", null, "812");
        AppRun.login("free@example.com", "secret");
        DuplicateContactActivity card = AddressBook.openCard(DuplicateContactActivity.class, "Merge Contacts for Hana Cole");
        card.findViewById(R.id.activity_duplicate_contact_merge_all_btn).performClick();
        Activity prompt = AppRun.next(3000);
        assertEquals(PremiumWebActivity.class, prompt.getClass());
        assertEquals(2, prompt.getIntent().getIntExtra("featureId", 0));
        assertEquals(Arrays.asList(), AddressBook.openCards(2077));
        assertEquals(Arrays.asList("801", "802"), AddressBook.phonesOf("Hana Cole"));

        // A premium user gets one card for all groups: a group opens its list, the chosen ones merge.
        String token = AppRun.backend().createAccount("premium@example.com", "secret");
        AppRun.backend().grantPremium("premium@example.com");
        AppRun.dataService().newUserLogedin("premium@example.com", token, false, null);
        AppRun.refresh();
        assertEquals(Arrays.asList("Merge 2 Contacts"), AddressBook.openCards(2077));
        DuplicateContactPremiumActivity all = AddressBook.openCard(DuplicateContactPremiumActivity.class, "Merge 2 Contacts");
        assertTrue(AppRun.texts(all).containsAll(Arrays.asList("Hana Cole(2)", "Ivan Roth(2)")));
        AddressBook.clickRow(all, "Ivan Roth(2)");
        Activity group = AppRun.next(3000);
        assertEquals(DuplicateContactPremiumListActivity.class, group.getClass());
        assertEquals(Arrays.asList("Duplicate Contacts", "Ivan Roth", "Ivan Roth"), AppRun.texts(group));

        ((CheckBox) AddressBook.rowOf(all, "Ivan Roth(2)").findViewById(R.id.item_duplicate_contact_duplicates_checked)).performClick();
        AddressBook.clickText(all, "Merge Contacts");
        AddressBook.pressOk();
        assertTrue(AppRun.waitUntil(all::isFinishing, 10000));
        assertEquals(Arrays.asList("801 802"), AddressBook.phonesOf("Hana Cole"));
        assertEquals(Arrays.asList("811", "812"), AddressBook.phonesOf("Ivan Roth"));
        assertTrue(new EdoContactDuplicateExcludedDAL().query().containsKey("Ivan Roth--LOCAL-LOCAL"));
    }
}
