/*
 * Keeps in-memory maps of recipes, actions, triggers and connections, each keyed by the decimal
 * string of its numeric id, and fills them once when the singleton is first requested. At startup
 * it reads four JSON files from the app's private files directory when the stored recipe version
 * equals the app version. Otherwise it parses the bundled definitions asset through syncRecipes.
 * Server payloads passed to syncRecipes are merged into the same maps, and persistRecipes writes
 * them back to those files. The other methods answer lookups from the maps and group displayed
 * recipes by connection for a management list.
 */
package com.sytevia.recipe;

import android.graphics.Color;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.account.UserPreference;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RecipeManager {
    /**
     * Created lazily by getInstance; the constructor runs loadRecipes, so the first getInstance
     * call does the file or asset reading.
     */
    private static RecipeManager uniqueInstance = null;

    public static String TAG = "Recipe";
    /**
     * Task types listed here are reported as not swipeable by isSwipeable; every other type is
     * swipeable.
     */
    public static final int[] nonSwipeTaskTypes = {2011, 2071, 2002, 2003};

    /**
     * Recipe definitions keyed by doId as a string, for example "2077"; isRecipeManagerReady
     * treats a non-empty map as loaded.
     */
    private HashMap<String, Recipe> recipeCache;
    private HashMap<String, Action> actionCache;
    private HashMap<String, Trigger> triggerCache;
    private HashMap<String, Connection> connectionCache;

    private RecipeManager() {
        loadRecipes();
    }

    public static RecipeManager getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new RecipeManager();
        }

        return uniqueInstance;
    }

    /**
     * Never returns null. An unknown type is logged as an error and answered with a freshly
     * constructed Recipe, so callers see default fields rather than a missing value.
     */
    public Recipe getRecipeByType(String taskType) {
        Recipe recipe = recipeCache.get(taskType);
        if (recipe == null) {
            EdoReporting.logError("Recipe", "recipe is null. ID:" + taskType);
            recipe = new Recipe();
        }
        return recipe;
    }

    /**
     * Returns null when the id is not cached; keys are the decimal string form stored by
     * syncActions or read from the actions file.
     */
    public Action actionForId(String actionId) {
        return actionCache.get(actionId);
    }

    public Trigger triggerForId(String triggerId) {
        return triggerCache.get(triggerId);
    }

    /**
     * A cached recipe's displayName wins, and the fixed names apply only when no recipe is loaded
     * for that type. For example, 2006 with no cached recipe gives the fixed name, while a type
     * matching neither gives the empty string.
     */
    public String getDispNameByType(int taskType) {
        String dispName = "";
        Recipe rc = recipeCache.get(String.valueOf(taskType));
        if (rc != null) {
            dispName = rc.displayName;
        } else if (taskType == 106) {
            dispName = "Free iTunes Single of the Week";
        } else if (taskType == 2006) {
            dispName = "Free App of the Week";
        } else if (taskType == 2077) {
            dispName = "Bulk Duplicate Contacts Cleanup";
        } else if (taskType == 8) {
            dispName = "Friends' Profile Pictures";
        } else if ( taskType == 2064 ) {
            dispName = "Today at a Glance";
        } else if ( taskType == 1003 ) {
            dispName = "'Show Support' Setup";
        }
        
        return dispName;
    }

    /**
     * Actions are required: without an actions key, get returns null, the iterator call throws,
     * and the catch leaves the result false. Triggers, connections and definitions are optional
     * and run in that order, each only if everything before it succeeded. A failure therefore
     * leaves earlier maps updated and later ones untouched. Entries are merged into the existing
     * maps, so ids absent from the payload stay cached.
     */
    public boolean syncRecipes(String recipeData) {
        boolean ret = false;
        try {
            JsonNode jsonObj = EdoUtilities.jsonMapper().readTree(recipeData);
            ret = syncActions(jsonObj.get("actions"));
            if (ret && jsonObj.has("triggers")) {
                ret = syncTriggers(jsonObj.get("triggers"));
            }

            if (ret && jsonObj.has("connections")) {
                ret = syncConnections(jsonObj.get("connections"));
            }

            if (ret && jsonObj.has("dodefs")) {
                ret = syncDefinitions(jsonObj.get("dodefs"));
            }

        } catch (Exception e) {
            EdoLog.e(TAG, "Error syncing recipes from server", e);
        }
        return ret;
    }

    public boolean isRecipeManagerReady() {
        return (!recipeCache.isEmpty());
    }


    /**
     * A bad entry is logged and makes the result false, but iteration continues, so every
     * convertible entry is still cached. A later entry with the same doId replaces an earlier one.
     */
    private boolean syncDefinitions(JsonNode defs) {
        boolean ret = true;

        if (recipeCache == null) {
            recipeCache = new HashMap<String, Recipe>();
        }

        Recipe recipe;
        String taskType;
        Iterator<JsonNode> iterator = defs.iterator();
        while (iterator.hasNext()) {
            try {
                recipe = EdoUtilities.jsonMapper().convertValue(iterator.next(), Recipe.class);

                taskType = "" + recipe.doId;

                if (recipe != null) {
                    // Card HTML is built here before caching, just as loadRecipes rebuilds it for
                    // recipes read back from the file.
                    recipe.setCardHtml();
                }

                recipeCache.put(taskType, recipe);
            } catch (Exception e) {
                EdoLog.e(TAG, e.getMessage());
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Follows the same merge rule as syncDefinitions, keyed by action id; a false result here
     * makes syncRecipes skip all remaining sections.
     */
    private boolean syncActions(JsonNode actions) {
        boolean ret = true;
        if (actionCache == null) {
            actionCache = new HashMap<String, Action>();
        }

        Action action;
        String actionId;
        Iterator<JsonNode> iterator = actions.iterator();
        while (iterator.hasNext()) {
            try {
                action = EdoUtilities.jsonMapper().convertValue(iterator.next(), Action.class);
                actionId = "" + action.id;
                actionCache.put(actionId, action);
            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Merges triggers by id; getTaskTypeList later resolves each recipe's triggerId through this
     * map.
     */
    private boolean syncTriggers(JsonNode triggers) {
        boolean ret = true;
        if (triggerCache == null) {
            triggerCache = new HashMap<String, Trigger>();
        }

        Trigger trigger;
        String triggerId;
        Iterator<JsonNode> iterator = triggers.iterator();
        while (iterator.hasNext()) {
            try {
                trigger = EdoUtilities.jsonMapper().convertValue(iterator.next(), Trigger.class);

                triggerId = "" + trigger.id;
                triggerCache.put(triggerId, trigger);
            } catch (Exception e) {
                EdoLog.e(TAG, "Error loading triggers", e);
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Merges connections by id; getManageredRecipe builds one group from each cached connection.
     */
    private boolean syncConnections(JsonNode connections) {
        boolean ret = true;
        if (connectionCache == null) {
            connectionCache = new HashMap<String, Connection>();
        }

        Connection conn;
        String connId;
        Iterator<JsonNode> iterator = connections.iterator();
        while (iterator.hasNext()) {
            try {
                conn = EdoUtilities.jsonMapper().convertValue(iterator.next(), Connection.class);

                connId = "" + conn.id;
                connectionCache.put(connId, conn);
            } catch (Exception e) {
                EdoLog.e(TAG, "Error loading connnections", e);
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Cached files are used only when isRecipeExist holds and the stored recipeVer equals the
     * current version name. After an app update the names differ, so the bundled asset is parsed
     * instead and the new version is stored.
     */
    private boolean loadRecipes() {
        boolean result = true;
        String recipeVer = EdoUtilities.getPref("recipeVer");
        String currVer = EdoUtilities.getAppVersionName();

        if (EdoUtilities.isRecipeExist() && recipeVer != null && currVer.equals(recipeVer)) {
            // Each of the four files is handled on its own. A missing file gives an empty map; a
            // file that fails to parse gives an empty map and also clears lastGetDefActivity-102,
            // which the bundled load sets on success.
            File file = AQUtility.getContext().getFileStreamPath("edoActions.json");

            if (file.exists()) {
                try {
                    actionCache = EdoUtilities.jsonMapper().readValue(file,
                            new TypeReference<HashMap<String, Action>>() {
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                    actionCache = new HashMap<String, Action>();
                    EdoUtilities.removePref("lastGetDefActivity-102");
                }
            } else {
                actionCache = new HashMap<String, Action>();
            }

            file = AQUtility.getContext().getFileStreamPath("edoTriggers.json");

            if (file.exists()) {
                try {
                    triggerCache = EdoUtilities.jsonMapper().readValue(file,
                            new TypeReference<HashMap<String, Trigger>>() {
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                    triggerCache = new HashMap<String, Trigger>();
                    EdoUtilities.removePref("lastGetDefActivity-102");
                }
            } else {
                triggerCache = new HashMap<String, Trigger>();
            }

            file = AQUtility.getContext().getFileStreamPath("edoRecipes.json");

            if (file.exists()) {
                try {
                    recipeCache = EdoUtilities.jsonMapper().readValue(file,
                            new TypeReference<HashMap<String, Recipe>>() {
                            });
                    // Card HTML is recomputed for every restored recipe.
                    if (recipeCache != null) {
                        for (Recipe rc : recipeCache.values()) {
                            rc.setCardHtml();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    recipeCache = new HashMap<String, Recipe>();
                    EdoUtilities.removePref("lastGetDefActivity-102");
                }
            } else {
                recipeCache = new HashMap<String, Recipe>();
            }

            file = AQUtility.getContext().getFileStreamPath("edoConnections.json");
            if (file.exists()) {
                try {
                    connectionCache = EdoUtilities.jsonMapper().readValue(file,
                            new TypeReference<HashMap<String, Connection>>() {
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                    connectionCache = new HashMap<String, Connection>();
                    EdoUtilities.removePref("lastGetDefActivity-102");
                }
            } else {
                connectionCache = new HashMap<String, Connection>();
            }

            // User enable preferences are applied here only on the cached path; the bundled path
            // leaves currentEnable as parsed.
            syncRecipeWithUserPreference();

        } else {
            result = loadRecipesBuiltin();
            EdoUtilities.setPref("recipeVer", currVer);
        }

        return (result);
    }

    /**
     * Reads the bundled asset as UTF-8 and feeds it through syncRecipes, so it merges into the
     * current maps like a server payload. The preference below is written only when that sync
     * reports success.
     */
    public boolean loadRecipesBuiltin() {
        boolean result = false;
        InputStream stream;
        try {
            stream = AQUtility.getContext().getResources().getAssets().open("data/edoDodef.json");
            byte[] data = AQUtility.toBytes(stream);
            String dodef = new String(data, "utf-8");
            result = syncRecipes(dodef);

            if (result) {
                EdoUtilities.setPref("lastGetDefActivity-102", "1392170400");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Each recipe takes the enabled flag from the user's preference for its doId. A recipe with no
     * stored preference is enabled.
     */
    public void syncRecipeWithUserPreference() {
        for (Recipe recipe : recipeCache.values()) {
            String taskType = "" + recipe.doId;
            UserPreference upf = UserManager.getInstance().getPreference(taskType);
            if (upf != null) {
                recipe.currentEnable = upf.enabled;
            } else {
                recipe.currentEnable = true;
            }
        }
    }

    /**
     * Writes each non-null map to its own file. The result is true if at least one write
     * succeeded; for example, one successful actions write and three that throw still return true.
     */
    public boolean persistRecipes() {
        boolean ret = false;
        File file;

        if (actionCache != null) {
            file = AQUtility.getContext().getFileStreamPath("edoActions.json");
            try {
                EdoUtilities.jsonMapper().writeValue(file, actionCache);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (triggerCache != null) {
            file = AQUtility.getContext().getFileStreamPath("edoTriggers.json");
            try {
                EdoUtilities.jsonMapper().writeValue(file, triggerCache);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (recipeCache != null) {
            file = AQUtility.getContext().getFileStreamPath("edoRecipes.json");
            try {
                EdoUtilities.jsonMapper().writeValue(file, recipeCache);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (connectionCache != null) {
            file = AQUtility.getContext().getFileStreamPath("edoConnections.json");
            try {
                EdoUtilities.jsonMapper().writeValue(file, connectionCache);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Refreshes the active state of every cached recipe.
     */
    public void updateActiveState() {
        for (Recipe rc : recipeCache.values()) {
            rc.updateActiveState();
        }
    }

    public void updateActiveState(int connection) {
        // The int is boxed so that List.contains compares with Integer.equals; for example, 5
        // refreshes only recipes whose connections include 5.
        Integer conn = connection;
        for (Recipe rc : recipeCache.values()) {
            if (rc.connections.contains(conn)) {
                rc.updateActiveState();
            }
        }
    }

    public List<ManagedRecipe> getManageredRecipe() {
        List<ManagedRecipe> mrList = new LinkedList<ManagedRecipe>();
        ManagedRecipe mr;

        // Used when a connection has no color or an unparsable one.
        int defaultColor = AQUtility.getContext().getResources().getColor(R.color.holo_blue);
        for (Connection conn : connectionCache.values()) {
            mr = new ManagedRecipe();
            mr.id = conn.id;
            mr.name = conn.name;
            mr.displayOrder = conn.displayOrder;

            try {
                // A null or empty string uses the default. Color.parseColor throws
                // IllegalArgumentException on an unrecognised format, which the catch below turns
                // into the default color.
                if (TextUtils.isEmpty(conn.color)) {
                    mr.color = defaultColor;
                } else {
                    mr.color = Color.parseColor(conn.color);
                }
            } catch (Exception e) {
                EdoLog.e(TAG, "Invalid color format. " + conn.id + "->" + conn.color);
                mr.color = defaultColor;
            }
            mrList.add(mr);
        }
        // Groups are ordered by displayOrder before their items are filled, so the returned list
        // keeps this order.
        Collections.sort(mrList, new ManagedRecipeComparator());

        for (ManagedRecipe managedRecipe : mrList) {
            LinkedList<Recipe> items = new LinkedList<Recipe>();
            int enabledItems = 0;
            // Each group scans every recipe and refreshes its active state. Work therefore grows
            // with connections times recipes, and a recipe is refreshed once per group.
            for (Recipe recipe : recipeCache.values()) {
                recipe.updateActiveState();

                for (Integer conn : recipe.connections) {
                    // The Integer is unboxed for the comparison. Hidden recipes with onDisplay
                    // false are skipped, and the break adds a recipe at most once per group even
                    // if its list repeats the id.
                    if (conn == managedRecipe.id && recipe.onDisplay) {
                        items.add(recipe);
                        // enabledItems counts only the listed recipes that are currently active.
                        if (recipe.isActive()) {
                            enabledItems++;
                        }
                        break;
                    }
                }
            }
            Collections.sort(items, new RecipeComparator());

            managedRecipe.items = items;
            managedRecipe.enabledItems = enabledItems;
        }

        // Groups left with no displayed recipe are dropped; the rest are copied in sorted order.
        ArrayList<ManagedRecipe> list = new ArrayList<ManagedRecipe>();
        for (ManagedRecipe mRecipe: mrList) {
            if (!mRecipe.items.isEmpty()) {
                list.add(mRecipe);
            }
        }
        return list;
    }

    /**
     * Logs each group's name, id and order at debug level, followed by one indented line per
     * recipe with its active state.
     */
    private void testPrintManagedRecipe(List<ManagedRecipe> managedRecipeList) {

        for (ManagedRecipe mr : managedRecipeList) {
            EdoLog.d(TAG, mr.name + " " + mr.id + " " + mr.displayOrder);
            LinkedList<Recipe> items = mr.items;
            for (Recipe rc : mr.items) {
                EdoLog.d(TAG, "    " + rc.doId + " " + rc.displayOrder + " " + rc.displayName + "  " + rc.isActive());
            }
        }

    }


    /**
     * Sorts by ascending displayOrder using comparisons rather than subtraction. For example,
     * orders 3 and 5 give -1, so 3 comes first. Equal orders give 0, and Collections.sort keeps
     * their existing relative order.
     */
    public static class ManagedRecipeComparator implements Comparator<ManagedRecipe> {
        @Override
        public int compare(ManagedRecipe o1, ManagedRecipe o2) {
            return (o1.displayOrder > o2.displayOrder) ? 1 : (o1.displayOrder == o2.displayOrder) ? 0 : -1;

        }
    }

    /**
     * Same ascending displayOrder rule as ManagedRecipeComparator, applied to recipes within one
     * group.
     */
    public static class RecipeComparator implements Comparator<Recipe> {
        @Override
        public int compare(Recipe o1, Recipe o2) {
            return (o1.displayOrder > o2.displayOrder) ? 1 : (o1.displayOrder == o2.displayOrder) ? 0 : -1;

        }
    }


    /**
     * One connection group for the management list: id, name, order and color come from the
     * Connection, while items and enabledItems are filled by getManageredRecipe.
     */
    public static class ManagedRecipe {
        public int id;
        public String name;
        public int enabledItems;
        public int displayOrder;
        public LinkedList<Recipe> items;
        public int color;
    }

    /**
     * Only the deletion of the connections file decides the result; the other three delete results
     * are discarded. After the caches are replaced with empty maps, isRecipeManagerReady returns
     * false until definitions are synced again.
     */
    public boolean reset() {
        boolean result = true;
        File f = AQUtility.getContext().getFileStreamPath("edoRecipes.json");
        f.delete();
        f = AQUtility.getContext().getFileStreamPath("edoActions.json");
        f.delete();
        f = AQUtility.getContext().getFileStreamPath("edoTriggers.json");
        f.delete();
        f = AQUtility.getContext().getFileStreamPath("edoConnections.json");
        result = f.delete();

        recipeCache = new HashMap<String, Recipe>();
        actionCache = new HashMap<String, Action>();
        triggerCache = new HashMap<String, Trigger>();
        connectionCache = new HashMap<String, Connection>();
        EdoUtilities.removePref("lastGetDefActivity-102");
        return result;
    }

    /**
     * Linear scan of nonSwipeTaskTypes; for example, 2002 gives false and 5 gives true.
     */
    public static boolean isSwipeable(int taskType) {
        boolean result = true;
        for (int t : nonSwipeTaskTypes) {
            if (t == taskType) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * A recipe is included only if its trigger exists, has a permissions list, and every
     * permission group contains the provider. For example, groups [[a, b], [b]] include provider b
     * but not a. An empty permissions list includes the recipe for any provider.
     */
    public List<Integer> getTaskTypeList(String provider) {
        List<Integer> typeList = new ArrayList<Integer>();
        for (Recipe recipe : recipeCache.values()) {
            Trigger trigger = RecipeManager.getInstance().triggerForId("" + recipe.triggerId);
            if (trigger != null && trigger.permissions != null) {
                boolean provDep = true;
                for (ArrayList<String> permGroup : trigger.permissions) {
                    if (!permGroup.contains(provider)) {
                        provDep = false;
                        break;
                    }
                }
                if (provDep) {
                    typeList.add(recipe.doId);
                }
            }
        }
        return typeList;
    }

    /**
     * An unknown doId goes through getRecipeByType, which logs an error and returns a new Recipe,
     * so the answer is that default recipe's isActive.
     */
    public boolean isActive(int doId) {
        Recipe recipe = getRecipeByType(String.valueOf(doId));
        boolean active = false;
        if (recipe != null) {
            active = recipe.isActive();
        }
        return active;
    }

    /**
     * accessType 1 hides recipe 7 and shows 2077; any other value does the reverse. Missing
     * recipes are skipped. Only onDisplay changes, so getManageredRecipe shows the effect on its
     * next call.
     */
    public void setRecipeForPremium(int accessType) {
        Recipe rc7 = recipeCache.get(String.valueOf(7));
        Recipe rc2077 = recipeCache.get(String.valueOf(2077));
        if (accessType == 1) {
            if (rc7 != null) {
                rc7.onDisplay = false;
            }
            if (rc2077 != null) {
                rc2077.onDisplay = true;
            }
        } else {
            if (rc7 != null) {
                rc7.onDisplay = true;
            }
            if (rc2077 != null) {
                rc2077.onDisplay = false;
            }
        }
    }
}
