/*
 * Base class and factory for client actions. getClientAction maps an action code from 1 to 6 to a
 * concrete subclass and fills the shared fields. execute delegates to executeInternal, which
 * returns SUCCESS, FAILED or PENDING; PENDING means the outcome arrives later on mHandler as an
 * MSG_ACT_* message. Option methods forward to the attached EdoActionData; all except
 * getDefaultSelected return false or null, or do nothing, when none is attached.
 */
package com.sytevia.actions;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.sytevia.gear.consumer.R;
import com.sytevia.services.IEdoDataService;

import java.util.HashMap;

public abstract class EdoBaseAction {
	public static final String TAG = "EdoBaseAction";
	
	/**
	 * Return codes of execute; PENDING tells the caller to wait for a message on mHandler instead
	 * of acting on the return value.
	 */
	public static final int ACTION_RESULT_SUCCESS = 0;
	public static final int ACTION_RESULT_FAILED = 1;
	public static final int ACTION_RESULT_PENDING = 2;
	
	/**
	 * Message codes posted to mHandler; EdoDoitAction posts DOIT_BACK and EdoLaunchAppAction posts
	 * LAUNCH_BACK, each with arg1 0 for success and -1 otherwise.
	 */
	public static final int MSG_ACT_LAUNCH_BACK = 201;
	public static final int MSG_ACT_DOIT_BACK = 202;
	public static final int MSG_ACT_VIEWIT_BACK = 203;
	public static final int MSG_ACT_CALL_BACK = 204;
	public static final int MSG_ACT_SENDEMAIL_BACK = 205;
	public static final int MSG_ACT_HANDLE_OPTION = 206;
	public static final int MSG_ACT_DONE_BACK = 207;
	
	protected int mActionId;
	protected EdoActionData mActionData;
	protected HashMap<String, String> mTask;
	protected Handler mHandler;
	protected IEdoDataService mDataService;
	protected FragmentActivity mCtx;
	
	public int execute() {
		int ret = executeInternal();
		return ret;
	}
	
	protected abstract int executeInternal();
	
	public void setDataService(IEdoDataService dataService) {
		mDataService = dataService;
	}
	
	/**
	 * Maps an action code to the label resource for its button, using the same 1 to 6 numbering as
	 * getClientAction; unknown codes fall back to the do_it label, e.g. 9 gives R.string.do_it.
	 */
	public static int getActionString(int action)
	{
		int idString = R.string.do_it;
		switch (action) {
		case 1:
			idString = R.string.launch_on_phone;
			break;
		case 2:
			idString = R.string.do_it;
			break;
		case 3:
			idString = R.string.view_it;
			break;
		case 4:
			idString = R.string.make_call;
			break;
		case 5:
			idString = R.string.send_email;
			break;
		case 6:
			idString = R.string.done;
			break;
		default:
			break;
		}
		
		return idString;
	}
	
	public boolean hasNextOption() {
		if(mActionData == null) {
			return false;
		}
		return mActionData.hasNextOption();
	}	
	
	public void handleNextOption() {
		if(mActionData != null) {
			mActionData.handleNextOption();
		}
	}
	
	public void finishCurrOption() {
		if(mActionData != null) {
			mActionData.finishCurrOption();
		}
	}
	
	public void calcelOption() {
		if(mActionData != null) {
			mActionData.cancelOption();
		}
	}
	
	public String getOptionHeader() {
		if(mActionData == null) {
			return null;
		}
		return mActionData.getOptionHeader();
	}
	
	public String[] getTextArray() {
		if(mActionData == null) {
			return null;
		}
		return mActionData.getTextArray();
	}
	
	public void setResult(int selected)
	{
		if(mActionData != null) {
			mActionData.setResult(selected);
		}
	}
	
	public HashMap<String, String> getOptResult()
	{
		if(mActionData == null) {
			return null;
		}
		return mActionData.optsResult;
	}
	
	public int getDefaultSelected()
	{
		return mActionData.getDefaultSelected();
	}
	
	public int getActionId(){
		return mActionId;
	}
	
	/**
	 * Builds an action from a bare code with no option data, so hasNextOption on it returns false;
	 * codes outside 1 to 6 give null.
	 */
	public static EdoBaseAction getClientAction(FragmentActivity ctx, 
			Handler handler, int actionId, HashMap<String, String> task,
			IEdoDataService dataService)
	{
		EdoBaseAction action = null;
		
		switch (actionId) {
		case 1:
			action = new EdoLaunchAppAction();
			break;
		case 2:
			action = new EdoDoitAction();
			break;
		case 3:
			action = new EdoViewitAction();
			break;
		case 4:
			action = new EdoMakeCallAction();
			break;
		case 5:
			action = new EdoSendEmailAction();
			break;
		case 6:
			action = new EdoDoneAction();
			break;
		default:
			break;
		}
		
		if(action != null) {
			action.mCtx = ctx;
			action.mActionId = actionId;
			action.mHandler = handler;
			action.mTask = task;
			action.mDataService = dataService;
			action.mActionData = null;
		}
		
		return action;
	}
	
	/**
	 * Same mapping as the code-based overload but keyed by actionData.action, and keeps the parsed
	 * data so options and their picks reach the action; null data or an unknown code gives null.
	 */
	public static EdoBaseAction getClientAction(FragmentActivity ctx,
			Handler handler, EdoActionData actionData,
			HashMap<String, String> task, IEdoDataService dataService) {
		EdoBaseAction action = null;
		if(actionData == null)
		{
			return null;
		}
		
		switch (actionData.action) {
		case 1:
			action = new EdoLaunchAppAction();
			break;
		case 2:
			action = new EdoDoitAction();
			break;
		case 3:
			action = new EdoViewitAction();
			break;
		case 4:
			action = new EdoMakeCallAction();
			break;
		case 5:
			action = new EdoSendEmailAction();
			break;
		case 6:
			action = new EdoDoneAction();
			break;
		default:
			break;
		}
		
		if(action != null) {
			action.mCtx = ctx;
			action.mActionId = actionData.action;
			action.mHandler = handler;
			action.mTask = task;
			action.mDataService = dataService;
			action.mActionData = actionData;
		}
		
		return action;
	}
}
