package com.telnonix.action;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.telnonix.condition.BaseCondition;
import com.telnonix.condition.ConditionManager;

/**
 * Action that runs when all its conditions match. It starts disabled so conditions can be added
 * before enable().
 */
public abstract class BaseAction {
    final static int STATUS_NORMAL = 0;
    final static int STATUS_DONE = 1;
    final static int STATUS_DISABLE = 2;

    private final static String TAG = BaseAction.class
            .getSimpleName();
    int id;
    int type;
    int status = STATUS_DISABLE;
    Object params;
    ConditionManager condictionMgr;

    public BaseAction(int id, int type, ConditionManager condictionMgr) {
        this.id = id;
        this.type = type;
        this.condictionMgr = condictionMgr;
        this.conditions = new SparseArray<BaseCondition>();
    }

    SparseArray<BaseCondition> conditions;

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Registers this action with ConditionManager for each condition's type.
     */
    public void enable() {
        this.status = STATUS_NORMAL;
        for (int i = 0; i < conditions.size(); i++) {
            BaseCondition condiction = conditions.valueAt(i);
            condictionMgr.register(condiction.getType(), this);
        }
    }

    public void disable() {
        this.status = STATUS_DISABLE;
        for (int i = 0; i < conditions.size(); i++) {
            BaseCondition condiction = conditions.valueAt(i);
            condictionMgr.unregister(condiction.getType(), this);
        }
    }

    public SparseArray<BaseCondition> getCondictions() {
        return conditions;
    }

    /**
     * Conditions can be changed only while disabled. They are keyed by condition id, so a repeated
     * id replaces the earlier one; null is ignored.
     */
    public void addCondition(BaseCondition condiction) {
        if (status != STATUS_DISABLE) {
            Log.e(TAG, "can only remove condiction when status is disabled");
            return;
        }

        if (condiction != null) {
            conditions.put(condiction.getId(), condiction);
        }
    }

    public void removeCondiction(int condictionId) {
        if (status != STATUS_DISABLE) {
            Log.e(TAG, "can only remove condiction when status is disabled");
            return;
        }
        conditions.remove(condictionId);
    }

    public void setParams(Object params) {
        this.params = params;
    }

    /**
     * Runs execute only when enabled and every condition matches; the first failing condition
     * stops the check. With no conditions, an enabled action always executes.
     */
    public void pluse(Context ctx) {
        if (status == STATUS_NORMAL) {
            for (int i = 0; i < conditions.size(); i++) {
                BaseCondition condiction = conditions.valueAt(i);
                if (!condiction.match()) {
                    Log.i(TAG, "condition does not match:" + condiction);
                    return;
                }
            }
            execute(ctx);
        } else {
            Log.e(TAG, "can only execute condiction when status is abled");
        }
    }

    abstract public void execute(Context ctx);
}
