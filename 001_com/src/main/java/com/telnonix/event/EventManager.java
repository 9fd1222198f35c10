package com.telnonix.event;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import org.json.JSONArray;

/**
 * EventManager used to manage life cycle of event
 */
public class EventManager 
{
	final static String TAG = EventManager.class.getSimpleName();
	
	public static final int MSG_CUSTOM = 0;
	public static final int MSG_CONSUME = 1;
	public static final int MSG_CALL = 100;
	public static final int MSG_SMS = 101;
	public static final int MSG_CONTACT = 102;
	public static final int MSG_NETWORK = 103;
	public static final int MSG_APP_INSTALL_UNINSTALL = 104;
	public static final int MSG_SCREEN_ON_OFF = 105;
	public static final int MSG_CALENDAR = 106;
	
	Context ctx;
	SparseArray<BaseEvent> eventList;
	Handler handler;
	
	public EventManager(Context context, Handler handler)
	{
		this.ctx = context;
		this.handler = handler;
		this.eventList = new SparseArray<BaseEvent>();
	}
	
	/**
	 * load config of events
	 */
	public void loadConfig(String configString)
	{
		try 
		{
			// stop all, then start the configured events
			stopAll();
			
			JSONArray events = new JSONArray(configString);
			for(int i = 0 ; i < events.length(); i++)
			{
				int event = events.optInt(i);
				start(event);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * start event
	 * @param eventId event id
	 */
	public void start(int eventId)
	{
		BaseEvent event = getOrCreateEvent(eventId);
		if( null != event )
		{
			event.start();
		}
	}
	
	/**
	 * stop event
	 * @param eventId event id
	 */
	public void stop(int eventId)
	{
		BaseEvent event = getOrCreateEvent(eventId);
		if( null != event)
		{
			event.stop();
		}
	}
	
	
	public void stopAll()
	{
		for(int i = 0 ; i < eventList.size(); i++)
		{
			BaseEvent event = eventList.valueAt(i);
			event.stop();
		}
	}
	
	/**
	 * get event instance
	 * @param eventId event id
	 * @return the event, or null if the type is not supported
	 */
	public BaseEvent getOrCreateEvent(int eventId)
	{
		BaseEvent event = eventList.get(eventId);
		if(null == event)
		{
			switch(eventId)
			{
			case MSG_CALL:
				event = new CallEvent(ctx, handler);
			    break;
			case MSG_CONTACT:
				event = new ContactChangedEvent(ctx, handler);
			    break;
			case MSG_SMS:
			    event = new SMSEvent(ctx, handler);
			    break;
			case MSG_NETWORK:
				event = new NetworkChangedEvent(ctx, handler);
				break;
			case MSG_APP_INSTALL_UNINSTALL:
				event = new AppInstallUninstallEvent(ctx, handler);
				break;
			case MSG_SCREEN_ON_OFF:
				event = new ScreenOnOffEvent(ctx, handler);
				break;
			case MSG_CALENDAR:
				event = new CalendarChangedEvent(ctx, handler);
				break;
			default:
				Log.e(TAG, "event type not support:"+eventId);
			    break;
			}
			
			if(null != event)
			{
				eventList.put(eventId, event);
			}
		}
		return event;
	}
}
