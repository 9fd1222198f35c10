package com.sytevia.contact;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.sytevia.AppRun;
import com.sytevia.dal.EdoContactDuplicateRestoreDAL;
import com.sytevia.task.Task;

/** The device's address book as the contacts tests make and read it, and the app's dialogs they answer. */
final class AddressBook {
    private AddressBook() {
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Adds a local contact "first last" (with the company, if not null) holding the mobile numbers. */
    static void add(String first, String last, String company, String... phones) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, null).withValue(RawContacts.ACCOUNT_TYPE, null).build());
        ops.add(row(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, first)
                .withValue(StructuredName.FAMILY_NAME, last).build());
        if (company != null) {
            ops.add(row(Organization.CONTENT_ITEM_TYPE).withValue(Organization.COMPANY, company).build());
        }
        for (String phone : phones) {
            ops.add(row(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        resolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private static ContentProviderOperation.Builder row(String mimetype) {
        return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mimetype);
    }

    /** The phone numbers of each live contact of that display name, e.g. ["111 222", "333"]. */
    static List<String> phonesOf(String displayName) {
        List<String> out = new ArrayList<>();
        try (Cursor names = resolver().query(Data.CONTENT_URI, new String[] {Data.RAW_CONTACT_ID},
                Data.MIMETYPE + "=? AND " + StructuredName.DISPLAY_NAME + "=?",
                new String[] {StructuredName.CONTENT_ITEM_TYPE, displayName}, null)) {
            while (names.moveToNext()) {
                StringBuilder phones = new StringBuilder();
                try (Cursor c = resolver().query(Data.CONTENT_URI, new String[] {Phone.NUMBER},
                        Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                        new String[] {names.getString(0), Phone.CONTENT_ITEM_TYPE}, Phone.NUMBER)) {
                    while (c.moveToNext()) {
                        phones.append(phones.length() > 0 ? " " : "").append(c.getString(0));
                    }
                }
                out.add(phones.toString());
            }
        }
        out.sort(null);
        return out;
    }

    /** The sorted titles of the open cards of that task type. */
    static List<String> openCards(int taskType) {
        List<String> titles = new ArrayList<>();
        for (Task t : AppRun.dataService().getTasksByType(taskType)) {
            if (t.isActive()) {
                titles.add(t.title);
            }
        }
        titles.sort(null);
        return titles;
    }

    /** Opens the open card of that title as the task feed does, once the app's scan has made it. */
    static <T extends Activity> T openCard(Class<T> screen, String title) {
        AppRun.waitUntil(() -> openCards(7).contains(title) || openCards(2077).contains(title)
                || openCards(5455).contains(title), 10000);
        for (int type : new int[] {7, 2077, 5455}) {
            for (Task t : AppRun.dataService().getTasksByType(type)) {
                if (t.isActive() && title.equals(t.title)) {
                    Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
                    intent.putExtra("TASK_ID", t.taskId);
                    T activity = AppRun.launch(screen, intent);
                    AppRun.settle(300);
                    return activity;
                }
            }
        }
        throw new AssertionError("no card " + title);
    }

    /** The contact names of the merge backups the app keeps. */
    static List<String> restoreRows() {
        List<String> names = new ArrayList<>();
        for (ContentValues row : new EdoContactDuplicateRestoreDAL().query()) {
            names.add(row.getAsString("contact_name"));
        }
        return names;
    }

    /** The list row showing that text. */
    static View rowOf(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        while (v != null && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v == null) {
            throw new AssertionError("no row " + text);
        }
        return v;
    }

    static void clickRow(Activity activity, String text) {
        rowOf(activity, text).performClick();
        AppRun.settle(300);
    }

    /** Clicks the button or label showing that text. */
    static void clickText(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("nothing shows " + text);
        }
        v.performClick();
        AppRun.settle(300);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses OK on the dialog the app showed last. */
    static void pressOk() {
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
