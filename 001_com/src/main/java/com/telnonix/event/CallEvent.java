package com.telnonix.event;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.CallLog;

public class CallEvent extends BaseEvent
{
	Observer observer = new Observer();
	
	public CallEvent(Context context, Handler _handler) 
	{
		super(context, EventManager.MSG_CALL, _handler);
	}
	
	@Override
	public void start() 
	{
		if(!isEnabled)
		{
			isEnabled = true;
			ctx.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, false, observer);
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
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			handler.sendEmptyMessage(EventManager.MSG_CALL);
		}
	}

}
