/*
 * Collects local context as one shared instance and reports one combined result through its
 * callback. execute starts contact discovery (throttled by a stored timestamp) and calendar
 * discovery, then asks for a location update. When the location returns, updateLocationCallback
 * starts the weather lookup and up to two direction lookups, and reports the location change when
 * the update succeeded. Each of the six steps has one slot in discoverState and discoverResult,
 * and every completion callback calls checkDiscoveryCallback, which reports the sum of positive
 * results once no slot is RUNNING. Slots are reset only at the start of the next execute.
 */
package com.sytevia.op;

import android.text.TextUtils;

import com.sytevia.EdoApplication;
import com.sytevia.account.UserManager;
import com.sytevia.account.UserPreference;
import com.sytevia.calendar.EdoCalendarDiscovery;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.contact.EdoContactDiscovery;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

public class EdoLocalDiscovery {
	public static String TAG = "LoadApp";
	/**
	 * Value in milliseconds, 300000 being five minutes; contact discovery is skipped if it last
	 * started less than this long ago, except in debug builds.
	 */
	public static int DISCOVER_FRQ = 300000; // 5 Minute
	private static EdoLocalDiscovery uniqueInstance;
	private EdoOpHelperCallback mCallback;
	private static final int STATE_READY = 1;
	private static final int STATE_RUNNING = 2;
	private static final int STATE_FINISHED = 3;
	private final static int ARRSIZE = 6;
	
	private final static int DISCOVER_CAL = 0;
	private final static int DISCOVER_CON = 1;
	private final static int DISCOVER_LOC = 2;
	private final static int DISCOVER_WEA = 3;
	private final static int DISCOVER_TOHOME = 4;
	private final static int DISCOVER_TOWORK = 5;

	/**
	 * Indexed by the six DISCOVER_ constants; discoverState holds READY, RUNNING or FINISHED, and
	 * discoverResult holds each step's result code.
	 */
	private int[] discoverState = new int[ARRSIZE];
	private int[] discoverResult = new int[ARRSIZE];
	private EdoDirectionsHelper directHome;
	private EdoDirectionsHelper directWork;
	
	private EdoLocalDiscovery(){
	}
	
	public EdoLocalDiscovery setCallback(EdoOpHelperCallback callback){
		this.mCallback = callback;
		return this;
	}
	
	public synchronized static EdoLocalDiscovery getInstance(){
		if (uniqueInstance==null){
			uniqueInstance = new EdoLocalDiscovery();
		}
		
		return uniqueInstance;
	}
	
	public boolean isRunning(){
		for (int i=0;i<ARRSIZE;i++){
			if (discoverState[i]==STATE_RUNNING)
				return true;
		}
		
		return false;
	}
	
	private void resetState(){
		for (int i=0;i<ARRSIZE;i++){
			discoverState[i]=STATE_READY;
			discoverResult[i]=0;
		}
	}
	
	private void dumpState(){
		for (int i=0;i<ARRSIZE;i++){
			EdoLog.d(TAG, "LocDis " + i + ":" + discoverState[i] + " -> " + discoverResult[i]);
		}
	}
	
	/**
	 * Example: results CAL 1, CON -2, LOC 0, WEA 2, TOHOME 3, TOWORK -2 give 1 + 2 + 3 = 6,
	 * because zero and negative codes are ignored. State is left as it is here, and the next
	 * execute resets it.
	 */
	private void checkDiscoveryCallback(){
		if (!isRunning()){
			int result = 0;
			for (int i=0;i<ARRSIZE;i++){
				if (discoverResult[i]>0)
					result +=discoverResult[i];
			}

			if (mCallback!=null)
				mCallback.callback(0, result, null, null);
		}
	}

	public void execute() {
		// An overlapping call gets -2 immediately; the run already in flight continues and reports
		// to the callback most recently set.
		if (isRunning()){
			if (mCallback!=null)
				mCallback.callback(0, -2, null, null);
		}else {
			resetState();
			
			boolean needToDiscoverContact = true;
			String lastContactDiscoverTime = EdoUtilities.getPref("last_contact_discover_t");
			// The preference holds epoch milliseconds as a string, e.g. last 1,000,000 and now
			// 1,200,000 give 200,000 < 300,000, so contacts are skipped; an unparseable value is
			// logged and discovery goes ahead.
			if (!TextUtils.isEmpty(lastContactDiscoverTime) && !EdoApplication.DEBUG) {
				try {
					long last = Long.parseLong(lastContactDiscoverTime);
					long now = System.currentTimeMillis();
					if ((now - last) < DISCOVER_FRQ) {
						needToDiscoverContact = false;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (needToDiscoverContact) {
				discoverState[DISCOVER_CON] = STATE_RUNNING;
				EdoContactDiscovery conDiscover = new EdoContactDiscovery(contactDiscoveryCb);
				conDiscover.execute();
				// The timestamp is recorded when discovery starts, not when it finishes, so a
				// failed run still holds off the next one for the full interval.
				EdoUtilities.setPref("last_contact_discover_t", "" + System.currentTimeMillis());
			} else {
				// A skipped contact step is marked finished with -2, so it neither blocks
				// completion nor adds to the sum.
				discoverState[DISCOVER_CON] = STATE_FINISHED;
				discoverResult[DISCOVER_CON] = -2;
			}
			
			discoverState[DISCOVER_CAL] = STATE_RUNNING;
			EdoCalendarDiscovery calDiscover = new EdoCalendarDiscovery(calendarDiscoveryCb);
			calDiscover.execute();
			
			//Update location and kick off directions/weather discovery task
			updateCurrentLoacation();
		}
	}
	
	private void updateCurrentLoacation(){
		discoverState[DISCOVER_LOC] = STATE_RUNNING;
		// The LOC slot stays RUNNING until updateLocationCallback fires, which keeps
		// checkDiscoveryCallback from reporting before the weather and directions slots are set
		// up.
		EdoLocationManager.getInstance().updateLocation(updateLocationCallback);
	}
	
	private void weatherDiscovery(){
		GetWeatherDataCallback getWeatherDataCallback = new GetWeatherDataCallback();
		EdoWeatherHelper weatherHelper = new EdoWeatherHelper(getWeatherDataCallback);
		discoverState[DISCOVER_WEA] = STATE_RUNNING;
		weatherHelper.getCurrentWeather();
	}
	
	private void directionsDiscovery(){
		boolean dirHomeDiscovery=false, dirWorkDiscovery=false;
		
		// Without a known location no directions start, and both slots are finished with -2 below.
		EdoLocationManager.EdoLocation start = EdoLocationManager.getInstance().getEdoLoc();
		if (start != null){
			UserManager userManager = UserManager.getInstance();
            
            //1. Get user's destination
			RecipeManager recipeManager = RecipeManager.getInstance();
            // Task type 2002 feeds the TOHOME slot and 2003 feeds the TOWORK slot; each lookup
            // runs only when its recipe is active and the user's preference yields a destination.
            int taskType = 2002;
            boolean isActive2002 = recipeManager.isActive(taskType);
            if (isActive2002){
	            UserPreference pref = userManager.getPreference(String.valueOf(taskType));
	            if (pref!=null){
	                EdoLocationManager.EdoLocation dest = UserPreference.getDestination(pref.doSettings);
	                if (dest!=null){
	                	dirHomeDiscovery = true;
	                	directHome = new EdoDirectionsHelper(taskType, dirHomeDiscoverCb, start, dest, taskType);
	                	discoverState[DISCOVER_TOHOME] = STATE_RUNNING;
	                	directHome.execute();
	                }
	            }
            }
            
            taskType = 2003;
            boolean isActive2003 = recipeManager.isActive(taskType);
            if (isActive2003){
	            UserPreference pref = userManager.getPreference(String.valueOf(taskType));
	            if (pref!=null){
	                EdoLocationManager.EdoLocation dest = UserPreference.getDestination(pref.doSettings);
	                if (dest!=null){
	                	dirWorkDiscovery = true;
	                	directWork = new EdoDirectionsHelper(taskType, dirWorkDiscoverCb, start, dest, taskType);
	                	discoverState[DISCOVER_TOWORK] = STATE_RUNNING;
	                	directWork.execute();
	                }
	            }
            }
		}
		
        // A lookup that never started is marked finished with -2 so it cannot leave the run
        // waiting.
        if (!dirHomeDiscovery){
            discoverState[DISCOVER_TOHOME] = STATE_FINISHED;
            discoverResult[DISCOVER_TOHOME] = -2;
        }
        if (!dirWorkDiscovery){
            discoverState[DISCOVER_TOWORK] = STATE_FINISHED;
            discoverResult[DISCOVER_TOWORK] = -2;
        }
        // With no lookup started, no directions callback will ever call the check, so it is done
        // here; it still returns early while weather is RUNNING.
        if (!dirHomeDiscovery && !dirWorkDiscovery){
        	checkDiscoveryCallback();
        }
	}
	
	/**
	 * Fire-and-forget: the report has no slot and its callback ignores the result.
	 */
	private void ReportLoationChange(){
		class ReportLocationCallback implements EdoOpHelperCallback{
			@Override
			public void callback(int req, int result, String resultObject, HashMap<String, Object> extras) {
			}
		}
		
		ReportLocationCallback reportCB = new ReportLocationCallback();
		EdoLocationHelper locHelper = new EdoLocationHelper(reportCB);
		locHelper.execute();
	}
		
	EdoLocationManager.Callback updateLocationCallback = new EdoLocationManager.Callback(){
		@Override
		public void callback(int result) {
			//Post actions: weatherDiscovery, directionsDiscovery and Location change reporting
			discoverState[DISCOVER_LOC] = STATE_FINISHED;
			// The location result is stored, but weather and directions run whatever it is; the
			// change is reported only when the update returned 0.
			discoverResult[DISCOVER_LOC] = result;
			// Weather is marked RUNNING before directionsDiscovery may call
			// checkDiscoveryCallback, so that check cannot report early.
			weatherDiscovery();
			directionsDiscovery();
			
			if( result == 0)
				ReportLoationChange();
		}
	};
	
	/**
	 * This callback and the ones below follow one pattern: finish the slot, store the result, then
	 * try the completion check.
	 */
	private EdoOpHelperCallback contactDiscoveryCb = new EdoOpHelperCallback() {
		@Override
		public void callback(int request, int result, String resultOjbject, HashMap<String, Object> extras) {
			discoverState[DISCOVER_CON] = STATE_FINISHED;
			discoverResult[DISCOVER_CON] = result;
			checkDiscoveryCallback();
		}
	};

	private EdoOpHelperCallback calendarDiscoveryCb = new EdoOpHelperCallback() {
		@Override
		public void callback(int request, int result, String resultOjbject, HashMap<String, Object> extras) {
			discoverState[DISCOVER_CAL] = STATE_FINISHED;
			discoverResult[DISCOVER_CAL] = result;
			checkDiscoveryCallback();
		}
	};
	
	private EdoOpHelperCallback dirHomeDiscoverCb = new EdoOpHelperCallback() {
		@Override
		public void callback(int request, int result, String resultOjbject, HashMap<String, Object> extras) {
			discoverState[DISCOVER_TOHOME] = STATE_FINISHED;
			discoverResult[DISCOVER_TOHOME] = result;
			checkDiscoveryCallback();
		}
	};
	
	private EdoOpHelperCallback dirWorkDiscoverCb = new EdoOpHelperCallback() {
		@Override
		public void callback(int request, int result, String resultOjbject, HashMap<String, Object> extras) {
			discoverState[DISCOVER_TOWORK] = STATE_FINISHED;
			discoverResult[DISCOVER_TOWORK] = result;
			checkDiscoveryCallback();
		}
	};
	
	class GetWeatherDataCallback implements EdoOpHelperCallback {
		public GetWeatherDataCallback() {
		}

		@Override
		public void callback(int reqCode, int result, String resultMsg, HashMap<String, Object> extras) {
			discoverState[DISCOVER_WEA] = STATE_FINISHED;
			discoverResult[DISCOVER_WEA] = result;
			checkDiscoveryCallback();
		}
	}
}
