package com.telnonix.event;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.ContactsContract;

public class ContactChangedEvent extends BaseEvent
{
	final static String TAG = ContactChangedEvent.class.getSimpleName();
	Observer observer = new Observer();
	
	public ContactChangedEvent(Context context, Handler h) 
	{
		super(context, EventManager.MSG_CONTACT, h);
	}

	@Override
	public void start() {
		if(!isEnabled)
		{
			isEnabled = true;
			ctx.getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, false, observer);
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
			handler.sendEmptyMessage(EventManager.MSG_CONTACT);
		}
	}
}
