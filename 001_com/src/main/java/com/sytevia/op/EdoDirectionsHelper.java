package com.sytevia.op;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.calendar.EdoCalendarDiscovery;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Asks the maps service for the drive from the current position to home (2002) or work (2003),
 * with traffic, and keeps the result in the single task of that type.
 */
public final class EdoDirectionsHelper {
	static final String TAG = EdoLog.TAG_DIRECTIONS;

	/** A direction card is shown only while its travel time is at most this old (seconds). */
	static final long FRESH_SECONDS = 3 * 3600;
	/** Closer than this (meters) the user is already there and no card is shown. */
	static final int ARRIVED_METERS = 500;

	private final int mReq;
	private final EdoOpHelperCallback mCallback;
	private final EdoLocationManager.EdoLocation mStart;
	private final EdoLocationManager.EdoLocation mDest;
	private final int mDirType;

	public EdoDirectionsHelper(int req, EdoOpHelperCallback callback, EdoLocationManager.EdoLocation start,
			EdoLocationManager.EdoLocation dest, int dirType) {
		mReq = req;
		mCallback = callback;
		mStart = start;
		mDest = dest;
		mDirType = dirType;
	}

	/**
	 * Calls back (req, 0, null, task payload) once the task is stored; -1 without both ends or on a
	 * bad answer, -2 when the task was rejected, -4 for a network error.
	 */
	public void execute() {
		if (mStart == null || mDest == null || mStart.latitude == null || mDest.latitude == null) {
			deliver(-1, null);
			return;
		}
		String url = EdoEnvironment.getMapsUrl() + "/api/directions/json?origin=" + mStart.latitude + "," + mStart.longitude
				+ "&destination=" + mDest.latitude + "," + mDest.longitude + "&departure_time=now&mode=driving";
		callback.url(url).type(String.class).uiCallback(false);
		callback.async(AQUtility.getContext());
	}

	AjaxCallback<String> callback = new AjaxCallback<String>() {
		@Override
		public void callback(String url, String resultObject, AjaxStatus status) {
			int code = status.getCode();
			int result = -1;
			HashMap<String, Object> payload = null;
			if (code == -101 || code == -102 || code == -103) {
				result = -4;
			} else if (code == 200) {
				try {
					JsonNode json = EdoUtilities.jsonMapper().readTree(resultObject);
					if ("OK".equals(json.path("status").asText())) {
						Task task = updateTask(json.path("routes").get(0).path("legs").get(0));
						if (task == null) {
							result = -2;
						} else {
							payload = task.payload;
							result = 0;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			EdoLog.d(TAG, "directions " + mDirType + ": " + code + " -> " + result);
			deliver(result, payload);
		}
	};

	/**
	 * Writes the leg into the task of this type (reused, or created when there is none; extra ones
	 * are discarded) and stores it. Returns null when the task is rejected.
	 */
	private Task updateTask(JsonNode leg) {
		EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
		Task task;
		ArrayList<Task> tasks = dal.getTasksByType(mDirType);
		if (tasks != null && tasks.size() > 0) {
			task = tasks.get(0);
			for (int i = 1; i < tasks.size(); i++) {
				Task extra = tasks.get(i);
				extra.discard();
				dal.updateTaskState(extra);
			}
		} else {
			task = new Task(UUID.randomUUID().toString());
			task.discover(mDirType);
			task.group = 5;
			task.recurringCompletionCounter = 0;
			task.inputStream = Task.TaskStreamLocation;
		}
		if (task.state == 2) {
			return null;
		}

		int meters = leg.path("distance").path("value").asInt();
		int seconds = leg.path("duration").path("value").asInt();
		int inTraffic = leg.path("duration_in_traffic").path("value").asInt(seconds);
		String destination = EdoUtilities.isEmpty(mDest.address) ? leg.path("end_address").asText() : mDest.address;
		int delayMinutes = Math.round((inTraffic - seconds) / 60f);

		task.payload.put("distanceInMeter", meters);
		task.payload.put("durationInSeconds", seconds);
		task.payload.put("durationInTraffic", inTraffic);
		task.payload.put("travelTime", leg.path("duration_in_traffic").path("text").asText(leg.path("duration").path("text").asText()));
		task.payload.put("trafficInfo", delayMinutes > 0 ? "traffic adds " + delayMinutes + " min" : "light traffic");
		task.payload.put("destination", destination);
		HashMap<String, Object> loc = new HashMap<String, Object>();
		loc.put("taskLocationKeyString", destination);
		loc.put("taskStartLocationKeyLat", mStart.latitude);
		loc.put("taskStartLocationKeyLong", mStart.longitude);
		task.payload.put("EDOLocation", loc);
		long now = System.currentTimeMillis() / 1000;
		task.payload.put("directionsTime", now);
		parparePayload(task);

		if (task.state != 1) {
			task.state = 4;
		}
		task.formatTitle();
		task.formatSubtitle();
		task.lastUpdateDate = now;
		task.lastUpdateTime = now;
		task.expiryDate = 7676526817L;
		task.deviceSensitive = true;
		task.deviceId = EdoUtilities.getDeviceId();
		dal.storeSmartTask(task);
		return task;
	}

	private void deliver(final int result, final HashMap<String, Object> payload) {
		AQUtility.post(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {
					mCallback.callback(mReq, result, null, payload);
				}
			}
		});
	}

	/**
	 * Sets payload "distance" from "distanceInMeter" in the user's unit ("mi" or "km").
	 */
	public static void parparePayload(Task task) {
		EdoCalendarDiscovery.updateTaskDistance(task, UserManager.getInstance().getAppPreference("distance"));
	}

	/**
	 * A direction card shows when it has a travel time from the last FRESH_SECONDS and the user is
	 * not already at the destination.
	 */
	public static boolean shouldShowDirectionTask(Task task) {
		Object when = task.payload == null ? null : task.payload.get("directionsTime");
		Object meters = task.payload == null ? null : task.payload.get("distanceInMeter");
		if (when == null || meters == null) {
			return false;
		}
		try {
			long age = System.currentTimeMillis() / 1000 - Long.parseLong(when.toString());
			return age <= FRESH_SECONDS && Integer.parseInt(meters.toString()) >= ARRIVED_METERS;
		} catch (Exception e) {
			return false;
		}
	}
}
