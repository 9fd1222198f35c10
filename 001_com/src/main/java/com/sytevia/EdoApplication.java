/*
 * Boots the app's shared runtime and tracks its lifetime through static state. onCreate hands the
 * Application to init. init stores the context in AQUtility, sets DEBUG from the debuggable flag,
 * starts the reporting, location, web engine, GCM and SSL helpers, and binds EdoDataService. The
 * binding arrives in serviceConnection, which sets dataService and runs callbacks queued by
 * getDataService; callers can also poll for it instead. foreground and background track open
 * screens by tag to start and end reporting sessions, and shutdown unbinds and stops the service,
 * cancels the refresh alarm and kills the process.
 */
package com.sytevia;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.common.EdoSSLSocketFactory;
import com.sytevia.notification.EdoNotification;
import com.sytevia.schedule.EdoScheduledHelper;
import com.sytevia.schedule.ScheduledDiscoverReceiver;
import com.sytevia.services.EdoDataService;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoAppHelper;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine.EdoWebdoEngine;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class EdoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.i(TAG, "Start sytevia!!!");
		
		EdoApplication.init(this);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		// Frees AQuery's cached bitmaps so the process gives memory back when the system runs low.
		BitmapAjaxCallback.clearCache();
		Log.w(TAG, "on low memory!!!");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		
		Log.i(TAG, "Stop sytevia!!!");
	}

	public final static String TAG = EdoApplication.class.getSimpleName();
	
	/**
	 * Set by init from the installed app's debuggable flag, not from BuildConfig.DEBUG.
	 */
	public static boolean DEBUG = false;
	
	/**
	 * Tags of open screens keyed by tag.hashCode(); a tag opened twice fills one slot, and an
	 * empty array means no screen is open.
	 */
	static SparseArray<String> foreground;
	
	/**
	 * Seconds since the epoch at the moment init ran.
	 */
	public static long startDate;
	
	public static void init(Application ctx) {
		startDate = System.currentTimeMillis() / 1000;
		
		foreground = new SparseArray<String>();
		
		// This must come first: shutdown and the alarm methods later get the context back through
		// AQUtility.getContext().
		AQUtility.setContext(ctx);
		
		String agent = System.getProperties().getProperty("http.agent");
		AjaxCallback.setAgent(agent);
		
		ApplicationInfo appinfo = ctx.getApplicationInfo();
		int appFlags = appinfo.flags;
		if ((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
		{
			DEBUG = true;
		}
		else {
			DEBUG = false;
		}
		
		EdoLog.setDebug(DEBUG);
		
		EdoReporting.init(ctx);
		EdoLocationManager.init(ctx);
		EdoWebdoEngine.init(ctx);
		
		registerGCM(ctx);
		EdoAppHelper.runCount();
		EdoUtilities.initScreenSize(ctx);
		EdoReporting.checkAndReportCrashes(ctx);
		
		// BIND_AUTO_CREATE starts the service if needed; the binder arrives later, asynchronously,
		// in serviceConnection.
		ctx.bindService(new Intent(ctx, EdoDataService.class), 
				serviceConnection, 
				Context.BIND_AUTO_CREATE);
		
		EdoSSLSocketFactory.init(ctx);
		EdoScheduledHelper.init(ctx);
	}
	
	public static final void shutdown() {
		try {
			// An exception here skips the remaining cleanup in this block, but the alarm cancel
			// and the process kill below still run.
			Context ctx = AQUtility.getContext();
			
			EdoNotification.cancel(ctx);
			
			removeCookieFile(ctx);
			
			EdoReporting.flushMixpanel();
			EdoReporting.logEndSession(ctx);
			
			
			ctx.unbindService(serviceConnection);
			ctx.stopService(new Intent(ctx, EdoDataService.class));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		stopRefreshAlarm();
		
		Log.i(TAG, "Goodbye Sytevia!!!");
		// Kills the current process; System.exit is reached only if the kill has not yet taken
		// effect.
		android.os.Process.killProcess(android.os.Process.myPid());

		System.exit(0);
	}
	
	/**
	 * Guards dataService assignment and callbackList together, so a callback cannot be queued
	 * after the queue has been drained.
	 */
	final static Object locker = new Object();
	
	static IEdoDataService dataService;
	
	/**
	 * Callbacks waiting for the first binding. They are held weakly, so one no longer referenced
	 * elsewhere is skipped rather than called.
	 */
	static ArrayList<WeakReference<IEdoDataCallback>> callbackList;
	
	/**
	 * Becomes true once onServiceConnected has run, even when the binder had the wrong type.
	 */
	public static volatile boolean STARTED = false;
	
	static ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			EdoLog.e(TAG, "service is killed by system");
			
			// After this, later getDataService calls queue or wait again until the system rebinds.
			dataService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (locker) {
				// With a binder of another type, dataService stays unset and queued callbacks stay
				// queued.
				if (service instanceof IEdoDataService) {
					dataService = (IEdoDataService)service;
					
					if (null!=callbackList) {
						for (WeakReference<IEdoDataCallback> wCallback : callbackList) {
							IEdoDataCallback callback = wCallback.get();
							if (null!=callback) {
								callback.callback(0, dataService);
							}
						}
						// Cleared under locker, so each queued callback is called at most once.
						callbackList.clear();
					}
				}
				else {
					EdoLog.e(TAG, "arg1 is NOT an instanceof IEdoDataService");
				}
				
				STARTED = true;
			}
		}
	};
	
	/**
	 * Polls every 50 ms for up to 5000 ms, which is 100 checks, and returns null if the binding
	 * never arrives; an interrupted sleep does not count toward the limit. Service connection
	 * callbacks arrive on the main thread, so a call made on that thread waits the full time.
	 */
	public static final IEdoDataService getDataService() {
		
		if (null==dataService) {
			int maxWaite = 5000;
			do {
				try {
					EdoLog.i(TAG, "dataService is null. waiting 50ms");
					Thread.sleep(50);
					maxWaite-=50;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while(maxWaite>0 && null==dataService);
		}
		
		return dataService;
	}
	
	/**
	 * Calls the callback with code 0 and the service. When already bound, the call is posted
	 * through AQUtility; otherwise it is queued for onServiceConnected. The check is repeated
	 * under locker in case the binding lands between the two checks.
	 */
	public static final void getDataService(final IEdoDataCallback callback) {
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				callback.callback(0, dataService);
			}
		};
		
		if (null!=dataService) {
			AQUtility.post(runnable);
		}
		else {
			synchronized(locker) {
				if (null==dataService) {
					if (null==callbackList) {
						callbackList = new ArrayList<WeakReference<IEdoDataCallback>>();
					}
					
					callbackList.add(new WeakReference<IEdoDataCallback>(callback));
				}
				else {
					AQUtility.post(runnable);
				}
			}
		}
	}
	
	public static final void foreground(Context ctx, String tag) {
		// The first screen opened starts a reporting session.
		if (foreground.size()==0) {
			EdoReporting.logStartSession(ctx);
		}
		
		EdoLog.v(TAG ,"open:"+tag);
		
		foreground.put(tag.hashCode(), tag);
	}
	
	public static final void background(Context ctx,String tag) {
		EdoLog.v(TAG ,"close:"+tag);
		
		try {
			foreground.remove(tag.hashCode());
			
			// Server data is stored and the session is ended only when the last screen closes and
			// the service is bound.
			if (foreground.size()==0) {
				if (null!=dataService) {
					dataService.storeServerData(null);
					EdoReporting.logEndSession(ctx);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the tag with the lowest hash key, since SparseArray orders its entries by key, or
	 * null when no screen is open.
	 */
	public static final String forgeground() {
		return foreground.size() > 0 ? foreground.valueAt(0) : null;
	}
	
	public static final boolean isForeground() {
		return forgeground()!=null;
	}

	@SuppressWarnings("deprecation")
	private static void removeCookieFile(Context ctx) {
		// Deletes the WebView cookie databases; the results of delete are ignored.
		String path1 = ctx.getDatabasePath("webviewCookiesChromium.db").getPath();

		File file1 = new File(path1);
		if (file1.exists()) {
			file1.delete();
		}

		String path2 = ctx.getDatabasePath("webviewCookiesChromiumPrivate.db").getPath();

		File file2 = new File(path2);
		if (file2.exists()) {
			file2.delete();
		}
	}
	
	/**
	 * checkDevice and checkManifest throw when GCM is unavailable or not set up; the catch lets
	 * init continue without push.
	 */
	private static void registerGCM(Context ctx) {
		try {
			GCMRegistrar.checkDevice(ctx);
			GCMRegistrar.checkManifest(ctx);
			
			final String regId = GCMRegistrar.getRegistrationId(ctx);
			if (regId.equals("")) {
				EdoLog.d(TAG, "Registering GCM (push notification)");
				
				GCMRegistrar.register(ctx, "YOUR_GCM_SENDER_ID");
			} else {
				EdoLog.v(TAG, "Already registered " + regId);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On a new thread, logs process and native heap memory figures every second, looping for as
	 * long as the process lives.
	 */
	private static final void watchMem() {
		final Debug.MemoryInfo outInfo = new Debug.MemoryInfo();
		final ActivityManager.MemoryInfo sysMemInfo = new ActivityManager.MemoryInfo();

		new Thread(new Runnable() {

			@Override
			public void run() {
				while(true) {
					
					
					android.os.Debug.getMemoryInfo(outInfo);

					int uss0 = outInfo.getTotalPrivateDirty();
					int pss0 = outInfo.getTotalPss(); 
					int rss0 = outInfo.getTotalSharedDirty();
					
					// The rss0 figure is the sum of private dirty and shared dirty pages.
					EdoLog.i(TAG, "uss0="+uss0+";pss0="+pss0+";rss0="+(uss0+rss0));
					
					ActivityManager am = (ActivityManager) AQUtility.getContext().getSystemService(Context.ACTIVITY_SERVICE);
					am.getMemoryInfo(sysMemInfo);
					EdoLog.i(TAG, "availMem="+sysMemInfo.availMem+";threshold="+sysMemInfo.threshold+";lowMemory="+sysMemInfo.lowMemory);
					
					long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize();
					long nativeHeapFreeSize = Debug.getNativeHeapFreeSize();
					long nativeHeapSize = Debug.getNativeHeapSize();
					long globalAllocSize = Debug.getGlobalAllocSize();
					long threadAllocSize = Debug.getThreadAllocSize();
					
					EdoLog.i(TAG, "nativeHeapAllocatedSize="+nativeHeapAllocatedSize+
							";nativeHeapFreeSize="+nativeHeapFreeSize+
							";nativeHeapSize="+nativeHeapSize+
							";globalAllocSize="+globalAllocSize+
							";threadAllocSize="+threadAllocSize);
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	public static void startRefreshAlarm(long refreshInterval) {
		Context ctx = AQUtility.getContext();
		Intent refreshIntent = new Intent(ctx, ScheduledDiscoverReceiver.class);
		refreshIntent.putExtra("type", "discover");

		// Request code 1 and the receiver component identify this alarm; FLAG_UPDATE_CURRENT
		// replaces the extras of an existing one.
		PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(ctx, 1, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);

		// Example: a refreshInterval of 60000 first fires one minute from now and then every
		// minute; RTC does not wake a sleeping device.
		long triggerTime = System.currentTimeMillis() + refreshInterval;
		alarmManager.setRepeating(AlarmManager.RTC,
				triggerTime, refreshInterval, refreshPendingIntent);

		EdoLog.i(TAG, "startRefreshAlarm Refresh i="+refreshInterval);
	}
	
	public static void stopRefreshAlarm() {
		Context ctx = AQUtility.getContext();
		Intent refreshIntent = new Intent(ctx, ScheduledDiscoverReceiver.class);

		// This matches the PendingIntent built by startRefreshAlarm because intent matching
		// ignores extras, so cancel removes that alarm.
		PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(ctx, 1, refreshIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
		alarmManager.cancel(refreshPendingIntent);

		EdoLog.i(TAG, "stopRefreshAlarm cancelled");
	}
	
	/**
	 * Id of the task whose detail view is showing, as given to setTaskIdOnView.
	 */
	private static String taskIdOnTaskDetail = "";
	
	public static final void setTaskIdOnView(String nounceId) {
		taskIdOnTaskDetail = nounceId;
	}
	
	public static final void resetTaskIdOnView() {
		taskIdOnTaskDetail = "";
	}
	
	/**
	 * Uses an exact string match; a null id gives false.
	 */
	public static final boolean isOnTaskDetail(String nounceId) {
		return taskIdOnTaskDetail.equals(nounceId);
	}
}
