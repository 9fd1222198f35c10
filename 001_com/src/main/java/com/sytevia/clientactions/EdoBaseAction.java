/*
 * Base for client actions. `getClientAction` maps a numeric id to a subclass and sets its
 * activity, handler, task, params and id. `execute` then runs the subclass's `executeInternal` and
 * turns the returned result code into a `Message` for the handler. `execute` reads `params` and
 * `handler`, so the factory (or equivalent field setup) has to come first.
 */
package com.sytevia.clientactions;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;

import java.util.HashMap;

public abstract class EdoBaseAction
{
    public static final int CLIENT_ACTION_CODE = 201;
	static final String TAG = "EdoClientAction";
    // result
    static final int ACTION_RESULT_SUCCESS =  0;
    static final int ACTION_RESULT_FAILED = 1;
    /**
     * PADDING has no branch in `execute`, so this result sends no message.
     */
    static final int ACTION_RESULT_PADDING = 2;
    public static final int ACTION_RESULT_ONLYFG = 3;
    static final int ACTION_RESULT_CANCEL = 4;
    
	
	/**
	 * Sent as `msg.obj` with the success message; it stays null unless a subclass sets it.
	 */
	protected String toastMsg;	// success toast message
	Task task;
	FragmentActivity ctx;
	Handler handler;
	HashMap<String,Object> params;
	String actionId;
    
    public static EdoBaseAction getClientAction(FragmentActivity ctx, Handler handler,String actionId,Task task)
    {
        return getClientAction(ctx, handler, actionId, task, null);
    }
    
    /**
     * An id that fails to parse stays -1 and falls to `EdoActionEmpty`; for example "abc" gives
     * the empty action and "51" the weather action.
     */
    public static EdoBaseAction getClientAction(FragmentActivity ctx, Handler handler,String actionId,Task task,HashMap<String,Object> params)
    {
    	int actionID = -1;
    	try{
    		actionID = Integer.parseInt(actionId);
    	} catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
        EdoBaseAction action = null;
    	switch(actionID)
    	{
    	case 54:	
    		action = new EdoActionClientMakeCall();
    		break;
    	case 53:	
    		action = new EdoActionClientSendEmail();
    		break;
    	case 40:
    		action = new EdoActionClientShowDirection();
    		break;
    	case 51:
    		action = new EdoActionClientShowWeather();
    		break;
    	case 5730:
    		action = new EdoActionClientSavePhoto();
    		break;
    	case 5714:
    		action = new EdoActionClientLikeFbObject();
    		break;
    	case 5715:
    		action = new EdoActionClientCommentFbObject();
    		break;
    	case 52:
    		action = new EdoActionClientShowCalendarEvent();
    		break;
    	case 8:
    		action = new EdoActionClientAddContact();
    		break;
    	case 19:
    		action = new EdoActionClientMergeContact();
    		break;
    	case 5713:
    		action = new EdoActionClientShareImage();
    		break;
    	case 12:
    		action = new EdoActionClientAddReminder();
    		break;
    	case 5736:
    		action = new EdoActionClientAnnouncement();
    		break;
		case 31:
            action = new EdoActionClientOpenURL();
            break;
		case 2123:
		    action = new EdoActionClientSMS();
		    break;
		case 24:
		    action = new EdoActionClientAddToICal();
		    break;
		case 39:
		    action = new EdoActionClientCompleteTask();
		    break;
    	default:
    		action = new EdoActionEmpty();
    		break;
    	}

    	action.task = task;    	
    	action.ctx = ctx;
    	action.handler = handler;
    	action.params = params;
    	action.actionId = actionId;
        
        // When no params are passed, the task's payload is used instead, so `task` must be
        // non-null in that case.
        if (action.params == null)
            action.params = task.payload;      // use task's payload as params
    	
    	return action;
    }
    
    /**
     * With null params `executeInternal` is skipped and failure is reported. Failure kinds use
     * what 2, with arg1 -1 for failed, -2 for cancel and arg2 3 for ONLYFG. Success uses what 6
     * with the toast text.
     */
    public void execute()
    {
        int result = ACTION_RESULT_FAILED;
    	if (params != null)
    	{
    		result = executeInternal();
    	}
    	
        if ( result == ACTION_RESULT_FAILED)
        {
            Message msg = Message.obtain(null, 2, -1, 0);
            handler.sendMessage(msg);
        }
        else if ( result == ACTION_RESULT_SUCCESS)
        {
            Message msg = Message.obtain(null, 6, 0, 0);
            msg.obj = toastMsg;
            handler.sendMessage(msg);
        }
        else if ( result == ACTION_RESULT_ONLYFG)
        {
            Message msg = Message.obtain(null, 2, -1, 3);
            handler.sendMessage(msg);
        }
        else if(result == ACTION_RESULT_CANCEL)
        {
            Message msg = Message.obtain(null, 2, -2, 0);
            handler.sendMessage(msg);
        }
    }
    
    
    abstract protected int executeInternal();
    
    public String getActionId() 
    {
        return actionId;
    }
    
    /**
     * Only logs the id; subclasses may override it.
     */
    public void revert()
    {
        EdoLog.i(TAG,"revert action:"+ actionId);
    }
}
