/*
 * Fetches current conditions and a 10-day forecast for the device's latitude/longitude, merges
 * both into one payload on a stored smart task of type 2011, and reports the outcome through
 * mCallback. getCurrentWeather starts two asynchronous requests. Whichever of their callbacks
 * finishes second launches ProcessWeatherTaskAsync, which parses the two JSON bodies off the UI
 * thread and hands the merged map to discoverWeatherTask. That method loads or creates the task,
 * fills it in and stores it. GetWeatherTaskAsync runs the same flow with two blocking requests in
 * sequence. Result codes are 0 for success, -4 for network, transform or auth failures, and -1
 * otherwise; these and the task are shared through instance fields.
 */
package com.sytevia.op;

import android.os.AsyncTask;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public final class EdoWeatherHelper {

	public static String TAG = EdoWeatherHelper.class.getSimpleName();
	
	/**
	 * Set by discoverWeatherTask or genUnknownWeatherTask; both onPostExecute methods read its
	 * payload to pass to the callback.
	 */
	private Task weatherTask;
	/**
	 * Together with isGettingForcast, this is raised before its request starts and cleared in its
	 * callback, so the callback that finds the other flag already false knows it finished last.
	 */
	private boolean isGettingCond = false;
	private boolean isGettingForcast = false;
	/**
	 * Assigned only on HTTP 200 and never cleared, so these keep the last successful body between
	 * calls.
	 */
	private String conditionResult = null;
	private String forecastResult = null;
	private String latlngString = null;
	/**
	 * 0, -4 or -1 as set in the callbacks; ProcessWeatherTaskAsync consults these only when a body
	 * is missing.
	 */
	private int conditionRetCode;
	private int forecastRetCode;

    /**
     * Receives (0, result code, null, payload). getCurrentWeather calls it without a null check,
     * while both onPostExecute methods check first.
     */
    private EdoOpHelperCallback mCallback;

	public EdoWeatherHelper(EdoOpHelperCallback callBack) {
		mCallback = callBack;
	}

	/**
	 * Maps the API's icon codes to image file names, with "nt_"-prefixed night variants. A code
	 * not listed yields null from get, and that null is passed straight on to getImageUri.
	 */
	private static final HashMap<String,String> forecastIconMap;
    static {
    	forecastIconMap = new HashMap<String, String>() {

			// The double-brace initialiser creates an anonymous HashMap subclass, which is
			// Serializable and so declares its own version id.
			private static final long serialVersionUID = -2119620016262603302L;

			{
		      	put("chanceflurries","snowy.png");
				put("flurries","snowy.png");
				put("sleet","snowy.png");
				put("chancesleet","snowy.png");
				put("snow","snowy.png");
				put("chancesnow","snowy.png");			
		        
				put("rain","rainy.png");
		        put("chancerain", "rainy.png");
				
		        put("cloudy", "cloudy.png");
		        
		        put("partlycloudy", "partly-cloudy.png");
		        put("partlysunny", "partly-cloudy.png");
				put("mostlycloudy", "partly-cloudy.png");
				put("mostlysunny", "partly-cloudy.png");
		        
				put("sunny","sunny.png");
		        put("clear", "sunny.png");
		        
		        put("hazy", "foggy.png");
				put("fog", "foggy.png");
				put("tstorms", "thunder-storm.png");
				put("chancetstorms", "thunder-storm.png");
				
		        
				put("nt_chanceflurries","snowy.png");
				put("nt_flurries","snowy.png");
				put("nt_sleet","snowy.png");
				put("nt_chancesleet","snowy.png");
				put("nt_snow","snowy.png");
				put("nt_chancesnow","snowy.png");			
		        
				put("nt_rain","rainy.png");
		        put("nt_chancerain", "rainy.png");
				
		        put("nt_cloudy", "cloudy-night.png");
		        
		        put("nt_partlycloudy", "cloudy-night.png");
		        put("nt_partlysunny", "cloudy-night.png");
				put("nt_mostlycloudy", "cloudy-night.png");
				put("nt_mostlysunny", "clear-night.png");
		        
				put("nt_sunny","clear-night.png");
		        put("nt_clear", "clear-night.png");
		        
		        put("nt_hazy", "foggy.png");
				put("nt_fog", "foggy.png");
				put("nt_tstorms", "thunder-storm.png");
				put("nt_chancetstorms", "thunder-storm.png");
			}
        };
    }
	
	/**
	 * With no location it reports -1 with a null payload and sends no request; unlike the async
	 * tasks, it does not store an "unknown" placeholder task. Both URLs take the form
	 * base/api/key/<feature>/q/<latlng>.json.
	 */
	public void getCurrentWeather()
	{
		latlngString = EdoLocationManager.getInstance().getLatLng();
		if(latlngString == null)
		{
			mCallback.callback(0, -1, null, null);
			return;
		}	
		String weatherUrl = EdoEnvironment.getWeatherUrl() + "/api/" + EdoEnvironment.getWeatherKey() + "/conditions/q/" + latlngString + ".json";
		String forecastUrl = EdoEnvironment.getWeatherUrl() + "/api/" + EdoEnvironment.getWeatherKey() + "/forecast10day/q/" + latlngString + ".json";	
		
		isGettingCond = true;
		// The body is requested as a String, and uiCallback(true) has AQuery deliver callback on
		// the UI thread.
		getConditionCallback.url(weatherUrl).type(String.class).uiCallback(true);
		getConditionCallback.async(AQUtility.getContext());
		
		isGettingForcast = true;
		getForecastCallback.url(forecastUrl).type(String.class).uiCallback(true);
		getForecastCallback.async(AQUtility.getContext());
	}
	
	
    /**
     * One callback instance per helper, reconfigured with a fresh URL on each getCurrentWeather
     * call.
     */
    AjaxCallback<String> getConditionCallback = new AjaxCallback<String>() {

        public void callback(String url, String resultObject, AjaxStatus status) {
        	isGettingCond = false;
        	// Example: 200 gives 0, an AQuery network, transform or auth error gives -4, and an
        	// HTTP 500 gives -1.
        	int responseCode = status.getCode();
        	if(responseCode == HttpURLConnection.HTTP_OK)
        	{
        		conditionResult = resultObject;
        		conditionRetCode = 0;
        	}
        	else if(responseCode == AjaxStatus.NETWORK_ERROR || responseCode == AjaxStatus.TRANSFORM_ERROR
        			|| responseCode == AjaxStatus.AUTH_ERROR)
        	{
        		conditionRetCode = -4;
        	}
        	else
        	{
        		conditionRetCode = -1;
        	}
        	
        	if(!isGettingForcast)
        	{
        		 // Both requests are done, process the results in the background
        		new ProcessWeatherTaskAsync().execute();
        	}            
        }
	};
	
	
    /**
     * Mirror of getConditionCallback for the forecast request; the two differ only in which flag,
     * body and code they write and read.
     */
    AjaxCallback<String> getForecastCallback = new AjaxCallback<String>() {

        public void callback(String url, String resultObject, AjaxStatus status) {
        	isGettingForcast = false;
        	int responseCode = status.getCode();
        	if(responseCode == HttpURLConnection.HTTP_OK)
        	{
        		forecastResult = resultObject;
        		forecastRetCode = 0;
        	}
        	else if(responseCode == AjaxStatus.NETWORK_ERROR || responseCode == AjaxStatus.TRANSFORM_ERROR
        			|| responseCode == AjaxStatus.AUTH_ERROR)
        	{
        		forecastRetCode = -4;
        	}
        	else
        	{
        		forecastRetCode = -1;
        	}
        	
        	if(!isGettingCond)
        	{
        		 // Both requests are done, process the results in the background
        		new ProcessWeatherTaskAsync().execute();
        	}            
        }
	};
	
	
	/**
	 * Keeps JSON parsing and the database write off the UI thread and then reports on the UI
	 * thread.
	 */
	class ProcessWeatherTaskAsync extends AsyncTask<Void,Void,Integer>{

		@Override
		protected Integer doInBackground(Void... params)
		{
			int result = -1;
        	
			// No location: build the "unknown" placeholder task. The result is 0 unless isRejected
			// suppresses it, in which case it is -1.
			if(latlngString == null)
			{
				weatherTask = genUnknownWeatherTask();
				if(weatherTask != null)
				{
					result = 0;
				}
				
				return result;
			}
			
        	// Example: conditions 200 and forecast 500 give codes 0 and -1, so the result is -1. A
        	// network error on either side gives -4.
        	if(conditionResult == null || forecastResult == null)
        	{
        		if(conditionRetCode == -4 ||
        				forecastRetCode == -4)
        		{
        			result = -4;
        		}
        		
        		return result;
        	}   
        		
        	try{
        		HashMap<String, Object> condMap = processConditions(conditionResult);
        		HashMap<String, Object> forecastMap = processForecast(forecastResult);
        		// The forecast's highTemp, lowTemp and forecasts keys join the condition keys. If
        		// the forecast failed, condMap goes on alone. If conditions failed,
        		// discoverWeatherTask gets null and the result stays -1.
        		if(condMap != null && forecastMap != null)
        		{
        			condMap.putAll(forecastMap);
        		}        				      	
        		
        		boolean ret = discoverWeatherTask(condMap);
        		if(ret)
        		{
        			result = 0;
        		}
        	
        	}catch(Exception ex)
        	{
        		// Any parse or storage exception leaves the result at -1.
        		ex.printStackTrace();
        	}
        	
        	return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
	   		// The payload comes from whatever weatherTask holds. It can therefore be non-null even
	   		// when result is -1, for example when a rejected stored task was loaded.
	   		if(mCallback != null)
	    	{
	   			HashMap<String, Object> map;
	   			if(weatherTask != null)
	   				map = weatherTask.payload;
	   			else
	   				map = null;
	   	
				mCallback.callback(0, result, null, map);
	    	}
			
		}
		 
	}
	
	/**
	 * Same outcome as the callback path, but the two requests run one after the other inside a
	 * single background task.
	 */
	class GetWeatherTaskAsync extends AsyncTask<Void,Void,Integer>{

		protected void onPreExecute() {
			
			
		}

		@Override
		protected Integer doInBackground(Void... params) {
        	int result = -1;
        	
        	String weatherUrl,forecastUrl;
        	String ret = null;
        	
        	// This local shadows the field, so the latlngString field is left unchanged by this
        	// path.
        	String latlngString = EdoLocationManager.getInstance().getLatLng();
        	if(latlngString == null)
        	{       		
        		weatherTask = genUnknownWeatherTask();
        		if(weatherTask != null)
				{
					result = 0;
				}
				
				return result;
        	}
        	
        	weatherUrl = EdoEnvironment.getWeatherUrl() + "/api/" + EdoEnvironment.getWeatherKey() + "/conditions/q/" + latlngString + ".json";
        	forecastUrl = EdoEnvironment.getWeatherUrl() + "/api/" + EdoEnvironment.getWeatherKey() + "/forecast10day/q/" + latlngString + ".json";
        	     		
        	try{
        		// Conditions are fetched and parsed before the forecast request is sent, so a
        		// failure here skips the forecast entirely.
        		ret = EdoHttpUtils.openUrl(weatherUrl, "GET", null);        		
        		HashMap<String, Object> condMap = processConditions(ret);
        		
        		ret = EdoHttpUtils.openUrl(forecastUrl, "GET", null);
        		HashMap<String, Object> forecastMap = processForecast(ret);
        		if(condMap != null && forecastMap != null)
        		{
        			condMap.putAll(forecastMap);
        		}        		
        		        		
        		boolean rett = discoverWeatherTask(condMap);
        		if(rett)
        		{
        			result = 0;
        		}
        		
        	}catch(IOException ex)
        	{
        		ex.printStackTrace();
        		result = -4;
        	}
        	catch(Exception ex)
        	{
        		ex.printStackTrace();
        	}
        	
        	return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
	   		if(mCallback != null)
	    	{
	   			HashMap<String, Object> map;
	   			if(weatherTask != null)
	   				map = weatherTask.payload;
	   			else
	   				map = null;
				mCallback.callback(0, result, null, map);
	    	}
			
		}
		 
	}
	
	
	/**
	 * Classifies a response the same way as the callbacks: 200 gives 0, network, transform or auth
	 * errors give -4, and anything else gives -1.
	 */
	private int isResultValid(String resultObject, AjaxStatus status) {
		int ret = -1;
		status.getMessage();

		// Check the status code
		int responseCode = status.getCode();
				
		if(responseCode == 200)
		{				
				ret = 0;
		}
		else if(responseCode == AjaxStatus.NETWORK_ERROR || responseCode == AjaxStatus.TRANSFORM_ERROR
				|| responseCode == AjaxStatus.AUTH_ERROR)
		{
			ret = -4;
		}
		
		return ret;
	}
	
	/**
	 * Bodies of 50 characters or fewer count as no data and return null, as does a body without
	 * current_observation. Because the map is created before the fields are read, an exception
	 * partway through returns a partly filled map.
	 */
	private HashMap<String, Object> processConditions(String resultObject)
	{
		HashMap<String, Object> conditions = null;
		if(resultObject == null || resultObject.length() <= 50)
			return conditions;
		
		try{
			JsonNode jsonObj = EdoUtilities.jsonMapper().readTree(resultObject);
			if(jsonObj.has("current_observation"))
			{
				jsonObj = jsonObj.get("current_observation");
				
				conditions = new HashMap<String, Object>();
		
				JsonNode location = jsonObj.get("display_location");
				// The city comes from the location manager, not from the response; state, lat and
				// lng come from display_location.
				conditions.put("city", EdoLocationManager.getInstance().getLocationName());
	 			conditions.put("state", location.get("state").asText());
	 			conditions.put("lat", location.get("latitude").asText());
	 			conditions.put("lng", location.get("longitude").asText());
	 			
	 				 			
	 			String icon = jsonObj.get("icon").asText();
	 			
	 			if(icon == null)
	 			{
	 				icon = "sunny";
	 			}	 			
	 			String condition = jsonObj.get("weather").asText();
	 			
	 			conditions.put("condition", condition);
	 			
	 			String iconUrl = EdoUtilities.getImageUri(forecastIconMap.get(icon));
	 			conditions.put("icon", iconUrl);
	 			String taskIconURL = EdoEnvironment.getWebAppUrl() + "/images/weather/" + forecastIconMap.get(icon);
				conditions.put("taskIconURL", taskIconURL);
				
				 				
				// The preference value is used verbatim as a key suffix, so "f" reads temp_f and
				// feelslike_f. processForecast instead treats every value other than "f" as
				// celsius.
				String deg = UserManager.getInstance().getAppPreference("temperature");
				
				String tempKey = String.format("temp_%s", deg);
				String feelsLikeKey = String.format("feelslike_%s", deg);
				
				String currTempTxt = jsonObj.get(tempKey).asText();
				
				// Rounds to a whole degree; for example "21.6" becomes "22", and "-3.5" becomes
				// "-3" because Math.round rounds half up.
				long temp = Math.round(Double.parseDouble(currTempTxt));
				String currTemp = String.valueOf((int)temp);
				
				String feelsLikeTxt = jsonObj.get(feelsLikeKey).asText();
				temp = Math.round(Double.parseDouble(feelsLikeTxt));
				String feelsLike  = String.valueOf((int)temp);
				
				conditions.put("currTemp", currTemp);
				conditions.put("feelsLike", feelsLike);
	 			
			}			
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return conditions;
		
	}
	
	
	/**
	 * Returns a map with highTemp and lowTemp for the first day plus a "forecasts" list. It
	 * returns null when the body is short or any of forecast, simpleforecast or forecastday is
	 * absent or not an array.
	 */
	private HashMap<String, Object> processForecast(String resultObject)
	{
		HashMap<String, Object> forecastMap = null;
		if(resultObject == null || resultObject.length() <= 50)
			return forecastMap;
		
		try{
			JsonNode jsonObj = EdoUtilities.jsonMapper().readTree(resultObject);
			JsonNode forecast = jsonObj.get("forecast");
			if(forecast == null)
			{
				return forecastMap;
			}
			JsonNode simpleforecast = forecast.get("simpleforecast");
			if(simpleforecast == null)
			{
				return forecastMap;
			}
			
			JsonNode forecastday = simpleforecast.get("forecastday");
			if(forecastday == null || !forecastday.isArray())
			{
				return forecastMap;
			}
			
			  Iterator<JsonNode> iterator = forecastday.iterator();
			  
			  int cnt = 0;
			  forecastMap = new HashMap<String, Object>();
			  ArrayList<HashMap<String, Object>> forecasts = new ArrayList<HashMap<String, Object>>();
			  while (iterator.hasNext()) 
			  {				 
				 JsonNode dayNode = iterator.next();
				 
				 JsonNode high = dayNode.get("high");
				 JsonNode low = dayNode.get("low");
				 // The date is stored as the epoch text from the response, not as a formatted
				 // date.
				 String date = dayNode.get("date").get("epoch").asText();
				 String weekday = dayNode.get("date").get("weekday").asText();
				 String condition = dayNode.get("conditions").asText();
				 String icon = dayNode.get("icon").asText();
				 if(icon == null)
				 {
					 icon = "sunny";
				 }
				 String iconUrl = EdoUtilities.getImageUri(forecastIconMap.get(icon));
				 
				 HashMap<String, Object> forecastData = new HashMap<String, Object>();
				 forecastData.put("date", date);
				 forecastData.put("weekday", weekday);
				 forecastData.put("condition", condition);
				 // high and low are stored as whole JsonNode objects, not strings, so consumers of
				 // "forecasts" receive every unit the node carries.
				 forecastData.put("high", high);
				 forecastData.put("low", low);
				 forecastData.put("icon", iconUrl);
				 
				 forecasts.add(forecastData);
				 
				 // Today's high and low in the user's temperature unit
				 if(cnt == 0)
				 {
				 	String deg = UserManager.getInstance().getAppPreference("temperature");
				 	// Only the first day sets these. A null or unrecognised preference falls to
				 	// celsius, and a missing unit node simply leaves the key out.
				 	if("f".equals(deg))
				 	{
				 		if(high != null && high.get("fahrenheit") != null)
					 	{
				 			forecastMap.put("highTemp", high.get("fahrenheit").asText());
					 	}
					 	if(low != null && low.get("fahrenheit") != null)
					 	{
						 	forecastMap.put("lowTemp", low.get("fahrenheit").asText());
				 		}	
				 	}
				 	else
				 	{
				 		if(high != null && high.get("celsius") != null)
					 	{
				 			forecastMap.put("highTemp", high.get("celsius").asText());
					 	}
				 		if(low != null && low.get("celsius") != null)
					 	{
						 	forecastMap.put("lowTemp", low.get("celsius").asText());
				 		}
				 	}			 	
				 }
				 
				 // The day is added before this check, so at most six days are kept: passes one to
				 // five raise cnt to 5, and the sixth is added and then breaks.
				 if(cnt < 5)
				 {
					 cnt++;
				 }
				 else
				 {
					 break;
				 }
				 
			  }
			  
			  // Added even when the array was empty, giving an empty list.
			  forecastMap.put("forecasts", forecasts);
			  
			  
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return forecastMap;
	}
	
	/**
	 * Always loads or creates the task into weatherTask, even when it then returns false. With a
	 * null or empty map, or a rejected task, nothing is written or stored. Otherwise new keys
	 * overwrite matching payload keys, while stale keys absent from the new map remain.
	 */
	private boolean discoverWeatherTask(HashMap<String, Object> conditions) {
		boolean taskUpdated = false;

		weatherTask = discoveryWeatherTask(); 
		boolean isCanceled = isRejected(weatherTask);
		
		if(conditions == null || conditions.isEmpty() || isCanceled)
		{
			return taskUpdated;
		}
		
		if(conditions.get("taskIconURL") != null)
		{
			weatherTask.iconUrl = conditions.get("taskIconURL").toString();
		}	
		
		weatherTask.payload.putAll(conditions);
		//Remove the "unknown" key if it exists, which means previously we are failed to get
		//user's location, but now we got it.
		weatherTask.payload.remove("unknown");
		
		// A task in state 1 keeps that state; every other state is set to 4.
		if (weatherTask.state != 1) 
		{
			weatherTask.state = 4;
		}
		
		weatherTask.formatTitle();
		weatherTask.formatSubtitle();
				
 		// Stored in seconds, which is why isRejected multiplies by 1000 before comparing with
 		// milliseconds.
 		long currMillis = System.currentTimeMillis() / 1000;	 		
 		weatherTask.lastUpdateDate = currMillis;
 		weatherTask.lastUpdateTime = currMillis;
			 		
 		weatherTask.expiryDate = 7676526817L;
	 		
 		//save to database
		EdoSmartTaskDAL.getInstance().storeSmartTask(weatherTask);
		
		taskUpdated = true;
		return taskUpdated;
	}
	
	
	/**
	 * Keeps the first stored weather task and discards every extra one, persisting each discard.
	 * If none exist, it builds a new task with a random UUID. Storing the returned task is left to
	 * the callers.
	 */
	private Task discoveryWeatherTask() {
		EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
		Task weatherTask = null;
		// 2011 is the weather task type
		ArrayList <Task> weatherTasks = dal.getTasksByType(2011);
		if(weatherTasks != null && weatherTasks.size() > 0)
		{
			weatherTask = weatherTasks.get(0);
			int weatherTaskSize = weatherTasks.size();
			if(weatherTaskSize > 1)
			{
				Task task;
				for(int i=1; i<weatherTaskSize; i++)
				{
					task = weatherTasks.get(i);
					//discard the duplicated weather tasks
					task.discard();
					dal.updateTaskState(task);
				}
			}
		}
		else
		{
			weatherTask = new Task(UUID.randomUUID().toString());
			weatherTask.discover(2011);
			weatherTask.group = 5;
			weatherTask.recurringCompletionCounter = 0;
		}
		
		// Applied to both loaded and new tasks, so the task is tied to the current device's id.
		weatherTask.deviceSensitive = true;
		weatherTask.deviceId = EdoUtilities.getDeviceId();
		
		return weatherTask;
	
	}
	
	/**
	 * Only state 2 can be rejected. Example: with the task updated at 08:00 and now at 10:00, the
	 * update is after today's 03:00, so the task is rejected. With an update yesterday at 22:00 it
	 * is not rejected. Any time before 03:00 always rejects.
	 */
	private boolean isRejected(Task weatherTask)
	{
		boolean isCanceled = false;
		if (weatherTask.state == 2) 
		{
			Calendar c = new GregorianCalendar();
	 		// The calendar starts at the current time, so only hour, minute and second are
	 		// replaced; the millisecond field keeps the current value.
	 		c.set(Calendar.HOUR_OF_DAY, 3);
	 		c.set(Calendar.MINUTE, 0);
	 		c.set(Calendar.SECOND, 0);
	 		
	 		long today3am = c.getTime().getTime();
			long now = System.currentTimeMillis();
			if (weatherTask.lastUpdateTime * 1000 > today3am || now < today3am )
			{
				isCanceled = true;
			}
		}
		return isCanceled;
	}
	
	/**
	 * Returns null when the task is rejected, and then nothing is stored. Otherwise it stores and
	 * returns the placeholder shown when no location is available.
	 */
	private Task genUnknownWeatherTask()
	{
		Task weatherTask = discoveryWeatherTask();
		boolean isReject = isRejected(weatherTask);
		if(isReject)
		{
			return null;
		}
		
		// Replaces the whole payload, dropping earlier weather keys. The "unknown" marker is what
		// discoverWeatherTask removes once real data arrives.
		weatherTask.payload = new HashMap<String, Object>();
		weatherTask.payload.put("unknown", "1");
		if(weatherTask.state != 1)
		{
			weatherTask.state = 4;
		}		
		weatherTask.title = "Unable to get your location";
		weatherTask.subTitle = "Please check your Location Service setting";
		weatherTask.expiryDate = 7676526817L;
		weatherTask.iconUrl = EdoUtilities.getImageUri("edo_weather_unavailable.png");
		weatherTask.payload.put("taskIconURL", weatherTask.iconUrl);
		
		long currMillis = System.currentTimeMillis() / 1000;	 		
 		weatherTask.lastUpdateDate = currMillis;
 		weatherTask.lastUpdateTime = currMillis;
 		EdoSmartTaskDAL.getInstance().storeSmartTask(weatherTask);
		return weatherTask;
	}
	
		
	
}
