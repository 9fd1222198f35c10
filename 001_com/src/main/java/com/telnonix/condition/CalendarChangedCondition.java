package com.telnonix.condition;

public class CalendarChangedCondition extends BaseCondition {
	static final String TAG = CalendarChangedCondition.class.getSimpleName();

	public CalendarChangedCondition(int id, ConditionManager mgr) {
		super(id, 106, mgr);
	}

	@Override
	public void update(Object msg) {
		super.update(msg);
	}

	@Override
	public boolean match() {
		// Always matches, whatever params were last set.
		return true;
	}
}
