package com.telnonix.event;

import android.content.Context;
import android.os.Handler;

public abstract class BaseEvent
{
	Context ctx;
	int id;
	Handler handler;
	boolean isEnabled;
	
	protected BaseEvent(Context context,int eventId, Handler handler)
	{
		this.ctx = context;
		this.id = eventId;
		this.handler = handler;
	}
	
	
	public int getId() {
		return id;
	}


	public boolean isEnabled() {
		return isEnabled;
	}


	abstract public void start();
	abstract public void stop();
}
