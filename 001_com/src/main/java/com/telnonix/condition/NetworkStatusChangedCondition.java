package com.telnonix.condition;

import android.net.NetworkInfo;
import android.os.Message;
import android.util.Log;

/**
 * 网络状态改变事件
 * 
 */
public class NetworkStatusChangedCondition extends BaseCondition {
	static final String TAG = NetworkStatusChangedCondition.class.getSimpleName();

	public NetworkStatusChangedCondition(int id, ConditionManager mgr) {
		super(id, 103, mgr);
	}

	@Override
	public void update(Object msg) {
		NetworkInfo info = null;
		if (msg instanceof Message) {
			Message m = (Message) msg;
			// Message.obj must hold a NetworkInfo, or the cast throws ClassCastException.
			info = (NetworkInfo) m.obj;
		} else if (msg instanceof NetworkInfo) {
			info = (NetworkInfo) msg;
		}
		if (info != null && info.isAvailable()) {
			String name = info.getTypeName();
			// Stores the Integer network type. Any input other than an available NetworkInfo
			// clears params to null.
			params = info.getType();
			Log.d(TAG, "current network\uff1a" + name);
		} else {
			params = null;
			Log.d(TAG, "no network");
		}
	}

	@Override
	public boolean match() {
		BaseCondition sysCondition = mgr.getCondition(type);
		if (sysCondition == null || sysCondition.params == null || params == null) {
			return false;
		}
		// params is always an Integer or null here, so the unboxing is sound.
		int type = (Integer) params;
		int sysType = (Integer) sysCondition.params;
		return type == sysType;
	}
}
