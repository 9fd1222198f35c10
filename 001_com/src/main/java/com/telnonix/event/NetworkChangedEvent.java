package com.telnonix.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

public class NetworkChangedEvent extends BaseEvent
{
	final static String TAG = NetworkChangedEvent.class.getSimpleName();
	NetworkChangedReceiver reciver = new NetworkChangedReceiver();
	
	public NetworkChangedEvent(Context context, Handler h) 
	{
		super(context, EventManager.MSG_NETWORK, h);
	}

	@Override
	public void start() {
		if(!isEnabled)
		{
			isEnabled = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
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
	
	class NetworkChangedReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			handler.sendMessage(Message.obtain(null, EventManager.MSG_NETWORK, activeNetInfo));
		}
		
	}
}
