package com.telnonix.condition;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.telnonix.action.BaseAction;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ConditionManager 管理所有的条件 管理所有的Hook关系（条件 =>Action)
 */
public class ConditionManager {
	static final String TAG = ConditionManager.class.getSimpleName();
	Context ctx;
	/**
	 * Shared by every manager. Auto-assigned ids start at 101 and only grow.
	 */
	static int condition_id = 100;

	/**
	 * 条件缓存列表
	 */
	SparseArray<BaseCondition> conditionMap;

	/**
	 * Hook Map
	 */
	SparseArray<SparseArray<BaseAction>> actionHookMap;

	public ConditionManager(Context ctx) {
		this.ctx = ctx;
		this.conditionMap = new SparseArray<>();
		this.actionHookMap = new SparseArray<>();
	}

	/**
	 * 系统启动时加载condition配置 config 格式：[type1,type2..]
	 */
	public void loadConfig(String config) {
		try {
			// Any parse error stops the loop, so entries after it are not added. A non-number
			// entry reads as 0 through optInt.
			JSONArray array = new JSONArray(config);
			for (int i = 0; i < array.length(); i++) {
				int conditionType = array.optInt(i);
				// Unknown types such as 101 or 104 become compound conditions of type 0. Each one
				// overwrites the last under key 0.
				BaseCondition condition = createCondition(conditionType, null);
				addCondition(condition);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 触发conditionType事件 更新条件状态后，通知所有hook的Action
	 */
	public void pluse(int conditionType, Object params) {
		BaseCondition condiction = conditionMap.get(conditionType);
		if (condiction == null) {
			Log.w(TAG, "no condiction type:" + conditionType);
			return;
		}
		// 更新条件状态
		condiction.update(params);
		SparseArray<BaseAction> actionList = actionHookMap.get(conditionType);
		if (actionList == null) {
			Log.i(TAG, "no action for condiction type:" + conditionType);
			return;
		}
		// SparseArray keeps keys sorted, so actions run in ascending action-id order.
		for (int i = 0; i < actionList.size(); i++) {
			BaseAction action = actionList.valueAt(i);
			action.pluse(ctx);
		}
	}

	/**
	 * 某个Action 关联某个前置条件
	 */
	public boolean register(int type, BaseAction action) {
		BaseCondition condiction = conditionMap.get(type);
		if (condiction == null) {
			Log.w(TAG, "create a new condition for this register");
			createCondition(type, null); // 创建简单的条件
		}
		SparseArray<BaseAction> actionList = actionHookMap.get(type);
		if (actionList == null) {
			actionList = new SparseArray<>();
			actionHookMap.put(type, actionList);
		}
		actionList.put(action.getId(), action);
		return true;
	}

	/**
	 * 删除Action与前置条件的关联(手动维护）
	 */
	public boolean unregister(int type, BaseAction action) {
		SparseArray<BaseAction> actionList = actionHookMap.get(type);
		if (actionList != null) {
			// Returns true even if this action was not registered, as long as the type has a hook
			// list.
			actionList.remove(action.getId());
			return true;
		}
		Log.e(TAG, "unregister failed");
		return false;
	}

	public BaseCondition getCondition(int id) {
		BaseCondition condiction = conditionMap.get(id);
		return condiction;
	}

	public void addCondition(BaseCondition condition) {
		conditionMap.put(condition.getType(), condition);
	}

	public void removeCondiction(int type) {
		conditionMap.remove(type);
	}

	/**
	 * 根据类型 创建Condiction(自动分配Condiction的id 自增）
	 */
	public BaseCondition createCondition(int type, List<BaseCondition> subCondition) {
		condition_id++;
		return createCondition(condition_id, type, subCondition);
	}

	/**
	 * 根据类型 创建Condiction(手动分配id)
	 */
	public BaseCondition createCondition(int id, int type, List<BaseCondition> subCondition) {
		BaseCondition condition;

		// Only these five types get their own class. Every other type falls back to
		// CompoundCondition.
		switch (type) {
		case 100:
			condition = new CallCondition(id, this);
			break;
		case 102:
			condition = new ContactChangedCondition(id, this);
			break;
		case 103:
			condition = new NetworkStatusChangedCondition(id, this);
			break;
		case 105:
			condition = new ScreenChangedCondition(id, this);
			break;

		case 106:
			condition = new CalendarChangedCondition(id, this);
			break;
		default:
			condition = new CompoundCondition(id, this, subCondition);
			break;
		}
		return condition;
	}

	/**
	 * 根据string 创建Condiction
	 */
	public BaseCondition createCondition(String config) {
		BaseCondition condition;
		try {
			JSONObject json = new JSONObject(config);
			int type = json.optInt("type");
			String params = json.optString("params");
			condition = createCondition(type, null);
			// Params are set as a String. Each subclass's update decides how to read it.
			condition.update(params);
		} catch (Exception e) {
			e.printStackTrace();
			// Null on malformed JSON. Callers must check.
			condition = null;
		}
		return condition;
	}
}
