/*
 * Persists scheduled tasks in one SQLite table and reads them back as EdoScheduledEntity objects.
 * onCreate and onUpgrade build the table and its taskId index, and onUpgrade rebuilds them from
 * scratch for old schema versions. Writes (deleteAll, insert, update) hold
 * EdoDatabaseHelper.write_lock around the database call, while the three readers query without it.
 * The readers pick different rows: pop takes the earliest pending or running task that is at most
 * five minutes overdue, current takes the newest running one, and query looks one up by taskId.
 */
package com.sytevia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sytevia.schedule.EdoScheduledEntity;
import com.sytevia.utils.EdoLog;

public class EdoScheduleDAL {
    static final String TAG = EdoScheduleDAL.class.getSimpleName();
    public static final String SCHEDULED_TABLE = "scheduled_table";

    /**
     * Used only by onUpgrade, which drops the table before recreating it.
     */
    public static final String DROP_SCHEDULED_TABLE = "DROP TABLE IF EXISTS "
            + SCHEDULED_TABLE;

    public static String CREATE_SCHEDULED_TABLE = "CREATE TABLE "
            + SCHEDULED_TABLE + " ("
            + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT, " // 0
            + "[taskId] TEXT, " // 1
            + "[time] INTEGER, " // 2
            + "[status] INTEGER, " // 3
            + "[params] TEXT" // 4
            + ")";

    /**
     * The index on taskId serves update and query, which both look rows up by that column.
     */
    public static final String CREATE_SCHEDULED_INDEX = "CREATE INDEX INDEX2 on "
            + SCHEDULED_TABLE + "([taskId])";

    public static final void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_SCHEDULED_TABLE);
        db.execSQL(CREATE_SCHEDULED_INDEX);
    }

    /**
     * Any database older than version 10 loses all its scheduled rows: the table is dropped and
     * rebuilt empty rather than migrated. Versions 10 and up are left untouched.
     */
    public static final void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {
        if (oldVersion < 10) {
            db.execSQL(DROP_SCHEDULED_TABLE);
            db.execSQL(CREATE_SCHEDULED_TABLE);
            db.execSQL(CREATE_SCHEDULED_INDEX);
        }
    }

    /**
     * Passing a null where clause deletes every row, and the count of deleted rows is returned.
     */
    public static int deleteAll() {
        synchronized (EdoDatabaseHelper.write_lock) {

            int result = EdoDatabaseHelper.getDatabase().delete(
                    SCHEDULED_TABLE, null, null);
            return result;
        }
    }

    /**
     * After the insert, the new row id is written back into the entity, so the caller's object
     * carries its database id.
     */
    public void insert(EdoScheduledEntity schedule) {
        synchronized (EdoDatabaseHelper.write_lock) {
            ContentValues cv = new ContentValues();
            cv.put("[taskId]", schedule.taskId);
            cv.put("[time]", schedule.time);
            cv.put("[status]", schedule.status);
            cv.put("[params]", schedule.params);
            // SQLiteDatabase.insert returns -1 on failure, and that value is stored as the id
            // without a check.
            long id = EdoDatabaseHelper.getDatabase().insert(SCHEDULED_TABLE,
                    null, cv);
            schedule.id = id;
        }
        EdoLog.i(TAG, "insert a new scheduled:" + schedule.taskId);
    }

    /**
     * Rows are matched by taskId, not by _id, so every row sharing that taskId is overwritten. The
     * result count is only logged.
     */
    public void update(EdoScheduledEntity schedule) {
        int result = 0;
        synchronized (EdoDatabaseHelper.write_lock) {
            ContentValues cv = new ContentValues();
            cv.put("[taskId]", schedule.taskId);
            cv.put("[time]", schedule.time);
            cv.put("[status]", schedule.status);
            cv.put("[params]", schedule.params);
            result = EdoDatabaseHelper.getDatabase().update(SCHEDULED_TABLE,
                    cv, "[taskId]=?", new String[] { schedule.taskId });
        }
        EdoLog.i(TAG, "update " + schedule.taskId + ";result:" + result);
    }

    /**
     * Returns the row with the smallest time among those whose status is one of the two pending or
     * running values and whose time is no more than five minutes in the past, or null if none
     * match or the query throws.
     */
    public EdoScheduledEntity pop() {
        Cursor mCursor = null;
        EdoScheduledEntity schedule = null;
        try {
            // The projection order sets the cursor indexes read below: 0 _id, 1 time, 2 status, 3
            // taskId, 4 params. This differs from the table's column order.
            mCursor = EdoDatabaseHelper.getDatabase().query(SCHEDULED_TABLE,
                    new String[] { "[_id]", "[time]", "[status]", "[taskId]",
                            "[params]" },
                    "([status]=? or [status]=?) and ([time]>=?)",
                    new String[] {
                            String.valueOf(EdoScheduledEntity.STATUS_SCHEDUING),
                            String.valueOf(EdoScheduledEntity.STATUS_SCHEDUE),
                            String.valueOf(System.currentTimeMillis()
                                    - 5 * 60 * 1000) }, null, null,
                    "[time] ASC");

            if (mCursor.moveToFirst()) {
                schedule = new EdoScheduledEntity();
                schedule.id = mCursor.getLong(0);
                schedule.time = mCursor.getLong(1);
                schedule.status = mCursor.getInt(2);
                schedule.taskId = mCursor.getString(3);
                schedule.params = mCursor.getString(4);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        return schedule;
    }

    /**
     * Returns the running task (STATUS_SCHEDUING) with the latest time, or null. Cursor indexes
     * follow the same projection order as in pop.
     */
    public EdoScheduledEntity current() {
        Cursor mCursor = null;
        EdoScheduledEntity schedule = null;
        try {
            mCursor = EdoDatabaseHelper.getDatabase().query(SCHEDULED_TABLE,
                    new String[] { "[_id]", "[time]", "[status]", "[taskId]",
                            "[params]" }, "([status]=?)",
                    new String[] { EdoScheduledEntity.STATUS_SCHEDUING + "" },
                    null, null, "[time] DESC");

            if (mCursor.moveToFirst()) {
                schedule = new EdoScheduledEntity();
                schedule.id = mCursor.getLong(0);
                schedule.time = mCursor.getLong(1);
                schedule.status = mCursor.getInt(2);
                schedule.taskId = mCursor.getString(3);
                schedule.params = mCursor.getString(4);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return schedule;
    }

    /**
     * Returns the first row found for the taskId, in no defined order if several rows share it.
     * Returns null when nothing matches or the query throws.
     */
    public EdoScheduledEntity query(String taskId) {
        Cursor mCursor = null;
        EdoScheduledEntity schedule = null;
        try {
            mCursor = EdoDatabaseHelper.getDatabase().query(SCHEDULED_TABLE,
                    new String[] { "[_id]", "[time]", "[status]", "[taskId]",
                            "[params]"}, "(taskId=?)",
                    new String[] { taskId } ,
                    null, null, null);
            if (mCursor.moveToFirst()) {
               schedule = new EdoScheduledEntity();
               schedule.id = mCursor.getLong(0);
               schedule.time = mCursor.getLong(1);
               schedule.status = mCursor.getInt(2);
               schedule.taskId = mCursor.getString(3);
               schedule.params = mCursor.getString(4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        return schedule;
    }

}
