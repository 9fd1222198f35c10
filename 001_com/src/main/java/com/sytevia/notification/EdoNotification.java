/*
 * Posts a task notification whose tap opens a screen chosen from the task id and type, with sound
 * and vibration taken from the ring preference. notify advances a shared static slot number. That
 * number serves as the notification id, the PendingIntent request code and the badge number, so at
 * most five of these notifications are live at once. cancel clears every notification the app has
 * posted.
 */
package com.sytevia.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.sytevia.R;
import com.sytevia.ui30.FacebookBirthdayActivity;
import com.sytevia.ui30.PhotoListActivity;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.ui30.TaskDetailActivity;
import com.sytevia.utils.EdoUtilities;

public class EdoNotification {
    static final String TAG = EdoNotification.class.getSimpleName();

    public static int NOTIFICATION_ID = 0;

    public static void notify(Context ctx, String msg, String subMsg, String taskId, int taskType, int from){

        // The slot cycles 1, 2, 3, 4, 0, 1, and so on, so the sixth call reuses the first call's
        // slot and replaces that notification.
        NOTIFICATION_ID = (NOTIFICATION_ID+1)%5;
        NotificationManager numanager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent originalIntent;
        // An empty task id opens the smart task list, except for type 500, which goes to a task
        // screen even without an id.
        if(EdoUtilities.isEmpty(taskId)&&500!=taskType)
        {
            originalIntent = new Intent(ctx, SmartTaskActivity.class);
        }else{
            if (taskType == 100) {
                originalIntent = new Intent(ctx, FacebookBirthdayActivity.class);
            } else if (taskType == 2071) {
                originalIntent = new Intent(ctx, PhotoListActivity.class);
            } else {
                originalIntent = new Intent(ctx, TaskDetailActivity.class);
            }
            originalIntent.putExtra("backToSmartList", true);
            originalIntent.putExtra("TASK_ID", taskId);
            originalIntent.putExtra("TASK_TYPE", taskType);
        }
        // The flags are separate bits, so adding them gives the same value as OR-ing them.
        originalIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET + Intent.FLAG_ACTIVITY_CLEAR_TOP+Intent.FLAG_ACTIVITY_NEW_TASK);

        // Using the slot as the request code keeps FLAG_UPDATE_CURRENT from overwriting the extras
        // of intents that other slots still hold.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, NOTIFICATION_ID, originalIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        builder.setSmallIcon(R.drawable.icon).setTicker(msg).setAutoCancel(true)
                .setContentTitle(msg).setContentText(subMsg)
                .setContentIntent(contentIntent);

        Notification notif = builder.getNotification();

        // This replaces the builder's defaults, so it must come after getNotification().
        notif.defaults = Notification.DEFAULT_LIGHTS;
        notif.number = NOTIFICATION_ID;

        String ring = EdoUtilities.getPref("ring");
        // With no stored ring, the notification gets the default sound plus vibration. The literal
        // string "null" keeps lights only, and any other value is parsed as a sound URI and adds
        // vibration.
        if(TextUtils.isEmpty(ring))
        {
            notif.defaults |= Notification.DEFAULT_SOUND;
            notif.defaults |= Notification.DEFAULT_VIBRATE;

        }else if(!"null".equals(ring))
        {
            try {
                notif.defaults |= Notification.DEFAULT_VIBRATE;
                notif.sound = Uri.parse(ring);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        numanager.notify(NOTIFICATION_ID, notif);
    }

    public static void cancel(Context ctx){
        NotificationManager numanager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        numanager.cancelAll();
    }

}
