package com.sytevia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sytevia.utils.EdoLog;

import java.util.HashSet;
import java.util.Set;

/**
 * The EDOUniqueIDs of merged contacts the user has restored, so the restore list can mark them.
 */
public class EdoContactRestoredDAL {
    static final String TAG = EdoContactRestoredDAL.class.getSimpleName();
    public static final String CONTACT_RESTORED_TABLE = "contact_restored_table";

    public static final String DROP_CONTACT_RESTORED_TABLE = "DROP TABLE IF EXISTS " + CONTACT_RESTORED_TABLE;

    public static String CREATE_CONTACT_RESTORED_TABLE = "CREATE TABLE " + CONTACT_RESTORED_TABLE + " ("
            + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "[EDOUniqueID] TEXT UNIQUE,"
            + "[insert_time] INTEGER"
            + ");";

    public final static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CONTACT_RESTORED_TABLE);
    }

    public static final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 11) {
            db.execSQL(DROP_CONTACT_RESTORED_TABLE);
            db.execSQL(CREATE_CONTACT_RESTORED_TABLE);
        }
    }

    public static int deleteAll() {
        synchronized (EdoDatabaseHelper.write_lock) {
            return EdoDatabaseHelper.getDatabase().delete(CONTACT_RESTORED_TABLE, null, null);
        }
    }

    /**
     * cv holds "EDOUniqueID"; the insert time is added here. An id already stored is kept as is.
     */
    public static void insert(ContentValues cv) {
        synchronized (EdoDatabaseHelper.write_lock) {
            cv.put("insert_time", System.currentTimeMillis());
            long result = EdoDatabaseHelper.getDatabase().insertWithOnConflict(CONTACT_RESTORED_TABLE,
                    null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            EdoLog.i(TAG, "result:" + result);
        }
    }

    /**
     * Every restored EDOUniqueID; empty when there is none or the query fails.
     */
    public static Set<String> query() {
        Set<String> ids = new HashSet<String>();
        Cursor cursor = null;
        try {
            cursor = EdoDatabaseHelper.getDatabase().query(CONTACT_RESTORED_TABLE,
                    new String[] { "[EDOUniqueID]" }, null, null, null, null, null);
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } catch (Exception e) {
            EdoLog.e(TAG, "query failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }
}
