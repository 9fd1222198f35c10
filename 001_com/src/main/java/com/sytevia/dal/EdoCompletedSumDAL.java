package com.sytevia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.sytevia.account.EdoCompletedSum;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.utils.EdoLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Completed-task totals, one row per task type. completedAggregate caches the sum over all rows;
 * every write keeps it in step or clears it.
 */
public class EdoCompletedSumDAL {
    static final String TAG = EdoCompletedSumDAL.class.getSimpleName();
    public static final String COMPLETED_SUM_TABLE = "completed_sum_table";

    public static final String DROP_COMPLETED_SUM_TABLE = "DROP TABLE IF EXISTS " + COMPLETED_SUM_TABLE;

    /**
     * title is the server's label; rows counted on the device leave it empty and take the
     * recipe's display name when read.
     */
    public static String CREATE_COMPLETED_SUM_TABLE = "CREATE TABLE " + COMPLETED_SUM_TABLE + " ("
            + "[taskType] INTEGER PRIMARY KEY,"
            + "[completedCount] INTEGER DEFAULT 0,"
            + "[timeSaved] INTEGER DEFAULT 0,"
            + "[title] TEXT"
            + ");";

    /**
     * The totals over all task types, or null until getAggregate fills it.
     */
    public static EdoCompletedSum completedAggregate;

    public EdoCompletedSumDAL() {
    }

    public static final void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_COMPLETED_SUM_TABLE);
    }

    public static final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 11) {
            db.execSQL(DROP_COMPLETED_SUM_TABLE);
            db.execSQL(CREATE_COMPLETED_SUM_TABLE);
        }
    }

    public static int deleteAll() {
        synchronized (EdoDatabaseHelper.write_lock) {
            completedAggregate = null;
            return EdoDatabaseHelper.getDatabase().delete(COMPLETED_SUM_TABLE, null, null);
        }
    }

    /**
     * Adds count completions and timeSavedSecs seconds to the row of the task type, creating it
     * when missing, and to the cached aggregate when it is filled.
     */
    public void update(int taskType, int count, int timeSavedSecs) {
        synchronized (EdoDatabaseHelper.write_lock) {
            SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
            db.execSQL("UPDATE " + COMPLETED_SUM_TABLE
                    + " SET [completedCount]=[completedCount]+?, [timeSaved]=[timeSaved]+? WHERE [taskType]=?",
                    new Object[] { count, timeSavedSecs, taskType });
            ContentValues cv = new ContentValues();
            cv.put("[taskType]", taskType);
            cv.put("[completedCount]", count);
            cv.put("[timeSaved]", timeSavedSecs);
            // Inserted only when the update above found no row.
            db.insertWithOnConflict(COMPLETED_SUM_TABLE, null, cv, SQLiteDatabase.CONFLICT_IGNORE);

            EdoCompletedSum aggregate = completedAggregate;
            if (aggregate != null) {
                aggregate.completedCount += count;
                aggregate.timeSaved += timeSavedSecs;
            }
        }
        EdoLog.d(TAG, "update type=" + taskType + " count+" + count + " timeSaved+" + timeSavedSecs);
    }

    /**
     * Replaces every row with the given totals (the server's list) and clears the cached
     * aggregate.
     */
    public void replaceAll(List<EdoCompletedSum> sums) {
        synchronized (EdoDatabaseHelper.write_lock) {
            SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
            db.beginTransaction();
            try {
                db.delete(COMPLETED_SUM_TABLE, null, null);
                for (EdoCompletedSum sum : sums) {
                    ContentValues cv = new ContentValues();
                    cv.put("[taskType]", sum.taskType);
                    cv.put("[completedCount]", sum.completedCount);
                    cv.put("[timeSaved]", sum.timeSaved);
                    cv.put("[title]", sum.title);
                    db.insertWithOnConflict(COMPLETED_SUM_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            completedAggregate = null;
        }
    }

    /**
     * One entry per task type with its title, most time saved first.
     */
    public List<EdoCompletedSum> getSummary() {
        List<EdoCompletedSum> result = new ArrayList<EdoCompletedSum>();
        Cursor cursor = null;
        try {
            cursor = EdoDatabaseHelper.getDatabase().query(COMPLETED_SUM_TABLE,
                    new String[] { "[taskType]", "[completedCount]", "[timeSaved]", "[title]" },
                    null, null, null, null, "[timeSaved] DESC");
            while (cursor.moveToNext()) {
                EdoCompletedSum sum = new EdoCompletedSum();
                sum.taskType = cursor.getInt(0);
                sum.completedCount = cursor.getInt(1);
                sum.timeSaved = cursor.getInt(2);
                sum.title = cursor.getString(3);
                if (TextUtils.isEmpty(sum.title)) {
                    sum.title = RecipeManager.getInstance().getDispNameByType(sum.taskType);
                }
                result.add(sum);
            }
        } catch (Exception e) {
            EdoLog.e(TAG, "getSummary failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Sums every row into completedAggregate and returns it.
     */
    public static EdoCompletedSum getAggregate() {
        synchronized (EdoDatabaseHelper.write_lock) {
            EdoCompletedSum aggregate = new EdoCompletedSum();
            Cursor cursor = null;
            try {
                cursor = EdoDatabaseHelper.getDatabase().rawQuery("SELECT TOTAL([completedCount]), TOTAL([timeSaved]) FROM "
                        + COMPLETED_SUM_TABLE, null);
                if (cursor.moveToFirst()) {
                    aggregate.completedCount = cursor.getInt(0);
                    aggregate.timeSaved = cursor.getInt(1);
                }
            } catch (Exception e) {
                EdoLog.e(TAG, "getAggregate failed", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            completedAggregate = aggregate;
            return aggregate;
        }
    }
}
