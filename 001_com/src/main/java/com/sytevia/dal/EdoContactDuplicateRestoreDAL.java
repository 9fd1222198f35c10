/*
 * Persists contact rows (name, an info text, account name and type) together with the time each
 * was inserted, and returns them all as a list of ContentValues. insert and delete hold
 * EdoDatabaseHelper.write_lock and log SQLite's result. query reads without the lock and includes
 * _id in each row, so a caller can later delete a row by that id.
 */
package com.sytevia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sytevia.utils.EdoLog;

import java.util.ArrayList;
import java.util.List;

public class EdoContactDuplicateRestoreDAL {
    static final String TAG = EdoContactDuplicateRestoreDAL.class.getSimpleName();
    public static final String CONTACT_DUPLICATE_RESTORE_TABLE = "contact_duplicate_restore_table";

    public static String CRTEATE_CONTACT_DUPLICATE_RESTORE_TABLE = "CREATE TABLE " + CONTACT_DUPLICATE_RESTORE_TABLE + " ("
            + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT," +
            "[contact_name] TEXT," +
            "[contact_info] TEXT," +
            "[account_name] TEXT," +
            "[account_type] TEXT," +
            "[insert_time] INTEGER" +
            ");";


    public final static void onCreate(SQLiteDatabase db) {
        db.execSQL(CRTEATE_CONTACT_DUPLICATE_RESTORE_TABLE);
    }

    public static final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from a version below 10 drops and recreates the table, and its rows are lost.
        if(oldVersion < 10)
        {
            db.execSQL(DROP_CONTACT_DUPLICATE_RESTORE_TABLE);
            db.execSQL(CRTEATE_CONTACT_DUPLICATE_RESTORE_TABLE);
        }
    }

    public static final String DROP_CONTACT_DUPLICATE_RESTORE_TABLE = "DROP TABLE IF EXISTS " + CONTACT_DUPLICATE_RESTORE_TABLE;

    public static int deleteAll(){
        synchronized (EdoDatabaseHelper.write_lock) {
            SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
            return db.delete(CONTACT_DUPLICATE_RESTORE_TABLE, null, null);
        }
    }

    public void insert(ContentValues item) {
        synchronized (EdoDatabaseHelper.write_lock) {
            // The stamp is written into the caller's ContentValues, so the passed object itself
            // gains insert_time in milliseconds since the epoch.
            item.put("insert_time", System.currentTimeMillis());
            SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
            long result = db.insert(CONTACT_DUPLICATE_RESTORE_TABLE, null, item);
            // SQLiteDatabase.insert returns the new row id, or -1 on failure; the value is only
            // logged, not returned.
            EdoLog.i(TAG, "result:" + result);
        }
    }

    public void delete(String key) {
        synchronized (EdoDatabaseHelper.write_lock) {
            SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
            // result is the number of rows removed, which is 0 when no row has that _id.
            int result = db.delete(CONTACT_DUPLICATE_RESTORE_TABLE, "[_id]=?", new String[]{key});
            EdoLog.i(TAG, "result:" + result);
        }
    }
    public List<ContentValues> query() {
        List<ContentValues> contactRestore = new ArrayList<ContentValues>();
        Cursor mCursor = null;
        try{
            String[] PROJECTION = { "_id", "contact_name", "contact_info", "account_name", "account_type", "insert_time" };
            SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
            // There is no ORDER BY, so the list comes back in whatever order SQLite returns the
            // rows.
            mCursor = db.query(CONTACT_DUPLICATE_RESTORE_TABLE, PROJECTION, null, null, null, null, null);
            while(mCursor.moveToNext())
            {
                ContentValues cv = new ContentValues();
                cv.put(PROJECTION[0], mCursor.getString(0));
                cv.put(PROJECTION[1], mCursor.getString(1));
                cv.put(PROJECTION[2], mCursor.getString(2));
                cv.put(PROJECTION[3], mCursor.getString(3));
                cv.put(PROJECTION[4], mCursor.getString(4));
                // insert_time is the only column read as a number; the rest, _id included, come
                // back as strings.
                cv.put(PROJECTION[5], mCursor.getLong(5));
                contactRestore.add(cv);
            }
        } catch (Exception e) {
            // On error the rows read so far are returned.
            e.printStackTrace();
        } finally {
            if (mCursor != null)
                mCursor.close();
        }
        return contactRestore;
    }
}
