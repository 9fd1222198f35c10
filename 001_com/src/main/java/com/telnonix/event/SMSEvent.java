package com.telnonix.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.widget.Toast;

public class SMSEvent extends BaseEvent 
{
	final static String TAG = SMSEvent.class.getSimpleName();
	Observer observer;
	MyReciver reciver;

	/**
	 * 所有消息  
	 */
	public static final String SMS_URI_ALL = "content://sms/";

	/**
	 * 收件箱 短信  	
	 */
	public static final String SMS_URI_INBOX = "content://sms/inbox";

	/**已发送 短信  */
	public static final String SMS_URI_SEND = "content://sms/sent";

	/**	 草稿 */
	public static final String SMS_URI_DRAFT = "content://sms/draft";

	/**	 发件箱 */
	public static final String SMS_URI_OUTBOX = "content://sms/outbox";

	/**	 发送失败 */
	public static final String SMS_URI_FAILED = "content://sms/failed";

	/**	 待发送 */
	public static final String SMS_URI_QUEUED = "content://sms/queued";
	
	public SMSEvent(Context _context, Handler _handler) 
	{
		super(_context, EventManager.MSG_SMS, _handler);
	}
	
	@Override
	public void start() {
		if (!isEnabled) {
			isEnabled = true;
			observer = new Observer();
			ctx.getContentResolver().registerContentObserver(Uri.parse(SMS_URI_ALL),
					true, observer);
			
			reciver = new MyReciver();
			IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
			ctx.registerReceiver(reciver, intentFilter);
		}
	}

	@Override
	public void stop()
	{
		if(isEnabled)
		{
			isEnabled = false;
			ctx.getContentResolver().unregisterContentObserver(observer);
			ctx.unregisterReceiver(reciver);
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
			handler.sendEmptyMessage(EventManager.MSG_SMS);
		}
	}
	
	class MyReciver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			Object[] object = (Object[])bundle.get("pdus");
			SmsMessage[] sms = new SmsMessage[object.length];

			for (int i = 0; i < object.length; i++) {
				byte[] byteData = (byte[]) object[i];
				sms[i] = SmsMessage.createFromPdu(byteData);
				Toast.makeText(context,
						"From:" + sms[i].getDisplayOriginatingAddress() + ";msg:"+ sms[i].getDisplayMessageBody(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
