/*
 * Recipe holds one automation recipe: a trigger id, a list of action ids, display text, card
 * layout and a raw markup JSON string. Its active state is computed from permission checks through
 * PermissionManager, then from the user's stored preference through UserManager; activate writes
 * that preference and then recomputes. Trigger and action permission lists are fetched from
 * RecipeManager as groups of names, where a group passes if any one member is connected. Card html
 * and quick actions are parsed lazily from cardMarkup by setCardHtml, and the markup string is
 * cached in markupMap, which preferenceMarkup, getShareRules and getSimplifyMarkup all read.
 */
package com.sytevia.recipe;

import android.text.TextUtils;

import com.sytevia.account.PermissionManager;
import com.sytevia.account.UserManager;
import com.sytevia.account.UserPreference;
import com.sytevia.common.Pojo;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Recipe extends Pojo {    
    public static String TAG = "Recipe";
    
    /**
     * Fallback card heights, used when cardMarkup gives no positive height, fails to parse or is
     * absent.
     */
    static final int defaultCardHeight = 205;
    static final int defaultDynamicCardHeight = 45;
    
    public int doId;
    public int releaseDate;
    public String subTitle;
    public int displayOrder;
    public int groupId;
    public int maxVisibleCount;
    public String description;
    public int weight;
    public int timeSaved;
    public String displayName;
    public int triggerId;
    public ArrayList<Integer> connections;
    public ArrayList<String> titles;
    public ArrayList<String> actionIds;
    public String lastUpdateTime;
    public boolean currentEnable;
    public boolean defaultEnable;
    public boolean hasQuickAction;
    public boolean needsPreferences;
    public ArrayList<Map<String, Object>> quickActions;
    /**
     * Cache filled by preferenceMarkup(); a cached value of 10 characters or fewer is treated as
     * unset and rebuilt.
     */
    private String preferenceMarkup;
    public String completeStateSubTitle;
    public String scheduleStateSubTitle;
    public int cardHeight;
    public int dynamicHeight;
    public String screenTitle;
    public String cardHtml;

    public String cardMarkup;
    /**
     * Filled lazily from markup by getMarkupMap; once non-null it is not rebuilt if markup changes
     * later.
     */
    public Map<String, Object> markupMap;

    public String markup;
    public String reportName;
    public boolean deviceSensitive;

    public boolean onDisplay;
    
    /**
     * Written only by updateActiveState, which activate also calls.
     */
    private boolean active;
    
    public Recipe () {
        
    }
    
    public Recipe (int taskType) {
        doId = taskType;
    }
    
    /**
     * The string form of doId is the key under which the user preference is stored and read.
     */
    public String taskType () {
        return doId + "";
    }
    
    public boolean isActive () {
        return active;
    }
    public int getMaxVisibleCount() {
        return maxVisibleCount;
    }
    /**
     * Returns a maximum # of cards to show in a grouped card 
     **/
    public int maxGroupedVisibleCount () {

        // Listed recipe types show up to maxVisibleCount cards in a group, every other type shows
        // 1.
        for (int t : RecipeManager.nonSwipeTaskTypes) {
            if (t == doId) {
                return maxVisibleCount;
            }
        }
        return 1;
    }
    /**
     * Returns a maximum # of cards to show in a single link card 
     * (not grouped card)
     **/
    public int maxLinkedVisibleCount () {
        // The mirror of maxGroupedVisibleCount: listed types get 1 linked card, all others 10.
        for (int t : RecipeManager.nonSwipeTaskTypes) {
            if (t == doId) {
                return 1;
            }
        }
        return 10;
    }
    public boolean updateActiveState () {
        // Missing discovery permissions force the recipe inactive whatever the stored preference
        // says; only when they pass does a stored preference win over defaultEnable.
        if (! arePermissionsConnectedForDiscovery()) {
            active = false;
        }
        else {
            UserPreference pref = UserManager.getInstance().getPreference(doId+"");
            if (pref == null) {
                active = defaultEnable;
            }
            else {
                active = pref.enabled;
            }   
        }
        
        return active;
    }
    public void activate (boolean active, Object doSettings) {
        UserManager um = UserManager.getInstance();
        // A new preference is created when none exists yet; doSettings must be a HashMap<String,
        // Object> or the cast fails, and a null argument keeps existing settings or sets an empty
        // map.
        UserPreference pref = um.getPreference(taskType());
        if (pref == null) {
            pref = new UserPreference(doId, active);
        }
        pref.enabled = active;
        // The modification time is stored in whole seconds.
        pref.locallyModifiedTime = System.currentTimeMillis()/1000;
        if (doSettings != null) {
            pref.doSettings = (HashMap<String, Object>)doSettings;
        }
        else if ((pref.doSettings == null)) {
            pref.doSettings = new HashMap<String, Object>();
        }
        um.setPreference(taskType(), pref);
        
        // Recomputed after saving, so active can stay false with enabled stored as true when
        // discovery permissions are missing.
        this.updateActiveState();
    }
    
    public String preferenceMarkup () {
        // The "preference" entry of the markup map is serialized back to JSON and cached; the
        // result is null when preferences aren't needed, the key is missing or serializing throws.
        if (needsPreferences || (doId == 2069)) {
            if (preferenceMarkup != null && preferenceMarkup.length()>10) {
                return preferenceMarkup;    
            }
            try {
                Map<String, Object> markupMap = getMarkupMap();
                if (markupMap != null && markupMap.containsKey("preference")) {
                    preferenceMarkup = EdoUtilities.jsonMapper().writeValueAsString(markupMap.get("preference"));
                    return preferenceMarkup;        
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }            
        }
        return null;     
    }
    public boolean arePermissionsConnectedForDiscovery () {
        return hasPermissions(true);
    }
    public boolean arePermissionsConnectedForExecution () {
        return hasPermissions(false);
    }
    public ArrayList<String> permissionsForDiscovery () {
        return permissions(true);
    }
    public ArrayList<String> permissionsForExecution () {
        return permissions(false);
    }
    public static ArrayList<String> permissionsForActions (List<String> actionIds) {
        ArrayList<String> permissions = new ArrayList<String>();
        // Collects unconnected permission names in first-seen order without duplicates, skipping
        // any starting with "iCloud". Unlike arePermissionsGranted it lists every unconnected
        // member of a group: groups [["A","B"]] with A connected yield ["B"].
        for (String actionId : actionIds) {
            Action action = RecipeManager.getInstance().actionForId(actionId);
            if (action == null || action.permissions == null) {
                continue;
            }
            for (ArrayList<String> permGroup : action.permissions) {
                for (String p : permGroup) {
                    if (p.startsWith("iCloud")) {
                        continue;
                    }        
                    if (! permissions.contains(p)) {
                        if (!PermissionManager.getInstance().isConnected(p)) {
                            permissions.add(p);
                        }
                    }
                }    
            }
            
        }
        return permissions;
    }
    public static boolean hasPermissionsForActions (List<String> actionIds) {
        
        // Actions that are unknown or have no permissions are skipped, so an empty list or only
        // unknown ids gives true.
        for (String actionId : actionIds) {
            Action action = RecipeManager.getInstance().actionForId(actionId);
            if (action == null || action.permissions == null) {
                continue;
            }
            if (! arePermissionsGranted(action.permissions)) {
                return false;
            }
        }
        return true;
    }
    public static boolean hasPermissionsForAction (int actionId) {
        Action action = RecipeManager.getInstance().actionForId(actionId + "");
        // An unknown action or one without permissions counts as granted.
        return (action == null || action.permissions == null) ||  arePermissionsGranted(action.permissions);
    }
    private boolean hasPermissions (boolean discovery) {
        
        // Discovery checks the trigger first; execution skips the trigger and checks only the
        // actions.
        if (discovery) {
            Trigger trigger = RecipeManager.getInstance().triggerForId(triggerId+"");
            if (trigger != null && trigger.permissions != null) {
                if (!arePermissionsGranted(trigger.permissions)) {
                    return false;
                }
            }
            
        }
        
        // action permissions are checked only for group 4 or for execution
        if (groupId != 4 && discovery) {
            return true;
        }
        
        // actionIds must be non-null whenever actions are checked, that is for execution or for
        // group 4.
        for (String actionId : actionIds) {
            Action action = RecipeManager.getInstance().actionForId(actionId);
            if (action == null || action.permissions == null) {
                continue;
            }
            if (! arePermissionsGranted(action.permissions)) {
                return false;
            }
        }
        return true;
    }
    private static boolean arePermissionsGranted(ArrayList<ArrayList<String>> permissions) {
        // Members of a group are alternatives and groups are all required; an empty group is
        // ignored. With [["A","B"],["C"]], B connected and C not, the first group passes and the
        // second returns false. "iCloud" names are not skipped here.
        for (ArrayList<String> permGroup : permissions) {
            int connectedCnt = 0;
            for (String perm : permGroup) {
                if (PermissionManager.getInstance().isConnected(perm)) {
                    connectedCnt++;
                }
            }
            if (connectedCnt == 0 && permGroup.size()>0) {
                return false;
            }
        }
        
        return true;
    }
    private ArrayList<String> permissions (boolean discovery) {
        // Collects the same permissions that hasPermissions checks, keeping only unconnected names
        // and skipping "iCloud" ones.
        ArrayList<String> permissions = new ArrayList<String>();
        if (discovery) {
            Trigger trigger = RecipeManager.getInstance().triggerForId(triggerId+"");
            if (trigger != null && trigger.permissions != null) {
                for (ArrayList<String> permGroup : trigger.permissions) {
                    for (String p : permGroup) {
                        if (p.startsWith("iCloud")) {
                            continue;
                        }        
                        if (! permissions.contains(p)) {
                            if (!PermissionManager.getInstance().isConnected(p)) {
                                permissions.add(p);
                            }
                        }
                    }    
                }
            }
            
        }
        
        // action permissions are collected only for group 4 or for execution
        if (groupId != 4 && discovery) {
            return permissions;
        }
        
        for (String actionId : actionIds) {
            Action action = RecipeManager.getInstance().actionForId(actionId);
            if (action == null || action.permissions == null) {
                continue;
            }
            for (ArrayList<String> permGroup : action.permissions) {
                for (String p : permGroup) {
                    if (p.startsWith("iCloud")) {
                        continue;
                    }        
                    if (! permissions.contains(p)) {
                        if (!PermissionManager.getInstance().isConnected(p)) {
                            permissions.add(p);
                        }
                    }
                }
            }
        }
        return permissions;
    }
    @Override
    public String toString() {
        return "[" + doId + "] (" + subTitle +") maxVisibleCount:" + maxVisibleCount;    
    }
    
    public boolean isNew() {
        EdoConfig cnf = EdoConfig.getInstance();
        long newThreshold = cnf.getNewRecipeThreshold();
        long now = System.currentTimeMillis() / 1000;
        // releaseDate is compared with the current time in seconds; with now 1000, releaseDate 400
        // and a threshold of 900, the age 600 is below it, so the recipe is new.
        return (now - releaseDate) < newThreshold;
    }
    
    public void setCardHtml() {
        // Does nothing once cardHtml is set, so clearing cardHtml is the only way to make this
        // parse cardMarkup again.
        if (!TextUtils.isEmpty(cardHtml)) {
            return;
        }


        // parse the quick actions for the card, and make sure we have a card html string
        Map<String, Object> defaultShareAction = new HashMap<>();
        // The same map instance is added as the default action in every branch that needs one.
        defaultShareAction.put("name", "Share");

        if (!TextUtils.isEmpty(cardMarkup)) {
            try {
                JSONObject cMarkup = new JSONObject(cardMarkup);
                cardHtml = cMarkup.optString("html");
                cardHeight = cMarkup.optInt("height", 0);
                dynamicHeight = cMarkup.optInt("dynamicHeight", 0);
                // The default dynamic height applies only together with the default card height:
                // {"height":0,"dynamicHeight":30} gives 205 and 30, while {"height":120} keeps a
                // dynamic height of 0.
                if (cardHeight < 1) {
                    cardHeight = defaultCardHeight;
                    if (dynamicHeight < 1) {
                        dynamicHeight = defaultDynamicCardHeight;
                    }
                }
                // forceAndroidBottomAction overrides noBottomAction; without either flag the card
                // has a quick action.
                boolean forceAndroidAction = cMarkup.optBoolean("forceAndroidBottomAction", false);
                if (forceAndroidAction) {
                    hasQuickAction = forceAndroidAction;
                } else {
                    boolean noBottomAction = cMarkup.optBoolean("noBottomAction", false);
                    hasQuickAction = !noBottomAction;
                }
                quickActions = new ArrayList<>();
                if (cMarkup.has("quickActions")) {
                    JSONArray qActions = cMarkup.getJSONArray("quickActions");
                    for (int i = 0; i < qActions.length(); i++) {
                        // Object entries become maps, string entries become maps with only a
                        // "name", and entries of any other type are dropped.
                        Object jobj = qActions.opt(i);
                        if (jobj instanceof JSONObject) {
                            JSONObject action = (JSONObject) jobj;
                            Map<String, Object> actionMap = JSONObjectToMap(action);
                            Object nameObj = actionMap.get("name");
                            if (nameObj != null && "Discount".equals(nameObj)) {
                                // the Discount quick action is left out
                                continue;
                            } else {
                                quickActions.add(actionMap);
                            }
                        } else if (jobj instanceof String) {
                            Map<String, Object> actionMap = new HashMap<>();
                            actionMap.put("name", jobj.toString());
                            quickActions.add(actionMap);
                        }
                    }
                }
                // The default Share action is added only when the card shows a quick action and
                // the markup listed none.
                if (hasQuickAction && quickActions.isEmpty()) {
                    // default to share quick action if none are specified
                    quickActions.add(defaultShareAction);
                }
            } catch (Exception ex) {
                // Any parse error discards partly parsed values and uses the same defaults as a
                // card without markup.
                ex.printStackTrace();
                cardHtml = EdoUtilities.getDefaultCardDiv();
                cardHeight = defaultCardHeight;
                dynamicHeight = defaultDynamicCardHeight;
                quickActions = new ArrayList<>();
                quickActions.add(defaultShareAction);
                hasQuickAction = true;
            }

            return;
        }

        // Without cardMarkup the card gets the default div, default heights and a single Share
        // quick action.
        cardHtml = EdoUtilities.getDefaultCardDiv();
        cardHeight = defaultCardHeight;
        dynamicHeight = defaultDynamicCardHeight;
        quickActions = new ArrayList<>();
        quickActions.add(defaultShareAction);
        hasQuickAction = true;
    }
    /**
     * Recursively converts nested objects to maps and arrays to lists via JSONArrayToList; JSON
     * null values stay as JSONObject.NULL, and on an exception the keys read so far are returned.
     */
    public static Map<String, Object> JSONObjectToMap(JSONObject jobj) {
        if (jobj == null) {
            return null;
        }
        Map<String, Object> objMap = new HashMap<>();

        try {
            Iterator<String> iter = jobj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = jobj.opt(key);
                if (value instanceof JSONObject) {
                    value = JSONObjectToMap((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    value = JSONArrayToList((JSONArray) value);
                }
                objMap.put(key, value);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return objMap;
    }

    /**
     * Same recursion as JSONObjectToMap for arrays, keeping element order and returning the
     * elements read so far if an exception occurs.
     */
    public static List<Object> JSONArrayToList(JSONArray jarray) {
        if (jarray == null) {
            return null;
        }
        List<Object> objList = new ArrayList<>();
        try {
            for (int i = 0; i < jarray.length(); i++) {
                Object jobj = jarray.opt(i);
                if (jobj instanceof JSONObject) {
                    JSONObject action = (JSONObject) jobj;
                    Map<String, Object> actionMap = JSONObjectToMap(action);
                    objList.add(actionMap);
                } else if (jobj instanceof JSONArray) {
                    JSONArray array = (JSONArray)jobj;
                    List<Object> array2list = JSONArrayToList(array);
                    objList.add(array2list);
                } else {
                    objList.add(jobj);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return objList;
    }

    public Map<String, Object> getShareRules() {
        // Null is returned when there is no markup, no "shareRules" key or the value is not a map;
        // exceptions are swallowed.
        Map<String, Object> rules = null;

        try {
            Map<String, Object> markup = getMarkupMap();
            if (markup != null) {
                Object obj = markup.get("shareRules");
                if (obj instanceof Map) {
                    rules = (Map<String, Object>) obj;
                }
            }
        } catch (Exception ex) {}

        return rules;
    }

    public String getSimplifyMarkup () {
        HashMap<String, Object> simplifyJSON = new HashMap<String, Object>();
        try {
            Map<String, Object> markup = getMarkupMap();
            // Defaults to an empty map, so "markups" is never missing from the output even without
            // markup or a "doitinfo" key.
            Object doitinfo = new HashMap<String, Object>();
            if ( markup != null ) {
                if ( markup.containsKey("doitinfo"))
                    doitinfo = markup.get("doitinfo");
            }
            simplifyJSON.put("id", doId);
            simplifyJSON.put("name", displayName);
            simplifyJSON.put("description", description);
            simplifyJSON.put("timeSaved", timeSaved);
            simplifyJSON.put("markups",doitinfo);
            // Reports the cached active flag as last computed; updateActiveState is not called
            // here.
            simplifyJSON.put("enabled", active);
            simplifyJSON.put("needPref", needsPreferences);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return EdoUtilities.objToJsonString(simplifyJSON);
    }

    public Map<String, Object> getMarkupMap() {
        if (markupMap == null) {
            if (!TextUtils.isEmpty(markup)) {
                try {
                    // Jackson parses the markup string into a HashMap; on failure markupMap stays
                    // null, so the next call tries to parse again.
                    markupMap = EdoUtilities.jsonMapper().readValue(markup, new TypeReference<HashMap<String, Object>>(){});
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return markupMap;
    }
}
