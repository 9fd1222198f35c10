package com.telnonix.event;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.CalendarContract;

import com.sytevia.utils.EdoLog;

public class CalendarChangedEvent extends BaseEvent
{
	final static String TAG = CalendarChangedEvent.class.getSimpleName();
	Observer observer = new Observer();
	
	@SuppressLint("NewApi")
	public CalendarChangedEvent(Context context, Handler h) 
	{
		super(context, EventManager.MSG_CALENDAR, h);
	}

	@SuppressLint("NewApi")
	@Override
	public void start() {
		if(!isEnabled)
		{
			isEnabled = true;
			ctx.getContentResolver().registerContentObserver(CalendarContract.Events.CONTENT_URI, false, observer);
		}
	}

	@Override
	public void stop()
	{
		if(isEnabled)
		{
			isEnabled = false;
			ctx.getContentResolver().unregisterContentObserver(observer);
		}
	}
	
	class Observer extends ContentObserver
	{
		public Observer() {
			super(handler);
		}
		
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}
		
		@SuppressLint("NewApi")
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			EdoLog.e(TAG, "" + selfChange);
			handler.sendEmptyMessage(EventManager.MSG_CALENDAR);
		}
	}

}
