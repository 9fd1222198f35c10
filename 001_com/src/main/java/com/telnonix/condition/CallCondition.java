package com.telnonix.condition;

public class CallCondition extends BaseCondition {
	static final String TAG = CallCondition.class.getSimpleName();

	public CallCondition(int id, ConditionManager mgr) {
		// 100 is the call-event type used by ConditionManager.createCondition.
		super(id, 100, mgr);
	}

	@Override
	public void update(Object msg) {
		super.update(msg);
	}

	@Override
	public boolean match() {
		return super.match();
	}
}
