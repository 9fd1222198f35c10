package com.telnonix.condition;

/**
 * 非序列化 除了系统Condition 其它Condition将接是事件源触发
 */

abstract public class BaseCondition {
	Object params;
	int id;
	int type;
	ConditionManager mgr;

	protected BaseCondition(int id, int type, ConditionManager mgr) {
		this.id = id;
		this.type = type;
		this.mgr = mgr;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public Object getParams() {
		return params;
	}

	public void update(Object msg) {
		params = msg;
	}

	/**
	 * Compares this condition with the one the manager holds for the same type, by the string form
	 * of their params. If either side has null params, there is no match.
	 */
	public boolean match() {
		BaseCondition sysCondition = mgr.getCondition(type);
		if (sysCondition == null || sysCondition.params == null || params == null) {
			return false;
		}
		return params.toString().equals(sysCondition.params.toString());
	}

	@Override
	public String toString() {
		return "id:" + id + ";type:" + type + ";status:" + params;
	}
}
