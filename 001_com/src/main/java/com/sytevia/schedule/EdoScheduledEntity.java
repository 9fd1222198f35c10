package com.sytevia.schedule;

/**
 * One row of the local alarm schedule (dal/EdoScheduleDAL). time is in milliseconds and is handed
 * to AlarmManager as is; params is the JSON EdoScheduledHelper.execute reads.
 */
public class EdoScheduledEntity {
    /**
     * Waiting to be armed. It must be 0: new entries are inserted without setting a status.
     */
    public static final int STATUS_SCHEDUE = 0;
    /**
     * Armed in AlarmManager; only one entry holds this status at a time.
     */
    public static final int STATUS_SCHEDUING = 1;
    public static final int STATUS_CANCEL = 2;
    public static final int STATUS_DONE = 3;

    public long id;
    public String taskId;
    public long time;
    public int status;
    public String params;

    public EdoScheduledEntity() {
    }

    @Override
    public String toString() {
        return "{id=" + id + ",taskId=" + taskId + ",time=" + time + ",status=" + status
                + ",params=" + params + "}";
    }
}
