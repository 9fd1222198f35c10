package com.sytevia.utils;

import com.sytevia.common.EdoConstants;
import com.sytevia.task.Task;

/**
 * Rules of local discovery: which task type a trigger produces and which action a task of that
 * type runs.
 */
public final class DoDiscoveryRules {

    private DoDiscoveryRules() {
    }

    /**
     * The next-calendar-event trigger gives a calendar task (2012); the other triggers share their
     * id with the task type they produce. Unknown triggers give TaskTypeGeneric.
     */
    public static int getTaskTypesByTrigger(int triggerId) {
        switch (triggerId) {
            case EdoConstants.TRIG_NECXTCALEVENT_ID:
                return Task.TaskTypeNextCalendarEvent;
            case EdoConstants.TRIG_EVENTDIRECTION_ID:
                return Task.TaskTypeCalendarAppointmentDirections;
            case EdoConstants.TRIG_CONFERENCECALL_ID:
                return Task.TaskTypeCallConference;
            case EdoConstants.TRIG_CALLNUMBER_ID:
                return Task.TaskTypeCallNumber;
            case EdoConstants.TRIG_CALLNAME_ID:
                return Task.TaskTypeCallContact;
            case EdoConstants.TRIG_CALLBUSINESS_ID:
                return Task.TaskTypeCallBusiness;
            case EdoConstants.TRIG_EMAIL_ID:
                return Task.TaskTypeEmail;
            case EdoConstants.TRIG_ADDCONTACT_ID:
                return Task.TaskTypeAddContact;
            case EdoConstants.TRIG_MERGECONTACTS_ID:
                return Task.TaskTypeMergeContact;
            default:
                return Task.TaskTypeGeneric;
        }
    }

    /**
     * The task action for a locally discovered type; TaskActionNone when the type has none.
     */
    public static int getTaskActionFromTaskType(int taskType) {
        switch (taskType) {
            case Task.TaskTypeNextCalendarEvent:
                return Task.TaskActionDisplayCalendarEvent;
            case Task.TaskTypeCalendarAppointmentDirections:
                return Task.TaskActionDirections;
            case Task.TaskTypeCallConference:
                return Task.TaskActionConferenceCall;
            case Task.TaskTypeCallNumber:
            case Task.TaskTypeCallContact:
            case Task.TaskTypeCallBusiness:
                return Task.TaskActionCall;
            case Task.TaskTypeEmail:
                return Task.TaskActionEmail;
            case Task.TaskTypeAddContact:
                return Task.TaskActionAddNewContact;
            case Task.TaskTypeMergeContact:
                return Task.TaskActionMergeContacts;
            default:
                return Task.TaskActionNone;
        }
    }
}
