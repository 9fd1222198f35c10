/*
 * Android service that owns the EdoDataServiceImp binder, loads local data on creation and acts on
 * the MESSAGE_TYPE extra of start commands. That extra picks an application reload, a local
 * discovery run at most once per ten minutes, or a push message. Push messages for the logged-in
 * account are shown at once or queued in pushContentList while the application reloads.
 * loadAppCallback then shows only the queued messages whose recipe is active. handleGcmMessage and
 * the callback share pushContentList and isLoadingApp, so one reload serves all queued messages.
 */
package com.sytevia.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.sytevia.EdoApplication;
import com.sytevia.notification.AppEventReciver;
import com.sytevia.notification.EdoNotification;
import com.sytevia.utils.EdoLog;

import java.util.ArrayList;
import java.util.List;

public class EdoDataService extends Service
{

	static final int INTERVAL = 1800000;
	public static final String MSG_TYPE = "MESSAGE_TYPE";
	public static final String MSG_TYPE_RELOAD = "MSG_TYPE_RELOAD";
	public static final String MSG_TYPE_DISCOVER = "MSG_TYPE_DISCOVER";
	public static final String MSG_TYPE_GCM = "MSG_TYPE_GCM";

	final static String TAG = EdoDataService.class.getSimpleName();
	/**
	 * Created in init during onCreate, which Android runs before onBind and onStartCommand.
	 */
	private EdoDataServiceImp binder;
	List<PushContent> pushContentList = new ArrayList<PushContent>();
	private boolean isLoadingApp = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
		EdoLog.i(TAG, "onCreate");
		init();
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return binder;
	}

	@Override
	public void onDestroy()
	{
		LightedGreenRoom.s_unRegisterClient();
		EdoLog.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String msgType = intent.getStringExtra(MSG_TYPE);
			EdoLog.i(TAG, "MSG_TYPE =" + msgType);
			if (MSG_TYPE_RELOAD.equals(msgType))
			{
				binder.loadApplication(null);
			}
			else if (MSG_TYPE_DISCOVER.equals(msgType))
			{
				// This local shadows the INTERVAL field and counts minutes: 60000 * 10 = 600000
				// ms, so a request 5 minutes after the last discovery is skipped.
				final int INTERVAL = 10;
				long interval = System.currentTimeMillis() - binder.lastLocalDiscoverDate;
				if (interval < (60000*INTERVAL))
				{
					EdoLog.w(TAG, "SkipLocalDiscovery in " + interval);
				}
				else
				{
					binder.discoverLocal(0);
				}
			}
			else if (MSG_TYPE_GCM.equals(msgType))
			{
				Bundle bdl = intent.getExtras();
				handleGcmMessage(bdl);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	void init()
	{
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// At most one of these one-shot broadcasts to AppEventReciver is set: the Facebook prompt
		// after 20 s takes precedence over the rating prompt after 30 s.
		if (AppEventReciver.showFacebookNotify())
		{
			Intent intent = new Intent(this, AppEventReciver.class);
			intent.putExtra("action", "FACEBOOK_NOTIFY");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 20000, pendingIntent);
		}
		else if (AppEventReciver.showAppRating())
		{
			Intent intent = new Intent(this, AppEventReciver.class);
			intent.putExtra("action", "RATING");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30000, pendingIntent);
		}

		LightedGreenRoom.setup(this);
		LightedGreenRoom.s_registerClient();
		binder = new EdoDataServiceImp(this);
		binder.loadLocalData();
	}

	/**
	 * Drops the message when no account is logged in or when its username names another account; a
	 * message without a username is accepted.
	 */
	private void handleGcmMessage(Bundle bundle)
	{
		String userAccountName = null;
		try {
			userAccountName = binder.getUserName();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (userAccountName == null || userAccountName.length() == 0)
		{
			return;
		}

		String userName = bundle.getString("username");
		if (userName != null && userName.length() > 0 && !userAccountName.equals(userName))
		{
			// TODO:if it's for different user. ignore this notification for now
			return;
		}

		String taskTypeStr = bundle.getString("taskType");

		int taskType = -1;
		if (taskTypeStr != null)
		{
			try
			{
				taskType = Integer.parseInt(taskTypeStr);
			}
			catch (Exception exp)
			{
				exp.printStackTrace();
			}
		}
		if (taskType > 0)
		{
			binder.isRecipeActive(taskType);
		}

		boolean sendDirectly = false;
		// The message is sent directly when taskType is 2012 or 500, or zero or less. Any other
		// type waits for the reload so that its recipe can be checked.
		for (int v : DirectSendPushTaskType)
		{
			if (v == taskType || taskType <= 0)
			{
				sendDirectly = true;
				break;
			}
		}

		String title = bundle.getString("title");
		String message = bundle.getString("message");
		String taskId = bundle.getString("taskId");

		if (sendDirectly)
		{
			EdoNotification.notify(this, title, message, taskId, taskType, 0);
		}
		else
		{
			IEdoDataService dataService = EdoApplication.getDataService();
			// With no data service available, the message is shown without the recipe check.
			if (dataService == null)
			{
				EdoNotification.notify(this, title, message, taskId, taskType, 0);
			}
			else
			{
				PushContent pc = new PushContent(title, taskType, message, taskId);
				pushContentList.add(pc);
				// Only the first queued message starts loadApplication; later ones wait in the
				// list until the callback runs.
				if (!isLoadingApp)
				{
					isLoadingApp = true;
					dataService.loadApplication(loadAppCallback);
				}
			}
		}
	}

	static class PushContent
	{
		public String message;
		public int taskType;
		public String title;
		public String taskId;

		public PushContent(String title, int taskType, String message, String taskId)
		{
			this.message = message;
			this.taskType = taskType;
			this.title = title;
			this.taskId = taskId;
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			sb.append("title=").append(title).append(",");
			sb.append("taskType=").append(taskType).append(",");
			sb.append("message=").append(message).append(",");
			sb.append("taskId=").append(taskId);
			sb.append("}");
			return sb.toString();
		}
	}

	/**
	 * Shows each queued message whose recipe is active and drops the rest. It then resets the
	 * queue and the flag so that the next push starts a new reload.
	 */
	IEdoDataCallback loadAppCallback = new IEdoDataCallback()
	{

		@Override
		public void callback(int result, Object data)
		{
			for (PushContent pc : pushContentList)
			{
				if (binder.isRecipeActive(pc.taskType))
				{
					EdoNotification.notify(EdoDataService.this, pc.title, pc.message, pc.taskId, pc.taskType,
							0);
				}
			}
			pushContentList.clear();
			isLoadingApp = false;
		}

	};

    /**
     * Builds a notification from the service's title, message, taskId and taskType fields as they
     * are when it runs; a non-numeric taskType becomes -1.
     */
    IEdoDataCallback taskCallback = new IEdoDataCallback()
	{

		@Override
		public void callback(int result, Object data)
		{
			EdoLog.i(TAG, "taskCallback result = " + result);

            int t = -1;

            try {
                t = Integer.parseInt(taskType);
            } catch (Exception e) {
                e.printStackTrace();
            }

            EdoNotification.notify(EdoDataService.this, title, message, taskId, t,
                                   0);
		}

	};

	String message;
	String taskType;
	String title;
	String taskId;

	/**
	 * Task types that handleGcmMessage shows without waiting for a reload.
	 */
	private final int[] DirectSendPushTaskType =
	{ 2012, 500 };

}
