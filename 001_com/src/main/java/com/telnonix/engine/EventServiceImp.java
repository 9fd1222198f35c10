package com.telnonix.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telnonix.action.ActionManager;
import com.telnonix.action.BaseAction;
import com.telnonix.condition.BaseCondition;
import com.telnonix.condition.ConditionManager;
import com.telnonix.event.EventManager;

import java.util.List;

/**
 * 事件服务实现类
 * 
 */
public class EventServiceImp {

	Context ctx;
	Handler handler;
	static final String TAG = EventServiceImp.class.getSimpleName();
	ConditionManager condictionMgr;
	ActionManager actionMgr;
	EventManager eventManager;

	public EventServiceImp(Context ctx) {
		this.ctx = ctx;
		// The no-argument Handler constructor binds to the current thread's Looper. This object
		// must therefore be built on a thread that has one, such as the main thread.
		handler = new EventHandler(this, ctx);
		condictionMgr = new ConditionManager(ctx);
		actionMgr = new ActionManager(ctx, condictionMgr);
		// The handler must exist before EventManager, which posts events to it.
		eventManager = new EventManager(ctx, handler);
	}

	public void addCondiction(int type, List<BaseCondition> subCondition) {
		// The created condition is returned by createCondition and not kept here.
		condictionMgr.createCondition(type, subCondition);
	}

	public void removeCondiction(int type) {
		condictionMgr.removeCondiction(type);
	}

	public void addAction(int id, List<BaseAction> subAction) {
		actionMgr.createAction(id, subAction);
	}

	public void removeAction(int id) {
		actionMgr.removeAction(id);
	}

	public void registEvent(int eventId) {
		eventManager.start(eventId);
	}

	public void unRegistEvent(int eventId) {
		eventManager.stop(eventId);
	}

	/**
	 * Service内部的Handler主要用来接收Event对象传递过来的事件
	 * 并交由ConditionManager管理器来触发相关联的Action
	 */
	final static class EventHandler extends Handler {

		Context ctx;
		EventServiceImp engine;

		public EventHandler(EventServiceImp engine, Context ctx) {
			this.ctx = ctx;
			this.engine = engine;

		}

		@Override
		public void handleMessage(Message msg) {
			// msg.what is the condition type. The whole Message is passed on as params, and each
			// condition's update reads its own field.
			Log.i(TAG, "type:" + msg.what + ";obj:" + msg);
			engine.condictionMgr.pluse(msg.what, msg);
		}
	}
}
