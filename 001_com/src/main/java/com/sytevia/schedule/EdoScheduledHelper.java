/*
 * Keeps a stored queue of timed actions keyed by task id and arms one AlarmManager alarm for one
 * entry at a time. schedule stores an entry, and execute runs when the alarm reaches
 * ScheduledReceiver. Both hand off to doSchedule, which takes an entry from EdoScheduleDAL, arms
 * it and marks it STATUS_SCHEDUING. Status moves from STATUS_SCHEDUE to STATUS_SCHEDUING to
 * STATUS_DONE, or to STATUS_CANCEL through remove. Every alarm uses request code 0 and the same
 * receiver, so arming one replaces the previous one, and deleteAll cancels it.
 */
package com.sytevia.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.sytevia.R;
import com.sytevia.dal.EdoScheduleDAL;
import com.sytevia.notification.EdoNotification;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class EdoScheduledHelper
{
    final static String TAG = EdoScheduledHelper.class.getSimpleName();
    /**
     * Upserts by taskId, so scheduling a task twice keeps one row with the newer time and params.
     * If the entry from current() is due later than the new one, it is set back to STATUS_SCHEDUE
     * so that doSchedule chooses among pending entries again.
     */
    public static void schedule(Context ctx, EdoScheduledEntity scheduledEntity)
    {
        EdoScheduleDAL dal = new EdoScheduleDAL();

        EdoScheduledEntity edoAlarm = dal.query(scheduledEntity.taskId);
        if (edoAlarm == null) {
            dal.insert(scheduledEntity);
        } else {
            dal.update(scheduledEntity);
        }

        edoAlarm = dal.current();
        if (edoAlarm != null) {
            if (edoAlarm.time > scheduledEntity.time) {
                edoAlarm.status = EdoScheduledEntity.STATUS_SCHEDUE;
                dal.update(edoAlarm);
            }
        }

        doSchedule(ctx, dal);
    }

    /**
     * Builds a type 1 entry, which case 1 in execute handles, with title, subtitle and taskType
     * stored as strings in a JSON params blob.
     */
    public static void schedule(Context ctx, Task task)
    {
        EdoScheduledEntity edoAlarm = new EdoScheduledEntity();
        edoAlarm.taskId = task.getTaskId();

        //task, 1, notification
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", String.valueOf(1));
        params.put("title", String.valueOf(task.title));
        params.put("subTitle", String.valueOf(task.subTitle));
        params.put("taskType", String.valueOf(task.taskType));
        edoAlarm.params = new JSONObject(params).toString();
        // dueDate is taken as seconds and reminder as minutes, giving milliseconds: dueDate 10000
        // with reminder 15 gives (10000 - 900) * 1000 = 9100000. A time already past is raised to
        // now.
        edoAlarm.time = Math.max((task.dueDate - task.reminder * 60) * 1000L, System.currentTimeMillis());

        EdoScheduledHelper.schedule(ctx, edoAlarm);
    }

    /**
     * A STATUS_SCHEDUING entry is the armed one, so after cancelling it doSchedule runs to hand
     * the alarm slot on. A STATUS_SCHEDUE entry only needs its status changed, because doSchedule
     * arms only that status. Done, cancelled or unknown entries are left alone.
     */
    public static void remove(Context ctx, String taskId)
    {
        EdoScheduleDAL dal = new EdoScheduleDAL();
        EdoScheduledEntity edoAlarm = dal.query(taskId);

        if (edoAlarm != null) {

            if (edoAlarm.status == EdoScheduledEntity.STATUS_SCHEDUING) {
                edoAlarm.status = EdoScheduledEntity.STATUS_CANCEL;
                dal.update(edoAlarm);

                doSchedule(ctx, dal);
            } else if (edoAlarm.status == EdoScheduledEntity.STATUS_SCHEDUE) {
                edoAlarm.status = EdoScheduledEntity.STATUS_CANCEL;
                dal.update(edoAlarm);
            }
        }
    }

    /**
     * Runs an entry only when it is STATUS_SCHEDUING, the one doSchedule armed. An exception
     * anywhere, such as bad params JSON, skips the final doSchedule call.
     */
    public static void execute(Context ctx, String taskId)
    {
        try
        {
            EdoScheduleDAL dal = new EdoScheduleDAL();
            EdoScheduledEntity edoAlarm = dal.query(taskId);

            if (edoAlarm != null)
            {
                if (edoAlarm.status == EdoScheduledEntity.STATUS_SCHEDUING)
                {
                    JSONObject json = new JSONObject(edoAlarm.params);

                    int type = json.optInt("type");

                    switch (type)
                    {
                        //local notification
                        case 1:
                            String title = json.optString("title");
                            String subTitle = json.optString("subTitle");

                            String today = ctx.getString(R.string.today);
                            String tomorrow = ctx.getString(R.string.tomorrow);

                            int taskType = -1;

                            try {
                                // taskType stays -1 when the key is missing or not a number.
                                taskType = Integer.parseInt(json.optString("taskType"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The localized tomorrow string in the stored text is replaced by the
                            // localized today string.
                            if ( !TextUtils.isEmpty(title) ) {
                                title = title.replace(tomorrow, today);
                            }

                            if ( !TextUtils.isEmpty(subTitle) ) {
                                subTitle = subTitle.replace(tomorrow, today);
                            }

                            boolean isNotify = true;

                            // The recipe's active flag is checked only for taskType 2012; every
                            // other type always notifies.
                            if (taskType == 2012) {
                                RecipeManager rm = RecipeManager.getInstance();
                                isNotify = rm.isActive(taskType);
                            }

                            if (isNotify) {
                                EdoNotification.notify(ctx, title, subTitle, taskId, taskType, 1);
                            } else {
                                EdoLog.i(TAG, "Ignore Notification: " + title + " " + subTitle);
                            }
                            break;

                        //send sms
                        case 2:
                            try
                            {
                                SmsManager smsManager = SmsManager.getDefault();

                                // Recipients may be separated by commas, semicolons or whitespace.
                                // "a, b" splits into "a", "" and "b", and the empty piece is
                                // skipped.
                                String[] receivers = json.optString("smsTo").split("[,;\\s]");

                                for (String addr: receivers)
                                {
                                    if (TextUtils.isEmpty(addr)) {
                                        continue;
                                    }
                                    // divideMessage splits text longer than one SMS into parts,
                                    // and each part is sent as its own message.
                                    ArrayList <String> texts = smsManager.divideMessage(json.optString("smsText"));

                                    for (String sms: texts) {
                                        smsManager.sendTextMessage(addr, null, sms, null, null);
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }

                    // Reached for unknown types and for failed sends too, so an entry runs at most
                    // once.
                    edoAlarm.status = EdoScheduledEntity.STATUS_DONE;
                    dal.update(edoAlarm);
                }
                else {
                    //something wrong
                    EdoReporting.logError(TAG, "scheduled task status error");
                }
            }

            EdoLog.i(TAG, "next scheduled");

            doSchedule(ctx, dal);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-arms when nothing is current or the current entry is more than 300000 ms overdue. For
     * example, an entry due at t is re-armed when now is t + 360000.
     */
    public static void init(Context ctx)
    {
        EdoScheduleDAL dal = new EdoScheduleDAL();
        EdoScheduledEntity edoAlarm = dal.current();

        if ((edoAlarm == null)
            || (edoAlarm != null && edoAlarm.time < System.currentTimeMillis() - 300000)) {
            doSchedule(ctx, dal);
        }
    }

    public static int deleteAll(Context ctx)
    {
        // Extras are ignored when PendingIntents are matched, so this intent without a taskId
        // cancels the alarm that doSchedule armed.
        Intent intent = new Intent(ctx, ScheduledReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);

        EdoScheduleDAL dal = new EdoScheduleDAL();
        return dal.deleteAll();
    }

    /**
     * Arms an RTC_WAKEUP alarm for the popped entry only if it is STATUS_SCHEDUE; otherwise it
     * logs and leaves the alarm unchanged.
     */
    private static void doSchedule(Context ctx, EdoScheduleDAL dal)
    {
        EdoScheduledEntity edoAlarm = dal.pop();

        if (edoAlarm != null)
        {
            EdoLog.i(TAG, "do schedule task");

            if (edoAlarm.status == EdoScheduledEntity.STATUS_SCHEDUE)
            {
                Intent intent = new Intent(ctx, ScheduledReceiver.class);
                intent.putExtra("taskId", edoAlarm.taskId);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, which replaces
                // any earlier alarm and updates its taskId extra.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.RTC_WAKEUP, edoAlarm.time, pendingIntent);

                edoAlarm.status = EdoScheduledEntity.STATUS_SCHEDUING;
                dal.update(edoAlarm);
            }
            else {
                EdoLog.w(TAG, "schedule task :" + edoAlarm.toString());
            }
        }
        else {
            //empty, nothing schedule again
            EdoLog.i(TAG, "has no schedule task");
        }
    }
}
