package com.telnonix.condition;

import android.os.Message;

/**
 * 
 * 屏幕状态改变事件 亮屏1 暗屏0
 * 
 */
public class ScreenChangedCondition extends BaseCondition {
	static final String TAG = ScreenChangedCondition.class.getSimpleName();

	public ScreenChangedCondition(int id, ConditionManager mgr) {
		super(id, 105, mgr);
	}

	@Override
	public void update(Object msg) {
		if (msg instanceof Message) {
			// Message.arg1 carries the screen state directly.
			params = ((Message) msg).arg1;
		} else if (msg instanceof String) {
			try {
				// "1" becomes 1. On a parse failure, or for any other input type, the previous
				// value stays.
				params = Integer.parseInt((String) msg);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public boolean match() {
		BaseCondition sysCondition = mgr.getCondition(type);
		if (sysCondition == null || sysCondition.params == null || params == null) {
			return false;
		}
		// Both sides are Integers set by update, 1 for screen on and 0 for screen off.
		int s = (Integer) params;
		int sysStatus = (Integer) sysCondition.params;
		return s == sysStatus;
	}
}
