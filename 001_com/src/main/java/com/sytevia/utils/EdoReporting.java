/*
 * Sends analytics events, error alarms and crash reports to outside services: Mixpanel for most
 * events, a report server for errors, HockeyApp for crashes, and Kochava plus Facebook app events
 * for purchases. The feature-specific helpers build a string map and funnel it into
 * logEventWithParams. init must run before logEvent, logEventWithParams or setSuperProperty,
 * because those use the static Mixpanel instance without a null check; only flushMixpanel checks
 * it. The Kochava and Facebook trackers sit behind weak references and are rebuilt by their
 * getters once collected.
 */
package com.sytevia.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAQuery;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.task.Task;
import com.sytevia.common.EdoConstants;
import com.facebook.AppEventsLogger;
import com.kochava.android.tracker.Feature;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class EdoReporting {

    private static final String TAG = "EdoReporting";
    /**
     * Assigned only in init and null before it.
     */
    private static MixpanelAPI mixpanel;
    /**
     * Weak references allow the garbage collector to reclaim a tracker between calls, so callers
     * go through the getters, which recreate it on demand.
     */
    private static WeakReference<Feature> kTrackerRef;
    private static WeakReference<AppEventsLogger> loggerFbRef;
    
	/**
	 * Also creates the Kochava tracker eagerly; the returned instance is dropped here and kept
	 * only through the weak reference.
	 */
	public static void init(Context context){
        mixpanel = MixpanelAPI.getInstance(context, EdoEnvironment.getMixpanelToken());
        getKochavaTracker();
    }

    public static void flushMixpanel() {
        if ( mixpanel != null ) {
            mixpanel.flush();
        }
    }

    /**
     * Uses a preference named "EdoReporting_" plus the event as a once-only marker: for "Signup"
     * the first call finds key EdoReporting_Signup null, stores "saved" and logs, and every later
     * call sees the stored value and skips.
     */
    public static void logUniqueEvent(String event){
        String key = "EdoReporting_" + event;
        String value = EdoUtilities.getPref(key);

        if(value == null) {
            EdoUtilities.setPref(key, "saved");
            logEvent(event);
        }
    }
	
    /**
     * Sends "D_" + event with a "doit" value taken from the recipe matching the task's type as a
     * string: "Undefined" when no recipe matches, else its reportName, else its taskType(). For
     * example, event "Create" is sent as "D_Create".
     */
    public static void logEventForTask(String event, Task task){
        String newEvent = "D_" + event;
        HashMap<String, String> params = new HashMap<String, String>();
        Recipe recipe = RecipeManager.getInstance().getRecipeByType(task.taskType+"");
        params.put("doit", recipe == null ? "Undefined" : recipe.reportName != null ? recipe.reportName : recipe.taskType());
        logEventWithParams(newEvent, params);
    }
    
    /**
     * Same lookup and naming as logEventForTask, but from a raw int type instead of a Task.
     */
    public static void logEventForTaskType(String event, int taskType){
        String newEvent = "D_" + event;
        HashMap<String, String> params = new HashMap<String, String>();
        Recipe recipe = RecipeManager.getInstance().getRecipeByType(taskType+"");
        params.put("doit", recipe == null ? "Undefined" : recipe.reportName != null ? recipe.reportName : recipe.taskType());
        logEventWithParams(newEvent, params);
    }
    
    /**
     * A null note is sent as "na", so the key is always present.
     */
    public static void logEventWithNotes(String event, String notes){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("notes", (notes == null) ? "na" : notes);
        logEventWithParams(event, params);
    }
    
    /**
     * Uses "2001" as the alarm id when the caller gives none.
     */
    public static void logError(String error, String info){
    	logError("2001", error, info);
    }

    /**
     * Builds a JSON body of id, message "error=info", userName and deviceId, and passes it under
     * the "%entity" parameter, which AQuery sends as the raw request body, to the report URL plus
     * "/misc/sendAlarm". File and memory caching are off and no UI callback is requested. Any
     * exception is printed, not thrown.
     */
    public static void logError(String errorId, String error, String info){
    	try{
    		EdoAjaxCallback callback = new EdoAjaxCallback();
    		UserManager mgr = UserManager.getInstance();
    		JSONObject json = new JSONObject();
    		json.put("id", errorId);
    		json.put("message", error+"="+info);
    		json.put("userName", mgr.getUserName());
    		json.put("deviceId", EdoUtilities.getDeviceId());
    		callback.url(EdoEnvironment.getReportErrorURL()+"/misc/sendAlarm").type(String.class).fileCache(false).memCache(false).uiCallback(false);
    		StringEntity entity = new StringEntity(json.toString(), "UTF-8");
    		callback.param("%entity", entity);
    		EdoAQuery aq = new EdoAQuery(AQUtility.getContext());
    		aq.ajax(callback);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
       
    /**
     * Activates Facebook app events with the AQuery context rather than the context argument.
     */
    public static void logStartSession(Context context){
    	logEvent("G_App_Open");
    	AppEventsLogger.activateApp(AQUtility.getContext(), EdoEnvironment.getFBAppId());
    }
    
    public static void logEndSession(Context context){
    }

    /**
     * Throws if init has not set mixpanel.
     */
    public static void logEvent(String event){
    	mixpanel.track(event, null);
    }

    /**
     * The string map becomes the JSON properties of the Mixpanel event.
     */
    public static void logEventWithParams(String event, HashMap<String, String> params){
    	mixpanel.track(event, new JSONObject(params));
    }

    /**
     * Registers one key per call; the verbose log line shows only when DEBUG_LEVEL is 6.
     */
    public static void setSuperProperty(String key, String value){
        EdoLog.v(TAG, "Super property:" + key + " = " + value);
        try {
            JSONObject sps = new JSONObject();
            sps.put(key, value);
            mixpanel.registerSuperProperties(sps);
        }catch(JSONException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Registers crash reporting only in non-debug builds; the listener attaches the user's email,
     * user name and device id to each report.
     */
    public static void checkAndReportCrashes(Context context){

    	if(!EdoApplication.DEBUG) {
	        CrashManager.register(context, EdoEnvironment.getHockeyAppId(), new CrashManagerListener() {

	            @Override
	            public String getContact() {
	                UserManager mgr = UserManager.getInstance();
	                return mgr.getUserInfo(EdoConstants.USERINFO_EMAIL);
	            }

	            @Override
	            public String getUserID() {
	                UserManager mgr = UserManager.getInstance();
	                return mgr.getUserName();
	            }

	            @Override
	            public String getDescription() {
	                return EdoUtilities.getDeviceId();
	            }

	            @Override
	            public Boolean onCrashesFound() {
	                return true;
	            }

	        });
    	}
    }

    /**
     * Only fromFeature is recorded, as entranceFeatureId; fromSource is not put in the event.
     */
    public static void logViewScreen(String fromFeature, String fromSource) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("entranceFeatureId", fromFeature);
        logEventWithParams("P_ViewGoPremium", params);
        
    }

    /**
     * endSource is not included in the Mixpanel properties.
     */
    public static void logPurchaseButtonTapped(String plan, String fromFeature, String fromSource, String endSource) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("plan", plan);
        params.put("entranceFeatureId", fromFeature);
        params.put("currentFeatureId", fromSource);
        logEventWithParams("P_PurchaseTappedButton", params);
    }

    /**
     * Records the success in Mixpanel first, then passes the plan to Kochava and Facebook; the
     * Facebook step derives the price from the plan name.
     */
    public static void logPurchaseSuccess(String plan, String fromFeature, String fromSource, String endSource) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("plan", plan);
        params.put("entranceFeatureId", fromFeature);
        params.put("currentFeatureId", fromSource);
        logEventWithParams("P_PurchaseSuccess", params);
    	logWithKochava(plan, fromFeature, fromSource, endSource);
    	logWithFacebook(plan, fromFeature, fromSource, endSource);
    }

    /**
     * errMsg is sent as "reason".
     */
    public static void logPurchaseError(String plan, String fromFeature, String fromSource, String endSource, String errMsg) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("plan", plan);
        params.put("entranceFeatureId", fromFeature);
        params.put("currentFeatureId", fromSource);
        params.put("reason", errMsg);
        logEventWithParams("P_PurchaseFailed", params);
    }

    public static void logViewScreen2(String fromSource) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("source", fromSource);
        logEventWithParams("CatchAllOpenScreen", params);
    }

    /**
     * Maps account type codes to an emailType label: "21" is googleAccount, "13" yahooAccounts,
     * "24" exchangeAccounts, "26" imapAccounts. Any other value, including null (TextUtils.equals
     * accepts null), leaves it empty. The same mapping appears in the two methods below, so
     * changes must be made in all three.
     */
    public static void logPurchaseButtonTapped2(String fromSource, String account_type) {
    	String emailType = "";
    	if(TextUtils.equals("21", account_type)){
    		emailType = "googleAccount";
    	}else if(TextUtils.equals("13", account_type)){
    		emailType = "yahooAccounts";
    	}else if(TextUtils.equals("24", account_type)){
    		emailType = "exchangeAccounts";
    	}else if(TextUtils.equals("26", account_type)){
    		emailType = "imapAccounts";
    	}
    	HashMap<String, String> params = new HashMap<String, String>();
        params.put("source", fromSource);
        params.put("emailType", emailType);
        logEventWithParams("CatchAllPurchaseTapped", params);
    }

    /**
     * Passes fixed plan names; Facebook lowercases its plan, so "catchall" reaches the catch-all
     * branch at 49.99.
     */
    public static void logPurchaseSuccess2(String fromSource, String account_type) {
    	String emailType = "";
    	if(TextUtils.equals("21", account_type)){
    		emailType = "googleAccount";
    	}else if(TextUtils.equals("13", account_type)){
    		emailType = "yahooAccounts";
    	}else if(TextUtils.equals("24", account_type)){
    		emailType = "exchangeAccounts";
    	}else if(TextUtils.equals("26", account_type)){
    		emailType = "imapAccounts";
    	}
    	HashMap<String, String> params = new HashMap<String, String>();
        params.put("source", fromSource);
        params.put("emailType", emailType);
        logEventWithParams("CatchAllPurchaseSuccess", params);
    	logWithKochava("CatchAll", null, null, null);
    	logWithFacebook("catchall", null, null, null);
    }

    /**
     * errMsg is not added to the event properties.
     */
    public static void logPurchaseError2(String fromSource, String account_type, String errMsg) {
    	String emailType = "";
    	if(TextUtils.equals("21", account_type)){
    		emailType = "googleAccount";
    	}else if(TextUtils.equals("13", account_type)){
    		emailType = "yahooAccounts";
    	}else if(TextUtils.equals("24", account_type)){
    		emailType = "exchangeAccounts";
    	}else if(TextUtils.equals("26", account_type)){
    		emailType = "imapAccounts";
    	}
    	HashMap<String, String> params = new HashMap<String, String>();
        params.put("source", fromSource);
        params.put("emailType", emailType);
        logEventWithParams("CatchAllPurchaseFailed", params);
    }

    /**
     * Returns the cached tracker while the weak reference still holds it; otherwise it builds one
     * with the application context and the literal id string, turns off its debug output and
     * caches it weakly.
     */
    private static Feature getKochavaTracker(){
    	Feature kTracker = null;
    	if(kTrackerRef != null && kTrackerRef.get() != null)
    		kTracker = kTrackerRef.get();
    	else {
			kTracker = new Feature(AQUtility.getContext(), "KOCHAVA_APP_ID");
    		Feature.setErrorDebug(false);
    		Feature.enableDebug(false);
    		
    		kTrackerRef = new WeakReference<Feature>(kTracker);
    	}
    	return kTracker;	
    }
    
    /**
     * kHandler is null here, so the userName identity is always linked through the handler-less
     * call; the "purchase" event then carries the plan as its data. Failures are printed and
     * swallowed.
     */
    public static void logWithKochava(String plan, String fromFeature, String fromSource, String endSource){
    	try{
    		Handler kHandler = null;
			Feature kTracker = getKochavaTracker();
			//build a hash of all the linking identities
			Map<String,String> identities = new HashMap<String, String>();
			identities.put("userName", UserManager.getInstance().getUserName());
			if(kHandler != null) {
				kTracker.linkIdentity(identities, kHandler);
			} else {
				kTracker.linkIdentity(identities);
			}
    		
			kTracker.event("purchase", plan);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Same weak-reference caching as the Kochava getter, keyed by the Facebook app id.
     */
    private static AppEventsLogger getFbLogger(){
    	AppEventsLogger logger = null;
    	if ( loggerFbRef != null && loggerFbRef.get() != null ){
    		logger = loggerFbRef.get();
    	} else {
    		String fbAppId = EdoEnvironment.getFBAppId();
    		logger = AppEventsLogger.newLogger(AQUtility.getContext(), fbAppId);
    		loggerFbRef = new WeakReference<AppEventsLogger>(logger);
    	}
    	return logger;
    }
    
    /**
     * Chooses the price and content id from the lowercased plan, checking "annual" before "month".
     * "Premium_Annual" gives 49.99 and PremiumAnnual, "Monthly" gives 4.99 and PremiumMonthly, and
     * "catchall" gives 49.99 and CatchAllPurchased. Anything else logs 0.0 as "free". A null plan
     * throws at toLowerCase, which the catch prints, so nothing is logged.
     */
    public static void logWithFacebook(String plan, String fromFeature, String fromSource, String endSource){
    	try {
    		AppEventsLogger logger = getFbLogger();

    		Bundle params = new Bundle();
    		/*
    		 * "fb_content_id".  
    		 * This can help associate a specific piece of content with purchase metrics. 
    		 * For example, a travel app might log "fb_content_id" for every time a user views a particular hotel.
    		 */
    		BigDecimal price = BigDecimal.valueOf(0.0);
    		// Every price is reported in US dollars.
    		Currency currency = Currency.getInstance("USD");
    		
    		String planLc = plan.toLowerCase();
    		String fbContentId = null;
    		if ( planLc.contains("annual") ){
    			price = BigDecimal.valueOf(49.99);
    			fbContentId = "PremiumAnnual";
    		} else if ( planLc.contains("month") ){
    			price = BigDecimal.valueOf(4.99);
    			fbContentId = "PremiumMonthly";
    		} else if ( planLc.contains("catchall") ){
    			price = BigDecimal.valueOf(49.99);
    			fbContentId = "CatchAllPurchased";
    		} else {
    			price = BigDecimal.valueOf(0.0);
    			fbContentId = "free";
    		}
    		// The purchase is logged with the content id as a parameter, then a second event named
    		// by that id is logged.
    		params.putString("fb_content_id", fbContentId);
    		logger.logPurchase(price, currency, params);
            logger.logEvent(fbContentId);
    		
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    }
    
}
