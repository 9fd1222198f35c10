/*
 * Receives GCM events for the app. Registration results and errors are only logged. Each push
 * message that arrives while the user is logged in is repacked into an intent that starts
 * EdoDataService, and any eventName it carries is reported as a pushNotification event.
 * getSenderIds supplies the sender id that the GCM library registers against.
 */
package com.sytevia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sytevia.services.EdoDataService;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.HashMap;

/**
 * {@link IntentService} responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		EdoLog.i(TAG, "Registerd GCM:"+registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

	@Override
	protected void onMessage(Context ctx, Intent intent) {
		 
		// A message that arrives after logout is dropped entirely, including its reporting event.
		if (!EdoUtilities.isLogined()) {
			EdoLog.i(TAG, "Push Content skipped because of logout.");
			return;
		}
			
		Bundle bdl = intent.getExtras();
		if (null!=bdl) {
			String message = bdl.getString("message");
			String title = bdl.getString("notifTitle");
			// Missing fields get defaults (title "SyteVia", taskType "0", empty username) before
			// forwarding.
			if (title==null) title = "SyteVia";
			String taskId = bdl.getString("id");
			String taskType = bdl.getString("taskType");
			String username = bdl.getString("username");
						
			// MESSAGE_TYPE marks these extras as coming from a push, and some fields are renamed
			// on the way: notifTitle becomes title and id becomes taskId.
			Intent it = new Intent(ctx, EdoDataService.class);
			it.putExtra("MESSAGE_TYPE", "MSG_TYPE_GCM");
			it.putExtra("message", message);
			it.putExtra("title", title);
			it.putExtra("taskId", taskId);
			if (taskType==null) taskType="0";
			it.putExtra("taskType", taskType);
			if (username==null) username = "";
			it.putExtra("username", username);
			ctx.startService(it);
			
			// Reported only when the push names an event, and only after the service has been
			// started.
			String eventName = bdl.getString("eventName");
			if (eventName!=null) {
				HashMap<String,String> map = new HashMap<String, String>();
				map.put("event", eventName);
				
				EdoReporting.logEventWithParams("pushNotification", map);
			}
		}
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		EdoLog.e(TAG, "Unable to register GCM:"+errorId);
	}

	@Override
	protected String[] getSenderIds(Context ctx) {
		String[] ids = {"YOUR_GCM_SENDER_ID"};
		return ids;
	}

}
