/*
 * Creates a one-hour calendar event from a reminder date, with empty strings used for any missing
 * title, notes or location.
 */
package com.sytevia.clientactions;

import com.sytevia.calendar.EdoCalendarHelper;
import com.sytevia.utils.EdoUtilities;

public class EdoActionClientAddReminder extends EdoBaseAction {

    @Override
    protected int executeInternal() {
        // Returns 1 when no `reminderDate` is present, and 0 once the event has been inserted.
        int ret = 1;
        Object reminderDateStr = params.get("reminderDate");
        if (reminderDateStr != null) {
            // The parsed date is scaled by 1000 to milliseconds. For example, 1,000 becomes
            // 1,000,000 ms, and the end time becomes 4,600,000 ms, one hour later.
            long startMillis = EdoUtilities.stringToDateLong(reminderDateStr.toString())*1000;
            long endMillis = startMillis + 3600*1000;
            Object notes = params.get("notes");
            Object location = params.get("location");
            Object title = params.get("reminderTitle");

            if (notes == null) {
                notes = "";
            }
            if (location == null) {
                location = "";
            }
            if (title == null) {
                title = "";
            }

            EdoCalendarHelper.insertEvent(title.toString(), notes.toString(),
                    startMillis, endMillis, location.toString(), false, 0, null);
            ret = 0;
        }

        return ret;
    }

}
