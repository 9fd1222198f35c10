/*
 * Owns the single SQLite file sytevia.db at schema version 11 and hands schema work to the DAL
 * classes. getDatabase lazily builds one helper from AQUtility.getContext() and returns its
 * writable database. onCreate and onUpgrade call each DAL's matching method in a fixed order. The
 * contact DALs drop and recreate their tables when oldVersion is below their threshold: 10 for
 * backup and restore, 11 for excluded.
 */
package com.sytevia.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.androidquery.util.AQUtility;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

public class EdoDatabaseHelper extends SQLiteOpenHelper {
    static EdoDatabaseHelper instance;
    private static final String DATABASE_NAME = "sytevia.db";
    private static final int DATABASE_VERSION = 11;

    static final String TAG = EdoDatabaseHelper.class.getSimpleName();
    /**
     * A zero-length array used only as a monitor. The write methods of the contact DAL classes
     * synchronize on it, so their writes run one at a time across tables.
     */
    public static byte[] write_lock = new byte[0];
    //Constructor takes the name of the database being opened and the database version
    public EdoDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized on the class, so concurrent first calls create only one helper;
     * getWritableDatabase opens, creates or upgrades the file on first use.
     */
    public final static synchronized SQLiteDatabase getDatabase(){
        if (instance == null) {
            Context ctx = AQUtility.getContext();
            instance = new EdoDatabaseHelper(ctx);
        }
        return instance.getWritableDatabase();

    }
    @Override
    public void onCreate(SQLiteDatabase db) {

        EdoLog.i(TAG, "create table");

        EdoCompletedSumDAL.onCreate(db);
        EdoContactBackupDAL.onCreate(db);
        EdoContactDuplicateExcludedDAL.onCreate(db);
        EdoContactDuplicateRestoreDAL.onCreate(db);

        EdoContactRestoredDAL.onCreate(db);

        EdoScheduleDAL.onCreate(db);
        EdoSmartTaskDAL.onCreate(db);
    }
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This preference is cleared on every upgrade, whatever the old and new versions are.
        EdoUtilities.removePref("staleTime-102");

        EdoCompletedSumDAL.onUpgrade(db, oldVersion, newVersion);
        EdoContactBackupDAL.onUpgrade(db, oldVersion, newVersion);
        EdoContactDuplicateExcludedDAL.onUpgrade(db, oldVersion, newVersion);
        EdoContactDuplicateRestoreDAL.onUpgrade(db, oldVersion, newVersion);

        EdoContactRestoredDAL.onUpgrade(db, oldVersion, newVersion);
        EdoScheduleDAL.onUpgrade(db, oldVersion, newVersion);
        EdoSmartTaskDAL.onUpgrade(db, oldVersion, newVersion);
    }

    public static void deleteAll(){
        // Each DAL's deleteAll also locks write_lock. Java monitors are reentrant, so holding the
        // lock here makes the whole wipe one sequence that no other write_lock holder can
        // interleave.
        synchronized (write_lock){
            EdoCompletedSumDAL.deleteAll();
            EdoContactBackupDAL.deleteAll();
            EdoContactDuplicateExcludedDAL.deleteAll();
            EdoContactDuplicateRestoreDAL.deleteAll();

            EdoContactRestoredDAL.deleteAll();

            EdoScheduleDAL.deleteAll();
            EdoSmartTaskDAL.deleteAll();
        }
    }
}
