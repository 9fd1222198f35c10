package com.telnonix.condition;

public class ContactChangedCondition extends BaseCondition {
	static final String TAG = ContactChangedCondition.class.getSimpleName();

	public ContactChangedCondition(int id, ConditionManager mgr) {
		// 102 is the contact-change type used by ConditionManager.createCondition.
		super(id, 102, mgr);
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
