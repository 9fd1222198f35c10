package com.telnonix.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

/**
 * Screen switched on or off. Sends MSG_SCREEN_ON_OFF with arg1 = 1 for on and 0 for off, the value
 * ScreenChangedCondition reads. The broadcasts can only be received by a receiver registered at
 * run time.
 */
public class ScreenOnOffEvent extends BaseEvent
{
	final static String TAG = ScreenOnOffEvent.class.getSimpleName();
	ScreenReceiver reciver = new ScreenReceiver();

	public ScreenOnOffEvent(Context context, Handler h)
	{
		super(context, EventManager.MSG_SCREEN_ON_OFF, h);
	}

	@Override
	public void start() {
		if(!isEnabled)
		{
			isEnabled = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			ctx.registerReceiver(reciver, filter);
		}
	}

	@Override
	public void stop()
	{
		if(isEnabled)
		{
			isEnabled = false;
			ctx.unregisterReceiver(reciver);
		}
	}

	class ScreenReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			int on = Intent.ACTION_SCREEN_ON.equals(intent.getAction()) ? 1 : 0;
			handler.sendMessage(Message.obtain(null, EventManager.MSG_SCREEN_ON_OFF, on, 0));
		}
	}
}
