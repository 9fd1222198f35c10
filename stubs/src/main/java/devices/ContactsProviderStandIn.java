// Stand-in for Android's contacts provider (authority "com.android.contacts", ContactsContract), which Robolectric lacks.
package devices;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * It keeps raw contacts, their data rows and one contact per raw contact in SQLite, and serves the
 * ContactsContract URIs the app uses: RawContacts, RawContactsEntity, Data, Contacts, and the phone
 * and e-mail lists with their name filters; inserts, deletes and applyBatch. Like the device's
 * provider it bumps a raw contact's VERSION on every change to it or its data, fills the display name
 * of a name row from its parts (or the parts from the display name), and on deleting a raw contact
 * drops its data and marks it DELETED (a sync adapter's delete removes it).
 */
public class ContactsProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.android.contacts";

    private static final String NAME = "vnd.android.cursor.item/name";
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String EMAIL = "vnd.android.cursor.item/email_v2";

    private static final int RAW_CONTACTS = 1, RAW_CONTACT_ID = 2, ENTITIES = 3, DATA = 4, DATA_ID = 5,
            CONTACTS = 6, CONTACT_ID = 7, PHONES = 8, PHONES_FILTER = 9, EMAILS = 10, EMAILS_FILTER = 11;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACT_ID);
        MATCHER.addURI(AUTHORITY, "raw_contact_entities", ENTITIES);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT_ID);
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(AUTHORITY, "data/emails/filter/*", EMAILS_FILTER);
    }

    private static final String DATA_COLUMNS = "data1, data2, data3, data4, data5, data6, data7, data8, data9, data10,"
            + " data11, data12, data13, data14, data15";

    /** The display name of contact c: the name row of its first live raw contact. */
    private static final String CONTACT_NAME = "(SELECT nd.data1 FROM data nd JOIN raw_contacts nr ON nd.raw_contact_id = nr._id"
            + " WHERE nr.contact_id = %s AND nr.deleted = 0 AND nd.mimetype = '" + NAME + "' ORDER BY nr._id, nd._id LIMIT 1)";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, starred INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
                        + " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0,"
                        + " data_version INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT,"
                        + " data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT,"
                        + " data14 TEXT, data15 BLOB)");
                db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, " + String.format(CONTACT_NAME, "c._id")
                        + " AS display_name, c.starred AS starred, EXISTS (SELECT 1 FROM data d JOIN raw_contacts r"
                        + " ON d.raw_contact_id = r._id WHERE r.contact_id = c._id AND r.deleted = 0 AND d.mimetype = '" + PHONE
                        + "') AS has_phone_number FROM contacts c");
                db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r.*, (SELECT d.data1 FROM data d WHERE d.raw_contact_id = r._id"
                        + " AND d.mimetype = '" + NAME + "' ORDER BY d._id LIMIT 1) AS display_name FROM raw_contacts r");
                db.execSQL("CREATE VIEW view_entities AS SELECT r._id AS _id, r.contact_id AS contact_id, r.account_name AS account_name,"
                        + " r.account_type AS account_type, r.sourceid AS sourceid, r.version AS version, r.dirty AS dirty,"
                        + " r.deleted AS deleted, r.starred AS starred, d._id AS data_id, d.mimetype AS mimetype,"
                        + " d.is_primary AS is_primary, d.is_super_primary AS is_super_primary, d.data_version AS data_version, "
                        + prefixed("d.", DATA_COLUMNS) + " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id");
                db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, r.contact_id AS contact_id,"
                        + " d.mimetype AS mimetype, d.is_primary AS is_primary, d.is_super_primary AS is_super_primary,"
                        + " d.data_version AS data_version, " + prefixed("d.", DATA_COLUMNS) + ", r.account_name AS account_name,"
                        + " r.account_type AS account_type, r.sourceid AS sourceid, " + String.format(CONTACT_NAME, "r.contact_id")
                        + " AS display_name FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.deleted = 0");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String prefixed(String prefix, String columns) {
        StringBuilder sb = new StringBuilder();
        for (String c : columns.split(",")) {
            c = c.trim();
            sb.append(sb.length() > 0 ? ", " : "").append(prefix).append(c).append(" AS ").append(c);
        }
        return sb.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String view;
        String where = null;
        String[] whereArgs = null;
        String order = sortOrder;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                view = "view_raw_contacts";
                break;
            case RAW_CONTACT_ID:
                view = "view_raw_contacts";
                where = "_id = ?";
                whereArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                break;
            case ENTITIES:
                // Rows of one raw contact come together, as on the device.
                view = "view_entities";
                order = TextUtils.isEmpty(sortOrder) ? "_id, data_id" : sortOrder;
                break;
            case DATA:
                view = "view_data";
                break;
            case DATA_ID:
                view = "view_data";
                where = "_id = ?";
                whereArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                break;
            case CONTACTS:
                view = "view_contacts";
                break;
            case CONTACT_ID:
                view = "view_contacts";
                where = "_id = ?";
                whereArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                break;
            case PHONES:
            case EMAILS:
                view = "view_data";
                where = "mimetype = ?";
                whereArgs = new String[] {MATCHER.match(uri) == PHONES ? PHONE : EMAIL};
                break;
            case PHONES_FILTER:
            case EMAILS_FILTER: {
                // A name word or the number/address starting with the filter.
                String filter = uri.getLastPathSegment().replace("%", "").replace("_", "");
                view = "view_data";
                where = "mimetype = ? AND (display_name LIKE ? OR display_name LIKE ? OR data1 LIKE ?)";
                whereArgs = new String[] {MATCHER.match(uri) == PHONES_FILTER ? PHONE : EMAIL, filter + "%",
                        "% " + filter + "%", filter + "%"};
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (where != null) {
            selection = TextUtils.isEmpty(selection) ? where : "(" + where + ") AND (" + selection + ")";
            selectionArgs = concat(whereArgs, selectionArgs);
        }
        Cursor c = db.query(view, projection, selection, selectionArgs, null, null, order);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    private static String[] concat(String[] a, String[] b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                // Each new raw contact becomes a contact of its own.
                ContentValues contact = new ContentValues();
                contact.put("starred", 0);
                long contactId = db.insertOrThrow("contacts", null, contact);
                v.put("contact_id", contactId);
                v.put("dirty", 1);
                id = db.insertOrThrow("raw_contacts", null, v);
                break;
            }
            case DATA: {
                Long rawId = v.getAsLong("raw_contact_id");
                if (rawId == null || v.getAsString("mimetype") == null) {
                    throw new IllegalArgumentException("raw_contact_id and mimetype are required");
                }
                if (NAME.equals(v.getAsString("mimetype"))) {
                    completeName(v);
                }
                id = db.insertOrThrow("data", null, v);
                touch(db, rawId);
                break;
            }
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    /** A name row gets its display name (data1) from the parts, or the parts from the display name. */
    private static void completeName(ContentValues v) {
        String display = v.getAsString("data1");
        if (TextUtils.isEmpty(display)) {
            StringBuilder sb = new StringBuilder();
            for (String part : new String[] {"data4", "data2", "data5", "data3", "data6"}) {
                String s = v.getAsString(part);
                if (!TextUtils.isEmpty(s)) {
                    sb.append(sb.length() > 0 ? " " : "").append(s.trim());
                }
            }
            if (sb.length() > 0) {
                v.put("data1", sb.toString());
            }
        } else if (TextUtils.isEmpty(v.getAsString("data2")) && TextUtils.isEmpty(v.getAsString("data3"))) {
            String[] words = display.trim().split("\\s+");
            v.put("data2", words[0]);
            if (words.length > 1) {
                v.put("data3", words[words.length - 1]);
            }
            if (words.length > 2) {
                v.put("data5", TextUtils.join(" ", java.util.Arrays.copyOfRange(words, 1, words.length - 1)));
            }
        }
    }

    /** A change to a raw contact or its data: its VERSION goes up and it is dirty for sync. */
    private static void touch(SQLiteDatabase db, long rawId) {
        db.execSQL("UPDATE raw_contacts SET version = version + 1, dirty = 1 WHERE _id = ?", new Object[] {rawId});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;
        switch (MATCHER.match(uri)) {
            case DATA_ID:
            case DATA: {
                String where = MATCHER.match(uri) == DATA_ID ? "_id = ?" : selection;
                String[] args = MATCHER.match(uri) == DATA_ID ? new String[] {String.valueOf(ContentUris.parseId(uri))}
                        : selectionArgs;
                for (long[] row : ids(db, "SELECT _id, raw_contact_id FROM data" + (where == null ? "" : " WHERE " + where), args)) {
                    count += db.delete("data", "_id = ?", new String[] {String.valueOf(row[0])});
                    touch(db, row[1]);
                }
                break;
            }
            case RAW_CONTACT_ID:
            case RAW_CONTACTS: {
                String where = MATCHER.match(uri) == RAW_CONTACT_ID ? "_id = ?" : selection;
                String[] args = MATCHER.match(uri) == RAW_CONTACT_ID ? new String[] {String.valueOf(ContentUris.parseId(uri))}
                        : selectionArgs;
                boolean syncAdapter = "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
                for (long[] row : ids(db, "SELECT _id, contact_id FROM raw_contacts" + (where == null ? "" : " WHERE " + where), args)) {
                    String[] rawId = {String.valueOf(row[0])};
                    db.delete("data", "raw_contact_id = ?", rawId);
                    if (syncAdapter) {
                        db.delete("raw_contacts", "_id = ?", rawId);
                    } else {
                        db.execSQL("UPDATE raw_contacts SET deleted = 1, version = version + 1, dirty = 1 WHERE _id = ?", rawId);
                    }
                    // A contact left without live raw contacts is gone.
                    db.delete("contacts", "_id = ? AND NOT EXISTS (SELECT 1 FROM raw_contacts WHERE contact_id = ? AND deleted = 0)",
                            new String[] {String.valueOf(row[1]), String.valueOf(row[1])});
                    count++;
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Cannot delete " + uri);
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    private static ArrayList<long[]> ids(SQLiteDatabase db, String sql, String[] args) {
        ArrayList<long[]> rows = new ArrayList<long[]>();
        Cursor c = db.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                rows.add(new long[] {c.getLong(0), c.getLong(1)});
            }
        } finally {
            c.close();
        }
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app updates no contacts rows: " + uri);
    }

    /** All operations of a batch succeed or none does. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Tells observers of the contacts, raw contacts and data lists of a change. */
    private void notifyChange() {
        Context ctx = getContext();
        for (String table : new String[] {"contacts", "raw_contacts", "data"}) {
            ctx.getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/" + table), null);
        }
    }
}
