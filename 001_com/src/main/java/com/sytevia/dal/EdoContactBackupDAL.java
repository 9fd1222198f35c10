/*
 * Keeps a table that maps each raw contact id to a version number, read and written as
 * SparseIntArray key/value pairs. Every operation holds EdoDatabaseHelper.write_lock around the
 * shared writable database from EdoDatabaseHelper.getDatabase(). insert adds pairs in one
 * transaction, delete removes rows by key, and query loads the whole table back. Before loading,
 * query prunes rows for raw contacts that the contacts provider marks deleted, but only once the
 * table holds more than 5000 rows.
 */
package com.sytevia.dal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.SparseIntArray;

import com.androidquery.util.AQUtility;

public class EdoContactBackupDAL {
    public static final String CONTACT_TABLE = "contact_table";

    public static String CREATE_CONTACT_TABLE = "CREATE TABLE " + CONTACT_TABLE + " (" +
            "[raw_contact_id] INTEGER PRIMARY KEY," +
            "[version]" +
            ");";


    public final static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CONTACT_TABLE);
    }

    public static final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from any version below 10 drops and recreates the table, discarding its rows.
        if(oldVersion < 10)
        {
            db.execSQL(DROP_CONTACT_TABLE);
            db.execSQL(CREATE_CONTACT_TABLE);
        }
    }

    public static final String DROP_CONTACT_TABLE = "DROP TABLE IF EXISTS " + CONTACT_TABLE;

    public static int deleteAll(){
        synchronized (EdoDatabaseHelper.write_lock) {
            SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
            return db.delete(CONTACT_TABLE, null, null);
        }
    }

    /**
     * Exceptions are printed and swallowed. endTransaction in the finally block rolls back every
     * row of the batch if the loop throws before setTransactionSuccessful. A null array does
     * nothing.
     */
    public static void insert(SparseIntArray bachcupContact) {
        if (bachcupContact == null)
            return;

        synchronized (EdoDatabaseHelper.write_lock) {
            try {
                SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
                db.beginTransaction();
                try {
                    for (int i = 0; i < bachcupContact.size(); i++) {
                        ContentValues item = new ContentValues();
                        item.put("[raw_contact_id]", bachcupContact.keyAt(i));
                        item.put("[version]", bachcupContact.valueAt(i));
                        db.insert(CONTACT_TABLE, null, item);
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Only the keys are used and the values are ignored: keys {3, 7} give "[raw_contact_id] in
     * (3,7)". A null or empty array returns 0 without opening the database; otherwise the result
     * is the number of deleted rows.
     */
    public static int delete(SparseIntArray updateRawIds) {
        int result = 0;
        if (updateRawIds != null && updateRawIds.size() > 0) {
            StringBuilder whereClause = new StringBuilder("[raw_contact_id]").append(" in (").append(updateRawIds.keyAt(0));
            for (int i = 1, len = updateRawIds.size(); i < len; i++) {
                whereClause.append(",").append(updateRawIds.keyAt(i));
            }
            whereClause.append(")");
            synchronized (EdoDatabaseHelper.write_lock) {
                SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
                result = db.delete(CONTACT_TABLE, whereClause.toString(), null);
            }
        }
        return result;
    }
    public static SparseIntArray query() {
        SparseIntArray contactsBackup = new SparseIntArray();
        Cursor mCursor = null;
        try {
            synchronized (EdoDatabaseHelper.write_lock) {
                SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
                String[] cols = { "[raw_contact_id]", "[version]" };
                mCursor = db.query(CONTACT_TABLE, cols, null, null, null, null, null);

                // When the backup table grows large, prune entries of contacts deleted on the device
                final int NOT_COUNT_DELETE_ITEMS = 5000;
                // Pruning runs only above 5000 rows, and only when the provider reports more than
                // 10 deleted raw contacts. Their _id values are joined into one IN list, for
                // example "(12,15,40)".
                if (mCursor.getCount() > NOT_COUNT_DELETE_ITEMS) {
                    ContentResolver resolver = AQUtility.getContext().getContentResolver();
                    String selection = ContactsContract.RawContacts.DELETED + "=" + 1;
                    Cursor deleted = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { BaseColumns._ID }, selection, null, null);
                    if (deleted.getCount() > 10) {
                        // This first moveToNext positions the cursor on the first row, whose id
                        // starts the list; the while loop appends the remaining ids.
                        deleted.moveToNext();
                        StringBuilder whereClause = new StringBuilder("[raw_contact_id]").append(" in ").append("(").append(deleted.getString(0));
                        while(deleted.moveToNext()) {
                            whereClause.append(",").append(deleted.getString(0));
                        }
                        whereClause.append(")");
                        db.delete(CONTACT_TABLE, whereClause.toString(), null);
                    }
                    deleted.close();
                }

                // Rows come back as id→version. Exception and OutOfMemoryError are both caught, so
                // a failure returns whatever was read so far, which may be an empty array.
                while(mCursor.moveToNext()) {
                    int contactId = mCursor.getInt(0);
                    int version = mCursor.getInt(1);
                    contactsBackup.put(contactId, version);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null)
                mCursor.close();
        }

        return contactsBackup;
    }
}
