package com.telnonix.condition;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 复合的事件
 * 复合事件匹配的是全部子条件，所以update方法无效
 */
public class CompoundCondition extends BaseCondition {
	static final String TAG = CompoundCondition.class.getSimpleName();
	/**
	 * All entries must match. An empty list matches.
	 */
	List<BaseCondition> subCondiction;

	protected CompoundCondition(int id, ConditionManager mgr, List<BaseCondition> subIds) {
		// The type is always 0, so the manager stores every compound condition under key 0.
		super(id, 0, mgr);
		subCondiction = subIds != null ? subIds : new ArrayList<BaseCondition>();
	}

	@Override
	public void update(Object e) {
	}

	@Override
	public boolean match() {
		for (BaseCondition myCondition : subCondiction) {
			if (!myCondition.match()) {
				return false;
			}
		}
		return true;
	}

	public void addSubCondiction(BaseCondition condiction) {
		if (condiction == null) {
			Log.e(TAG, "addSubCondiction failed:condiction is null");
			return;
		}
		subCondiction.add(condiction);
	}
}
