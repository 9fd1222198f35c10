/*
 * Creates or updates a device calendar event from the action parameters and remembers its id in
 * the task payload for later updates and revert. The event is written only when the `addToiCal`
 * flag is absent, "on" or "true". The start time is required, while a missing or unparsable end
 * time gives a one-hour event. If the payload already holds an id of an existing event, that event
 * is updated; otherwise a new one is inserted. The id taken from the returned event URI is saved
 * to the payload and database.
 */
package com.sytevia.clientactions;

import android.content.Context;
import android.net.Uri;

import com.androidquery.util.AQUtility;
import com.sytevia.calendar.EdoCalendarHelper;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class EdoActionClientAddToICal extends EdoBaseAction {
    /**
     * Set only after the returned event URI is parsed. `revert` uses it to delete that event,
     * whether it was inserted or updated.
     */
    long eventId;
    @Override
    protected int executeInternal() {
        int ret = 1;
        Object addToICal = params.get("addToiCal");
        // A missing flag counts as enabled, so callers that never send `addToiCal` still get the
        // event.
        if (addToICal == null || addToICal.toString().equals("on") || addToICal.toString().equals("true")) {
            Object calTitle = params.get("calTitle");
            Object startDate = params.get("calStartTime");
            Object endDate = params.get("calEndTime");
            Object notes = params.get("calNotes");
            Object location = params.get("calLocation");

            if (startDate != null) {
                long startMillis = 0;
                long endMillis = 0;
                try {
                    startMillis = EdoUtilities.stringToDateLong(startDate.toString())*1000;
                } catch (Exception e) {
                    EdoLog.e("EdoClientAction", "Failed to parse startDate while addToiCal");
                    // A start time that cannot be parsed aborts with 1 before anything is written.
                    return ret;
                }

                if (endDate != null) {
                    try {
                        endMillis = EdoUtilities.stringToDateLong(endDate.toString())*1000;
                    } catch (Exception e) {
                        EdoLog.e("EdoClientAction", "Failed to parse endDate while addToiCal");
                    }
                }
                else {
                    EdoLog.e("EdoClientAction", "Failed for endDate == null while addToiCal");
                }
                // `endMillis` is still 0 after a null or unparsable end, so the event defaults to
                // start plus 3,600,000 ms.
                if (endMillis == 0) {
                    endMillis = startMillis + 3600*1000;
                }

                if (calTitle == null) {
                    calTitle = "";
                }
                if (notes == null) {
                    notes = "";
                }
                if (location == null) {
                    location = "";
                }

                Object invitees = params.get("invitees");
                List<HashMap<String, String>> attendeeList = null;
                if (invitees != null) {
                    attendeeList = handleAttendee(invitees.toString());
                }

                long currentCalEventId = 0;
                String eventUri = null;


                // A stored `currentCalEventId` lets a repeated action update the same calendar
                // entry instead of creating a duplicate. A value that cannot be parsed leaves it
                // at 0, which means insert.
                if(task.payload != null) {
                    Object curCalEvtId = task.payload.get("currentCalEventId");
                    if (curCalEvtId != null) {
                        try {
                            currentCalEventId = Long.parseLong(curCalEvtId.toString());
                        }
                        catch (Exception e) {
                            EdoLog.e("EdoClientAction", "Parse \"currentCalEventId\" error");
                        }
                    }
                }

                Context context = AQUtility.getContext();

                // The existence check covers events the user deleted from the calendar, in which
                // case a new event is inserted.
                if (currentCalEventId != 0 && EdoCalendarHelper.isEventExist(context, currentCalEventId)) {
                    //if currentCalEventId exist, we just update it.
                    eventUri = EdoCalendarHelper.updateEvent(currentCalEventId, calTitle.toString(), notes.toString(),
                                                             startMillis, endMillis, location.toString(), false, 0, attendeeList);
                }
                else {
                    eventUri = EdoCalendarHelper.insertEvent(calTitle.toString(), notes.toString(),
                    startMillis, endMillis, location.toString(), false, 0, attendeeList);
                }


                // Success is reported even when no event URI came back; only the payload update is
                // skipped in that case.
                ret = 0;
                if (eventUri != null) {
                    boolean success = true;
                    try {
                        Uri evt = Uri.parse(eventUri);
                        // The last path segment of the event URI is its numeric id, for example 42
                        // in a URI ending "/events/42".
                        eventId = Long.parseLong(evt.getLastPathSegment());
                        task.payload.put("currentCalEventId", eventId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                        EdoLog.e("EdoClientAction", "Failed to update task.payload for currentCalEventId");
                    }

                    //Save task.payload to DB
                    if (success) {
                        // The payload is persisted only after the id has been stored in it.
                        EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
                        dal.updateTaskPayload(task);
                    }
                }
            }
        }
        else {
            // An unchecked flag counts as success and only sets the "Added" toast text.
            EdoLog.d("EdoClientAction", "add to iCal is unchecked");
            ret = 0;
            toastMsg = "Added";
        }

        return ret;
    }

    @Override
    public void revert() {
        if (eventId > 0) {
            EdoCalendarHelper.deleteEvent(eventId);
        }
    }

    /**
     * Parses a JSON array of invitee objects into string maps. Non-array JSON, or any parse or
     * conversion error, returns the list built so far, which is empty if nothing was added.
     */
    private List<HashMap<String, String>> handleAttendee(String invitees) {
        ObjectMapper mapper = EdoUtilities.jsonMapper();
        JsonNode jsNode;
        List<HashMap<String, String>> attendeeList = new ArrayList<HashMap<String, String>>();
        try {
            jsNode = mapper.readTree(invitees);
            if (jsNode != null && jsNode.isArray()) {

                Iterator<JsonNode> iterator = jsNode.iterator();
                while (iterator.hasNext()) {
                    JsonNode attendeeNode = iterator.next();
                    HashMap<String, String> attendeeMap = mapper.convertValue(attendeeNode, new TypeReference<HashMap<String, String>>() {});
                    EdoLog.v("EdoClientAction", "Attendee : " + attendeeMap.toString());
                    attendeeList.add(attendeeMap);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return attendeeList;
    }

}
