package com.telnonix.engine;

import android.content.Context;

import com.sytevia.utils.EdoUtilities;
import com.telnonix.action.ActionManager;
import com.telnonix.condition.ConditionManager;
import com.telnonix.event.EventManager;

import java.util.ArrayList;

/**
 * 事件服务测试
 * 
 */
public class EventTest  {

	EventServiceImp serviceImp;

	public EventTest(Context ctx) {
		serviceImp = new EventServiceImp(ctx);
		createTestCase();
	}

	/**
	 * 生成测试用例(拼装Event，Action 与Condition的关联）
	 */
	public void createTestCase() {
		ActionManager actionMgr = serviceImp.actionMgr;
		ConditionManager conditionMgr = serviceImp.condictionMgr;
		EventManager eventMgr = serviceImp.eventManager;

		ArrayList<Integer> events = new ArrayList<>();
		// Types 100 to 106 are loaded into both managers. 101 and 104 have no condition class and
		// end up as compound conditions.
		events.add(100);
		events.add(101);
		events.add(102);
		events.add(103);
		events.add(104);
		events.add(105);
		events.add(106);

		/* 初始化事件列表 */
		eventMgr.loadConfig(EdoUtilities.objToJsonString(events));
		conditionMgr.loadConfig(EdoUtilities.objToJsonString(events));

		// 灭屏条件测试
		actionMgr.loadConfig("[{\"type\":1,\"subType\":[],\"params\":\"close\","
				+ "\"condition\":[{\"type\":105,\"params\":\"0\"}]}]");

		// 亮屏条件测试
		actionMgr.loadConfig("[{\"type\":7,\"subType\":[],\"params\":\"open\","
				+ "\"condition\":[{\"type\":105,\"params\":\"1\"}]}]");

		// 简单条件测试
		actionMgr.loadConfig("[{\"type\":4,\"subType\":[],\"params\":\"thisisatest\","
				+ "\"condition\":[{\"type\":3,\"params\":\"123\"}]}]");

		// 组合条件测试
		actionMgr.loadConfig("[{\"type\":0,\"subType\":[{\"type\":2,\"params\":\"haha\"},{\"type\":3,\"params\":\"kaka\"}],"
				+ "\"params\":\"haha\",\"condition\":[{\"type\":3,\"params\":\"123\"},{\"type\":1,\"params\":\"123\"}]}]");
	}

	/**
	 * 模拟抛来电事件，用以测试来电条件
	 */
	public void raiseCallEvent(String params) {
		// The call condition stores this String as is and matches by its string form.
		serviceImp.condictionMgr.pluse(100, params);
	}

	/**
	 * 模拟抛网络状态改变事件
	 */
	public void raiseNetworkEvent2(String params) {
		// A String is neither a Message nor a NetworkInfo, so the network condition's params
		// become null.
		serviceImp.condictionMgr.pluse(103, params);
	}

}
