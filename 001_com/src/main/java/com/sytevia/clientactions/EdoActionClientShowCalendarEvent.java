/*
 * Shows a calendar event in the calendar app. It resolves the event id from "eventId" and, when
 * that is missing, unparsable or not found, from the sync id in "eventIdentifier". With "instId"
 * set, the instance built from it, the event id and the "dueDate"/"endDate" times must exist;
 * otherwise the event alone must exist. Each failure shows a not-found alert, and every call with
 * an activity returns 4; without one it returns 3.
 */
package com.sytevia.clientactions;

import com.sytevia.R;
import com.sytevia.calendar.EdoCalendarHelper;
import com.sytevia.calendar.EdoInstance;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

public class EdoActionClientShowCalendarEvent extends EdoBaseAction {

	@Override
	protected int executeInternal() {

		EdoLog.i("EdoClientAction","ACTION_CLIENTSHOWCALENDAREVENT");
		if ( ctx == null )
		{
			return 3;
		}
		else
		{
			// -1 stands for no resolved event, and each lookup step below checks for it.
			long eventID = -1;
			Object obj = params.get("eventId");
			
			if ( obj != null && obj.toString().length() > 0) {
				try {
					eventID = Long.parseLong(obj.toString());
				} catch (Exception e) {
					EdoLog.e("EdoClientAction","Invalid event id");
				}
				if ( eventID != -1 && !EdoCalendarHelper.isEventExist(ctx, eventID)) {
					//specified eventID doesn't exist.
					eventID = -1;
				}
			}
			
			if ( eventID == -1 ) {
				//didn't specify a valid event id, try to find calendar with eventIdentifier(syncId)
				Object syncId = params.get("eventIdentifier");
				EdoLog.d("EdoClientAction", "syncId : "+syncId);
				if (syncId != null && !EdoUtilities.isEmpty(syncId.toString())) {
					eventID = EdoCalendarHelper.getEventIdBySyncId(ctx, syncId.toString());
				}
				
				if ( eventID == -1 ) {
					EdoLog.e("EdoClientAction","Invalid syncId");
				}
			}

			if (eventID != -1) {

				long startMillis = 0;
				long endMillis = 0;
				// A bad number stops parsing at that point: an invalid dueDate leaves both times
				// at 0, while an invalid endDate keeps the parsed start.
				try {
					obj = params.get("dueDate");//dueDate
					if (obj != null) {
						startMillis = Long.parseLong(obj.toString());
					}
					obj = params.get("endDate");//endDate
					if (obj != null) {
						endMillis = Long.parseLong(obj.toString());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			
				EdoInstance inst = new EdoInstance();
				
				obj = params.get("instId");
				if (obj != null) {
					try {
						inst.instId = Long.parseLong(obj.toString());
						inst.dueDate = startMillis;
						inst.endDate = endMillis;
						inst.eventId = eventID;
						boolean isExist = EdoCalendarHelper.isInstanceExist(ctx,inst);
						if (isExist) {
							//specified instId exists.
							//show calendar event
							EdoCalendarHelper.showCalendar(ctx,eventID,startMillis * 1000,endMillis * 1000);
						}
						else
						{
							EdoDialogHelper.alert(ctx,R.string.err_calendar_not_found);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// An unparsable instId also lands here and shows the not-found alert.
						EdoDialogHelper.alert(ctx,R.string.err_calendar_not_found);
					}
				}
				else if (EdoCalendarHelper.isEventExist(ctx, eventID)) {
					EdoCalendarHelper.showCalendar(ctx,eventID,startMillis * 1000,endMillis * 1000);
				}
				else
				{
					EdoDialogHelper.alert(ctx,R.string.err_calendar_not_found);
				}
			}
			else
			{
				EdoDialogHelper.alert(ctx,R.string.err_calendar_not_found);
			}
			
			return 4;
		}
	}
}
