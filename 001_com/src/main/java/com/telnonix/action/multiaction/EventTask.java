package com.telnonix.action.multiaction;

import android.content.Context;
import android.util.Log;

import com.telnonix.action.BaseAction;
import com.telnonix.condition.ConditionManager;

import java.util.List;

/**
 * Event任务
 * 每个EventTask关联一个或多个Action的组合，执行时依次执行全部Action
 */

public class EventTask extends BaseAction {
	/**
	 * Each execute() spends one run; at 0 the task stops running.
	 */
	private static final String TAG = EventTask.class.getSimpleName();
	List<BaseAction> actionList;
	/**
	 * Integer.MAX_VALUE leaves the run count effectively unbounded.
	 */
	int runCount = Integer.MAX_VALUE;

	/**
	 * The list passed in is stored as given, so addAction and removeAction change the caller's
	 * list too.
	 */
	public EventTask(int id, ConditionManager condictionMrg, List<BaseAction> subId) {
		super(id, 0, condictionMrg);
		actionList = subId;
	}

	@Override
	public void execute(Context ctx) {
		// A null list or a spent count makes this call a no-op, and the count is not decremented.
		if (runCount <= 0 || actionList == null) {
			Log.w(TAG, "runCount:" + runCount);
			return;
		}
		runCount--;
		for (BaseAction act : actionList) {
			act.execute(ctx);
		}
	}

	public List<BaseAction> getActions() {
		return actionList;
	}

	public void addAction(BaseAction action) {
		if (action == null || actionList == null) {
			Log.e(TAG, "action is null");
			return;
		}
		actionList.add(action);
	}

	public void removeAction(int actionId) {
		if (actionList == null) {
			return;
		}
		for (int i = 0; i < actionList.size(); i++) {
			if (actionList.get(i).getId() == actionId) {
				actionList.remove(i);
				break;
			}
		}
	}
}
