/*
 * Persists rows of contact name, company, title and account name and type in one table. Writes
 * hold EdoDatabaseHelper.write_lock on the shared database. query reads every row into a map keyed
 * by name, company, account name and account type, so callers can look up an entry by those four
 * fields. A caller can remove an entry again by passing its _id to delete.
 */
package com.sytevia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;

public class EdoContactDuplicateExcludedDAL {
    public static final String CONTACT_DUPLICATE_EXCLUDED_TABLE = "contact_duplicate_exculed_table";

    public static String CREATE_CONTACT_DUPLICATE_EXCLUDED_TABLE = "CREATE TABLE " + CONTACT_DUPLICATE_EXCLUDED_TABLE + " (" +
            "[_id] INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "[contact_name] TEXT, " +
            "[company] TEXT, " +
            "[title] TEXT," +
            "[account_name] TEXT," +
            "[account_type] TEXT" +
            ");";


    public final static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CONTACT_DUPLICATE_EXCLUDED_TABLE);
    }

    public static final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from any version below 11 drops and recreates the table, so its rows are lost.
        if(oldVersion < 11)
        {
            db.execSQL(DROP_CONTACT_DUPLICATE_EXCLUDED_TABLE);
            db.execSQL(CREATE_CONTACT_DUPLICATE_EXCLUDED_TABLE);
        }
    }

    public static final String DROP_CONTACT_DUPLICATE_EXCLUDED_TABLE = "DROP TABLE IF EXISTS " + CONTACT_DUPLICATE_EXCLUDED_TABLE;

    public static int deleteAll(){
        synchronized (EdoDatabaseHelper.write_lock) {
            SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
            return db.delete(CONTACT_DUPLICATE_EXCLUDED_TABLE, null, null);
        }
    }

    public void insert(ContentValues item) {
        synchronized (EdoDatabaseHelper.write_lock) {
            SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
            db.insert(CONTACT_DUPLICATE_EXCLUDED_TABLE, null, item);
        }
    }

    /**
     * All rows go in one transaction. If an insert throws, endTransaction rolls back the whole
     * batch and the exception reaches the caller. An empty list commits nothing.
     */
    public void insert(List<ContentValues> items){
        synchronized (EdoDatabaseHelper.write_lock) {
            SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
            db.beginTransaction();
            try {
                for(ContentValues item : items) {
                    db.insert(CONTACT_DUPLICATE_EXCLUDED_TABLE, null, item);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * key is the row's _id as a string, bound as a selection argument.
     */
    public void delete(String key) {
        synchronized (EdoDatabaseHelper.write_lock) {
            SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
            db.delete(CONTACT_DUPLICATE_EXCLUDED_TABLE, "[_id]=?", new String[]{key});
        }
    }
    /**
     * Every column, _id included, is read as a string; title is stored in each item but left out
     * of the key.
     */
    public HashMap<String, ContentValues> query() {
        HashMap<String, ContentValues> ignores = new HashMap<String,ContentValues>();
        Cursor mCursor = null;
        try{
            String[] PROJECTION = { "_id", "contact_name", "company", "account_name", "account_type", "title" };
            SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
            mCursor = db.query(CONTACT_DUPLICATE_EXCLUDED_TABLE, PROJECTION, null, null, null, null, null);
            while(mCursor.moveToNext())
            {
                ContentValues item = new ContentValues();
                for(int i = 0; i < PROJECTION.length; i++){
                    item.put(PROJECTION[i], mCursor.getString(i));
                }
                // For example, name Ann, company Acme, account ann and type local give the key
                // "Ann-Acme-ann-local", and a null column appears as "null". Rows that share a key
                // overwrite each other, so the last row read wins.
                String key = String.format("%s-%s-%s-%s", mCursor.getString(1), mCursor.getString(2), mCursor.getString(3), mCursor.getString(4));
                ignores.put(key, item);
            }
        } catch (Exception e) {
            // Errors are printed, and the map is returned with whatever rows were read before the
            // failure.
            e.printStackTrace();
        } finally {
            if (mCursor != null)
                mCursor.close();
        }

        return ignores;
    }
}
