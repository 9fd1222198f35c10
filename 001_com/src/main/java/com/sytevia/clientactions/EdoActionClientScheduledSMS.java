/*
 * Stores an SMS to be sent later. It reads "smsTo", "smsText" and "time" from the payload, builds
 * an EdoScheduledEntity with a JSON params string, and passes it to EdoScheduledHelper.schedule.
 * Returns 0 on success and 1 if any cast or the scheduling call throws.
 */
package com.sytevia.clientactions;

import com.sytevia.schedule.EdoScheduledEntity;
import com.sytevia.schedule.EdoScheduledHelper;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

public class EdoActionClientScheduledSMS extends EdoBaseAction {

	@Override
	protected int executeInternal() {
		try {
			String smsTo = (String) params.get("smsTo");
			String smsText = (String)params.get("smsText");
			// "time" must be a Long; an Integer or String fails the cast and returns 1.
			long time = (Long)params.get("time");
			EdoScheduledEntity scheduledEntity = new EdoScheduledEntity();
			// Without a task, the current time in milliseconds serves as the id.
			scheduledEntity.taskId = task != null ? task.taskId : String.valueOf(System.currentTimeMillis());
			scheduledEntity.time = time;
			// For smsTo "555" and smsText Hi "there", this yields
			// {"type":"2","smsTo":"555","smsText":"Hi \"there\""}; type is written as a quoted
			// string.
			scheduledEntity.params = String.format("{\"type\":\"%s\",\"smsTo\":\"%s\",\"smsText\":\"%s\"}", 2, escapeJson(smsTo), escapeJson(smsText));
			EdoScheduledHelper.schedule(ctx, scheduledEntity);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1;
	}

	// escapes a value for use inside a JSON string literal
	private static String escapeJson(String value) {
		// String.valueOf turns a null value into the text "null", so a missing field is stored as
		// that word rather than failing.
		return new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(value)));
	}

}
