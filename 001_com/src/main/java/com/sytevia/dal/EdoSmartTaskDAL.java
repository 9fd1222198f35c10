package com.sytevia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The task store: one row per Task, unique by taskId. Times are epoch seconds, payload and
 * location are JSON text, booleans are 0/1. Every list it returns is a new, mutable ArrayList,
 * empty when nothing matches or the query fails.
 */
public class EdoSmartTaskDAL {
    static final String TAG = EdoSmartTaskDAL.class.getSimpleName();
    public static final String SMART_TASK_TABLE = "smart_task_table";

    public static final String DROP_SMART_TASK_TABLE = "DROP TABLE IF EXISTS " + SMART_TASK_TABLE;

    /**
     * group is an SQL keyword, so every column name is bracketed. Task.jsonNodeToContentValues
     * uses the plain names as keys; only "[group]" is bracketed there.
     */
    public static String CREATE_SMART_TASK_TABLE = "CREATE TABLE " + SMART_TASK_TABLE + " ("
            + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "[taskId] TEXT UNIQUE,"
            + "[taskType] INTEGER,"
            + "[state] INTEGER,"
            + "[title] TEXT,"
            + "[subTitle] TEXT,"
            + "[payload] TEXT,"
            + "[location] TEXT,"
            + "[iconUrl] TEXT,"
            + "[streamId] TEXT,"
            + "[tag] TEXT,"
            + "[deviceId] TEXT,"
            + "[deviceSensitive] INTEGER DEFAULT 0,"
            + "[onSmartList] INTEGER DEFAULT 0,"
            + "[group] INTEGER DEFAULT 0,"
            + "[inputStream] INTEGER DEFAULT 0,"
            + "[taskAction] INTEGER DEFAULT 0,"
            + "[weight] INTEGER DEFAULT 0,"
            + "[reminder] INTEGER DEFAULT 0,"
            + "[recurringCompletionCounter] INTEGER DEFAULT -1,"
            + "[insertDate] INTEGER DEFAULT 0,"
            + "[lastUpdateDate] INTEGER DEFAULT 0,"
            + "[lastUpdateTime] INTEGER DEFAULT 0,"
            + "[dueDate] INTEGER DEFAULT 0,"
            + "[endDate] INTEGER DEFAULT 0,"
            + "[expiryDate] INTEGER DEFAULT 0,"
            + "[completedDate] INTEGER DEFAULT 0,"
            + "[scheduledDate] INTEGER DEFAULT 0"
            + ");";

    static final String[] CREATE_INDEXES = {
            "CREATE INDEX smart_task_type_idx ON " + SMART_TASK_TABLE + "([taskType])",
            "CREATE INDEX smart_task_state_idx ON " + SMART_TASK_TABLE + "([state])",
            "CREATE INDEX smart_task_stream_idx ON " + SMART_TASK_TABLE + "([streamId])",
            "CREATE INDEX smart_task_input_idx ON " + SMART_TASK_TABLE + "([inputStream])" };

    /**
     * The projection of every task query; cursorToTask reads the columns in this order.
     */
    static final String[] COLUMNS = { "[taskId]", "[taskType]", "[state]", "[title]",
            "[subTitle]", "[payload]", "[location]", "[iconUrl]", "[streamId]", "[tag]",
            "[deviceId]", "[deviceSensitive]", "[onSmartList]", "[group]", "[inputStream]",
            "[taskAction]", "[weight]", "[reminder]", "[recurringCompletionCounter]",
            "[insertDate]", "[lastUpdateDate]", "[lastUpdateTime]", "[dueDate]", "[endDate]",
            "[expiryDate]", "[completedDate]", "[scheduledDate]" };

    /**
     * Rejected and expired rows are purged this long after their last update (and once they have
     * expired); completed rows this long after completion.
     */
    static final long OBSOLETE_DISCARDED_SECS = 7 * 24 * 60 * 60L;
    static final long OBSOLETE_COMPLETED_SECS = 30 * 24 * 60 * 60L;

    static final String ORDER_SMART = "[weight] DESC, [dueDate] ASC, [lastUpdateTime] DESC";

    private static EdoSmartTaskDAL instance;

    public static synchronized EdoSmartTaskDAL getInstance() {
        if (instance == null) {
            instance = new EdoSmartTaskDAL();
        }
        return instance;
    }

    private EdoSmartTaskDAL() {
    }

    public static final void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_SMART_TASK_TABLE);
        for (String sql : CREATE_INDEXES) {
            db.execSQL(sql);
        }
    }

    /**
     * Databases older than version 11 lose their task rows; the next getData brings them back
     * (the upgrade also clears the staleTime pref).
     */
    public static final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 11) {
            db.execSQL(DROP_SMART_TASK_TABLE);
            onCreate(db);
        }
    }

    public static int deleteAll() {
        synchronized (EdoDatabaseHelper.write_lock) {
            return EdoDatabaseHelper.getDatabase().delete(SMART_TASK_TABLE, null, null);
        }
    }

    public void deleteAllTask() {
        int count = deleteAll();
        EdoLog.i(TAG, "deleted all tasks: " + count);
    }

    /**
     * Purges rejected and expired rows that expired and were last updated over 7 days ago, and
     * completed rows completed over 30 days ago.
     */
    public void clearObsoleteData() {
        long now = System.currentTimeMillis() / 1000;
        synchronized (EdoDatabaseHelper.write_lock) {
            int count = EdoDatabaseHelper.getDatabase().delete(SMART_TASK_TABLE,
                    "([state] IN (?,?) AND [lastUpdateTime]<? AND [expiryDate]<?)"
                            + " OR ([state]=? AND [completedDate]<?)",
                    args(Task.TaskRejectedState, Task.TaskExpiredState, now - OBSOLETE_DISCARDED_SECS,
                            now, Task.TaskCompletedState, now - OBSOLETE_COMPLETED_SECS));
            EdoLog.i(TAG, "cleared obsolete tasks: " + count);
        }
    }

    // ---------------------------------------------------------------- queries

    /**
     * Smart-list candidates: proposed and open tasks, heaviest first.
     */
    public ArrayList<Task> getTask() {
        return query("[state] IN (?,?)", args(Task.TaskProposedState, Task.TaskOpenState),
                ORDER_SMART, null);
    }

    /**
     * At most maxCount proposed or open tasks of the type, heaviest first.
     */
    public ArrayList<Task> getSmartTaskByType(int type, int maxCount) {
        return query("[taskType]=? AND [state] IN (?,?)",
                args(type, Task.TaskProposedState, Task.TaskOpenState), ORDER_SMART,
                String.valueOf(maxCount));
    }

    /**
     * Every task of the type that has not expired, rejected ones included, most recently updated
     * first.
     */
    public ArrayList<Task> getTasksByType(int type) {
        return query("[taskType]=? AND [state]<>?", args(type, Task.TaskExpiredState),
                "[lastUpdateTime] DESC", null);
    }

    /**
     * Proposed, open and scheduled reminders, soonest first.
     */
    public List<Task> getReminderTasks() {
        return query("[taskType]=? AND [state] IN (?,?,?)",
                args(Task.TaskTypeReminders, Task.TaskProposedState, Task.TaskOpenState,
                        Task.TaskScheduledState), "[dueDate] ASC", null);
    }

    public List<Task> getCompletedReminders() {
        return query("[taskType]=? AND [state]=?",
                args(Task.TaskTypeReminders, Task.TaskCompletedState), "[dueDate] ASC", null);
    }

    /**
     * The history: completed tasks, last completed first.
     */
    public ArrayList<Task> getCompletedTask() {
        return query("[state]=?", args(Task.TaskCompletedState), "[completedDate] DESC", null);
    }

    public ArrayList<Task> getScheduledTask() {
        return query("[state]=?", args(Task.TaskScheduledState), "[scheduledDate] ASC", null);
    }

    /**
     * Null when no row has the id.
     */
    public Task getTaskById(String taskId) {
        ArrayList<Task> tasks = query("[taskId]=?", new String[] { taskId }, null, "1");
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    /**
     * The stored state, or -1 when no row has the id.
     */
    public int getTaskState(String taskId) {
        Cursor cursor = null;
        int state = -1;
        try {
            cursor = EdoDatabaseHelper.getDatabase().query(SMART_TASK_TABLE,
                    new String[] { "[state]" }, "[taskId]=?", new String[] { taskId }, null,
                    null, null);
            if (cursor.moveToFirst()) {
                state = cursor.getInt(0);
            }
        } catch (Exception e) {
            EdoLog.e(TAG, "getTaskState failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return state;
    }

    /**
     * The announcement task (2082) whose inputStream holds announcementId, or null.
     */
    public Task getAnnouncementTask(int announcementId) {
        ArrayList<Task> tasks = query("[taskType]=? AND [inputStream]=?",
                args(Task.TaskTypeAnnouncement, announcementId), "[lastUpdateTime] DESC", "1");
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    /**
     * Every task of the input stream (1 = calendar), whatever its state.
     */
    public ArrayList<Task> getTasksByInputStream(int inputStream) {
        return query("[inputStream]=?", args(inputStream), "[dueDate] ASC", null);
    }

    /**
     * The proposed and open tasks of the input stream.
     */
    public ArrayList<Task> getTasksByInputStream2(int inputStream) {
        return query("[inputStream]=? AND [state] IN (?,?)",
                args(inputStream, Task.TaskProposedState, Task.TaskOpenState), "[dueDate] ASC",
                null);
    }

    /**
     * streamIds of the proposed and open tasks of the type.
     */
    public ArrayList<String> getTaskStreamIdByType(int type) {
        ArrayList<String> streamIds = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = EdoDatabaseHelper.getDatabase().query(SMART_TASK_TABLE,
                    new String[] { "[streamId]" }, "[taskType]=? AND [state] IN (?,?)",
                    args(type, Task.TaskProposedState, Task.TaskOpenState), null, null, null);
            while (cursor.moveToNext()) {
                String streamId = cursor.getString(0);
                if (streamId != null) {
                    streamIds.add(streamId);
                }
            }
        } catch (Exception e) {
            EdoLog.e(TAG, "getTaskStreamIdByType failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return streamIds;
    }

    public int getSmartTaskCountByType(int type) {
        return count("[taskType]=? AND [state] IN (?,?)",
                args(type, Task.TaskProposedState, Task.TaskOpenState));
    }

    public int getProposedSmartTaskCountByType(int type) {
        return count("[taskType]=? AND [state]=?", args(type, Task.TaskProposedState));
    }

    public int getOpenedSmartTaskCountByType(int type) {
        return count("[taskType]=? AND [state]=?", args(type, Task.TaskOpenState));
    }

    /**
     * Every task whose lastUpdateTime is later than secs, oldest change first; the changes to send
     * to the server.
     */
    public List<Task> getTasksUpdatedSince(long secs) {
        return query("[lastUpdateTime]>?", args(secs), "[lastUpdateTime] ASC", null);
    }

    // ---------------------------------------------------------------- writes

    /**
     * Inserts the task, replacing the row with the same taskId. Returns 1, or -1 on failure.
     */
    public int storeSmartTask(Task task) {
        synchronized (EdoDatabaseHelper.write_lock) {
            long rowId = -1;
            try {
                rowId = EdoDatabaseHelper.getDatabase().insertWithOnConflict(SMART_TASK_TABLE,
                        null, toContentValues(task), SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {
                EdoLog.e(TAG, "storeSmartTask failed: " + task.taskId, e);
            }
            return rowId == -1 ? -1 : 1;
        }
    }

    /**
     * storeSmartTask for each task in one transaction. Returns the number stored.
     */
    public int storeSmartTask(List<Task> tasks) {
        int count = 0;
        synchronized (EdoDatabaseHelper.write_lock) {
            SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
            db.beginTransaction();
            try {
                for (Task task : tasks) {
                    if (db.insertWithOnConflict(SMART_TASK_TABLE, null, toContentValues(task),
                            SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                        count++;
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                EdoLog.e(TAG, "storeSmartTask(list) failed", e);
                count = 0;
            } finally {
                db.endTransaction();
            }
        }
        return count;
    }

    /**
     * Stores server rows (Task.jsonNodeToContentValues) in one transaction. A row updates the
     * stored task of the same taskId unless the stored one was changed later; new rows are
     * inserted. lastUpdateDate follows lastUpdateTime when the row has none. Returns the number of
     * rows written.
     */
    public int storeSmartTask2(ArrayList<ContentValues> rows) {
        int count = 0;
        synchronized (EdoDatabaseHelper.write_lock) {
            SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
            db.beginTransaction();
            try {
                for (ContentValues cv : rows) {
                    String taskId = cv.getAsString("taskId");
                    Long incoming = cv.getAsLong("lastUpdateTime");
                    long incomingTime = incoming == null ? 0 : incoming;
                    if (!cv.containsKey("lastUpdateDate")) {
                        cv.put("lastUpdateDate", incomingTime);
                    }

                    long storedTime = -1;
                    Cursor cursor = db.query(SMART_TASK_TABLE, new String[] { "[lastUpdateTime]" },
                            "[taskId]=?", new String[] { taskId }, null, null, null);
                    try {
                        if (cursor.moveToFirst()) {
                            storedTime = cursor.getLong(0);
                        }
                    } finally {
                        cursor.close();
                    }

                    if (storedTime < 0) {
                        if (db.insert(SMART_TASK_TABLE, null, cv) != -1) {
                            count++;
                        }
                    } else if (storedTime <= incomingTime) {
                        count += db.update(SMART_TASK_TABLE, cv, "[taskId]=?", new String[] { taskId });
                    } else {
                        EdoLog.d(TAG, "kept local change of " + taskId);
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                EdoLog.e(TAG, "storeSmartTask2 failed", e);
                count = 0;
            } finally {
                db.endTransaction();
            }
        }
        return count;
    }

    /**
     * Writes every field of the task to its row. Returns the number of rows updated (1 = OK).
     */
    public int updateTask(Task task) {
        return update(task, toContentValues(task));
    }

    /**
     * Writes the fields a state change touches: state, lastUpdateDate/Time, completedDate,
     * scheduledDate, subTitle and recurringCompletionCounter. Returns the rows updated (1 = OK).
     */
    public int updateTaskState(Task task) {
        return update(task, stateValues(task));
    }

    /**
     * Writes the payload and stamps the task and its row as updated now.
     */
    public void updateTaskPayload(Task task) {
        long now = System.currentTimeMillis() / 1000;
        task.lastUpdateDate = now;
        task.lastUpdateTime = now;
        ContentValues cv = new ContentValues();
        cv.put("[payload]", EdoUtilities.objToJsonString(task.payload));
        cv.put("[lastUpdateDate]", task.lastUpdateDate);
        cv.put("[lastUpdateTime]", task.lastUpdateTime);
        update(task, cv);
    }

    /**
     * In one transaction, writes the state fields and onSmartList of every task whose
     * lastUpdateTime is at or after sinceSecs (0 = all), i.e. the tasks the smart-list filters
     * just expired or put on the list.
     */
    public void updateTasksState(List<Task> tasks, long sinceSecs) {
        synchronized (EdoDatabaseHelper.write_lock) {
            SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
            db.beginTransaction();
            try {
                for (Task task : tasks) {
                    if (task.lastUpdateTime >= sinceSecs) {
                        ContentValues cv = stateValues(task);
                        cv.put("[onSmartList]", task.onSmartList);
                        db.update(SMART_TASK_TABLE, cv, "[taskId]=?", new String[] { task.taskId });
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                EdoLog.e(TAG, "updateTasksState failed", e);
            } finally {
                db.endTransaction();
            }
        }
    }

    public void deleteTask(String taskId) {
        synchronized (EdoDatabaseHelper.write_lock) {
            EdoDatabaseHelper.getDatabase().delete(SMART_TASK_TABLE, "[taskId]=?",
                    new String[] { taskId });
        }
    }

    /**
     * Proposed and open tasks of the type become rejected.
     */
    public void rejectTasksByType(int type) {
        setState(Task.TaskRejectedState, "[taskType]=? AND [state] IN (?,?)",
                args(type, Task.TaskProposedState, Task.TaskOpenState));
    }

    /**
     * Proposed and open tasks with the streamId become expired.
     */
    public void expireTaskByStreamId(String streamId) {
        setState(Task.TaskExpiredState, "[streamId]=? AND [state] IN (?,?)",
                new String[] { streamId, String.valueOf(Task.TaskProposedState),
                        String.valueOf(Task.TaskOpenState) });
    }

    /**
     * Proposed and open tasks of each listed type become expired, e.g. after the connection their
     * trigger needs was removed.
     */
    public void expireTaskByTypeList(List<Integer> types) {
        synchronized (EdoDatabaseHelper.write_lock) {
            SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
            db.beginTransaction();
            try {
                for (Integer type : types) {
                    setState(Task.TaskExpiredState, "[taskType]=? AND [state] IN (?,?)",
                            args(type, Task.TaskProposedState, Task.TaskOpenState));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Completes every proposed or open merge-contact task (types 7 and 2077). Returns the number
     * completed.
     */
    public int completeAllMergeContactTasks() {
        long now = System.currentTimeMillis() / 1000;
        ContentValues cv = new ContentValues();
        cv.put("[state]", Task.TaskCompletedState);
        cv.put("[completedDate]", now);
        cv.put("[lastUpdateDate]", now);
        cv.put("[lastUpdateTime]", now);
        synchronized (EdoDatabaseHelper.write_lock) {
            return EdoDatabaseHelper.getDatabase().update(SMART_TASK_TABLE, cv,
                    "[taskType] IN (?,?) AND [state] IN (?,?)",
                    args(Task.TaskTypeMergeContact, Task.TaskTypeMergeAllContacts,
                            Task.TaskProposedState, Task.TaskOpenState));
        }
    }

    // ---------------------------------------------------------------- helpers

    private int update(Task task, ContentValues cv) {
        synchronized (EdoDatabaseHelper.write_lock) {
            try {
                return EdoDatabaseHelper.getDatabase().update(SMART_TASK_TABLE, cv, "[taskId]=?",
                        new String[] { task.taskId });
            } catch (Exception e) {
                EdoLog.e(TAG, "update failed: " + task.taskId, e);
                return 0;
            }
        }
    }

    /**
     * Sets the state of the matching rows and stamps them as updated now.
     */
    private int setState(int state, String selection, String[] selectionArgs) {
        long now = System.currentTimeMillis() / 1000;
        ContentValues cv = new ContentValues();
        cv.put("[state]", state);
        cv.put("[lastUpdateDate]", now);
        cv.put("[lastUpdateTime]", now);
        synchronized (EdoDatabaseHelper.write_lock) {
            return EdoDatabaseHelper.getDatabase().update(SMART_TASK_TABLE, cv, selection,
                    selectionArgs);
        }
    }

    private ArrayList<Task> query(String selection, String[] selectionArgs, String orderBy,
            String limit) {
        ArrayList<Task> tasks = new ArrayList<Task>();
        Cursor cursor = null;
        try {
            cursor = EdoDatabaseHelper.getDatabase().query(SMART_TASK_TABLE, COLUMNS, selection,
                    selectionArgs, null, null, orderBy, limit);
            while (cursor.moveToNext()) {
                tasks.add(cursorToTask(cursor));
            }
        } catch (Exception e) {
            EdoLog.e(TAG, "query failed: " + selection, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tasks;
    }

    private int count(String selection, String[] selectionArgs) {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = EdoDatabaseHelper.getDatabase().query(SMART_TASK_TABLE,
                    new String[] { "COUNT(*)" }, selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            EdoLog.e(TAG, "count failed: " + selection, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    private static String[] args(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    /**
     * Reads a row in COLUMNS order.
     */
    static Task cursorToTask(Cursor c) {
        Task task = new Task();
        int i = 0;
        task.taskId = c.getString(i++);
        task.taskType = c.getInt(i++);
        task.state = c.getInt(i++);
        task.title = c.getString(i++);
        task.subTitle = c.getString(i++);
        task.payload = jsonToMap(c.getString(i++));
        task.location = jsonToMap(c.getString(i++));
        task.iconUrl = c.getString(i++);
        task.streamId = c.getString(i++);
        task.tag = c.getString(i++);
        task.deviceId = c.getString(i++);
        task.deviceSensitive = c.getInt(i++) != 0;
        task.onSmartList = c.getInt(i++) != 0;
        task.group = c.getInt(i++);
        task.inputStream = c.getInt(i++);
        task.taskAction = c.getInt(i++);
        task.weight = c.getInt(i++);
        task.reminder = c.getInt(i++);
        task.recurringCompletionCounter = c.getInt(i++);
        task.insertDate = c.getLong(i++);
        task.lastUpdateDate = c.getLong(i++);
        task.lastUpdateTime = c.getLong(i++);
        task.dueDate = c.getLong(i++);
        task.endDate = c.getLong(i++);
        task.expiryDate = c.getLong(i++);
        task.completedDate = c.getLong(i++);
        task.scheduledDate = c.getLong(i++);
        task.stateHistory = new ArrayList<HashMap<String, String>>();
        task.json = "";
        return task;
    }

    static ContentValues toContentValues(Task task) {
        ContentValues cv = new ContentValues();
        cv.put("[taskId]", task.taskId);
        cv.put("[taskType]", task.taskType);
        cv.put("[state]", task.state);
        cv.put("[title]", task.title);
        cv.put("[subTitle]", task.subTitle);
        cv.put("[payload]", task.payload == null ? "{}" : EdoUtilities.objToJsonString(task.payload));
        cv.put("[location]", task.location == null ? "{}" : EdoUtilities.objToJsonString(task.location));
        cv.put("[iconUrl]", task.iconUrl);
        cv.put("[streamId]", task.streamId);
        cv.put("[tag]", task.tag);
        cv.put("[deviceId]", task.deviceId);
        cv.put("[deviceSensitive]", task.deviceSensitive);
        cv.put("[onSmartList]", task.onSmartList);
        cv.put("[group]", task.group);
        cv.put("[inputStream]", task.inputStream);
        cv.put("[taskAction]", task.taskAction);
        cv.put("[weight]", task.weight);
        cv.put("[reminder]", task.reminder);
        cv.put("[recurringCompletionCounter]", task.recurringCompletionCounter);
        cv.put("[insertDate]", task.insertDate);
        cv.put("[lastUpdateDate]", task.lastUpdateDate);
        cv.put("[lastUpdateTime]", task.lastUpdateTime);
        cv.put("[dueDate]", task.dueDate);
        cv.put("[endDate]", task.endDate);
        cv.put("[expiryDate]", task.expiryDate);
        cv.put("[completedDate]", task.completedDate);
        cv.put("[scheduledDate]", task.scheduledDate);
        return cv;
    }

    static ContentValues stateValues(Task task) {
        ContentValues cv = new ContentValues();
        cv.put("[state]", task.state);
        cv.put("[lastUpdateDate]", task.lastUpdateDate);
        cv.put("[lastUpdateTime]", task.lastUpdateTime);
        cv.put("[completedDate]", task.completedDate);
        cv.put("[scheduledDate]", task.scheduledDate);
        cv.put("[subTitle]", task.subTitle);
        cv.put("[recurringCompletionCounter]", task.recurringCompletionCounter);
        return cv;
    }

    /**
     * A JSON object as a map; null, empty or invalid text gives an empty map.
     */
    static HashMap<String, Object> jsonToMap(String json) {
        if (json != null && json.length() > 0) {
            try {
                HashMap<String, Object> map = EdoUtilities.jsonMapper().readValue(json,
                        new TypeReference<HashMap<String, Object>>() {
                        });
                if (map != null) {
                    return map;
                }
            } catch (Exception e) {
                EdoLog.e(TAG, "invalid JSON column: " + json, e);
            }
        }
        return new HashMap<String, Object>();
    }
}
