package com.sytevia.calendar;

/**
 * One occurrence of a calendar event. dueDate and endDate are in seconds, like the task times;
 * instId is the CalendarContract.Instances row id when it is known.
 */
public class EdoInstance {
    public long instId;

    public long eventId;

    public long dueDate;

    public long endDate;

    public EdoInstance() {
    }
}
