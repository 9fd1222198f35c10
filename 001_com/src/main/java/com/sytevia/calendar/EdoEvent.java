/*
 * Plain data holder for one calendar event, with a fixed table that turns attendee status codes
 * into display labels and a JSON form for `toString`.
 */
package com.sytevia.calendar;

import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.List;

public class EdoEvent {
    public long id;

    public long eventId;

    public String eventTitle;

    public String eventIdentifier;

    public long creationDate;

    public long lastModifiedDate;

    public long dueDate;

    public long expiryDate;

    public long endDate;

    public boolean isAllDay;

    public boolean repeat;

    public String title;

    public String notes;

    public String timeZone;

    public String location;

    public String availability;

    public String host;

    public String calName;

    public String accountType;

    public String ownerName;

    public int eventColor;

    public int hasAlarm;

    /**
     * Each attendee is kept as a loosely typed key/value map.
     */
    public List<HashMap<String, Object>> attendees;

    public boolean isUserDeclined;

    // ------ Attendee Status --------
    public static final int ATTENDEE_STATUS_NONE = 0;

    public static final int ATTENDEE_STATUS_ACCEPTED = 1;

    public static final int ATTENDEE_STATUS_DECLINED = 2;

    public static final int ATTENDEE_STATUS_INVITED = 3;

    public static final int ATTENDEE_STATUS_TENTATIVE = 4;

    /**
     * Filled once in the static block below. The none and invited codes share the "Unknown" label.
     */
    private static HashMap<Integer, String> attendeeStatus = new HashMap<Integer, String>();

    static {
        attendeeStatus.put(ATTENDEE_STATUS_NONE, "Unknown");
        attendeeStatus.put(ATTENDEE_STATUS_ACCEPTED, "Accepted");
        attendeeStatus.put(ATTENDEE_STATUS_DECLINED, "Declined");
        attendeeStatus.put(ATTENDEE_STATUS_INVITED, "Unknown");
        attendeeStatus.put(ATTENDEE_STATUS_TENTATIVE, "Maybe");
    }

    @Override
    public String toString() {
        // Serialises every public field to JSON, so the output is mainly useful for logging and
        // debugging.
        return EdoUtilities.objToJsonString(this);
    }

    /**
     * Codes outside the table fall back to "Unknown". For example, 4 gives "Maybe" and 7 gives
     * "Unknown".
     */
    public static String getStatusString(int state) {
        String status = attendeeStatus.get(state);
        if (status == null) {
            status = "Unknown";
        }

        return status;
    }
}
