/*
 * Reads, writes and opens events in the Android calendar provider, using the application context
 * from AQUtility. Loading takes two steps. First, loadCalendarEvent builds a map of candidate
 * event ids, filtered by account triples and a time window. Then fillCalendarEvents expands those
 * ids into dated occurrences from the Instances table, and loadEventInstances fills each
 * occurrence and attaches attendees from loadAttendee2. Writes go through insertEvent, which picks
 * a calendar from the default_calendar preference, and updateEvent, which deletes and then
 * reinserts. The provider queries run inside try blocks that turn failures into an empty, false or
 * -1 result.
 */
package com.sytevia.calendar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.sytevia.R;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;

@SuppressLint("NewApi")
public final class EdoCalendarHelper {

	static final String TAG = "Calendar";

	/**
	 * Provider column names used in projections, selections and ContentValues keys. The same names
	 * are read from both the Calendars and the Events tables, so calendar rows and loaded events
	 * share these keys.
	 */
	public static String KEY_OWNERACCOUNT = "ownerAccount";
	public static String KEY_ACCOUNT_NAME = "account_name";
	public static String KEY_DISPLAY_NAME = "calendar_displayName";
	public static String KEY_ACCOUNT_TYPE = "account_type";
	public static String KEY_CAL_COLOR = "calendar_color";

	static final String[] PROJECTION_ACCOUNT = new String[] { CalendarContract.Calendars._ID,
			KEY_ACCOUNT_NAME, KEY_ACCOUNT_TYPE, KEY_OWNERACCOUNT };

	/**
	 * get all event ids in {start, end}
	 * get event info  (id, name, cal name, ....)
	 * @param startDate in millisecond
	 * @param endDate in millisecond
	 */
	public static Map<Long, EdoEvent> loadCalendarEvent(List<String> accountNameList,List<String> ownerAccounts,List<String> accountTypeList,long startDate,long endDate) {
		// The selection is a raw SQL string rather than one with selection arguments, which is why
		// each account value below has its single quotes doubled. Only events not marked deleted
		// are kept.
		StringBuilder sb =new StringBuilder("deleted=0");
		Cursor cursor =null;
		HashMap<Long, EdoEvent> list =new HashMap<Long, EdoEvent>();
		try {
			// load candidate calendar events.
			if(ownerAccounts!=null && accountNameList!=null && accountTypeList!=null){
				
				// The three lists are read as parallel triples (owner, name, type at the same
				// index). If any list is null, account filtering is skipped entirely. If the lists
				// are empty or differ in size, an empty map is returned. A null entry becomes an
				// "is null" test because '=' never matches NULL in SQL.
				if(ownerAccounts.size()>0 && ownerAccounts.size()==accountNameList.size() && ownerAccounts.size()==accountTypeList.size()){
					sb.append(" and (");
					// With one triple (o, n, t) this appends: and ((ownerAccount='o' and
					// account_name='n' and account_type='t')). Each further triple adds another
					// parenthesised group joined by or.
					for(int i=0;i<ownerAccounts.size();i++){
						if(i>0)
							sb.append(" or ");
						sb.append("(");
						sb.append(KEY_OWNERACCOUNT);
						if(ownerAccounts.get(i)==null)
							sb.append(" is null and ");
						else
							sb.append("='").append(ownerAccounts.get(i).replace("'", "''")).append("' and ");//keep character '
						
						sb.append(KEY_ACCOUNT_NAME);
						if(accountNameList.get(i)==null)
							sb.append(" is null and ");
						else
							sb.append("='").append(accountNameList.get(i).replace("'", "''")).append("' and ");//keep character '
						
						sb.append(KEY_ACCOUNT_TYPE);
						if(accountTypeList.get(i)==null)
							sb.append(" is null)");
						else
							sb.append("='").append(accountTypeList.get(i).replace("'", "''")).append("')");//keep character '
					}
					sb.append(")");
				} else
                    return list;
			}
			// Keeps events whose first start lies in [startDate, endDate] inclusive, plus every
			// recurring event whatever its first start, because a series begun earlier can still
			// occur in the window. fillCalendarEvents later narrows these to real occurrences.
			sb.append(" and ((dtstart>=").append(startDate);
			sb.append(" and dtstart<=").append(endDate).append(") or (rrule is not null))");

			String[] projection = new String[] { Events._ID, KEY_OWNERACCOUNT, KEY_ACCOUNT_NAME , KEY_ACCOUNT_TYPE  };
			Context ctx = AQUtility.getContext();
			// The EdoEvent objects built here carry only the event id and account fields.
			// loadEventInstances fills them in and reuses them as the first occurrence of each
			// event.
			cursor = ctx.getContentResolver().query(Events.CONTENT_URI, projection,	sb.toString(), null, null);
			while(cursor.moveToNext()){
				EdoEvent event =new EdoEvent();
				
				event.eventId = cursor.getLong(0);
				event.ownerName =cursor.getString(1);
				event.calName =cursor.getString(2);
				event.accountType =cursor.getString(3);
				
				list.put(event.eventId, event);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			EdoReporting.logError(TAG, e.getMessage());
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			EdoReporting.logError(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Projection for SDK 16 and later, where Events.DISPLAY_COLOR exists. PROJECTION_EVENTS_L is
	 * the same list without that column, and loadEventInstances uses a fixed colour when it is
	 * absent.
	 */
	private static final String[] PROJECTION_EVENTS_H = { Events.TITLE,
			Events.DESCRIPTION, Events.EVENT_LOCATION, Instances._ID,
			Instances.EVENT_ID, Events.ACCOUNT_NAME, Instances.BEGIN,
			Instances.END, Instances.EVENT_TIMEZONE, Events.ORGANIZER,
			Events._SYNC_ID, Events.AVAILABILITY, Events.ALL_DAY,
			Instances.SELF_ATTENDEE_STATUS, Events.DISPLAY_COLOR, Events.HAS_ALARM};

	private static final String[] PROJECTION_EVENTS_L = { Events.TITLE,
			Events.DESCRIPTION, Events.EVENT_LOCATION, Instances._ID,
			Instances.EVENT_ID, Events.ACCOUNT_NAME, Instances.BEGIN,
			Instances.END, Instances.EVENT_TIMEZONE, Events.ORGANIZER,
			Events._SYNC_ID, Events.AVAILABILITY, Events.ALL_DAY,
			Instances.SELF_ATTENDEE_STATUS, Events.HAS_ALARM};

	@SuppressLint("InlinedApi")
	public static String insertEvent(String title, String desc, long startMills,
			long endMills, String locaction, boolean isHasAlarm, int minutes,
			List<HashMap<String, String>> attendees) {
		Context ctx = AQUtility.getContext();
		String strUri ="";
		// Only calendars whose owner account equals their account name are candidates. With none,
		// the empty string is returned and nothing is inserted.
		List<ContentValues> cal = EdoCalendarHelper.listCalendars(true);
		if (cal.size() == 0)
			return strUri;
		String calID = "";
		// The preference holds the calendar id before the first ';'. A value of "7;x" gives id 7.
		// If no candidate has _id 7, the loop ends with i equal to the size and the first
		// candidate is used instead.
		String eventCal = EdoUtilities.getPref("default_calendar");
		if(!TextUtils.isEmpty(eventCal)){
			calID =  eventCal.split(";")[0];
			int i = 0;
			for (i = 0; i < cal.size(); i++) {
				if (calID.equals(cal.get(i).getAsString("_id")))
					break;
			}
			if(cal.size()==i){
				calID =  cal.get(0).getAsString("_id");
			}
		}else
			calID = cal.get(0).getAsString("_id");

		ContentValues values = new ContentValues();
		values.put(Events.TITLE, title);
		values.put(Events.DESCRIPTION, desc);
		values.put(Events.CALENDAR_ID, calID);
		values.put(Events.DTSTART, startMills);
		values.put(Events.DTEND, endMills);
		values.put(Events.EVENT_LOCATION, locaction);
		values.put(Events.HAS_ALARM, isHasAlarm ? 1 : 0);
		// Start and end are epoch milliseconds, stored with the device's default time zone id.
		values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		Uri uri = ctx.getContentResolver().insert(
				CalendarContract.Events.CONTENT_URI, values);

		// The event must be inserted first because reminders and attendees are attached through
		// its new id.
		long eventID = ContentUris.parseId(uri);
		if (isHasAlarm) {
			ContentValues reminders = new ContentValues();
			reminders.put(Reminders.EVENT_ID, eventID);
			// minutes is the reminder lead time before the start; it is written only when
			// isHasAlarm is true.
			reminders.put(Reminders.MINUTES, minutes);
			Uri reminderUri = ctx.getContentResolver().insert(
					CalendarContract.Reminders.CONTENT_URI, reminders);
			EdoLog.d(TAG, "Reminder URI" + reminderUri.toString());
		}
		if (attendees != null) {
			for (int i = 0; i < attendees.size(); i++) {
				ContentValues values2 = new ContentValues();
				values2.put(Attendees.EVENT_ID, eventID);
				HashMap<String, String> atMap = attendees.get(i);
				String email = atMap.get("Email");
				String name = atMap.get("name");
				// Attendee maps are read with the keys "Email" and "name", the same keys
				// loadAttendee2 produces, so a loaded attendee list can be passed back in. An
				// empty or missing name falls back to the email address.
				if ((null == name || 0 == name.length()) && null != email)
					name = email;
				values2.put(Attendees.ATTENDEE_NAME, name);
				values2.put(Attendees.ATTENDEE_EMAIL, email);
				Uri attendeeUri = ctx.getContentResolver().insert(Attendees.CONTENT_URI,
						values2);
				EdoLog.i(TAG, attendeeUri.toString());
			}
		}
		// Returns the content URI of the new event; its last path segment is the event id.
		strUri =uri.toString();
		return strUri;
	}

	public static String updateEvent(long eventID, String title, String desc,
			long startMills, long endMills, String locaction,
			boolean isHasAlarm, int minutes,
			List<HashMap<String, String>> attendees) {
		// An update is a delete followed by an insert, so the result carries a new event id, and
		// only the reminder and attendees passed in are written to it. The result is null when the
		// delete did not remove exactly one row.
		if (deleteEvent(eventID))
			return insertEvent(title, desc, startMills, endMills, locaction,
					isHasAlarm, minutes, attendees);
		return null;
	}

	public static boolean deleteEvent(long eventID) {
		Context ctx = AQUtility.getContext();
		Uri.Builder builder = Events.CONTENT_URI.buildUpon();
		ContentUris.appendId(builder, eventID);
		int res = -1;
		try {
			res = ctx.getContentResolver().delete(builder.build(), null, null);
		} catch (Exception e) {
			e.printStackTrace();
			EdoReporting.logError("deleteEvent", e.getMessage());
		}
		// True only when exactly one row was deleted. A thrown exception leaves res at -1 and
		// gives false.
		return res == 1;
	}

	public static void showCalendar(FragmentActivity ctx, long eventID,
			long startMills, long endMills) {
		try {
			Intent xIntent;
			// On HTC devices the vendor calendar app is launched directly, so no event URI is
			// passed, only the time extras. If that package is missing, the launch intent is null
			// and the resulting exception shows the no-calendar-client alert. An unresolved view
			// intent also shows that alert.
			if (Build.MANUFACTURER.toUpperCase(Locale.US).contains("HTC")) {
				xIntent = ctx.getPackageManager().getLaunchIntentForPackage(
						"com.htc.calendar");
			} else {
				Uri calendar = ContentUris.withAppendedId(
						Events.CONTENT_URI, eventID);
				xIntent = new Intent(Intent.ACTION_VIEW).setData(calendar);
			}
			xIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			// Both extras are epoch milliseconds.
			xIntent.putExtra("beginTime", startMills);
			xIntent.putExtra("endTime", endMills);
			ctx.startActivity(xIntent);
		} catch (Exception e) {
			EdoDialogHelper.alert(ctx, R.string.has_no_calendar_client);
		}
	}

	@SuppressLint("InlinedApi")
	public static boolean isEventExist(Context ctx, long eventId) {
		String projection[] = { Instances._ID,

		};
		// Instances._ID and Events._ID both name the _id column, so this counts non-deleted Events
		// rows having the given event id.
		String selection = Instances._ID + "=? and " + Events.DELETED + "=0";
		String selectionArgs[] = { String.valueOf(eventId) };

		int count = 0;
		Cursor cur = null;
		try {
			cur = ctx.getContentResolver().query(Events.CONTENT_URI,
					projection, selection, selectionArgs, null);
			if (cur != null)
				count = cur.getCount();
		} catch (Exception e) {
			e.printStackTrace();
			EdoReporting.logError("isEventExist", e.getMessage());
		} finally {
			if (cur != null && !cur.isClosed())
				cur.close();
		}
		return count > 0;
	}

	@SuppressLint("InlinedApi")
	public static long getEventIdBySyncId(Activity ctx, String syncId) {
		long eventId = -1;
		String PROJECTION_ID[] = { Instances._ID,

		};
		String selection = Events._SYNC_ID + " LIKE ?";
		// The sync id is cut at its first '@' unless that is the first character, then matched as
		// a suffix. For "abc@host" the pattern is "%abc", which matches any _sync_id ending in
		// abc. syncId must not be null, because indexOf runs outside the try.
		int idx = syncId.indexOf("@");
		String sub = syncId;
		if (idx >= 1)
			sub = syncId.substring(0, idx);
		String selectionArgs[] = { "%" + sub };
		if (!EdoUtilities.isEmpty(sub)) {
			Cursor cur = null;
			try {
				cur = ctx.getContentResolver().query(Events.CONTENT_URI,
						PROJECTION_ID, selection, selectionArgs, null);
				// When several events match, only the first row's id is returned. It stays -1 when
				// there is no match, the key is empty or the query fails.
				if (cur != null && cur.getCount() > 0) {
					cur.moveToNext();
					idx = cur.getColumnIndex(Instances._ID);
					eventId = cur.getLong(idx);
				}
			} catch (Exception e) {
				e.printStackTrace();
				EdoReporting.logError("getEventIdBySyncId", e.getMessage());
			} finally {
				if (cur != null && !cur.isClosed())
					cur.close();
			}
		}
		return eventId;
	}

	public static List<EdoEvent> fillCalendarEvents(Map<Long, EdoEvent> limitedEventMap, long startDate, long endDate){
		List<EdoEvent> eventList = new ArrayList<EdoEvent>();
		// Expects the map from loadCalendarEvent. A null or empty map returns an empty list
		// without querying.
		if (limitedEventMap == null || limitedEventMap.size() == 0) {
			return eventList;
		}
		Cursor cursor = null;
		try {
			// The Instances URI takes the window as two appended path segments, begin then end in
			// milliseconds. The provider returns one row per occurrence in that window, so
			// recurring events expand into several rows.
			Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
			ContentUris.appendId(builder, startDate);
			ContentUris.appendId(builder, endDate);
			Context ctx = AQUtility.getContext();
			ContentResolver cr = ctx.getContentResolver();

			StringBuilder definition = new StringBuilder();
			// Restricts occurrences to the candidate events with a literal id list, for example
			// event_id in (12,15,40). Ordering by begin ascending makes the returned list
			// chronological.
			definition.append(Instances.EVENT_ID).append(" in (");
			boolean first = true;
			for (EdoEvent edoEvent : limitedEventMap.values()) {
				if (!first)
					definition.append(",");
				else
					first = false;
				definition.append(edoEvent.eventId);
			}
			definition.append(")");
			String[] proj = Build.VERSION.SDK_INT >= 16 ? PROJECTION_EVENTS_H
					: PROJECTION_EVENTS_L;

			cursor = cr.query(builder.build(), proj, definition.toString(),
					null, Instances.BEGIN + " asc");
			eventList = loadEventInstances(limitedEventMap, cursor);
		} catch (Exception e) {
			e.printStackTrace();
			EdoReporting.logError(TAG, e.getMessage());
		} catch(OutOfMemoryError e){
			e.printStackTrace();
			EdoReporting.logError(TAG, e.getMessage());
            System.gc();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return eventList;
	}

	/**
	 * Reads every row of a cursor positioned before its first row into a new EdoEvent. An empty
	 * cursor gives an empty list.
	 */
	static List<EdoEvent> loadCalendarEvent(Cursor cursor) {
		ArrayList<EdoEvent> l = new ArrayList<EdoEvent>();
		if (cursor.getCount() > 0) {
			int title = cursor.getColumnIndex(Events.TITLE);
			int desc = cursor.getColumnIndex(Events.DESCRIPTION);
			int loc = cursor.getColumnIndex(Events.EVENT_LOCATION);
			int id = cursor.getColumnIndex(Instances._ID);
			int eid = cursor.getColumnIndex(Events.TITLE);
			int cal = cursor.getColumnIndex(Events.ACCOUNT_NAME);
			int begin = cursor.getColumnIndex(Instances.DTSTART);
			int end = cursor.getColumnIndex(Instances.DTEND);
			int timezone = cursor.getColumnIndex(Instances.EVENT_TIMEZONE);
			int host = cursor.getColumnIndex(Events.ORGANIZER);
			int syncID = cursor.getColumnIndex(Events._SYNC_ID);
			int availability = cursor.getColumnIndex(Events.AVAILABILITY);
			int allDay = cursor.getColumnIndex(Instances.ALL_DAY);

			while (cursor.moveToNext()) {
				EdoEvent ent = new EdoEvent();
				ent.title = cursor.getString(title);
				ent.notes = cursor.getString(desc);
				ent.location = cursor.getString(loc);
				ent.eventId = cursor.getLong(id);
				ent.eventTitle = cursor.getString(eid);
				ent.calName = cursor.getString(cal);
				ent.dueDate = cursor.getLong(begin);
				ent.endDate = cursor.getLong(end);
				// Dates are kept in seconds since the epoch: 1500000 ms becomes 1500 s, and
				// integer division drops any remainder.
				ent.dueDate /= 1000;
				ent.endDate /= 1000;
				ent.timeZone = cursor.getString(timezone);
				ent.host = cursor.getString(host);
				ent.eventIdentifier = cursor.getString(syncID);
				if (ent.eventIdentifier != null) {
					if (0 == ent.eventIdentifier.length()) {
					}
				}

				// Availability codes map as 0 to Busy and 2 to Maybe; any other value, including
				// 1, gives Free.
				int av = cursor.getInt(availability);
				if (av == 0)
					ent.availability = "Busy";
				else if (av == 2)
					ent.availability = "Maybe";
				else
					ent.availability = "Free";
				long eventId = cursor.getLong(id);
				ent.isAllDay = cursor.getInt(allDay) == 1;
				l.add(ent);
			}
		}
		return l;
	}

	/**
	 * put Instances into Event Object.
	 * @param eventList events keyed by event id
	 * @param cursor instances cursor
	 */
	static List<EdoEvent> loadEventInstances(Map<Long, EdoEvent> eventList,
			Cursor cursor) {

		// Returns one EdoEvent per cursor row, in cursor order. Rows whose event id is not a key
		// of eventList are skipped.
		List<EdoEvent> instanceList = new ArrayList<EdoEvent>();

		if (eventList == null) {
			EdoLog.e(TAG, "eventList is null");
			return instanceList;
		}
		if (cursor == null || cursor.getCount() <= 0) {
			return instanceList;
		}
		int title = cursor.getColumnIndex(Events.TITLE);
		int desc = cursor.getColumnIndex(Events.DESCRIPTION);
		int loc = cursor.getColumnIndex(Events.EVENT_LOCATION);
		int id = cursor.getColumnIndex(Instances._ID);
		int eid = cursor.getColumnIndex(Instances.EVENT_ID);
		int cal = cursor.getColumnIndex(Events.ACCOUNT_NAME);
		int begin = cursor.getColumnIndex(Instances.BEGIN);
		int end = cursor.getColumnIndex(Instances.END);
		int timezone = cursor.getColumnIndex(Instances.EVENT_TIMEZONE);
		int host = cursor.getColumnIndex(Events.ORGANIZER);
		int syncID = cursor.getColumnIndex(Events._SYNC_ID);
		int availability = cursor.getColumnIndex(Events.AVAILABILITY);
		int allDay = cursor.getColumnIndex(Instances.ALL_DAY);
		int selfAttendeeStatus = cursor
				.getColumnIndex(Instances.SELF_ATTENDEE_STATUS);
		int eventColor = cursor.getColumnIndex(Instances.DISPLAY_COLOR);
		int hasAlarm = cursor.getColumnIndex(Instances.HAS_ALARM);
		while (cursor.moveToNext()) {
			long eventId = cursor.getLong(eid);
			if(eventList.containsKey(eventId)){
				EdoEvent ent = eventList.get(eventId);
				// The map's object serves as the first occurrence, since its id is not yet
				// positive. Each later occurrence gets a fresh EdoEvent that copies only the
				// account fields. For example, event 12 with three rows yields the map object plus
				// two new objects, and the map keeps pointing at the first.
				if (ent.id>0) {
					EdoLog.i(TAG, "repeat instance "+ent.title);
					EdoEvent oldEvent =ent;
					ent =new EdoEvent();
                    ent.accountType = oldEvent.accountType;
                    ent.calName = oldEvent.calName;
                    ent.ownerName = oldEvent.ownerName;
				}
				// id is the instance row id and eventId the parent event id; several occurrences
				// share one eventId.
				ent.id = cursor.getLong(id);
				ent.title = cursor.getString(title);
				ent.notes = cursor.getString(desc);
				ent.location = cursor.getString(loc);
				ent.eventId = eventId;
				ent.calName = cursor.getString(cal);
				ent.dueDate = cursor.getLong(begin);
				ent.endDate = cursor.getLong(end);
				ent.dueDate /= 1000;
				ent.endDate /= 1000;
				ent.timeZone = cursor.getString(timezone);
				ent.host = cursor.getString(host);
				ent.eventIdentifier = cursor.getString(syncID);
				// A missing sync id is stored as an empty string, never null.
				if (ent.eventIdentifier == null) {
					ent.eventIdentifier = "";
				}
				int av = cursor.getInt(availability);
				if (av == CalendarContract.Events.AVAILABILITY_BUSY)
					ent.availability = "Busy";
				else if (av == CalendarContract.Events.AVAILABILITY_TENTATIVE)
					ent.availability = "Maybe";
				else
					ent.availability = "Free";

				// Only a declined self status sets isUserDeclined; every other status leaves it
				// false.
				int status = cursor.getInt(selfAttendeeStatus);
				if (status == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED)
					ent.isUserDeclined = true;
				else
					ent.isUserDeclined = false;
				ent.isAllDay = cursor.getInt(allDay) == 1;
				// When DISPLAY_COLOR is not in the projection (below SDK 16), getColumnIndex
				// returns -1 and the fixed default colour is used.
				if(eventColor!=-1)
					ent.eventColor = cursor.getInt(eventColor);
				else
					ent.eventColor = 39372;

				ent.hasAlarm = cursor.getInt(hasAlarm);

				instanceList.add(ent);
			}else{
				EdoLog.e(TAG, "should not get here");
			}
		}
		// fill attendee
		Collection<EdoEvent> tempList = eventList.values();
		// Attendees are loaded once for all events in the map and attached by event id, so all
		// occurrences of one event share the same attendee list object. loadAttendee2 also sets
		// host on the map's objects from organizer rows.
		HashMap<Long, List<HashMap<String, Object>>> map = loadAttendee2(tempList);
		for (EdoEvent event : instanceList) {
			if (map.containsKey(event.eventId))
				event.attendees = map.get(event.eventId);
		}
		return instanceList;
	}

	/**
	 * Collects the email of each attendee of event id through the CalendarContract Attendees.query
	 * helper. The projection must include ATTENDEE_EMAIL for its column index to resolve.
	 */
	static List<String> loadAttendee(long id, String[] projection) {
		List<String> response = new ArrayList<String>();
		Context ctx = AQUtility.getContext();
		ContentResolver cr = ctx.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = Attendees.query(cr, id, projection);
			int indexEmail = cursor.getColumnIndex(Attendees.ATTENDEE_EMAIL);

			while (cursor.moveToNext()) {
				String email = cursor.getString(indexEmail);
				response.add(email);
			}
		} catch (Exception e) {
			e.printStackTrace();
			EdoReporting.logError(TAG, e.getMessage());
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			EdoReporting.logError(TAG, e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return response;
	}

	/**
	 * Load calendar attendees
	 */
	static HashMap<Long, List<HashMap<String, Object>>> loadAttendee2(
			Collection<EdoEvent> eventList) {
		// Maps each event id to its attendee maps, built from one query over all given events.
		// Events without non-organizer attendees get no key.
		HashMap<Long, List<HashMap<String, Object>>> response = new HashMap<Long, List<HashMap<String, Object>>>();
		if (eventList.size() > 0) {
			StringBuilder definition = new StringBuilder();
			boolean first = true;
			for (EdoEvent edoEvent : eventList) {
				if (!first)
					definition.append(",");
				else
					first = false;
				definition.append(edoEvent.eventId);
			}
			Context ctx = AQUtility.getContext();
			ContentResolver cr = ctx.getContentResolver();
			String[] projection = new String[] { Attendees._ID,
					Attendees.EVENT_ID, Attendees.ATTENDEE_NAME,
					Attendees.ATTENDEE_EMAIL, Attendees.ATTENDEE_STATUS,
					Attendees.ATTENDEE_RELATIONSHIP };
			Cursor cur = null;
			try {
				// Uses a literal id list, e.g. event_id in (12,15). Columns are then read by their
				// position in the projection above, so that order must not change.
				String definition2 = Attendees.EVENT_ID + " in ("
						+ definition.toString() + ")";
				cur = cr.query(Attendees.CONTENT_URI, projection, definition2,
						null, null);
				while (cur.moveToNext()) {
					long eventId = cur.getLong(1);
					int relationShip = cur.getInt(5);
					String name = cur.getString(2);
					// Organizer rows are not listed as attendees. Their name becomes the host of
					// the matching event in eventList instead.
					if (relationShip == Attendees.RELATIONSHIP_ORGANIZER) {
						setHostNameForEvent(eventId, eventList, name);
						continue;
					}
					List<HashMap<String, Object>> list = null;
					if (response.containsKey(eventId)) {
						list = response.get(eventId);
					} else {
						list = new ArrayList<HashMap<String, Object>>();
						response.put(eventId, list);
					}
					// Each map holds name and status (from EdoEvent.getStatusString), plus Email
					// only when it is non-empty. These keys match the ones insertEvent reads.
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("name", name);
					String Email = cur.getString(3);
					if (Email != null && Email.length() > 0)
						map.put("Email", Email);
					map.put("status", EdoEvent.getStatusString(cur.getInt(4)));
					list.add(map);
				}
			} catch (Exception e) {
				e.printStackTrace();
				EdoReporting.logError(TAG, e.getMessage());
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				EdoReporting.logError(TAG, e.getMessage());
			} finally {
				if (cur != null && !cur.isClosed())
					cur.close();
			}
		}
		return response;
	}

	private static boolean setHostNameForEvent(long eventId,
			Collection<EdoEvent> eventList, String name) {
		// Sets host on the first event in the collection with a matching event id, by a linear
		// scan. A null collection or name changes nothing.
		if (eventList == null || name == null) {
			return false;
		}
		Iterator<EdoEvent> edoEventIter = eventList.iterator();
		while (edoEventIter.hasNext()) {
			EdoEvent edoEvent = edoEventIter.next();
			if (edoEvent.eventId == eventId) {
				edoEvent.host = name;
				break;
			}
		}
		return false;
	}

	public static boolean isInstanceExist(Context ctx, EdoInstance instId ) {
		ContentResolver cr = AQUtility.getContext().getContentResolver();
		String projection[] = { Instances._ID, Instances.EVENT_ID,
				Instances.BEGIN, Instances.END };
		Cursor cur = null;
		Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
		// dueDate and endDate are stored in seconds, so they are multiplied back to milliseconds,
		// e.g. 1500 s to 1500000 ms. That value is used both for the query window and for the
		// exact comparison. The instance counts as existing only if an occurrence of its event
		// begins and ends at exactly those times.
		long startMills = instId.dueDate * 1000;
		long endMills = instId.endDate * 1000;
		ContentUris.appendId(builder, startMills);
		ContentUris.appendId(builder, endMills);
		boolean ret = false;
		try {
			cur = cr.query(builder.build(), projection, Instances.EVENT_ID
					+ "=?", new String[] { String.valueOf(instId.eventId) }, null);
			int bd = cur.getColumnIndex(Instances.BEGIN);
			int ed = cur.getColumnIndex(Instances.END);
			while (cur.moveToNext()) {
				long bdv = cur.getLong(bd);
				long edv = cur.getLong(ed);
				if (startMills == bdv && endMills == edv) {
					ret = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			EdoReporting.logError("isInstanceExist", e.getMessage());
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return ret;

	}

	/**
	 * With isUser true, only calendars whose ownerAccount column equals their account_name column
	 * are returned; with false, all are returned. Each row becomes a ContentValues of string
	 * values keyed by column name, so callers read the id with getAsString("_id"). On failure the
	 * list built so far is returned.
	 */
	public static List<ContentValues> listCalendars(boolean isUser) {
		Context ctx = AQUtility.getContext();
		ContentResolver cr = ctx.getContentResolver();
		Cursor cursor = null;
		ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
		try {
			final String[] PROJECTION = new String[] {
					CalendarContract.Calendars._ID, KEY_OWNERACCOUNT,
					KEY_DISPLAY_NAME, KEY_ACCOUNT_NAME, KEY_ACCOUNT_TYPE };
			cursor = cr.query(CalendarContract.Calendars.CONTENT_URI,
					PROJECTION, isUser ? KEY_OWNERACCOUNT + "="
							+ KEY_ACCOUNT_NAME : null, null, null);
			while (cursor.moveToNext()) {
				int count = cursor.getColumnCount();
				ContentValues cv = new ContentValues();
				for (int i = 0; i < count; i++) {
					cv.put(cursor.getColumnName(i), cursor.getString(i));
				}
				cvs.add(cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}

		return cvs;
	}

	/**
	 * Returns the account keys listed by the calendar_accounts_hide preference. A stored value is
	 * split on ';', and an empty value yields no keys. With no stored value the keys are derived:
	 * each calendar whose account name differs from its owner account contributes ownerAccount,
	 * accountName and accountType joined with no separator, so o, n and t give "ont".
	 */
	public static final String[] getExcludedAccount() {
		String temp = EdoUtilities.getPref("calendar_accounts_hide");
		String[] gcal;
		if (null == temp) {
			ArrayList<String> d = new ArrayList<String>();
			List<ContentValues> cals = EdoCalendarHelper.listCalendars(false);
			for (ContentValues cv : cals) {
				String ownerAccount = cv
						.getAsString(EdoCalendarHelper.KEY_OWNERACCOUNT);
				String accountName = cv
						.getAsString(EdoCalendarHelper.KEY_ACCOUNT_NAME);
				String accountType = cv
						.getAsString(EdoCalendarHelper.KEY_ACCOUNT_TYPE);
				if (!accountName.equals(ownerAccount)) {
					d.add(String.format("%s%s%s", ownerAccount, accountName,
							accountType));
				}
			}

			gcal = d.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
		} else if ("".equals(temp)) {
			gcal = ArrayUtils.EMPTY_STRING_ARRAY;
		} else {
			gcal = temp.split(";");

		}
		return gcal;
	}
}
