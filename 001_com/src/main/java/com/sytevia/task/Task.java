/*
 * Models one task card: its identity, its lifecycle state, timestamps in epoch seconds, and a
 * free-form payload map that recipe templates draw their ${key} values from. The lifecycle methods
 * (discover, accept, reject, complete, scheduled, unDoIt, expire, discard) all go through
 * transitState. It changes state only when the current state is in that method's allowed list, and
 * it stamps the update times. loadFromJSONObj and jsonNodeToContentValues turn the same server
 * JSON into either a Task or a database row, with the same filters and defaults, and toJsonString
 * writes a Task back out. The format methods look up the Recipe for taskType through RecipeManager
 * and fill its templates from the payload, so the payload should be loaded or built before any
 * formatting runs.
 */
package com.sytevia.task;

import android.content.ContentValues;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.common.Pojo;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Task extends Pojo {
	public static final String TAG = "Task";

	/**
	 * Reminder offsets in minutes before dueDate, so TaskReminder1Day is 1440 and
	 * TaskReminder2Hours is 120. TaskReminderNone uses -1 because 0 is already taken by
	 * TaskReminderDayOf.
	 */
	public static final int TaskReminderNone = -1;
	public static final int TaskReminderDayOf = 0;
	public static final int TaskReminder1Day = 60*24;
	public static final int TaskReminder2Days = 60*24*2;
	public static final int TaskReminder1Hour = 60;
	public static final int TaskReminder2Hours = 60*2;
	public static final int TaskReminder15Minutes = 15;
	public static final int TaskReminder30Minutes = 30;
	public static final int TaskReminder5Minutes = 5;
	public static final int TaskReminder3Minutes = 3;
	
	/**
	 * Lifecycle states held in state. loadFromJSONObj copies the JSON's integer state straight
	 * into that field, so these numbers are also the values carried on the wire and in stored
	 * rows.
	 */
	public static final int TaskUndefinedState = 0;
	public static final int TaskProposedState = 1;
	public static final int TaskRejectedState = 2;
	public static final int TaskExpiredState = 3;
	public static final int TaskOpenState = 4;
	public static final int TaskScheduledState = 5;
	public static final int TaskCompletedState = 6;
	
	public static final int TaskPriorityNone = 0;
	public static final int TaskPriorityLow = 1;
	public static final int TaskPriorityHigh = 2;
	
	public static final int TaskStreamNo = 0;
	public static final int TaskStreamIcal = 1;
	public static final int TaskStreamFacebook = 2;
	public static final int TaskStreamFeedback = 3;
	public static final int TaskStreamGmail = 4;
	public static final int TaskStreamSample = 5;
	public static final int TaskStreamGiftCardRedeem = 6;
	public static final int TaskStreamContact = 7;
	public static final int TaskStreamEdo = 8;
	public static final int TaskStreamReminder = 12;
	public static final int TaskStreamLocation = 13;
	
	public static final int TaskActionNone = 0; 			//no action, simple dismiss the task card
	public static final int TaskActionCall = 1;
	public static final int TaskActionPostToFacebook = 2;	
	public static final int TaskActionSampleLoginToFacebook = 3;	
	public static final int TaskActionSampleCreateTask = 4;
	public static final int TaskActionSampleLoadCalEvents = 5;
	public static final int TaskActionSampleEmailFeedback = 6;
	public static final int TaskActionEmail = 7;
	public static final int TaskActionFoundNone = 8;
    public static final int TaskActionLocation = 9;
	public static final int TaskActionPostToFacebookWithGiftCard = 10;
	public static final int TaskActionPostToEmailGiftCard = 11;
	public static final int TaskActionEmailGiftCard = 12;
	public static final int TaskActionEventInvite = 13;
	public static final int TaskActionPostToEmail = 14;
	public static final int TaskActionAddNewContact = 15;
	public static final int TaskActionMergeContacts = 16;
	public static final int TaskActionCheckGmail = 17;
	public static final int TaskActionUpdatePhotosFromFB = 18;
	public static final int TaskActionGiftCardRedeem = 19;
	public static final int TaskActionConferenceCall = 20;
	public static final int TaskActionSaveToDevice = 21;
	public static final int TaskActionAddGiftCardToAccount = 22;
	public static final int TaskActionSMS = 23;
	public static final int TaskActionDirections = 24;
	public static final int TaskActionEnableConnection = 25;
	public static final int TaskActionEnableDO = 26;
	/**
	 * Of the action ids, only these two and TaskActionIDPostToFBEmail (61) make updateSubtitle
	 * rewrite the subtitle.
	 */
	public static final int TaskActionIDPostToFacebook = 55;
	public static final int TaskActionIDPostToEmail = 56;
	public static final int TaskActionIDPostToEmailGiftCard = 59;
    public static final int TaskActionIDPostToFacebookWithGiftCard = 58;

	public static final int TaskActionIDPostToFBEmail = 61;
	public static final int TaskActionIDPostToFBEmailGiftCard = 62;
	public static final int TaskActionDisplayCalendarEvent = 100;
	public static final int TaskActionServerExecute = 99;

	/**
	 * isRecurring treats both TaskGroupAutoExecute and TaskGroupRecurring as recurring, whatever
	 * the completion counter holds.
	 */
	public static final int TaskGroupNone = 0;
	public static final int TaskGroupAllItems = 1;
	public static final int TaskGroupSmartlist = 2;
	public static final int TaskGroupReserved = 3;
	public static final int TaskGroupAutoExecute = 4;
	public static final int TaskGroupRecurring = 5;
	
	/**
	 * Keys of the map that getShareContent returns; SHAREKEY_TEXT is always present in that map
	 * because a default is added when the recipe gives none.
	 */
	public static final String SHAREKEY_TEXT = "text";
	public static final String SHAREKEY_IMAGE = "image";
	public static final String SHAREKEY_TEXT_TWITTER = "twitterText";
	public static final String SHAREKEY_TEXT_SMS = "smsText";
	public static final String SHAREKEY_TEXT_COPY = "copyText";
	public static final String SHAREKEY_URL = "url";
	public static final String SHAREKEY_EMAILSUBJECT = "emailSubject";
	public static final String SHAREKEY_EMAILBODY = "emailBody";
	public static final String SHAREKEY_SCREENSHOT = "screenshot";
	
	public static final int TaskTypeGeneric = 0;
	public static final int TaskTypeCallConference = 1;
	/**
	 * TaskTypeNextCalendarEvent and TaskTypeCalendar share the value 2012, so a check against
	 * either one matches the same tasks.
	 */
	public static final int TaskTypeNextCalendarEvent = 2012;
	public static final int TaskTypeCallNumber = 2;
	public static final int TaskTypeCallContact = 3;
	public static final int TaskTypeCallBusiness = 4;
	public static final int TaskTypeEmail = 5;
	public static final int TaskTypeAddContact = 6;
	public static final int TaskTypeMergeContact = 7;
	public static final int TaskTypeUploadContactPhoto = 8;
	public static final int TaskTypeGiftCardRedeem = 9;
	public static final int TaskTypeEmailAddContact = 10;
	public static final int TaskTypeUnsubscribeEmail = 11;
	public static final int TaskTypeCalendarReminderEmailCleanup = 12;
	public static final int TaskTypeEventEvite = 13;
	public static final int TaskTypeUploadIdevicePhotos = 14;
	public static final int TaskTypeSendGifts = 15;
	public static final int TaskTypeSaveBillReminder = 53;
	
	public static final int TaskTypeDirectionsToHome = 2002;
	public static final int TaskTypeDirectionsToWork = 2003;
	public static final int TaskTypeTrendingPosts = 2035;
	public static final int TaskTypeMoreFromEmail = 2069;
	public static final int TaskTypeImportantPost = 2052;
		
	public static final int TaskTypeSetupTraffic = 1001;//setup task for traffic APP
	public static final int TaskTypeSetupCal = 1000;//setup task for reminders/calendar APP
	public static final int TaskTypeSetupFacebook = 1002;//setup task for facebook birthday
	public static final int TaskTypeSetupSympathy = 1003;//setup task for facebook Sympathy
	public static final int TaskTypeSetupEmail = 1004;//setup task for email 

    public static final int TaskTypeSetupEmailContact = 1005;//setup task for email 
	
	
	public static final int TaskTypeCalendarAppointmentDirections = 2001;
	public static final int TaskTypeCalendar = 2012;
	public static final int TaskTypeReservation = 2016;
	public static final int TaskTypeAnnouncement = 2082;
	public static final int TaskTypeCheckAppPermissions = 501;
	public static final int TaskTypeTopPhotosOfFacebook = 2071;
	public static final int TaskTypeTaggedPhotosOfMe = 2121;

	public static final int TaskTypeDailyCommute = 2062;
	public static final int TaskTypeImportmentEmailAlert = 2045;
	public static final int TaskTypeBadWeatherNotification = 500;
	public static final int TaskTypeLocalEvents = 2079;
	public static final int TaskTypeLocalWeather = 2011;
	public static final int TaskTypeInvitation = 2030;
	public static final int TaskTypeRemoveTwitterUnusedApps = 200;
	public static final int TaskTypeSendNotificationWhenLeaveLocation = 250;
	public static final int TaskTypeReminders = 2083;
	public static final int TaskTypeFileReceipts = 50;
	public static final int TaskTypeMergeAllContacts = 2077;
	public static final int TaskTypeTaggedInstagramPhotosOfMe= 5453;
	public static final int TaskTypeInstagramFeedTopPhotos= 5452;
	public static final int TaskTypeFacebookBirthday = 100;
	public static final int TaskTypeFacebookEvent = 101;
	public static final int TaskTypeUpdateTwitterProfilePicture = 102;
	public static final int TaskTypeFacebookSympathy = 103;
	public static final int TaskTypeFacebookCongrats = 104;
	public static final int TaskTypeFacebookOffer = 105;
	public static final int TaskTypeFacebookEDOLike = 106;
	public static final int TaskTypeTaggedFacebookPhotosOfMe=2073;
	public static final int TaskTypeBulkContactsInfo=5455;
	public static final int TaskTypeTrendingInstagramPhotos=5454;
	
	public String title;
	public String subTitle;
	public String taskId;
	public int taskType;
	public int state;
	/**
	 * Like the other dates in this class, these are epoch seconds; the constructor and
	 * transitState set them from currentTimeMillis()/1000.
	 */
	public long insertDate;
	public long lastUpdateDate;
	public long lastUpdateTime;

	@Deprecated
	public ArrayList<HashMap<String,String>> stateHistory;
	/**
	 * String-keyed task data. The ${key} placeholders in titles, subtitles, card HTML and share
	 * rules are filled from it, and buildPayloadParams adds recipe defaults to it.
	 */
	public HashMap<String,Object> payload;

    public int reminder;		//minutes before the due date
	/**
	 * loadFromJSONObj sets -1 when the JSON has no such field. Any value of 0 or more makes
	 * isRecurring true, and complete() then increments this counter instead of changing state.
	 */
	public int recurringCompletionCounter;

	public boolean deviceSensitive;
    public String deviceId;
    public long completedDate;
    public long scheduledDate;
    public long dueDate;
    /**
     * Epoch seconds; isExpired compares expiryDate*1000 with the current millis, and 0 means the
     * task does not expire by date.
     */
    public long expiryDate;
    public long endDate;
    public int taskAction;
    public String streamId;
    public String tag;
    public String iconUrl;
    public HashMap<String,Object> location;
    public boolean onSmartList;
    public int group;
    public int inputStream;
    public int weight;
	/**
	 * Pixel height computed by formatCard through getCardHeight; it is not serialized.
	 */
	public transient int cardHeight;

	/**
	 * loadFromJSONObj always resets this to an empty string after loading.
	 */
	public String json;
	
	//transient
	public transient int swipeableCount;
	/**
	 * HTML built by formatCard from the recipe's card template; it stays null when formatCard
	 * finds no recipe or no taskId.
	 */
	public transient String cardHtml;
	
	public transient String screenTitle;
	
	transient public boolean dontCompleteAfterDoit;
	
	/**
	 * Leaves payload, stateHistory and location null and the counter at 0; hasLocation and
	 * getCardHeight read payload without a null check, so it must be set first.
	 */
	public Task(){
		
	}
	
	/**
	 * Starts in TaskUndefinedState with all three dates set to the same current second, so
	 * discover() can move it to Proposed right away.
	 */
	public Task(String taskId){
		this.taskId = taskId;
		state = TaskUndefinedState;
		long nowSec = System.currentTimeMillis()/1000;
		insertDate = nowSec; 
		lastUpdateDate = nowSec; 
		lastUpdateTime = nowSec; 
		stateHistory = new ArrayList<HashMap<String,String>>();
		payload = new HashMap<String,Object>();
		swipeableCount = 0;
	}
	
	/**
	 * Sets the type, copies the recipe's weight when a recipe exists, and replaces any payload
	 * with an empty map. It then moves the task from Undefined to Proposed and fails for a task in
	 * any other state.
	 */
	public boolean discover(int taskType)
	{
		int[] expectedStates = new int[]{TaskUndefinedState};
		this.taskType = taskType;
		Recipe rc = recipe();
		if(rc != null)
		{
			weight = rc.weight;
		}
		payload = new HashMap<String, Object>();
		return transitState(TaskProposedState, "propose", expectedStates);
	}
	
	/**
	 * Accept the task, and move it to TaskOpenState.
	 */
	public boolean accept(){
		// Only a Proposed task moves: state 1 becomes 4, while an Open or Completed task stays as
		// it is and false is returned.
		int[] expectedStates = new int[]{TaskProposedState};
		boolean retValue = transitState(TaskOpenState, "accept", expectedStates);

		return retValue;
	}
	
	/**
	 * Reject the task, and move it to TaskRejectedState.
	 */
	public boolean reject(){
		// An empty list makes transitState accept any current state, so reject always succeeds,
		// even from Completed or Expired.
		int[] expectedStates = new int[]{};
		boolean retValue = transitState(TaskRejectedState, "reject", expectedStates);
		
		return retValue;
	}
	
	/**
	 * Mark the task as completed, and move it to TaskCompletedState.
	 */
	public boolean complete(){
		boolean retValue;
		// A recurring task keeps its state so it stays on the list; only the counter and the
		// timestamps move, and true is always returned.
		if(isRecurring()){
			recurringCompletionCounter++;
			long nowSec = System.currentTimeMillis()/1000;
			completedDate = nowSec;
			lastUpdateDate=nowSec;
			lastUpdateTime=nowSec;
			retValue = true;
		}else{
			// completedDate and the subtitle are refreshed after the attempt, whatever
			// transitState returned.
			int[] expectedStates = new int[]{TaskOpenState,TaskScheduledState, TaskProposedState, TaskExpiredState};
			retValue = transitState(TaskCompletedState, "complete", expectedStates);
			completedDate = System.currentTimeMillis()/1000;
            updateSubtitle();
		}
		return retValue;
	}
	
	/**
	 * Same steps as the non-recurring branch of complete(), but without the isRecurring check, so
	 * a recurring task is moved to Completed here too.
	 */
	public boolean complete2(){
		int[] expectedStates = new int[]{TaskOpenState,TaskScheduledState, TaskProposedState, TaskExpiredState};
		boolean retValue1 = transitState(TaskCompletedState, "complete", expectedStates);
		completedDate = System.currentTimeMillis()/1000;
        updateSubtitle();
		return retValue1;
	}
	
	public boolean scheduled(){
		int[] expectedStates = new int[]{TaskOpenState};
		// The state change is tried first and its result is returned, but scheduledDate and the
		// subtitle are set whether or not the change was accepted.
		boolean temp = transitState(TaskScheduledState, "doItScheduled", expectedStates);	
			    
	    // payload may hold the date as a Long or as a string; toString covers both, and any parse
	    // failure falls back to the current second.
	    if(payload != null && payload.containsKey("scheduledDate"))
	    {
			try{
				scheduledDate =Long.parseLong(payload.get("scheduledDate").toString());
			}
			catch(Exception ex){
				ex.printStackTrace();
				scheduledDate = System.currentTimeMillis()/1000;
			}
	    }	 
	    else
	    {
	    	scheduledDate = System.currentTimeMillis()/1000;
	    }
        updateSubtitle();
	    return temp;
	}
	
	public boolean unDoIt(){
		// The event is logged before the transition and is logged even when the task is not
		// Scheduled or Completed.
		EdoReporting.logEventForTaskType("4_Cnc",this.taskType);
		int[] expectedStates = new int[]{TaskScheduledState,TaskCompletedState};
		boolean ret = transitState(TaskOpenState, "unDoIt", expectedStates);
		return ret;
	}
	/**
	 * Set the state of task as TaskExpiredState.
	 */
	public boolean expire(){
	    // An open next-calendar-event task is completed first. For a non-recurring task complete()
	    // moves it to Completed, which the list below also accepts, so it still ends in Expired.
	    if (this.taskType == TaskTypeNextCalendarEvent && this.state == TaskOpenState)
	        complete();
	    
		int[] expectedStates = new int[]{TaskProposedState, TaskOpenState, TaskCompletedState};
		boolean retValue = transitState(TaskExpiredState, "expire", expectedStates);
		return retValue;
	}
	
	public boolean discard(){
		// Reaches the same Expired state as expire(), but it also accepts Rejected and skips the
		// calendar special case.
		int[] expectedStates = new int[]{TaskProposedState, TaskOpenState, TaskCompletedState, TaskRejectedState};
		boolean retValue = transitState(TaskExpiredState, "expire", expectedStates);
		return retValue;
	}
	
	
	private boolean transitState(int newState, String command, int[] expectedStates){
		boolean isValid = false;
		// An empty list means any current state is allowed; callers pass one to force the change.
		if(expectedStates.length==0){
			isValid = true;
		}else{
			for(int tmpState: expectedStates){
				if(state==tmpState){
					isValid = true;
					break;
				}
			}
		}
		
		// Only a valid change touches state and the two update times; an invalid one leaves the
		// object exactly as it was and just logs.
		if(isValid){
			long nowSec = System.currentTimeMillis()/1000;
			
			state = newState;
			lastUpdateDate=nowSec;
			lastUpdateTime=nowSec;
		}else{
			EdoLog.w(TAG, "Invalid state transition from:"+state+" to:"+newState);
		}
		
		return isValid;
	}
	
	public int getState() {
		return state;
	}
	
	public String getTaskId() {
		return taskId;
	}

	//recipe
	public Recipe recipe()
	{
		RecipeManager rm = RecipeManager.getInstance();
		return rm.getRecipeByType(""+this.taskType);
	}
	
	//icon url
	public String iconUrl(){
		// Never returns null, so callers such as toJsonString can append the result directly.
		return this.iconUrl == null?"":this.iconUrl;
	}
	
	public String title() {
		return title;
	}
	
	public String subTitle() {
		return subTitle;
	}
	
	
	//markup
	public String markup()
	{
		// Returns null both when no recipe exists and when the recipe has no markup.
		RecipeManager rm = RecipeManager.getInstance();
		Recipe rc = rm.getRecipeByType(""+taskType);
		return rc != null ? rc.markup : null;
	}
	
	/**
	 * Both overloads return null whatever argument is given.
	 */
	public HashMap<String, String> taskMapForB(String version)
	{
		return null;
	}
	
	public HashMap<String, String> taskMapForB()
	{
		return null;
	}

	public boolean isRecurring(){
		// The constructor leaves the counter at 0, which already counts as recurring; only a
		// negative counter, such as loadFromJSONObj's -1 default, lets group decide.
		return recurringCompletionCounter>=0 || group==TaskGroupAutoExecute || group==TaskGroupRecurring;
	}
	
	public boolean toastOnSuccess(){
		// True for every type except the seven listed, whose success is not toasted.
		return taskType!=TaskTypeLocalWeather &&
                taskType!=TaskTypeNextCalendarEvent &&
                taskType!=TaskTypeImportmentEmailAlert &&
                taskType!=TaskTypeFacebookOffer &&
                taskType!= TaskTypeDirectionsToHome &&
                taskType!=TaskTypeDirectionsToWork &&
                taskType != TaskTypeAnnouncement;
	}
	
	public boolean toastOnFailed(){
		return taskType!=TaskTypeLocalWeather &&
                taskType!=TaskTypeMergeContact &&
                taskType!=TaskTypeMergeAllContacts;
	}
	
	/**
	 * If user clicks the card, whether the card detail screen will open, or it simply execute the default action.
	 */
	public boolean hasDetailScreen(){
		// Without a recipe there is never a detail screen, and the weather type always has one
		// once a recipe exists.
		Recipe rc = recipe();
		if(rc==null){
			return false;
		}
		
		if(taskType==TaskTypeLocalWeather){
			return true;		
		}

		// Markup shorter than 10 characters, or markup containing "noscreen", counts as having no
		// screen, so the click runs the default action instead.
		if(rc.markup==null || rc.markup.length()<10 || rc.markup.indexOf("noscreen")>-1){
			return false;
		}else{
			return true;
		}
	}
	
	public boolean isExpired(){
		// Reminder tasks expire one hour after dueDate instead of at expiryDate. With now at
		// 10000, a dueDate of 6400 is still active (6400 >= 6400), while 6399 has expired.
		if(taskType == TaskTypeReminders)
		{
			long currTimestamp = System.currentTimeMillis()/1000;
			long delayBuffer = 3600;
			if(dueDate >= (currTimestamp - delayBuffer)) //allow one hour delay to active
			{
				return false;
			}
			return true;			
		}
		else if(expiryDate > 0 && System.currentTimeMillis()>= expiryDate*1000)
		{
			return true;
		}
		return false;
	}

	
	/**
	 * Return whether the task is in active state, i.e. TaskOpenState or TaskProposedState.
	 */
	public boolean isActive(){
		return state==TaskOpenState || state==TaskProposedState;
	}
	
	public void formatSubtitle(){
		Recipe recipe = recipe();
		
		if(recipe!=null){
			// The recipe's plain subtitle is the default. Completed and Scheduled tasks switch to
			// the state-specific template only when the recipe defines a non-empty one.
			String subTitleTemplate = recipe.subTitle;
			
			if(state==Task.TaskCompletedState){
				if(!EdoUtilities.isEmpty(recipe.completeStateSubTitle)){
					subTitleTemplate = recipe.completeStateSubTitle;
				}		
				else
					if(taskType==TaskTypeFacebookBirthday){
						subTitleTemplate = recipe.subTitle;
					}		

			}else if(state==Task.TaskScheduledState){
				if(!EdoUtilities.isEmpty(recipe.scheduleStateSubTitle)){
					subTitleTemplate = recipe.scheduleStateSubTitle;
				}
				else if(taskType==TaskTypeFacebookBirthday){
					subTitleTemplate = recipe.subTitle;
				}

			}
			
			// Placeholders are filled from payload, so buildPayloadParams or loadFromJSONObj
			// should run before this.
			this.subTitle = substituteVar(subTitleTemplate);
		}else{
			EdoLog.e(TAG, "Recipe not found : doId = " + taskType);
		}
	}
	
	public void formatTitle(){
		Recipe recipe = recipe();
		
		if (recipe != null) {
			final ArrayList<String> titles = recipe.titles;
			if (titles == null || titles.size() <= 0) {
				EdoLog.e(TAG, "Titles is not defined in recipe");
			} else {
				// Picks one recipe title at random, so calling this twice can give a task
				// different titles.
				String title = titles.get(new Random().nextInt(titles.size()));
				this.title = substituteVar(title);
			}
		}else{
			EdoLog.e(TAG, "Recipe not found : doId = " + taskType);
		}
	}
	
	public void formatScreenTitle(){
		// Rewrites screenTitle in place; once the placeholders are filled, another call leaves the
		// text unchanged.
		if(!TextUtils.isEmpty(screenTitle)){
			this.screenTitle = substituteVar(this.screenTitle);
		}
	}
	
	
	/**
	 * Please be advised, this method call can be slow as it needs to parse JSON string.
	 * Please cache the payload if you reuse it.
	 */
	public void buildPayloadParams()
	{
		Recipe recipe = recipe();
		// Parses the recipe markup as JSON, and any parse error is only printed. Fields are read
		// from each element of the "edit" array, where "data" may be one object or an array of
		// objects.
		if(recipe==null || recipe.markup == null){
			return;
		}
		
		try{
			JsonNode recipeNode = EdoUtilities.jsonMapper().readTree(recipe.markup);
			
			JsonNode editNode = recipeNode.get("edit");
			if(editNode!=null){
				Iterator<JsonNode> itr = editNode.iterator();
				while(itr.hasNext()) 
				{
					JsonNode e = itr.next();
					JsonNode dataNode = e.get("data");	
					if(dataNode!=null){
						if(dataNode instanceof ObjectNode){
							loadValueFromMarkupNode(dataNode);
						}else if(dataNode instanceof ArrayNode){
							Iterator<JsonNode> dataItr = dataNode.iterator();
							while(dataItr.hasNext()){
								loadValueFromMarkupNode(dataItr.next());
							}
						}else{
							EdoLog.d(TAG, "Unknown data section type in markup edit");
						}
					}				
				}
				
				
				// Important-post tasks get postTime_t set to the current second when it is
				// missing. This happens only when the markup has an "edit" section.
				if(taskType==TaskTypeImportantPost){
					if(!payload.containsKey("postTime_t")){
						long tmp = System.currentTimeMillis()/1000; //set to current time
						payload.put("postTime_t", tmp);
					}
				}
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Value priority for a field: a fixed "text" in the markup, then the value already in payload,
	 * then "defaultText" with its placeholders filled. Nodes without "field" are ignored.
	 */
	private void loadValueFromMarkupNode(JsonNode n){
		if(n.has("field")){
			//load field name and value
			String field = n.get("field").asText();
			Object value;
			
			if(n.has("text")){
				value = n.get("text").asText();
			}else{
				value = payload.get(field);
				
				// Because fields are handled in markup order, a defaultText can use a field that
				// an earlier node put into payload in the same pass.
				if(value==null){
					if(n.has("defaultText")){
						String defaultText = n.get("defaultText").asText();											
						value = substituteVar(defaultText);
					}
				}
			}
			
			// When no source gives a value, the key is left absent rather than set to null.
			if(value!=null){
				payload.put(field, value);
			}
			
		}
		
		
	}
	
	
	/**
	 * Substitution ${key} with corresponding value in payload.
	 */
	private String substituteVar(String original){
		return substituteVar(original, false);
	}
	
	/**
	 * Substitution ${key} with corresponding value in payload.
	 * @param nullIfNotFound whether return null when original is not found.
	 */
	private String substituteVar(String original, boolean nullIfNotFound){
		// Delegates to EdoUtilities with this task's payload as the variable source.
		return EdoUtilities.substituteVar(original, payload, nullIfNotFound);
	}

	/**
	 * Returns true only for a task this device should keep. On false, taskId, deviceId,
	 * deviceSensitive and taskType may already be overwritten, and any fields set before an
	 * exception stay set.
	 */
	public boolean loadFromJSONObj(JsonNode jsonTask){
		boolean retValue = false;
		
		try{
			JsonNode node;
			String dateValStr;
			
			node = jsonTask.get("taskId");
			this.taskId = node==null?"":node.asText();
			
			node = jsonTask.get("deviceId");
			this.deviceId = node==null?"":node.asText();
			
			node = jsonTask.get("deviceSensitive");
			this.deviceSensitive = node==null?false:node.asBoolean();
		
			node = jsonTask.get("taskType");
			this.taskType = node==null?0:node.asInt();			
			
			//ignore setup tasks
		    if ((taskType >= 1000 && taskType <= 1005) || (taskType == 106) )
		    {
		    	EdoLog.v(TAG, "Task type in [1000-1005,106] : "+this.taskId);
		    }
			//ignore  special tasks for other devices
			else if(deviceSensitive && !deviceId.equals(EdoUtilities.getDeviceId())){
				//do nothing and return false
			}else{
				node = jsonTask.get("completedDate");
				dateValStr = node==null?"":node.asText();
				this.completedDate = EdoUtilities.stringToDateLong(dateValStr);
				
				node = jsonTask.get("scheduledDate");
				dateValStr = node==null?"":node.asText();
				this.scheduledDate  = EdoUtilities.stringToDateLong(dateValStr);
				
				node = jsonTask.get("expiryDate");
				dateValStr = node==null?"":node.asText();
				this.expiryDate = EdoUtilities.stringToDateLong(dateValStr);
				
				node = jsonTask.get("dueDate");
				dateValStr = node==null?"":node.asText();
				this.dueDate = EdoUtilities.stringToDateLong(dateValStr);
				
				// A missing expiry becomes 15 minutes after dueDate (dueDate 1000 gives 1900).
				// With no dueDate either, it becomes 14 days from now.
				if(this.expiryDate==0){
					if(this.dueDate!=0){
						this.expiryDate = this.dueDate+15*60L;
					}else{
						this.expiryDate = System.currentTimeMillis()/1000 + 14*24*60*60L; //by default tasks will be valid for 14 days. 
					}
				}
				
				node = jsonTask.get("endDate");
				dateValStr = node==null?"":node.asText();
				this.endDate = EdoUtilities.stringToDateLong(dateValStr);
				
				node = jsonTask.get("group");
				this.group = node==null?0:node.asInt();
				
				node = jsonTask.get("inputStream");
				this.inputStream = node==null?0:node.asInt();
				
				node = jsonTask.get("insertDate");
				dateValStr = node==null?"":node.asText();
				this.insertDate = EdoUtilities.stringToDateLong(dateValStr);

				node = jsonTask.get("lastUpdateDate");
				dateValStr = node==null?"":node.asText();
				this.lastUpdateDate = EdoUtilities.stringToDateLong(dateValStr);

				node = jsonTask.get("lastUpdateTime");
				dateValStr = node==null?"":node.asText();
				this.lastUpdateTime = EdoUtilities.stringToDateLong(dateValStr);

				
				// Both location and payload always end up as non-null maps, either converted from
				// the JSON or created empty.
				if(jsonTask.has("location")){
					Object obj = jsonTask.get("location");
					this.location = EdoUtilities.jsonMapper().convertValue(obj, new TypeReference<HashMap<String,Object>>(){});
				}else{
					this.location = new HashMap<String, Object>();
				}
				
				node = jsonTask.get("onSmartList");
				this.onSmartList = node==null?false:node.asBoolean();
				
				node = jsonTask.get("taskAction");
				this.taskAction = node==null?0:node.asInt();
				
				
				if(jsonTask.has("payload")){
					Object obj = jsonTask.get("payload");
					this.payload = EdoUtilities.jsonMapper().convertValue(obj, new TypeReference<HashMap<String,Object>>(){});
					
					// An action id in the payload, as an Integer or a numeric string, overrides
					// the top-level taskAction read above. A non-numeric string throws, and the
					// whole load then returns false.
					Object tAction = payload.get("taskAction");
					Integer actionId = 0;
					if(tAction!=null && tAction.toString().length()>0){
						if(tAction instanceof Integer){
							actionId = (Integer)tAction;
						}else{
							actionId = Integer.parseInt(tAction.toString());
						}
						
						this.taskAction = actionId;
						
						ArrayList<Integer> enabledIds = (ArrayList<Integer>)payload.get("enabledActionIds");
						// The action is added once to enabledActionIds; for example [1] with
						// action 55 becomes [1, 55]. For TaskTypeFacebookBirthday the list is
						// replaced, so it holds only 55.
						if(enabledIds == null || this.taskType == TaskTypeFacebookBirthday)
						{
							enabledIds = new ArrayList<Integer>();
						}
						if(!enabledIds.contains(actionId))
						{
							enabledIds.add(actionId);
						}
						payload.put("enabledActionIds", enabledIds);
					} 

					// scheduledDate is stored back as a long so that scheduled() can later parse
					// it with Long.parseLong.
					if(payload.get("scheduledDate") != null)
					{
						long dateLong = EdoUtilities.stringToDateLong(payload.get("scheduledDate").toString());
						payload.put("scheduledDate", dateLong);
					}					
					
					
				}else{
					this.payload = new HashMap<String, Object>();
				}
				
				// A next-calendar-event task is kept only when its payload has an instId; see
				// isDiscoverByServer.
				if(taskType == Task.TaskTypeNextCalendarEvent && isDiscoverByServer(this.payload)){
                    return false;
                }

                if(payload!=null && payload.containsKey("taskIconURL")){
					this.iconUrl = (String)payload.get("taskIconURL");
					this.iconUrl = adjustIconUrl(iconUrl);
				}else{
					this.iconUrl = "";
				}
				
				node = jsonTask.get("recurringCompletionCounter");
				// -1 is the default so that a task without the field is not recurring by counter,
				// though a recurring group still makes isRecurring true.
				this.recurringCompletionCounter = node==null?-1:node.asInt();
				
				node = jsonTask.get("reminder");
				this.reminder = node==null?0:node.asInt();
				
				node = jsonTask.get("state");
				this.state = node==null?0:node.asInt();
				
				node = jsonTask.get("streamId");
				this.streamId = node==null?"":node.asText();
				
				node = jsonTask.get("subTitle");
				this.subTitle = node==null?"":node.asText();
				
				node = jsonTask.get("title");
				this.title = node==null?"":node.asText();
				
				// The JSON's weight wins; otherwise the recipe's weight is used, and 0 when no
				// recipe is found.
				node = jsonTask.get("weight");
				if(node==null){
					RecipeManager rm = RecipeManager.getInstance();
					Recipe rc = rm.getRecipeByType(""+this.taskType);
					if(rc != null)
					{
						this.weight = rc.weight;
					}
					else
					{
						this.weight = 0;
						EdoLog.e(TAG, "Recipe not found : doId = " + taskType);
					}
				}else{
					this.weight = node.asInt();
				}		
				
				this.json = "";

				retValue = true;
			}
		}catch(Exception ex){		  
            EdoLog.e(TAG, "Error parsing JSON", ex);
        }
		
		return retValue;	
	}
	
	
	
	
	public static String adjustIconUrl(String iconUrl)
	{
		// A null URL becomes an empty string. A URL without a width=N&height=N pair is returned
		// unchanged.
		if(iconUrl==null){
			iconUrl="";
		}else{						
			Pattern patternWH = Pattern.compile("width=\\d+&height=\\d+");
			
			Matcher matcherWH = patternWH.matcher(iconUrl);
			
			if(matcherWH.find()){
				Calendar calendar = Calendar.getInstance();
				int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
				String total = matcherWH.group(0);
				// Only the exact pair width=640&height=350 is resized to the screen at a 175/320
				// aspect. A 1080-pixel screen gives width=1080&height=590 with &week appended.
				if("width=640&height=350".equals(total)){		
					int width = EdoUtilities.getScreenWidth(null);
					int height = width*175/320;
					
					iconUrl = matcherWH.replaceFirst(String.format("width=%d&height=%d&week=%d",width, height,weekOfYear));
				}else{
					// Other sizes only get a trailing &week=N updated to the current week of the
					// year; a URL with no week parameter at its end stays unchanged.
					iconUrl = iconUrl.replaceFirst("&week=\\d+$", "&week="+weekOfYear);
				}
			}
		}
		
		return iconUrl;
	}
	
	/**
	 * Appends one JSON object to the builder. Dates and group are written as quoted strings, while
	 * completedDate and the other numbers are bare. If an exception is thrown partway, the builder
	 * keeps the partial text.
	 */
	public void toJsonString(StringBuilder jsonBuilder){
		try{
			jsonBuilder.append("{");
			jsonBuilder.append("\"subTitle\":");
			jsonBuilder.append(EdoUtilities.objToJsonString(this.subTitle));
			jsonBuilder.append(",\"title\":");
			jsonBuilder.append(EdoUtilities.objToJsonString(this.title));
			jsonBuilder.append(",\"weight\":").append(this.weight);
			jsonBuilder.append(",\"deviceSensitive\":").append(this.deviceSensitive);
			jsonBuilder.append(",\"taskType\":").append(this.taskType);
			jsonBuilder.append(",\"state\":").append(this.state);
			jsonBuilder.append(",\"reminder\":").append(this.reminder);
			jsonBuilder.append(",\"insertDate\":\"").append(insertDate).append("\"");
			// insertTime repeats insertDate; loadFromJSONObj reads neither insertTime nor
			// adjustedIconUrl back, and it rebuilds iconUrl from payload's taskIconURL.
			jsonBuilder.append(",\"insertTime\":\"").append(insertDate).append("\"");
			jsonBuilder.append(",\"lastUpdateDate\":\"").append(lastUpdateDate).append("\"");
			jsonBuilder.append(",\"lastUpdateTime\":\"").append(lastUpdateTime).append("\"");
			jsonBuilder.append(",\"deviceId\":\"").append(this.deviceId).append("\"");
			jsonBuilder.append(",\"payload\":").append(EdoUtilities.objToJsonString(payload));
			jsonBuilder.append(",\"endDate\":\"").append(endDate).append("\"");
			jsonBuilder.append(",\"recurringCompletionCounter\":").append(recurringCompletionCounter);
			jsonBuilder.append(",\"expiryDate\":\"").append(expiryDate).append("\"");
			jsonBuilder.append(",\"taskId\":\"").append(this.taskId).append("\"");
			jsonBuilder.append(",\"location\":").append(EdoUtilities.objToJsonString(this.location));
			jsonBuilder.append(",\"completedDate\":").append(this.completedDate);
			jsonBuilder.append(",\"taskAction\":").append(this.taskAction);
			jsonBuilder.append(",\"onSmartList\":").append(this.onSmartList);
			jsonBuilder.append(",\"stateHistory\":").append(EdoUtilities.objToJsonString(this.stateHistory));
			jsonBuilder.append(",\"streamId\":");
			jsonBuilder.append(EdoUtilities.objToJsonString(this.streamId));
			jsonBuilder.append(",\"dueDate\":\"").append(dueDate).append("\"");
			jsonBuilder.append(",\"group\":\"").append(this.group).append("\"");
			jsonBuilder.append(",\"adjustedIconUrl\":\"").append(this.iconUrl()).append("\"");	
			jsonBuilder.append(",\"inputStream\":").append(this.inputStream);
			jsonBuilder.append("}");
		}catch (Exception e) {
			EdoLog.e(TAG, "Error parsing JSON", e);
		}
	}
	
	
	public static Task jsonToTask(String taskItemJson){
		Task task = null;
		try{			
			JsonNode taskObj = EdoUtilities.jsonMapper().readTree(taskItemJson);
			
			// A missing taskId makes get return null, and the resulting exception is caught, so
			// the method returns null.
			String taskId = taskObj.get("taskId").asText();//Check required fields
			task = new Task(taskId);
			// loadFromJSONObj reloads taskId itself and fully decides acceptance, so a filtered or
			// malformed task yields null as well.
			if(!task.loadFromJSONObj(taskObj)){
				task = null;
			}		
			
		}catch (Exception e) {
			e.printStackTrace();
			task = null;
		}
		
		return task;
	}
	
	public static String getTaskIdFromJson(String json){
		String taskId = null;
		try{
			// Parses the whole string just to read one field; it returns null on bad JSON or when
			// taskId is missing.
			taskId = EdoUtilities.jsonMapper().readTree(json).get("taskId").asText();
		}catch(Exception ex){
			ex.printStackTrace();
			taskId = null;
		}
		
		return taskId;
	}
	
	public static class TaskPayLoad
	{
		public String eventId;
		public String taskId;
		public String payload;			
	}
    private static final boolean isDiscoverByServer(HashMap<String, Object> payloadValue)
    {
        // True when payload is null, empty, or has no instId; the callers treat true as a reason
        // to drop a next-calendar-event task.
        boolean ret = true;
        if( (payloadValue != null)&& (payloadValue.size() != 0))
        {
            Object instId = payloadValue.get("instId");
            if(instId != null){
                ret = false;
            }
        }
        return ret;
    }
    
	/**
	 * Builds a database row from the same JSON as loadFromJSONObj, with the same filters and
	 * defaults. It returns null for the skipped setup types, for another device's device-sensitive
	 * task, and for a next-calendar-event task without instId.
	 */
	public static final ContentValues jsonNodeToContentValues(JsonNode jsonNode)
	{
		ContentValues contentValues = new ContentValues();
		int taskType = 0;
		JsonNode node = jsonNode.get("taskType");
		taskType = node==null?0:node.asInt();
		if ((taskType >= 1000 && taskType <= 1005) || (taskType == 106) )
	    {
			contentValues = null;
			return null;
	    }
		contentValues.put("taskType",taskType);
		
		String taskId = EdoUtilities.getJsonString(jsonNode.get("taskId"));
		contentValues.put("taskId",taskId);
		
		String dateValStr = EdoUtilities.getJsonString(jsonNode.get("completedDate"));
		long completedDate = EdoUtilities.stringToDateLong(dateValStr);
		contentValues.put("completedDate",completedDate);
		
		String deviceId = EdoUtilities.getJsonString(jsonNode.get("deviceId"));
		node = jsonNode.get("deviceSensitive");
		boolean deviceSensitive = node==null?false:node.asBoolean();
		
		//ignore  special tasks for other devices
		if(deviceSensitive && !deviceId.equals(EdoUtilities.getDeviceId())){
			contentValues = null;
			return null;
		}
		contentValues.put("deviceId",deviceId);
		contentValues.put("deviceSensitive",deviceSensitive);
		
		dateValStr = EdoUtilities.getJsonString(jsonNode.get("dueDate"));
		long dueDate  = EdoUtilities.stringToDateLong(dateValStr);
		contentValues.put("dueDate",dueDate);
		
		
		dateValStr = EdoUtilities.getJsonString(jsonNode.get("endDate"));
		long endDate = EdoUtilities.stringToDateLong(dateValStr);
		contentValues.put("endDate",endDate);
		
		dateValStr = EdoUtilities.getJsonString(jsonNode.get("expiryDate"));
		long expiryDate = EdoUtilities.stringToDateLong(dateValStr);
		// Same expiry defaulting as loadFromJSONObj: 15 minutes after dueDate, or else 14 days
		// from now.
		if(expiryDate==0){
			if(dueDate!=0){
				expiryDate = dueDate+15*60L;
			}else{
				expiryDate = System.currentTimeMillis()/1000 + 14*24*60*60L; //by default tasks will be valid for 14 days. 
			}
		}
		contentValues.put("expiryDate",expiryDate);		
		
		node = jsonNode.get("group");
		int group = node==null?0:node.asInt();
		
		// The column name is bracketed because GROUP is an SQL keyword; SQLite accepts the bracket
		// form as a quoted identifier.
		contentValues.put("[group]",group);
		
		node = jsonNode.get("inputStream");
		int inputStream = node==null?0:node.asInt();
		contentValues.put("inputStream",inputStream);
		
		dateValStr = EdoUtilities.getJsonString(jsonNode.get("insertDate"));
		long insertDate = EdoUtilities.stringToDateLong(dateValStr);
		contentValues.put("insertDate",insertDate);
		
		// Only lastUpdateTime is stored; lastUpdateDate is not part of the row.
		dateValStr = EdoUtilities.getJsonString(jsonNode.get("lastUpdateTime"));
		long lastUpdateTime = EdoUtilities.stringToDateLong(dateValStr);
		contentValues.put("lastUpdateTime",lastUpdateTime);
		
		node = jsonNode.get("location");
		if(node == null)
		{
			contentValues.put("location","{}");
		}
		else
		{
			// The location node's JSON text is stored as it is, and "{}" stands in when the node
			// is missing.
			String locJson = node.toString();
			contentValues.put("location",locJson);
		}
		
		node = jsonNode.get("onSmartList");
		boolean onSmartList = node==null?false:node.asBoolean();
		contentValues.put("onSmartList",onSmartList);
		

		HashMap<String,Object> payload = null;
		node = jsonNode.get("payload");
		if(node != null)
		{
			payload = EdoUtilities.jsonMapper().convertValue(node, new TypeReference<HashMap<String,Object>>(){});
			
			// The same enabledActionIds merge as in loadFromJSONObj. The normalized payload is
			// written as JSON text, but the row's own taskAction column comes from the top-level
			// field further down.
			Object tAction = payload.get("taskAction");
			Integer newAction = 0;
			if(tAction!=null && tAction.toString().length()>0){
				if(tAction instanceof Integer){
					newAction = (Integer)tAction;
				}else{
					newAction = Integer.parseInt(tAction.toString());
				}
				
				ArrayList<Integer> enabledIds = (ArrayList<Integer>)payload.get("enabledActionIds");
				if(enabledIds == null || taskType == Task.TaskTypeFacebookBirthday)
				{
					enabledIds = new ArrayList<Integer>();
				}
				if(!enabledIds.contains(newAction))
				{
					enabledIds.add(newAction);
				}
				payload.put("enabledActionIds", enabledIds);
			}
			if(payload.get("scheduledDate") != null)
			{
				long dateLong = EdoUtilities.stringToDateLong(payload.get("scheduledDate").toString());
				payload.put("scheduledDate", dateLong);
			}	
			contentValues.put("payload",EdoUtilities.objToJsonString(payload));
		}
		else
		{
			contentValues.put("payload", "{}");
		}
		
		// With no payload node, payload is still null here, and isDiscoverByServer(null) is true,
		// so such a calendar task yields no row.
		if(taskType == Task.TaskTypeNextCalendarEvent && isDiscoverByServer(payload)){
            return null;
        }
		
		String iconUrl;
		if(payload!=null && payload.containsKey("taskIconURL")){
			iconUrl = (String)payload.get("taskIconURL");
			iconUrl = adjustIconUrl(iconUrl);
		}else{
			iconUrl = "";
		}
		contentValues.put("iconUrl", iconUrl);
		
		node = jsonNode.get("recurringCompletionCounter");
		int recurringCompletionCounter = node==null?-1:node.asInt();
		contentValues.put("recurringCompletionCounter",recurringCompletionCounter);
		
		node = jsonNode.get("reminder");
		int reminder = node==null?0:node.asInt();
		contentValues.put("reminder",reminder);
		
		node = jsonNode.get("state");
		int state = node==null?0:node.asInt();
		contentValues.put("state",state);
		
		String streamId = EdoUtilities.getJsonString(jsonNode.get("streamId"));
		contentValues.put("streamId",streamId);	
		
		// tag is stored in the row, although loadFromJSONObj never reads it.
		String tag = EdoUtilities.getJsonString(jsonNode.get("tag"));
		contentValues.put("tag",tag);	
		
		node = jsonNode.get("taskAction");
		int taskAction = node==null?0:node.asInt();
		contentValues.put("taskAction",taskAction);
		
		node = jsonNode.get("weight");
		if(node==null) {
			RecipeManager rm = RecipeManager.getInstance();
			Recipe rc = rm.getRecipeByType(""+taskType);
			if(rc != null)
			{
				contentValues.put("weight", rc.weight);
			}
			else
			{
				contentValues.put("weight",0);
			}
		}else{
			contentValues.put("weight",jsonNode.get("weight").asInt());
		}		
		
		String subTitle = EdoUtilities.getJsonString(jsonNode.get("subTitle"));	
		contentValues.put("subTitle",subTitle);	
		
		String title = EdoUtilities.getJsonString(jsonNode.get("title"));	
		contentValues.put("title",title);	
		return contentValues;
	}
	
	
	public boolean hasLocation()
	{
		// Needs both location and EDOLocation to be present, and location must be non-empty text;
		// payload must not be null.
		Object locationObj = payload.get("location");
		Object edoLocationObj = payload.get("EDOLocation");
		return locationObj != null && edoLocationObj != null && locationObj.toString().length() > 0;
	}

	
	public void updateSubtitle(){
		String verb1 = "";
		String verb2 = "";
		
		// Only actions 55, 56 and 61 change subTitle. When the state is neither Scheduled nor
		// Completed, the verb stays empty, so the text starts with a space, as in " via email".
		switch (taskAction) {
			case TaskActionIDPostToFacebook:
				if(this.state==TaskScheduledState){
		        	// The verbs come from string resources through AQUtility's context, so that
		        	// context must be set before this runs.
		        	verb1 = AQUtility.getContext().getString(R.string.sc_post);
		        }else if(this.state==TaskCompletedState){
		        	verb1 = AQUtility.getContext().getString(R.string.sc_posted);
		        }
		        
		        subTitle = verb1+ " to Facebook Timeline";
				break;
			case TaskActionIDPostToEmail:
				if(this.state==TaskScheduledState){
					verb2 = AQUtility.getContext().getString(R.string.sc_send);
		        }else if(this.state==TaskCompletedState){
		        	verb2 = AQUtility.getContext().getString(R.string.sc_sent);
		        }
		         
		        subTitle = verb2+ " via email";
				break;	
			case TaskActionIDPostToFBEmail:
				if(this.state==TaskScheduledState){
					verb2 = AQUtility.getContext().getString(R.string.sc_send);
		        }else if(this.state==TaskCompletedState){
		        	verb2 = AQUtility.getContext().getString(R.string.sc_sent);
		        }
		         
		        subTitle = verb2+ " via Facebook Private Message";
				break;	
			
			// These actions, like every other action, leave subTitle as it is.
			case TaskActionGiftCardRedeem:
			case TaskActionCheckGmail:
		    case TaskActionUpdatePhotosFromFB:	
		    case TaskActionEmailGiftCard:
		    case TaskActionPostToEmailGiftCard:
		    case TaskActionPostToFacebookWithGiftCard:
		    case TaskActionLocation:
		    case TaskActionCall:
		    case TaskActionConferenceCall:
		    case TaskActionSMS:
		    case TaskActionEmail:
		    case TaskActionDirections:
		        //not support yet
		    	break;
	        default:
		        break;
		}
	}
	
	
	/**
	 * Get the subTitle of Task.
	 * @param startDate in seconds.
	 * @param endDate in seconds.
	 */
	public static String getSubtitle(long startDate, long endDate, boolean isAllday){
		long startTimeMillis = startDate*1000;
		long endTimeMillis = endDate*1000;
		String upcoming;
		if(isAllday){
			// All-day dates are formatted in UTC with no time part, so the shown day does not move
			// with the device's time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd",Locale.ENGLISH);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			// An all-day span of at most exactly one day shows one date; a span of 86400001 ms or
			// more shows "start - end".
			if((endTimeMillis - startTimeMillis)<=86400000){
				upcoming = sdf.format(new Date(startTimeMillis));
			}else{
				upcoming = sdf.format(new Date(startTimeMillis))+ " - " + sdf.format(new Date(endTimeMillis));
			}
		}else{
			// A timed event under 24 hours shows the full start and only the end time, such as
			// "Mon Jan 05, 02:00 PST - 03:00 PST". From 24 hours up, both ends show the date. hh
			// is a 12-hour field and the pattern has no AM/PM marker.
			if((endTimeMillis - startTimeMillis)<86400000){
				SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd, hh:mm zz",Locale.ENGLISH);
				upcoming = sdf.format(new Date(startTimeMillis));
				sdf = new SimpleDateFormat("hh:mm zz",Locale.ENGLISH);
				upcoming += " - " + sdf.format(new Date(endTimeMillis));
			}else{
				SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd, hh:mm zz",Locale.ENGLISH);
				upcoming = sdf.format(new Date(startTimeMillis));
				upcoming += " - " + sdf.format(new Date(endTimeMillis));
			}
		}
		
		return upcoming;
	}
	
	public void formatCard(){
		// A task without an id is left without cardHtml or cardHeight.
		if(this.taskId==null||this.taskId.length()==0){
			//it's an empty task
			return;
		}
		
		RecipeManager rm = RecipeManager.getInstance();
		Recipe rc = rm.getRecipeByType(String.valueOf(this.taskType));
		if ( rc != null){
			this.cardHeight = getCardHeight(rc);
			String cardDiv = rc.cardHtml;
	       // The payload is copied so that adding title and subTitle for the template does not
	       // change the task's own payload.
	       HashMap<String, Object> pl = new HashMap<String, Object>();
	       if(payload != null && !payload.isEmpty())
	       {
	    	   pl.putAll(payload);
	       }
	       
	       pl.put("title", this.title);
	       pl.put("subTitle", this.subTitle);
	       
	       cardDiv = EdoUtilities.substituteVar(cardDiv, pl, false);
	       
	       String version = EdoUtilities.getAppVersionName();
	       boolean hasQuickAction = rc.hasQuickAction;
	       
	       String platform;
	       
	       // Class list for the card; for example, a completed announcement in a premium build
	       // gets "android grayscale nopadding premium".
	       if(this.state == Task.TaskCompletedState){
	    	   platform = "android grayscale";
	       }else
	       {
	    	   platform = "android";
	       }
	       
	       if(taskType == TaskTypeAnnouncement)
	       {
	    	   platform += " nopadding";
	       }
	       
	       if(EdoEnvironment.IS_PPREMIUM)
	       {
	    	   platform += " premium";	    	   
	       }

	       // The untouched payload, without the added title and subTitle, is passed along as JSON
	       // next to the filled template.
	       String p = EdoUtilities.objToJsonString(payload);
	       
	       this.cardHtml = EdoUtilities.composeCardHtml(version, hasQuickAction, platform, cardDiv, this.taskId,p);			
		}
	}
	
	public static String substituteVar(String original, Task task, boolean nullIfNotFound){
		// Matches placeholders made only of word characters, so ${due_date} is filled but
		// ${due-date} is left as literal text.
		Pattern pattern = Pattern.compile("\\$\\{\\w+\\}");
		Matcher matcher = pattern.matcher(original);
		
		String result = original;
		
		while(matcher.find()){
			String tmpKey = matcher.group(0);
			// Strips the "${" and "}" from the match, so "${name}" gives the key "name".
			String varName = tmpKey.substring(2, tmpKey.length()-1);
			
			if("title".equals(varName)){
				// String.replace swaps every occurrence of the placeholder at once; a later match
				// of the same key then finds nothing left to replace.
				result = result.replace(tmpKey, task.title);
			}else if("subTitle".equals(varName)){
				result = result.replace(tmpKey, task.subTitle);
			}else{
				if(task.payload!=null && !task.payload.isEmpty()){
					Object obj = task.payload.get(varName);
					// A key that is absent or null in payload leaves its placeholder in the
					// result.
					if(obj!=null){
						result = result.replace(tmpKey, obj.toString());
					}
				}
			}		
		}
		
		return result;
	}
	
	/**
	 * Whether the given action condition holds: an empty condition always holds, "nonpremium" holds
	 * for non-premium accounts, otherwise the referenced variable must be present in the payload.
	 */
	public boolean actionCondition(Object condition){
		boolean result = false;
		
		if(condition!=null&&condition.toString().length()!=0){
			
			if("nonpremium".equals(condition)){
				//return true when current account is not premium user
				if(UserManager.getInstance().getAccessType() == 0){
					result = true;
				}else{
					result = false;
				}
			}else{
				// Only the key's presence counts, so a payload key mapped to null still satisfies
				// the condition.
				String varName = EdoUtilities.extractVar(condition.toString());
				if(varName!=null && payload.containsKey(varName)){
					result = true;
				}else{
					result = false;
				}
			}
		}else{
			result = true;
		}		
		
		return result;
	}
	
	public HashMap<String, String> getShareContent(String shareDestination){
		HashMap<String, String> result = new HashMap<String, String>();
		
		RecipeManager rm = RecipeManager.getInstance();
		Recipe rc = rm.getRecipeByType(String.valueOf(this.taskType));
		if(rc!=null){
			Map<String, Object> shareRules = rc.getShareRules();
			if(shareRules!=null && !shareRules.isEmpty()){
				for(String key : shareRules.keySet()){
					Object valObj = shareRules.get(key);
					// Every rule value is converted to text and filled with payload values; a rule
					// mapped to null would throw here.
					String valTmp = substituteVar(valObj.toString());
					result.put(key, valTmp);
				}						
			}
		}
		
		//create default content
		if(!result.containsKey(SHAREKEY_TEXT)){
			// When the recipe gives no text rule, the default joins title and subtitle, so "Pay
			// rent" and "Due today" give "Pay rent. Due today".
			String defaultMsg = this.title+". "+this.subTitle;
			result.put(SHAREKEY_TEXT, defaultMsg);
		}
		
		return result;
	}

	private int getCardHeight(Recipe rc) {
		int height;
		// A dynamicHeight above 1 means the height depends on the payload image; otherwise the
		// recipe's fixed cardHeight is used.
		if(rc.dynamicHeight>1){
			int imgHeight = 0;
			int imgWidth = 0;
			try {

				// Image sizes may be Integers or numeric strings. A bad value stops the parsing
				// and leaves what was read so far, with 0 for the rest.
				Object val = payload.get("_imgHeight");
				if(val != null)
				{
					if(val instanceof Integer)
					{
						imgHeight = (Integer)val;
					}
					else
					{
						imgHeight = Integer.parseInt(val.toString());
					}					
				}
				
				val = payload.get("_imgWidth");
				if(val!=null){
					if(val instanceof Integer)
					{
						imgWidth = (Integer)val;
					}
					else
					{
						imgWidth = Integer.parseInt(val.toString());
					}					
				}				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			boolean isSmallImage = false;
			// A width from 2 to 400 counts as a small image, and a width of 0 or 1 counts as
			// unknown.
			if(imgWidth<=400 && imgWidth>1){
				isSmallImage = true;
			}
			
			int imgH;
			// With no usable height, a fixed image height of 306 is assumed, whatever the width.
			if(imgHeight<1){
				imgH = 306;
			}else{
				// The aspect ratio picks the bucket; for example 800x400 gives 2.0, which lies
				// between 1.3 and 2.3, and with a large image that yields 197.
				float ratio = (float)imgWidth/(float)imgHeight;
				if(ratio<1.3){
					if(isSmallImage){
						imgH = 211;//(65+65+40+41)
					}else{
						imgH = 312;//(65+65+40+142)
					}
				}else if(ratio>2.3){
					if(isSmallImage){
						imgH = 103;
					}else{
						imgH = 142;
					}
				}else{
					if(isSmallImage){
						imgH = 136;
					}else{
						imgH = 197;
					}
				}
			}
			
			boolean noCardImage = false;
			if(payload.containsKey("noCardImage")){
				try
				{
					Object tmp = payload.get("noCardImage");
					if(tmp instanceof Boolean){
						noCardImage = (Boolean)tmp;
					}
					else{
						noCardImage = Boolean.parseBoolean(tmp.toString());
					}
				}
				catch (Exception e)
				{
				}
			}
			
			// noCardImage may be a Boolean or text; when true, only the recipe's dynamicHeight is
			// used. Otherwise, for example, 100 + 197 + 5 gives 302.
			if(noCardImage){
				height = rc.dynamicHeight;
			}else{
				height = rc.dynamicHeight + imgH + 5;
			}			
		}else{
			height = rc.cardHeight;
		}
		
		// Tablets scale the result by 1.2 and truncate it, so 302 becomes 362.
		if(EdoUtilities.isTablet()){
			height = (int)(height*1.2);
		}
		
		return height;
	}
}
