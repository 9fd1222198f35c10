package com.sytevia.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.op.EdoDetectCalendarHelper;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoScheduleTaskHelper;
import com.sytevia.op.EdoUnscheduleTaskHelper;
import com.sytevia.schedule.EdoScheduledHelper;
import com.sytevia.task.Task;
import com.sytevia.utils.DoDiscoveryRules;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class EdoCalendarDiscovery  {

    final static String TAG = "Calendar";
    /**
     * The caller is held weakly. If it has been collected, the result is dropped silently.
     */
    WeakReference<EdoOpHelperCallback> mCallback = null;
    private int mDiscardCount;
    /**
     * The flag is static, so only one discovery runs at a time across all instances.
     */
    private static boolean isDoing = false;
    private List<Task> taskList = null;

    private String distPref ;

    public EdoCalendarDiscovery(EdoOpHelperCallback callBack){
        if (callBack != null) {
            this.mCallback = new WeakReference<EdoOpHelperCallback>(callBack);
        }
    }
    
    private DiscoverOperation discoverOp;
    public void execute() {
        if (isDoing) {
            // a discovery is already running
            checkCallback(-2);
        } else {
            discoverOp = new DiscoverOperation();
            discoverOp.execute();
        }
    }


    /**
     * Load calendar events in the look-ahead window, skipping excluded accounts.
     *
     *@return Collection<EdoEvent> calendar events collection
     */
    public Collection<EdoEvent> loadCalendarEvents() {

        // now minus 15 minutes
        long startUnits = System.currentTimeMillis() - 900000L;
        int calLookAheadInterval = EdoConfig.getInstance().calLookAheadInterval();

        // look-ahead interval (in hours) after the start as the end date
        long endUnits = startUnits + calLookAheadInterval * 60 * 60 * 1000;

        List<String> ownerAccountList = null;
        List<String> accountNameList = null;
        List<String> accountTypeList = null;

        List<ContentValues> cvs = EdoCalendarHelper.listCalendars(false);

        // accounts excluded from syncing
        String[] accounts = EdoCalendarHelper.getExcludedAccount();

        // if we have some specified account/calendars, check against here
        if ((accounts != null) && (accounts.length > 0)) {
            ownerAccountList = new ArrayList<String>();
            accountNameList = new ArrayList<String>();
            accountTypeList = new ArrayList<String>();

            for (ContentValues cv : cvs) {
                String ownerAccount = cv.getAsString(EdoCalendarHelper.KEY_OWNERACCOUNT);
                String accountName = cv.getAsString(EdoCalendarHelper.KEY_ACCOUNT_NAME);
                String accountType = cv.getAsString(EdoCalendarHelper.KEY_ACCOUNT_TYPE);


                boolean hide = false;

                if (accounts != null) {
                    for (int i = 0; i < accounts.length; i++) {
                        // An excluded entry must equal ownerAccount, accountName and accountType
                        // concatenated with no separator.
                        if (accounts[i].equals(ownerAccount + accountName + accountType)) {
                            hide = true;
                            break;
                        }
                    }
                }

                if (!hide) {
                    ownerAccountList.add(ownerAccount);
                    accountNameList.add(accountName);
                    accountTypeList.add(accountType);
                }
            }
        }

        Map<Long, EdoEvent> events = EdoCalendarHelper.loadCalendarEvent(accountNameList,ownerAccountList,accountTypeList, startUnits, endUnits);

        List<EdoEvent> result = EdoCalendarHelper.fillCalendarEvents(events,startUnits,endUnits);

        return result;
    }

    /** Obtain calendar event triggers:
     *
     * @param eventsList EdoEvent list for generate to do task
     * @return list of triggers
     */
    List<HashMap<String, Object>> genTriggerByEvents(Collection<EdoEvent> eventsList) {


        ArrayList<HashMap<String, Object>> triggerList = new ArrayList<HashMap<String, Object>>();

        boolean serverCalDetection = EdoConfig.getInstance().serverCalDetection();

        if (serverCalDetection) {
            // Traverse all events to obtain triggers
            for (EdoEvent event : eventsList) {
                if (!event.isAllDay) {
                    // dueDate and endDate are in seconds, unlike startUnits in milliseconds. An
                    // event qualifies only if it started no more than 900 s (15 minutes) ago and
                    // lasts under 86400 s (one day); all-day events never get a trigger.
                    if ((event.dueDate + 900L >= System.currentTimeMillis() / 1000L) && ((event.endDate - event.dueDate) < 86400L)){
                        HashMap<String, Object> triggerDict = genNextCalEventTriggerForEvent(event);
                        if (triggerDict == null) {
                            EdoLog.d(TAG, "triggerDict is null");
                            continue;
                        }
                        triggerList.add(triggerDict);
                    }
                }
            }
        } else {
            EdoLog.e(TAG, "Calendar detection must be on server.");
        }

        return triggerList;
    }


    /**  From One time EdoEvent(can be uses to generate later on notifications) return to do task
     *
     * @param event EdoEvent object to generate next Task
     * @return return to do task
     */
    HashMap<String,Object> genNextCalEventTriggerForEvent(EdoEvent event) {

        List<HashMap<String, Object>> attendeesDict = event.attendees;

        /* 1. Dont generate the trigger if the calendar event declined
           2. The uniq key for update duplicated and messed task is eventId(calendar event id provider by device),
              dueDate and endDate of dictionary.
           3. EDOReminder, hasAlarm and EDOLocation are included so later notifications can be generated.
        */
        // Don't generate trigger if user declined the event
        HashMap<String, Object> trigger;

        // A declined event yields null, which genTriggerByEvents logs and skips.
        if (event.isUserDeclined) {
            trigger = null;
        } else {
            // Generate trigger
            trigger = new HashMap<String, Object>();
            trigger.put("id", 2042);
            // Input stream 1 is the same value the stored calendar tasks are loaded by and that
            // createTaskForTrigger assigns.
            trigger.put("EDOInputStream", 1);

            setTriggerPropertyByEvent(trigger, event);

            int attendeesCount = 0;
            if (attendeesDict != null) {
                attendeesCount = attendeesDict.size();
            }

            if (attendeesCount > 0) {
                trigger.put("attendees", attendeesDict);
            }
            trigger.put("attendeesCount", attendeesCount);
            // createTaskForTrigger parses this with Integer.parseInt. A value of -1 disables both
            // scheduling and unscheduling of the reminder.
            trigger.put("EDOReminder", EdoConfig.getInstance().calDefaultAlertInterval());
            trigger.put("hasAlarm", event.hasAlarm);

            // location
            String location = event.location;
            if (location != null && location.length() > 0) {
                Location loc = EdoLocationManager.getInstance().getLocation();
                if (loc != null) {
                    HashMap<String, Object> locObj = new HashMap<String, Object>();
                    double lat = loc.getLatitude();
                    double lon = loc.getLongitude();

                    locObj.put("taskStartLocationKeyLat",lat);
                    locObj.put("taskStartLocationKeyLong",lon);
                    // TODO: get location name
                    locObj.put("taskLocationKeyString","");

                    trigger.put("EDOLocation", locObj);
                }
            }
        }

        return trigger;
    }

    /** Set To do task Property by  EdoEvent item
     * @param trigger To do task
     * @param event EdoEvent item for discovery
     * @return Trigger Hashmap
     */
    HashMap<String,Object> setTriggerPropertyByEvent(HashMap<String, Object> trigger,EdoEvent event) {
        trigger.put("instId", event.id);

        trigger.put("eventId", event.eventId);

        if (event.title != null) {
            trigger.put("title", event.title);
            trigger.put("eventTitle", event.title);
        } else {
            // title is always set so that createTaskForTrigger and shouldSkipCalTrigger can call
            // toString() on it. eventTitle is set only for a real title.
            trigger.put("title", "");
        }

        if (event.notes != null) {
            trigger.put("notes", event.notes);
        }

        if (event.location != null) {
            trigger.put("location", event.location);
        }

        if(event.eventIdentifier != null){
            trigger.put("eventIdentifier",event.eventIdentifier);
        }

        trigger.put("calName", event.calName);

        StringBuilder sb = new StringBuilder();
        // StringBuilder appends a null part as the text "null".
        sb.append(event.ownerName).append(event.calName).append(event.accountType);
        trigger.put("calSourceName", sb.toString());

        trigger.put("dueDate", event.dueDate);
        trigger.put("endDate", event.endDate);
        trigger.put("timeZone", event.timeZone);
        trigger.put("lastModifiedDate", event.lastModifiedDate);

        trigger.put("creationDate", event.creationDate);
        trigger.put("host", event.host);
        trigger.put("repeat", event.repeat);

        // drop the alpha byte, keep RGB
        String colorString = String.format("%08X", event.eventColor);
        String colorStr = "#" + colorString.substring(2);

        trigger.put("calColor", colorStr);
        trigger.put("availability", event.availability);

        // "0" means not yet detected. shouldSkipCalTrigger compares against this exact string.
        trigger.put("detected", "0");

        return trigger;
    }
    private void checkCallback(final int result) {
        if (mCallback != null) {
            EdoOpHelperCallback actCb = this.mCallback.get();
            if (actCb != null) {
                actCb.callback(0, result, null, null);
            }
        }

        // This clears the shared task list after every report, including the busy report.
        taskList = null;
    }

    /** Generate task streamid for To Do task
     * @param trigger Trigger Hash map for to do task
     * @return stream ID
     */
    public static String createStreamId(HashMap<String, Object> trigger) {
        // The stream id has the form eventId-dueDate-endDate, e.g. 57-3600-7200. getInstanceId
        // splits it on "-" and needs exactly three numeric parts, so a stored id that fails to
        // parse back makes that task get discarded on the next run.
        return trigger.get("eventId").toString()+"-"+trigger.get("dueDate").toString()+"-"+trigger.get("endDate").toString();
    }

    /***
     * convert streamid to instanceid
     *
     * @param streamId input streamId
     * @return EdoInstance corresponding to input stream id.
     */
    public static EdoInstance getInstanceId(String streamId) {

        EdoInstance inst;

        // This returns null for a null or empty id, a count of parts other than three, or any part
        // that is not a long.
        if (streamId == null || streamId.length() == 0) {
            inst = null;
        } else {

            String[] ids = streamId.split("-");

            if (ids.length != 3) {
                inst = null;
            } else {
                inst = new EdoInstance();

                try {
                    inst.eventId = Long.parseLong(ids[0]);
                    inst.dueDate = Long.parseLong(ids[1]);
                    inst.endDate = Long.parseLong(ids[2]);
                } catch (Exception e) {
                    inst = null;
                }
            }
        }

        return inst;
    }


    /** Generate Task Item from To do task
     *
     * @param trigger HashMap for to do task
     * @param taskType task type
     * @return Task item
     */
    public static Task createTaskForTrigger(HashMap<String,Object> trigger,int taskType) {

        Task task = new Task(UUID.randomUUID().toString());

        task.discover(taskType);
        task.group = 2;
        task.recurringCompletionCounter = 0;
        task.payload = trigger;
        task.title = trigger.get("title").toString();
        task.formatSubtitle();

        task.dueDate = Long.parseLong(trigger.get("dueDate").toString());
        task.endDate = Long.parseLong(trigger.get("endDate").toString());

        // The task expires 900 s after it is due, the same 15-minute grace used when picking
        // events.
        task.expiryDate = task.dueDate + 900L;

        task.deviceSensitive = true;
        task.deviceId = EdoUtilities.getDeviceId();
        task.inputStream = 1;
        task.streamId = createStreamId(trigger);

        // EDOReminder must be present with an integer string form, or this throws.
        task.reminder = Integer.parseInt(trigger.get("EDOReminder").toString());

        if (trigger.get("EDOLocation") != null) {
            task.location = (HashMap<String, Object>)trigger.get("EDOLocation");
        }else{
            task.location = new HashMap<String, Object>();
        }

        // Update times are in seconds, like dueDate and endDate.
        long currMillis = System.currentTimeMillis() / 1000;
        task.lastUpdateDate = currMillis;
        task.lastUpdateTime = currMillis;

        task.taskAction = DoDiscoveryRules.getTaskActionFromTaskType(taskType);

        return task;
    }

    /** Generate calendar Task items from the triggers, discarding stale stored tasks
     *
     * @param triggers HashMap list for To do task
     * @return Task item List
     */
    public List<Task> genCalTasksByTriggers(List<HashMap<String, Object>> triggers){

        ArrayList<Task> taskList = new ArrayList<Task>();

        Context ctx = AQUtility.getContext();
        EdoSmartTaskDAL taskDal = EdoSmartTaskDAL.getInstance();

        ArrayList<Task> existingTaskList = taskDal.getTasksByInputStream(1);

        // The count is reset on every run and read later by detectCalendarCb.
        mDiscardCount = 0;

        List<Task> unscheduleTasks = new ArrayList<Task>();

        //remove task which has been deleted in device's calendar db
        for (Task task : existingTaskList) {
            // Tasks in state 2 or 3 are left alone. Any other stored calendar task whose instance
            // id does not parse, or no longer exists in the device calendar, is discarded and its
            // notifications removed.
            if ((task.state == 2) || (task.state == 3)) {
                continue;
            }

            EdoInstance inst = getInstanceId(task.streamId);

            boolean existed = false;
            if (inst != null) {
                existed = EdoCalendarHelper.isInstanceExist(ctx, inst);
            }


            if ((inst == null) || (!existed)) {
                // need to expire/discard the task

                EdoLog.i(TAG, "ExpireTask = " + task.title);

                task.discard();
                mDiscardCount++;
                unscheduleNotification(task);

                // only update the stored state
                taskDal.updateTaskState(task);

                if (task.hasLocation()) {
                    unscheduleTasks.add(task);
                }
            }

        }

        EdoLog.d(TAG,"triggers size="+triggers.size());
        for (HashMap<String, Object> trigger : triggers) {
            // This matches the "id" put into every trigger by genNextCalEventTriggerForEvent.
            int triggerID = 2042;

            // This call can discard a matching stored task as a side effect. Those discards are
            // not counted in mDiscardCount.
            boolean shouldSkip = shouldSkipCalTrigger(trigger, existingTaskList);

            if (!shouldSkip) {
                int taskType = DoDiscoveryRules.getTaskTypesByTrigger(triggerID);

                Task task = createTaskForTrigger(trigger, taskType);

                if (task != null) {
                    taskList.add(task);
                }
            }
        }

        return taskList;
    }

    /**
     * Check if there are duplicated EDO calendar events, and discard it if need.
     *
     * @param trigger trigger to check against the stored tasks
     * @param storedEventToDo stored calendar tasks
     * @return TRUE if it should be skipped.
     */

    public static boolean shouldSkipCalTrigger(HashMap<String,Object> trigger,List<Task> storedEventToDo) {
        boolean shouldSkip = false;

        String eventIdentifier = createStreamId(trigger);
        String title = trigger.get("title").toString();

        for (int j = 0; j < storedEventToDo.size(); j++) {
	            /*Check if the cal event instance identifier exists in stored event to do list.

	                 calendar instance identifier: eventId-dueDate-endDate
	            */

            final Task task = storedEventToDo.get(j);

            if ((task.state == 3)) {
                continue;
            }

            String storedEventId = task.streamId;

            // Skip only when the stream id, title, location and notes all match a stored task that
            // is not state 3 and whose "detected" is not "0". Any other stream id match discards
            // that stored task so the trigger becomes a new task, and the loop stops after that
            // one discard.
            if (storedEventId.equals(eventIdentifier)) {

		            /*Check to see if title,location and notes are the same for the event.
		             */

                Object existedTaskLoc = task.payload.get("location");
                Object existedTaskNotes = task.payload.get("notes");

                Object currLoc = trigger.get("location");
                Object currNotes = trigger.get("notes");

                if (task.title.equals(title) &&
                        isObjEqual(currLoc, existedTaskLoc) &&
                        isObjEqual(currNotes, existedTaskNotes)) {

                    Object detectedFlag = task.payload.get("detected");

                    if ("0".equals(detectedFlag)) { // detected is false
                        shouldSkip = false;
                    } else { // detected is set to true in server side result
                        shouldSkip = true;
                    }
                }

                if (shouldSkip == false) {
                    task.discard();  // remove this one to do from list
                    unscheduleNotification(task);

                    EdoLog.d(TAG,"Discard:"+task.title+"  for:"+title);

                    // only update the stored state
                    EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
                    dal.updateTaskState(task);

                    break;
                }
            }
        }

        return shouldSkip;
    }

    /** Calendar LastModified Date for Task item; always returns a far future date
     * @param task Task item to search last modify date
     * @return last modified date in seconds
     */
    public static long getLastModifiedDate(Task task) {
        // The constant is returned for every task. The parameter is not read.
        return 32503680000L;
    }

    /**
     * Setup a notification for the specified calendar task with preset time interval.
     *
     */
    public static void scheduleNotification(Task task){
        // Only tasks of type 2012 with a due date get notifications.
        if (task.dueDate == 0 || task.taskType != 2012) {
            return;
        }


        if (task.reminder != -1) {
	        //avoid duplicated notifications for calendar, so check if the event has setup alarm on device
            int hasAlarm = 0;
            try {
                // A missing value, or one that is not an Integer, throws here and leaves hasAlarm
                // at 0. The local notification is then scheduled.
                hasAlarm = (Integer) task.payload.get("hasAlarm");
            } catch (Exception e) {

            }
            if (hasAlarm== 0) {
                EdoScheduledHelper.schedule(AQUtility.getContext(), task);
            }
        }

        if (task.hasLocation()){
            // The location-based schedule is set 7200 s (two hours) before the due date. The
            // payload's EDOReminder is zeroed for that scheduled copy.
            long scheduledDate = task.dueDate - 7200L;

            task.payload.put("scheduledDate",scheduledDate);

            ArrayList<Integer> enabledActionIds = new ArrayList<Integer>();
            enabledActionIds.add(63);

            task.payload.put("enabledActionIds", enabledActionIds);

            task.payload.put("EDOReminder", 0);

            new EdoScheduleTaskHelper(task,null).execute();
        }

    }

    /** Remove notification schedule for Task item
     * @param task Task item to remove notification
     */
    public static void unscheduleNotification(Task task){
        if (task.reminder != -1){
            EdoScheduledHelper.remove(AQUtility.getContext(), task.getTaskId());
        }

        if (task.hasLocation()){
            new EdoUnscheduleTaskHelper(task,null).execute();
        }
    }

    /**
     * A null value counts as equal to any value whose string form is empty, so a missing location
     * or notes entry matches "". Otherwise values are compared by toString().
     */
    private static boolean isObjEqual(Object obj1, Object obj2) {
        if ((obj1 == null) && (obj2 == null)) {
            return true;
        } else if ((obj1 == null) && (obj2 != null)){
            if (obj2.toString().length() == 0) {
                return true;
            } else {
                return false;
            }
        }else if ((obj1 !=null) && (obj2 == null)){
            if (obj1.toString().length() == 0) {
                return true;
            } else {
                return false;
            }
        }else{
            return obj1.toString().equals(obj2.toString());
        }
    }

    /**
     * This returns null when the JSON fails to parse or lacks result.tasks as an array. Otherwise
     * it returns a map from taskId text to payload, skipping entries without a taskId or with a
     * non-object payload. A repeated taskId keeps the last payload.
     */
    private HashMap<String, HashMap<String, Object>> handleDetectResult(String resultObject) {
        HashMap<String, HashMap<String, Object>> detectTaskMap = null;
        ObjectMapper mapper = EdoUtilities.jsonMapper();
        JsonNode tasksNode;
        try{

            JsonNode jsNode = mapper.readTree(resultObject).get("result");
            if (jsNode == null) {
                return detectTaskMap;
            }

            tasksNode = jsNode.get("tasks");
            if ((tasksNode == null) || (!tasksNode.isArray())) {
                return detectTaskMap;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return detectTaskMap;
        }

        detectTaskMap = new HashMap<String, HashMap<String, Object>>();

        Iterator<JsonNode> iterator = tasksNode.iterator();

        while (iterator.hasNext()){
            JsonNode taskObj = iterator.next();

            JsonNode taskId = taskObj.get("taskId");
            JsonNode payload = taskObj.get("payload");
            if (taskId == null || payload == null || (!payload.isObject())) {
                continue;
            }

            HashMap<String, Object> payloadMap = null;
            try
            {
                payloadMap = mapper.convertValue(payload, new TypeReference<HashMap<String, Object>>() {});
            }catch (Exception e)
            {
                payloadMap = null;
            }

            if (payloadMap != null) {
                detectTaskMap.put(taskId.asText(),payloadMap);
            }
        }

        return detectTaskMap;

    }

    /**update task 's payload -> distance value and return true if updated successfully.
     * @param task task whose payload holds "distanceInMeter"
     * @param pref "km" or "mi"
     * @return true if updated distance for task, otherwise false.
     */
    public static boolean updateTaskDistance(Task task, String pref){
        int dm ;
        String distance;

        try{
            Object dmObj = task.payload.get("distanceInMeter");
            if (dmObj == null) {
                return false;
            }

            // The value must parse as an int. A missing or non-integer value leaves the payload
            // unchanged and returns false.
            dm = Integer.parseInt(dmObj.toString());
        }catch(Exception e){
            return false;
        }

        // Any preference other than "mi", including null, gives kilometres. For 5000 m that is
        // "3.1 mi" or "5.0 km". DecimalFormat uses the default locale, so the separator may be a
        // comma.
        if ("mi".equals(pref)) {
            // convert to miles
            double dmd = dm / 1609.344;
            DecimalFormat df = new DecimalFormat("0.0");

            distance = df.format(dmd) + " mi";
        } else{
            // default to kilometers
            double dmd = dm / 1000.0;
            DecimalFormat df = new DecimalFormat("0.0");

            distance = df.format(dmd) + " km";
        }

        task.payload.put("distance", distance);
        return true;
    }

    /**update all calendar tasks distance and call back to caller
     * @param callBack EdoOpHelperCallback for send result to caller
     */
    public static void updateDistance(final EdoOpHelperCallback callBack) {

        // The count of updated tasks is passed to callBack on the main thread after the background
        // loop.
        class UpdateCalendarTask extends AsyncTask<Void, Integer, Integer> {

            @Override
            protected void onPreExecute(){

            }

            @Override
            protected Integer doInBackground(Void ... params) {
                EdoSmartTaskDAL taskDal = EdoSmartTaskDAL.getInstance();
                ArrayList<Task> taskList = taskDal.getTasksByType(2012);

                String pref = UserManager.getInstance().getAppPreference("distance");

                int count = 0;
                for (Task task : taskList) {
                    boolean updated = updateTaskDistance(task, pref);
                    if (updated) {
                        //update to db.
                        taskDal.updateTaskPayload(task);
                        count++;
                    }
                }

                return count;
            }

            @Override
            protected void onPostExecute(Integer changed) {
                callBack.callback(0, changed, null, null);
            }
        }

        new UpdateCalendarTask().execute();
    }

    class DiscoverOperation extends AsyncTask<Void, Integer, List<Task>> {
        @Override
        protected void onPreExecute() {
            isDoing = true;
        }

        @Override
        protected List<Task> doInBackground(Void... params){

            Collection<EdoEvent> eventsList = loadCalendarEvents();
            List<HashMap<String, Object>> triggers = genTriggerByEvents(eventsList);
            taskList = genCalTasksByTriggers(triggers);
            return taskList;
        }

        @Override
        protected void onPostExecute(List<Task> taskList){
            int result = taskList.size();
            // When there are tasks, isDoing is cleared only after the detection callback finishes.
            if (result > 0) {
                // send taskList to server for checking
                distPref = UserManager.getInstance().getAppPreference("distance");
                detectCalendar = new EdoDetectCalendarHelper(detectCalendarCb);
                detectCalendar.execute(taskList);
            } else {
                checkCallback(result + mDiscardCount);
                isDoing = false;
            }
        }
    }

    private EdoDetectCalendarHelper detectCalendar;
    private EdoOpHelperCallback detectCalendarCb = new EdoOpHelperCallback() {
        @Override
        public void callback(int request, int result, String resultOjbject, HashMap<String, Object> extras) {
            if (result == 0 && resultOjbject != null) {
                HashMap<String, HashMap<String, Object>> detectedResult = handleDetectResult(resultOjbject);
                if (detectedResult != null) {
                    for (Task task : taskList) {
                        String taskIdStr = task.taskId;

                        HashMap<String ,Object> detectedPayload = detectedResult.get(taskIdStr);
                        if (detectedPayload != null) {
                            // The server payload overwrites same-named keys already in the task
                            // payload.
                            task.payload.putAll(detectedPayload);
                            Object taskIconUrlObj = task.payload.get("taskIconUrl");

                            // The server key taskIconUrl is renamed to taskIconURL unless its
                            // value is "none" in any case. In that case it is left as is.
                            if ((taskIconUrlObj != null) && (!taskIconUrlObj.toString().equalsIgnoreCase(
                                    "none"))) {
                                task.payload.put("taskIconURL", taskIconUrlObj.toString());
                                task.payload.remove("taskIconUrl");
                            }

                            if (task.payload.containsKey("address")) {
                                task.payload.put("hasValidAddress", true);
                            }

                            if (task.payload.containsKey("phoneNumber")) {
                                Object pn = task.payload.get("phoneNumber");
                                if (pn instanceof List) {
                                    List<?> pl = (List<?>) pn;
                                    if (pl.size() == 1) {
                                        task.payload.put("singleNumber", true);
                                    }
                                }
                            }

                            // Marking the task as detected lets shouldSkipCalTrigger skip an
                            // unchanged copy of this event on a later run instead of replacing it.
                            task.payload.put("detected", "1");
                            updateTaskDistance(task, distPref);
                        }
                    }
                }
            }

            // The tasks are stored and scheduled even when detection failed or returned nothing
            // for them. In that case their payload keeps "detected" = "0".
            EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
            dal.storeSmartTask(taskList);
            for (Task task : taskList) {
                if (task.reminder != -1) {
                    scheduleNotification(task);
                }
            }

            // The reported count is the new tasks plus the stored ones discarded as missing from
            // the calendar. checkCallback clears taskList, so it must run only after the store and
            // scheduling above have used it.
            final int retResult = taskList.size() + mDiscardCount;
            AQUtility.post(new Runnable() {
                @Override
                public void run() {
                    EdoLog.d(TAG, "DiscoverCalendarCallback result = " + retResult);
                    checkCallback(retResult);
                    // isDoing stays true from onPreExecute until this posted step, so a second
                    // execute() in between gets -2.
                    isDoing = false;
                }
            });
        }
    };
}
