package com.telnonix.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnonix.engine.EventTest;

public class StartupReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Starts the event engine with its rules; the events register on the application context.
		new EventTest(context.getApplicationContext());
	}
}
