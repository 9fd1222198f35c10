package com.telnonix.action;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.telnonix.action.multiaction.EventTask;
import com.telnonix.condition.BaseCondition;
import com.telnonix.condition.ConditionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds actions from a JSON config, hands their conditions to ConditionManager and indexes the
 * actions by id.
 */
public final class ActionManager {
    final static String TAG = ActionManager.class.getSimpleName();
    final public static int TYPE_CUSTOM = 0;
    final public static int TYPE_PLAYSOUND = 1;
    final public static int TYPE_TOAST = 2;
    final public static int TYPE_VIBRATE = 3;
    final public static int TYPE_READ_CALENDAR = 4;
    final public static int TYPE_READ_PROFILE = 5;
    final public static int TYPE_READ_CONTACT = 6;
    final public static int TYPE_UPDATE_WIDGET = 7;


    /**
     * Static counter shared by all instances; ids from createAction(type, ...) start at 101.
     */
    static int action_id = 100;
    SparseArray<BaseAction> actionList;
    Map<BaseAction, List<BaseCondition>> actionConditions = new HashMap<BaseAction, List<BaseCondition>>();
    ConditionManager conditionMgr;
    Context ctx;

    public ActionManager(Context ctx, ConditionManager conditionMgr) {
        this.ctx = ctx;
        this.conditionMgr = conditionMgr;
        actionList = new SparseArray<BaseAction>();
    }

    /**
     * Expects a JSON array of objects with "type", "params", an optional "subType" array of
     * sub-actions and an optional "condition" array of strings. Any exception ends the load, and
     * entries already processed stay created and enabled.
     */
    public void loadConfig(String config) {
        try {
            JSONArray jsonArr = new JSONArray(config);
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject actJSON = jsonArr.optJSONObject(i);
                JSONArray subActJSONArr = actJSON.optJSONArray("subType");
                List<BaseAction> subActions = null;
                if (subActJSONArr != null && subActJSONArr.length() > 0) {
                    subActions = new ArrayList<BaseAction>();
                    for (int j = 0; j < subActJSONArr.length(); j++) {
                        JSONObject subActJSON = subActJSONArr.optJSONObject(j);
                        // Sub-actions are created before their parent so they can be passed to it.
                        // They also take ids and go into actionList.
                        BaseAction subAction = createAction(subActJSON
                                .optInt("type"), null);
                        subAction.setParams(subActJSON.optString("params"));
                        subActions.add(subAction);
                    }
                }

                int tpye = actJSON.optInt("type");
                BaseAction action = createAction(tpye, subActions);

                action.setParams(actJSON.optString("params"));
                JSONArray condictionsList = actJSON.optJSONArray("condition");
                if (condictionsList != null && condictionsList.length() > 0) {
                    List<BaseCondition> conds = new ArrayList<BaseCondition>();
                    actionConditions.put(action, conds);
                    for (int j = 0; j < condictionsList.length(); j++) {
                        BaseCondition condiction = conditionMgr.createCondition(condictionsList.optString(j));
                        action.addCondition(condiction);
                        // Registers the action under the condition's type. enable() below
                        // registers it again for each condition.
                        conditionMgr.register(condiction.getType(), action);
                        conds.add(condiction);
                    }
                }

                // Must come after all addCondition calls, because addCondition refuses once the
                // action is no longer disabled.
                action.enable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters each action under its action type and under the types of its loaded
     * conditions. actionList keeps its entries.
     */
    public final void clear() {
        for (int i = 0; i < actionList.size(); i++) {
            BaseAction act = actionList.valueAt(i);
            conditionMgr.unregister(act.type, act);
            List<BaseCondition> conds = actionConditions.get(act);
            if (conds != null) {
                for (BaseCondition cond : conds) {
                    conditionMgr.unregister(cond.getType(), act);
                }
            }
        }
    }

    public final BaseAction getAction(int id) {
        BaseAction action = actionList.get(id);
        return action;
    }

    public final BaseAction createAction(int type, List<BaseAction> subAction) {
        action_id++;
        return createAction(action_id, type, subAction);
    }

    /**
     * Returns null when the id is already taken. An unsupported type logs an error and stores null
     * under the id.
     */
    public final BaseAction createAction(int id, int type, List<BaseAction> subAction) {
        BaseAction action = actionList.get(id);
        if (action == null) {
            switch (type) {
                case TYPE_CUSTOM:
                    action = new EventTask(id, conditionMgr, subAction);
                    break;
                case TYPE_PLAYSOUND:
                    action = new PlaySoundAction(id, conditionMgr);
                    break;
                case TYPE_TOAST:
                    action = new ToastAction(id, conditionMgr);
                    break;
                case TYPE_VIBRATE:
                    action = new VibrateAction(id, conditionMgr);
                    break;
                case TYPE_READ_CALENDAR:
                    action = new ReadCalendarAction(id, conditionMgr);
                    break;
                case TYPE_READ_PROFILE:
                    action = new ReadProfileAction(id, conditionMgr);
                    break;
                case TYPE_READ_CONTACT:
                    action = new ReadContactAction(id, conditionMgr);
                    break;
                case TYPE_UPDATE_WIDGET:
                    action = new UpdateWidgetAction(id, conditionMgr);
                    break;
                default:
                    Log.e(TAG, "action type not supported");
                    break;
            }

            actionList.put(id, action);
        } else {
            Log.e(TAG, "create action failed:" + id + " exists");
            action = null;
        }

        return action;
    }

    public final void removeAction(int id) {
        actionList.remove(id);
    }
}
