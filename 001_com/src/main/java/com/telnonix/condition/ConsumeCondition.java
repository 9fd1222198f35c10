package com.telnonix.condition;

import android.util.Log;

import java.util.LinkedList;

/**
 * 可消费的
 * 一旦match结束，会Pop上一个事件 不再匹配 直到有一个新的该事件的产生
 */
public abstract class ConsumeCondition extends BaseCondition {
	static final String TAG = ConsumeCondition.class.getSimpleName();
	Object target;
	/**
	 * push adds at the head and pollFirst takes from the head, so the newest event is read first.
	 */
	LinkedList<Object> status = new LinkedList<>();

	protected ConsumeCondition(int id, ConditionManager mgr) {
		super(id, 1, mgr);
	}

	@Override
	public Object getParams() {
		return status != null && status.size() > 0 ? status.pollFirst() : null;
	}

	public void consume() {
		status.poll();
	}

	@Override
	public void update(Object e) {
		if (e != null) {
			status.push(e);
		} else {
			Log.e(TAG, "msg is null");
		}
	}

	@Override
	public boolean match() {
		if (target == null) {
			return false;
		}
		BaseCondition sysCondition = mgr.getCondition(type);
		if (sysCondition == null) {
			return false;
		}
		Object params = sysCondition.getParams();
		if (params == null) {
			return false;
		}
		// Compares the target with the manager's condition for this type. Getting its params may
		// also remove them.
		return target.toString().equals(params.toString());
	}
}
