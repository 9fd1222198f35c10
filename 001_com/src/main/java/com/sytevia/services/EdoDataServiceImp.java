/*
 * Acts as the in-process data service: screens and other components call it to load, cache, change
 * and persist smart tasks, recipe settings, linked accounts and user info, and to hear back when
 * any of these change. Loads run on AsyncTask workers or through op helpers. Their results come
 * back through IEdoDataCallback objects held in weak maps or weak references, and through
 * listeners registered with listen(). A set of isLoading flags decides whether a request starts
 * new work or only queues its callback for work already running. After a change, most paths follow
 * the same steps: write to the DAL, call storeServerData to push to the server, call
 * prefetchSmartTask to rebuild the cached task list, and tell listeners through checkListenCall.
 */
package com.sytevia.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.text.TextUtils;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.EdoCompletedSum;
import com.sytevia.account.User;
import com.sytevia.account.UserManager;
import com.sytevia.account.UserPreference;
import com.sytevia.billing.util.EdoPurchaseQuery;
import com.sytevia.calendar.EdoCalendarDiscovery;
import com.sytevia.calendar.EdoCalendarHide;
import com.sytevia.calendar.EdoReminder;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoConstants;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.contact.EdoContactDiscovery;
import com.sytevia.dal.EdoCompletedSumDAL;
import com.sytevia.dal.EdoContactDuplicateExcludedDAL;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.notification.AppEventReciver;
import com.sytevia.notification.EdoNotification;
import com.sytevia.op.EdoDirectionsHelper;
import com.sytevia.op.EdoDirectionsUpdate;
import com.sytevia.op.EdoFacebookHelper;
import com.sytevia.op.EdoLoadAppHelper;
import com.sytevia.op.EdoLocalDiscovery;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoStoreDataHelper;
import com.sytevia.op.EdoTrendingPicHelper;
import com.sytevia.op.EdoUnscheduleTaskHelper;
import com.sytevia.op.EdoUserAuthHelper;
import com.sytevia.op.EdoWeatherHelper;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.schedule.EdoScheduledHelper;
import com.sytevia.task.AnnouncementUtil;
import com.sytevia.task.Task;
import com.sytevia.task.TaskManager;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.widget.EdoWidgetHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.entity.StringEntity;

/**
 * Extends Binder so that a local service can return this object from onBind and clients can call
 * it directly. Every method here expects the main thread, because AsyncTask callbacks and the
 * shared loading flags are read and written there.
 */
public class EdoDataServiceImp extends Binder implements IEdoDataService {
    static final String TAG = EdoDataServiceImp.class.getSimpleName();

    /**
     * Only the keys of these maps are used; the Integer values are placeholders. Because a
     * WeakHashMap holds its keys weakly, a caller must keep its own strong reference to its
     * callback, or the callback can vanish before a result is delivered to it.
     */
    WeakHashMap<IEdoDataChanged, Integer> listenCbMap = null;
    WeakHashMap<IEdoDataCallback, Integer> getTaskCbMap = null;
    WeakHashMap<IEdoDataCallback, Integer> loadAppCbMap = null;
    WeakHashMap<IEdoDataCallback, Integer> storeDataCbMap = null;
    WeakHashMap<IEdoDataCallback, Integer> getGroupedTaskCbMap = null;
    TaskManager taskManager = null;
    EdoConfig edoConfig = null;
    UserManager userManager = null;
    RecipeManager recipeManager = null;
    Context ctx;
    /**
     * The flags are set in onPreExecute and cleared in onPostExecute, both of which run on the
     * main thread. getTask, loadApplication, getManagedRecipe and discoverLocal read them to queue
     * work or skip it instead of starting the same load twice.
     */
    boolean isLoadingLocalData = false;
    boolean isLoadingBuiltinData = false;
    boolean isLoadingTask = false;
    boolean isLoadingCompletedTask = false;
    boolean isLoadingScheduledTask = false;
    boolean isLoadingServerData = false;
    boolean isLoadingGroupedTask = false;
    /**
     * Set by newUserLogedin and read once by loadApplicationCb, which stores the first-time prefs,
     * posts the premium reminder and then clears the flag.
     */
    boolean isNewUser = false;

    /**
     * Counts computed by postProcessForSmartTask during each LoadSmartTaskAsync run. They keep
     * their previous values until the next run finishes.
     */
    private int mReadItems = 0;
    private int mUnreadItems = 0;

    boolean isQueryingPurchase = false;

    WeakReference<IEdoDataCallback> getTaskCallback = null;
    WeakReference<IEdoDataCallback> getRecipeCallback = null;
    WeakReference<IEdoDataCallback> logoutUserCb = null;
    WeakReference<IEdoDataCallback> getCompletedTaskCb = null;
    WeakReference<IEdoDataCallback> getScheduledTaskCb = null;

    /**
     * Cached result of the last LoadSmartTaskAsync run. Null means stale: getTask then loads again
     * instead of answering from the cache.
     */
    private ArrayList<Task> smartTaskList = null;

    /**
     * Holds one strong callback slot. A second getSmartTask call before the first load ends
     * replaces the callback, so the first task to finish answers the newest callback and clears
     * the slot.
     */
    private IEdoDataCallback getSmartTaskCb = null;
    private boolean isLoadingSmartTask;

    private IEdoDataCallback getSmartTaskForBCb = null;
    private boolean isLoadingSmartTaskForB;

    /**
     * Only the callback maps are created here. userManager stays null until loadLocalData runs, so
     * methods that use it directly need that call to have been made first.
     */
    public EdoDataServiceImp(Context ctx) {
        this.ctx = ctx;
        listenCbMap = new WeakHashMap<>();
        getTaskCbMap = new WeakHashMap<>();
        loadAppCbMap = new WeakHashMap<>();
        storeDataCbMap = new WeakHashMap<>();
        getGroupedTaskCbMap = new WeakHashMap<>();
    }

    // IEdoDataService
    @Override
    public void listen(IEdoDataChanged callback, int type) {
        listenCbMap.put(callback, type);
    }

    @Override
    public void disconnect(IEdoDataChanged callback, int type) {
        listenCbMap.remove(callback);
    }

    /**
     * userManager must be assigned here, before the task starts, because
     * LoadLocalDataAsync.doInBackground calls loadPreferences on it.
     */
    public void loadLocalData() {
        userManager = UserManager.getInstance();
        LoadLocalDataAsync task = new LoadLocalDataAsync();
        task.execute();
    }

    public void loadBuiltinData() {
        LoadBuiltinDataAsync task = new LoadBuiltinDataAsync();
        task.execute();
    }

    private void prefetchSmartTask() {
        // This API will load SmartTaskList in Background Thread.
        // The preloaded list can be retrieved via {@code getTask()} later.
        smartTaskList = null;
        // Passing null registers no callback, so this only starts a load when none is running. The
        // new list is stored in smartTaskList for the next caller.
        getTask(null);
    }

    private void resetSmartTaskList() {
        smartTaskList = null;
    }

    /**
     * Answers from the cache when possible. Otherwise the callback is queued in getTaskCbMap, and
     * a single LoadSmartTaskAsync serves every queued callback when it finishes.
     */
    @Override
    public void getTask(IEdoDataCallback callback) {
        EdoLog.d(TAG, "getTask callback=" + callback);

        // A null callback never takes this shortcut, so prefetchSmartTask always reaches the load
        // check below.
        if (smartTaskList != null && callback != null) {
            EdoLog.d(TAG, "getTask call back directly: " + callback.toString());
            callback.callback(0, smartTaskList);
            return;
        }

        if (callback != null) {
            getTaskCbMap.put(callback, 1);
        }

        // While local or server data is loading, no task list is built; the queued callback waits.
        // It is served by the prefetch that LoadLocalDataAsync.onPostExecute or loadApplicationCb
        // starts once that load ends.
        if (!isLoadingTask && !isLoadingLocalData && !isLoadingServerData) {
            LoadSmartTaskAsync task = new LoadSmartTaskAsync();
            task.execute();
        } else {
            EdoLog.w(TAG, "getTask while loading task. loadingTask="
                            + isLoadingTask + " loadingLocal="
                            + isLoadingLocalData + " loadingServer="
                            + isLoadingServerData);
        }
    }

    @Override
    public void getGroupedTask(IEdoDataCallback callback) {
        if (callback != null) {
            EdoLog.d(TAG, "getGroupedTask callback=" + callback.toString());
        } else {
            EdoLog.d(TAG, "getGroupedTask callback=" + callback);
        }

    }

    /**
     * Skips the cache and the queue: each non-null callback starts its own LoadSmartTaskAsync2,
     * which applies filterBySmartListRules2 and does not update smartTaskList.
     */
    @Override
    public void getSmartTask(IEdoDataCallback callback) {
        EdoLog.d(TAG, "getTask callback=" + callback);

        if (callback != null) {
            getSmartTaskCb = callback;
            LoadSmartTaskAsync2 task = new LoadSmartTaskAsync2();
            task.execute();
        }
    }

    /**
     * oldVersion is handed to LoadSmartTaskOpForB as its only parameter and passed on to
     * Task.taskMapForB. The answer is a JSON string, not a task list.
     */
    @Override
    public void getSmartTaskForB(String oldVersion, IEdoDataCallback callback) {
        EdoLog.d(TAG, "getTask callback=" + callback);
        if (callback != null) {
            getSmartTaskForBCb = callback;
            LoadSmartTaskOpForB task = new LoadSmartTaskOpForB();
            task.execute(oldVersion);
        }
    }

    @Override
    public void getSmartTaskForB(IEdoDataCallback callback) {
        EdoLog.d(TAG, "getTask callback=" + callback);
        if (callback != null) {
            getSmartTaskForBCb = callback;
            LoadSmartTaskOpForB task = new LoadSmartTaskOpForB();
            task.execute();
        }
    }

    /**
     * While a completed-task load is running, a new callback is ignored rather than queued, so it
     * never receives a result.
     */
    @Override
    public void getCompletedTask(IEdoDataCallback callback) {
        EdoLog.d(TAG, "getCompletedTask isLoading=" + isLoadingCompletedTask);
        if (callback != null && !isLoadingCompletedTask) {
            getCompletedTaskCb = new WeakReference<>(callback);
            LoadCompletedTaskAsync task = new LoadCompletedTaskAsync();
            task.execute();
        }
    }

    @Override
    public void getScheduledTask(IEdoDataCallback callback) {
        EdoLog.d(TAG, "getScheduledTask isLoading=" + isLoadingScheduledTask);
        if (callback != null && !isLoadingScheduledTask) {
            getScheduledTaskCb = new WeakReference<>(callback);
            LoadScheduledTaskAsync task = new LoadScheduledTaskAsync();
            task.execute();
        }
    }

    /**
     * With no callback the query runs on the calling thread and the list is returned fully
     * formatted, including payload and card. With a callback the method returns null at once, and
     * the callback later gets a list with only title and subtitle formatted, plus obj passed back
     * unchanged.
     */
    @Override
    public ArrayList<Task> getSmartTaskByType(final int type,
            final int day,
            final Object obj,
            final IEdoSmartTaskCallback callback) {
        // This local variable hides the smartTaskList cache field, so neither path touches the
        // cache.
        ArrayList<Task> smartTaskList = null;
        if (callback == null) {
            EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
            smartTaskList = dal.getSmartTaskByType(type, day);
            for (Task task : smartTaskList) {
                task.formatSubtitle();
                task.formatTitle();
                preparePayload(task);
                task.formatCard();
            }
        } else {
            class LoadSmartTaskByTypeAsync extends
                    AsyncTask<Void, Void, ArrayList<Task>> {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected ArrayList<Task> doInBackground(Void... params) {
                    EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
                    ArrayList<Task> taskList = dal.getSmartTaskByType(type,
                            day);
                    for (Task task : taskList) {
                        task.formatSubtitle();
                        task.formatTitle();
                    }
                    return taskList;
                }

                @Override
                protected void onPostExecute(ArrayList<Task> taskList) {
                    callback.callback(0, taskList, obj);
                }
            }
            LoadSmartTaskByTypeAsync task = new LoadSmartTaskByTypeAsync();
            task.execute();
        }
        return smartTaskList;
    }

    @Override
    public List<Task> getTasksByType(int type) {
        EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
        List<Task> list = dal.getTasksByType(type);
        return list;
    }

    /**
     * Follows the same pattern as getSmartTaskByType: the list is returned directly when callback
     * is null, and null is returned when the result goes to callback with a null extra argument.
     */
    @Override
    public List<Task> getReminderTasks(final IEdoSmartTaskCallback callback) {
        List<Task> smartTaskList = null;
        if (callback == null) {
            EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
            smartTaskList = dal.getReminderTasks();
            for (Task task : smartTaskList) {
                task.formatSubtitle();
                task.formatTitle();
            }
        } else {
            class LoadReminderTasksAsync extends
                    AsyncTask<Void, Void, List<Task>> {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected List<Task> doInBackground(Void... params) {
                    EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
                    List<Task> taskList = dal.getReminderTasks();

                    for (Task task : taskList) {
                        task.formatSubtitle();
                        task.formatTitle();
                    }
                    return taskList;
                }

                @Override
                protected void onPostExecute(List<Task> taskList) {

                    callback.callback(0, taskList, null);
                }
            }
            LoadReminderTasksAsync task = new LoadReminderTasksAsync();
            task.execute();
        }
        return smartTaskList;
    }

    /**
     * The synchronous path returns the DAL list without formatting. The async path formats only
     * the subtitle before the callback gets it.
     */
    @Override
    public List<Task> getCompletedReminders(final IEdoSmartTaskCallback callback) {
        List<Task> taskList = null;
        if (callback == null) {
            EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
            taskList = dal.getCompletedReminders();
        } else {
            class LoadReminderTasksAsync extends
                    AsyncTask<Void, Void, List<Task>> {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected List<Task> doInBackground(Void... params) {
                    EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
                    List<Task> taskList = dal.getCompletedReminders();
                    for (Task task : taskList) {
                        task.formatSubtitle();
                    }
                    return taskList;
                }

                @Override
                protected void onPostExecute(List<Task> taskList) {
                    callback.callback(0, taskList, null);
                }
            }
            LoadReminderTasksAsync task = new LoadReminderTasksAsync();
            task.execute();
        }
        return taskList;
    }

    /**
     * Serves a getManagedRecipe request that was deferred while local data loaded. The callback
     * gets code 1, and the slot is cleared even when the callback has already been collected.
     */
    private void checkGetManagedRecipe() {
        if (getRecipeCallback != null) {
            IEdoDataCallback refCb = getRecipeCallback.get();
            if (refCb != null) {
                RecipeManager rm = RecipeManager.getInstance();
                int accessType = userManager.getAccessType();
                rm.setRecipeForPremium(accessType);
                List<RecipeManager.ManagedRecipe> list = rm.getManageredRecipe();
                refCb.callback(1, list);
            }
            getRecipeCallback = null;
        }
    }

    /**
     * While LoadLocalDataAsync runs, recipe state is not ready yet, so the callback is kept weakly
     * and answered by checkGetManagedRecipe. Otherwise the access type is applied to premium
     * recipes and the callback is answered at once with code 1.
     */
    @Override
    public void getManagedRecipe(IEdoDataCallback callback) {
        if (isLoadingLocalData) {
            getRecipeCallback = new WeakReference<>(callback);
        } else {
            RecipeManager rm = RecipeManager.getInstance();
            int accessType = userManager.getAccessType();
            rm.setRecipeForPremium(accessType);
            List<RecipeManager.ManagedRecipe> list = rm.getManageredRecipe();
            callback.callback(1, list);
            getRecipeCallback = null;
        }
    }

    @Override
    public void getRecipeNotifications(IEdoDataCallback callback) {
        // Fixed list of recipe types offered for per-recipe notification switches. The output
        // keeps this order, minus recipes whose doId is not positive.
        int[] recipeIDsForNotification = new int[] { 2012, 2052, 2071, 2069 };

        List<Map<String, Object>> list = new ArrayList<>();

        for (int id : recipeIDsForNotification) {
            String taskType = "" + id;
            Recipe recipe = RecipeManager.getInstance().getRecipeByType(taskType);
            // Only recipes with a positive doId are listed; the others are skipped.
            if(recipe.doId>0){
                HashMap<String, Object> item = new HashMap<>();
                // Determine if it's active
                UserPreference pref = UserManager.getInstance().getPreference(taskType);

                // A missing preference, missing settings, or a _taskNotifEnabled value that is not
                // a Boolean all count as enabled, so notifications are on unless explicitly
                // switched off.
                if(pref == null || pref.doSettings==null) {
                    item.put("isActive", true);
                } else {
                    Object tmp = pref.doSettings.get("_taskNotifEnabled");
                    if(tmp instanceof Boolean) {
                        item.put("isActive", (Boolean) tmp);
                    } else {
                        item.put("isActive", true);
                    }
                }

                item.put("title", recipe.displayName);
                item.put("taskType", taskType);
                item.put("color", ctx.getResources().getColor(R.color.edo_blue));
                list.add(item);
            }
        }
        callback.callback(0, list);
    }

    /**
     * Writes each item's isActive flag back to _taskNotifEnabled and stamps the local change time
     * in seconds. Items with no preference or no settings are skipped, yet prefs are still
     * persisted and a server store still starts.
     */
    @Override
    public void saveRecipeNotifications(List<Map<String, Object>> list) {
        long currSecs = System.currentTimeMillis() / 1000;
        for (Map<String, Object> item : list) {
            String taskType = "" + item.get("taskType");
            UserPreference pref = UserManager.getInstance().getPreference(taskType);

            if(pref!=null && pref.doSettings!=null) {
                pref.doSettings.put("_taskNotifEnabled", item.get("isActive"));
                pref.locallyModifiedTime = currSecs;
            }
        }
        UserManager.getInstance().persistPref();
        storeServerData();
    }

    // Internal operation
    private void checkLoadApplicationCb(final int result, final Object obj) {
        // Each callback is posted rather than called inline. The map is cleared at once, but every
        // Runnable already holds its own strong reference to its callback, so all of them still
        // get the result.
        for (final IEdoDataCallback cb : loadAppCbMap.keySet()) {
            AQUtility.post(new Runnable() {
                @Override
                public void run() {
                    EdoLog.d(TAG, "load server data : " + cb.toString()
                                    + " ret = " + result);
                    cb.callback(result, obj);
                }
            });
        }
        loadAppCbMap.clear();
    }

    /**
     * Starts at most one server load at a time. Each extra caller is only added to loadAppCbMap,
     * and all are answered together by loadApplicationCb.
     */
    @Override
    public void loadApplication(IEdoDataCallback callback) {
        // A user who is not logged in gets -1 right away, and the widget is reset to show no task.
        if (!userManager.isLogined()) {
            if (callback != null) {
                callback.callback(-1, null);
            }
            EdoLog.w(TAG, "loadApplication. not login.");
            updateWidgetAsync();
            return;
        }

        if (callback != null) {
            loadAppCbMap.put(callback, 1);
        }

        // During a local load nothing starts here, but LoadLocalDataAsync.onPostExecute calls
        // loadApplication(null) when it ends, and that call starts the server load which then
        // answers the callback queued above.
        if (isLoadingLocalData) {
            EdoLog.w(TAG, "loadApplication. isLoadingLocalData = " + isLoadingLocalData);
        } else if (isLoadingServerData) {
            EdoLog.w(TAG, "loadApplication isLoadingServerData = " + isLoadingServerData);
        } else {
            isLoadingServerData = true;
            EdoLoadAppHelper.getInstance().setCallback(loadApplicationCb).load();
        }
    }

    /**
     * Runs when EdoLoadAppHelper finishes, answers every queued loadApplication caller, and then
     * starts the follow-up work after a load.
     */
    EdoOpHelperCallback loadApplicationCb = new EdoOpHelperCallback() {
        @Override
        public void callback(int req, int result,
                String resultObject, HashMap<String, Object> extras) {
            EdoLog.d(TAG, "loadApplication result = " + result);
            // Positive results are reported as 0. For example 3 becomes 0, while a failure such as
            // -1 passes through unchanged.
            if (result > 0) {
                result = 0;
            }
            checkLoadApplicationCb(result, null);
            // The flag must be cleared before prefetchSmartTask, because getTask will not start a
            // load while isLoadingServerData is true.
            isLoadingServerData = false;
            prefetchSmartTask();
            // Listeners get message 8 only for a successful or zero result.
            if (result >= 0) {
                checkListenCall(true, 8, 0, null, null);
            }
            // The first-time prefs and the premium reminder are triggered only once, on the first
            // load after newUserLogedin.
            if (isNewUser) {
                EdoUtilities.setPref("UserFirstTime", "1");
                EdoUtilities.setPref("FacebookRemind", "1");
                AQUtility.post(new Runnable() {

                    @Override
                    public void run() {
                        notifyUserToPremium();
                    }
                });

                isNewUser = false;
            }
            // These run later, through AQUtility.post. queryPurchase can itself call
            // loadApplication again when it finds an upgrade.
            AQUtility.post(new Runnable() {

                @Override
                public void run() {
                    queryPurchase();
                    checkPremiumCongratulation();
                    checkUpgradeToken();
                }
            });
            checkInvalidAccount();
        }
    };

    /**
     * Guards the public storeServerData(callback) so that only one EdoStoreDataHelper started
     * through it runs at a time. The private storeServerData() ignores this flag.
     */
    private boolean isStoringData = false;

    private EdoOpHelperCallback storeServerDataCb = new EdoOpHelperCallback() {
        @Override
        public void callback(int req, int result,
                String resultObject, HashMap<String, Object> extras) {
            // A result of -7 leaves both the queued callbacks and isStoringData as they are. Any
            // other result posts that result to every queued callback, empties the queue and
            // allows the next store.
            if(result!=-7) {
                EdoLog.d(TAG, "storeDataCallback result = " + result);
                for (final IEdoDataCallback cb : storeDataCbMap.keySet()) {
                    final int messageCode = result;
                    AQUtility.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.callback(messageCode, null);
                        }
                    });
                }
                storeDataCbMap.clear();
                isStoringData = false;
            }
        }
    };

    /**
     * Callers that arrive while a store is running share its result instead of starting another
     * store.
     */
    @Override
    public void storeServerData(IEdoDataCallback callback) {
        EdoStoreDataHelper op;
        if (callback != null) {
            storeDataCbMap.put(callback, 0);
        }
        if (!isStoringData) {
            op = new EdoStoreDataHelper(storeServerDataCb);
            isStoringData = true;
            op.execute();
        } else {
            EdoLog.i(TAG, "storeServerData isStoringData=" + isStoringData);
        }
    }

    private EdoOpHelperCallback directionsCb = null;
    private EdoDirectionsUpdate directionsUpdate = null;

    /**
     * Returns true when at least one listener is registered. Every call in this class passes
     * isAsync true, so each listener is posted separately and runs after the current call returns.
     * The messageCode values used here are 1, 2, 4, 8, 16 and 32.
     */
    private boolean checkListenCall(final boolean isAsync, final int messageCode, final int ret,
            final String infoStr, final Map<String, Object> extras) {
        boolean result = false;
        if (!listenCbMap.isEmpty()) {
            if (isAsync) {
                for (final IEdoDataChanged cb : listenCbMap.keySet()) {
                    AQUtility.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.callback(messageCode, ret, infoStr, extras);
                        }
                    });
                }
            } else {
                for (final IEdoDataChanged cb : listenCbMap.keySet()) {
                    cb.callback(messageCode, ret, infoStr, extras);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Set when a local discovery finishes and read by discoverLocal to throttle new requests. It
     * is in milliseconds, unlike the second-based task timestamps.
     */
    public long lastLocalDiscoverDate = 0L;

    /**
     * Returns false without doing anything when loadLocalData has not yet assigned userManager.
     * Otherwise the account is persisted, recipe active states are recomputed, listeners get
     * message 2 with result 1 and the account map, the server store starts and the task cache is
     * rebuilt.
     */
    @Override
    public boolean addAccount(int type,
            HashMap<String, Object> account) {
        boolean result = true;

        if (userManager == null) {
            EdoLog.e(TAG, "User not ready");
            result = false;
        } else {
            result = userManager.addAccount(type, account);
            EdoLog.d(TAG, "Add Account  " + type + " : " + result);
            userManager.persistUser();
            RecipeManager.getInstance().updateActiveState();
            checkListenCall(true, 2, 1, null, account);
            storeServerData();
            // For type 2, proposed tasks are fetched with a null token, so
            // getProposedFaceBookTasks falls back to the stored type 2 access token.
            if (type == 2) {
                getProposedFaceBookTasks(null);
            }

            prefetchSmartTask();
        }

        return result;
    }

    /*
     * Updates the account without loading data from server.
     */
    @Override
    public boolean updateAccount(int type, HashMap<String, Object> account) {
        boolean result = true;
        if (userManager == null) {
            EdoLog.e(TAG, "User not ready");
            result = false;
        } else {
            // Persists the change locally only: no recipe refresh, listener message, server store
            // or task prefetch follows.
            result = userManager.updateAccount(type, account);
            EdoLog.d(TAG, "Update Account  " + type + " : " + result);
            userManager.persistUser();
        }
        return result;
    }

    /**
     * Mirrors addAccount, but listeners get message 2 with result 2 and no account data, and no
     * proposed-task fetch follows.
     */
    @Override
    public boolean delAccount(int type, String accountId,
            HashMap<String, Object> account) {
        boolean result = true;

        if (userManager == null) {
            EdoLog.e(TAG, "User not ready");
            result = false;
        } else {
            result = userManager.delAccount(type, accountId, account);
            EdoLog.d(TAG, "Delete Account  " + accountId + " : " + result);
            userManager.persistUser();
            RecipeManager.getInstance().updateActiveState();
            checkListenCall(true, 2, 2, null, null);
            storeServerData();
            prefetchSmartTask();
        }

        return result;
    }

    /**
     * The user record and the server are updated only when UserManager reports that something
     * changed.
     */
    @Override
    public boolean markFlashback(HashMap<String, Object> accounts) {
        boolean ret = userManager.markFlashback(accounts);
        if (ret) {
            userManager.persistUser();
            storeServerData();
        }
        return ret;
    }

    /**
     * Replaces the signed-in user. Local task, preference and user state are cleared first, so the
     * new name and token written afterwards are not wiped by that reset.
     */
    @Override
    public void newUserLogedin(String userName, String syteviaToken,
            boolean loadApp, HashMap<String, Object> extras) {
        // Clear local user info
        TaskManager tm = TaskManager.getInstance();
        tm.reset();

        // reset preferences
        EdoUtilities.clearPref();

        // Assumes loadLocalData has already assigned userManager.
        userManager.reset();
        // Set username
        userManager.setUserName(userName);
        userManager.setEdoAccessToken(syteviaToken);

        // These pref writes must come after clearPref above, or they would be erased.
        EdoUtilities.setPref("userName", userName);
        EdoUtilities.setPref("syteviaAccessToken", syteviaToken);
        EdoUtilities.setAcctBackupPref("userName", userName);


        if (extras != null) {
            Object loginType = extras.get("loginType");
            // Login types "2" and "21" add different provider info to the user. Any non-null
            // loginType is also written to the account backup prefs.
            if ("2".equals(loginType)) {
                userManager.addFbInfo(extras);
            } else if ("21".equals(loginType)) {
                userManager.addGoogleInfo(extras);
            }
            if (loginType != null) {
                EdoUtilities.setAcctBackupPref("loginType", loginType.toString());
            }

            if ("2".equals(loginType)) {
                // A "2" login needs a tokenKey entry in extras. The proposed-task fetch is posted
                // so that it runs after the rest of this login finishes.
                final String fbAccessToken = extras.get("tokenKey").toString();
                AQUtility.post(new Runnable() {
                    @Override
                    public void run() {
                        getProposedFaceBookTasks(fbAccessToken);
                    }
                });

            }
        }

        // Persisted before listeners are told (message 4), so listeners read the new user.
        userManager.persistUser();

        resetSmartTaskList();
        this.checkListenCall(true, 4, 0, null, null);
        EdoNotification.cancel(ctx);
        EdoScheduledHelper.deleteAll(ctx);
        // Read in loadApplicationCb once the first server load for this user ends.
        isNewUser = true;
        if (loadApp) {
            loadApplication(null);
        }

        // -1 makes scheduleRefresh read the stored interval choice, or use the default when none
        // is stored.
        scheduleRefresh(-1);

    }

    /**
     * Returns null instead of throwing when userManager is not ready.
     */
    @Override
    public HashMap<String, Object> getDoSettings(int type, String targetAccount) {
        HashMap<String, Object> settings = null;

        if (userManager == null) {
            EdoLog.e(TAG, "User not ready");
        } else {
            settings = userManager.getDoSettings(type, targetAccount);
        }

        return settings;
    }

    @Override
    public boolean setDoSettings(int type, HashMap<String, Object> settings, String targetAccount) {
        boolean result = true;
        if (userManager == null) {
            EdoLog.e(TAG, "User not ready");
            result = false;
        } else {
            EdoLog.d(TAG, "setDoSettings type=" + type + " settings="
                    + settings);
            result = userManager.setDoSettings(type, settings, targetAccount);
        }

        return result;
    }

    @Override
    public Recipe getRecipeById(int doId) {
        String doIdStr = "" + doId;
        Recipe recipe = RecipeManager.getInstance().getRecipeByType(doIdStr);
        return recipe;
    }

    /**
     * Activates or deactivates the recipe for type, then starts an extra data refresh for a few
     * active types. When such a refresh starts, the normal prefetch and message 8 are replaced by
     * message 16 now and message 1 when the refresh ends. Always returns true.
     */
    @Override
    public boolean saveUserSettings(int type, boolean isActive, Object settings) {
        Recipe recipe = RecipeManager.getInstance().getRecipeByType(
                "" + type);

        recipe.activate(isActive, settings);

        boolean delayNotify = false;

        if (isActive) {
            if (type == 2011) {
                delayNotify = true;
                updateWeather();
            } else if (type == 2002
                    || type == 2003) {
                // Directions are computed only when both a current location and a destination
                // parsed from a HashMap of settings are available. Otherwise delayNotify stays
                // false and the normal path runs.
                EdoLocationManager.EdoLocation startLoc = EdoLocationManager
                        .getInstance().getEdoLoc();
                EdoLocationManager.EdoLocation destLoc = null;
                if (startLoc != null) {
                    if (settings instanceof HashMap) {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> tmp = (HashMap<String, Object>) settings;
                        destLoc = UserPreference.getDestination(tmp);
                    }

                    if (destLoc != null) {
                        delayNotify = true;
                        updateDirection(type, startLoc, destLoc, type);
                        // The destination is also copied into the user's region, home for 2002 and
                        // work for 2003, through syncToUserProfile.
                        syncToUserProfile(destLoc, type);
                    }
                }
            } else if (type == 5454) {
                delayNotify = true;
                updateTrendingInstagramPhotos();
            } else if (type == 10 && settings instanceof HashMap) {
                HashMap<String, Object> tmp = (HashMap<String, Object>) settings;
                Object accountObj = tmp.remove("accountName");
                Object accountTypeObj = tmp.remove("accountType");
                if (accountObj != null) {
                    EdoUtilities.setPref("defaultAccountName", accountObj.toString());
                }

                if (accountTypeObj != null) {
                    EdoUtilities.setPref("defaultAccountType", accountTypeObj.toString());
                }
            }
        }

        userManager.persistPref();

        storeServerData();

        // Without a pending refresh, the cache is rebuilt and listeners get 8. With one, listeners
        // get 16, and the refresh's own callback later sends 1 and prefetches.
        if (!delayNotify) {
            prefetchSmartTask();
            checkListenCall(true, 8, 0, null, null);
        } else {
            checkListenCall(true, 16, 0, null, null);
        }
        return true;
    }

    /**
     * Maps recipe type 2002 to the home region key and 2003 to the work key, then stores the
     * destination's address and coordinates under it.
     */
    private void syncToUserProfile(EdoLocationManager.EdoLocation destLoc, int type) {
        String prefKey = null;
        if (type == 2002) {
            prefKey = "com.sytevia.location.home";
        } else if (type == 2003) {
            prefKey = "com.sytevia.location.work";
        }
        userManager.addRegion(prefKey, destLoc.address, destLoc.latitude, destLoc.longitude);
        userManager.persistUser();
    }

    /**
     * Works opposite to syncToUserProfile: copies the stored home or work region into the recipe's
     * location settings and recomputes directions. Nothing happens when no region is stored under
     * the key.
     */
    private void syncToPreference(int type) {
        String prefKey = null;
        if (type == 2002) {
            prefKey = "com.sytevia.location.home";
        } else if (type == 2003) {
            prefKey = "com.sytevia.location.work";
        }
        HashMap<String, Object> regionMap = userManager.getRegion(prefKey);
        Object tmp;
        if (regionMap != null) {
            Object addrObj = regionMap.get("address");
            // An empty or missing address deactivates the recipe and tells listeners with message
            // 1, without touching its settings.
            if (addrObj == null || addrObj.toString().length() == 0) {
                Recipe recipe = RecipeManager.getInstance().getRecipeByType(
                        "" + type);
                recipe.activate(false, null);
                prefetchSmartTask();
                checkListenCall(true, 1, 0, null, null);
            } else {
                // Existing settings and their location map are reused when present, so other keys
                // in them survive. The coordinates are written as strings.
                Object tmpSetting = getDoSettings(type, null);
                HashMap<String, Object> settingsMap = null;
                if (tmpSetting != null && (tmpSetting instanceof HashMap)) {
                    settingsMap = (HashMap<String, Object>) tmpSetting;
                } else {
                    settingsMap = new HashMap<>();
                }

                tmp = settingsMap.get("location");
                HashMap<String, Object> locationMap = null;
                if (tmp != null && (tmp instanceof HashMap)) {
                    locationMap = (HashMap<String, Object>) tmp;
                } else {
                    locationMap = new HashMap<>();
                }
                if (addrObj != null) {
                    locationMap.put("address", addrObj.toString());
                }
                Object tmpObj = regionMap.get("latitude");
                if (tmpObj != null) {
                    locationMap.put("latitude", tmpObj.toString());
                }
                tmpObj = regionMap.get("longitude");
                if (tmpObj != null) {
                    locationMap.put("longitude", tmpObj.toString());
                }

                // Directions are recomputed only when setDoSettings reports success.
                settingsMap.put("location", locationMap);
                boolean result = setDoSettings(type, settingsMap, null);

                if (result) {
                    EdoLocationManager.EdoLocation startLoc = EdoLocationManager
                            .getInstance().getEdoLoc();
                    EdoLocationManager.EdoLocation destLoc = new EdoLocationManager.EdoLocation();
                    Object objLat = regionMap.get("latitude");
                    destLoc.latitude = objLat == null ? null : objLat
                            .toString();
                    Object objLong = regionMap.get("longitude");
                    destLoc.longitude = objLong == null ? null : objLong
                            .toString();
                    Object objAdd = regionMap.get("address");
                    destLoc.address = objAdd == null ? null : objAdd
                            .toString();
                    updateDirection(type, startLoc, destLoc, type);
                }
            }
        }
    }

    /**
     * locType 1 syncs the home recipe (2002) and 2 syncs the work recipe (2003); any other value
     * only persists the user and stores to the server.
     */
    @Override
    public void storeUser(int locType) {
        if (locType == 1) {
            syncToPreference(2002);
        } else if (locType == 2) {
            syncToPreference(2003);
        }
        UserManager.getInstance().persist();
        storeServerData();
    }

    /**
     * Returns null when the DAL has no such task. Otherwise the recipe's screen title is copied
     * onto the task before formatting, so formatScreenTitle has a template to work from.
     */
    @Override
    public Task getTaskById(String taskId) {
        EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
        Task task = dal.getTaskById(taskId);
        if (task != null) {
            Recipe rc = task.recipe();

            if (rc != null) {
                task.screenTitle = rc.screenTitle;
                task.formatScreenTitle();

            }
            task.formatTitle();
            task.formatSubtitle();

            preparePayload(task);
        }
        return task;
    }

    /**
     * Used by the private storeServerData(); the result is only logged.
     */
    EdoOpHelperCallback storeDataCb = new EdoOpHelperCallback() {
        @Override
        public void callback(int req, int result,
                String resultObject, HashMap<String, Object> extras) {
            EdoLog.d(TAG, "storeDataCallback result = " + result);
        }
    };

    /**
     * Starts a new server store on every call, without the isStoringData guard or queued callbacks
     * of the public overload.
     */
    private void storeServerData() {
        EdoStoreDataHelper sdHelper = new EdoStoreDataHelper(storeDataCb);
        sdHelper.execute();
    }

    /**
     * Sends a JSON-RPC 2.0 scheduleAction request carrying the task's type, id, payload and the
     * user's access token. It runs asynchronously, the response is not used, and build errors are
     * only printed.
     */
    private void updateTaskToScheduler(Task task) {
        EdoLog.v(TAG, "updateTaskToScheduler");

        String method = "scheduleAction";
        HashMap<String, Object> reqData = new HashMap<>();
        reqData.put("id", "1");
        reqData.put("jsonrpc", "2.0");
        reqData.put("method", method);
        HashMap<String, Object> paramsObj = new HashMap<>();
        paramsObj.put("doId", task.taskType);
        paramsObj.put("taskId", task.taskId);
        paramsObj.put("accessToken", UserManager.getInstance().getEdoAccessToken());
        paramsObj.put("payload", task.payload);
        reqData.put("params", paramsObj);

        try {
            String executionData = EdoUtilities.objToJsonString(reqData);
            StringEntity reqEntity = new StringEntity(executionData, "UTF-8");
            HashMap<String, Object> params = new HashMap<>();
            // AndroidQuery treats the %entity parameter as the raw request body, so the JSON goes
            // out as the POST body and not as form fields.
            params.put("%entity", reqEntity);

            EdoAjaxCallback cb = new EdoAjaxCallback() {
                @Override
                public void callback(String url, String resultObject, AjaxStatus status) {

                }
            };

            cb.url(EdoEnvironment.getServerUrl() + "/execution/executeActions/" + method).type(String.class).params(params);
            cb.async(AQUtility.getContext());

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * A positive result from the helper rebuilds the task cache and sends listeners message 1.
     * Zero or negative results are only logged.
     */
    private void getProposedFaceBookTasks(String fbAccessToken) {
        EdoOpHelperCallback fbProposedTasksCb = new EdoOpHelperCallback() {
            @Override
            public void callback(int rea, int result,
                    String resultObject, HashMap<String, Object> extras) {
                EdoLog.d(TAG, "getProposedFaceBookTasks result = " + result);
                if (result > 0) {
                    prefetchSmartTask();
                    checkListenCall(true, 1, 0, null, null);
                }
            }
        };

        String s = fbAccessToken;
        // A null or empty token falls back to the stored type 2 access token.
        if(TextUtils.isEmpty(s)) {
            s = UserManager.getInstance().getAccessToken(2, null);
        }

        EdoFacebookHelper fbHelper = new EdoFacebookHelper(fbProposedTasksCb);
        fbHelper.getProposedTasks(s);
    }

    /**
     * Returns false and skips the prefetch when the DAL does not report exactly one updated row.
     * needNotify is not read here, so listeners are not told.
     */
    @Override
    public boolean taskAccept(Task task, boolean needNotify) {
        boolean rt = true;
        task.accept();
        EdoLog.d(TAG, "taskAccept");

        int ret = EdoSmartTaskDAL.getInstance().updateTaskState(task);

        if (ret == 1) {
            prefetchSmartTask();
        } else {
            rt = false;
        }

        return rt;
    }

    /**
     * Rejects the task, does the cleanup its type needs, and writes the new state. Types 7 and
     * 2077 write their own state; every other type writes it in the shared block below. Any write
     * that does not return 1 ends the method with false, before listeners, server store or
     * prefetch.
     */
    @Override
    public boolean taskReject(Task task, boolean needNotify) {
        task.reject();

        EdoLog.d(TAG, "taskReject title=" + task.title);
        // The rejected contact's name, company and source account are recorded as excluded
        // duplicates. Missing payload fields are stored as empty strings.
        if (task.taskType == 7) {
            Object name = task.payload.get("name");
            Object organization = task.payload.get("organization");
            Object accountName = task.payload.get("sourceName");
            Object accountType = task.payload.get("accountType");
            EdoContactDuplicateExcludedDAL duplicateDAL = new EdoContactDuplicateExcludedDAL();
            ContentValues cv = new ContentValues();
            cv.put("contact_name", name == null ? "" : name.toString());
            cv.put("company", organization == null ? "" : organization.toString());
            cv.put("account_name", accountName == null ? "" : accountName.toString());
            cv.put("account_type", accountType == null ? "" : accountType.toString());
            duplicateDAL.insert(cv);

            int ret = EdoSmartTaskDAL.getInstance().updateTaskState(task);
            if (ret != 1) {
                return false;
            }
        } else if (task.taskType == 2077) {
            // The same exclusion is applied to every entry in the duplicates list in one batch
            // insert. A missing list skips the insert but still writes the task state.
            ArrayList<Map<String, Object>> contacts = (ArrayList<Map<String, Object>>) task.payload.get("duplicates");
            if (contacts != null) {
                EdoContactDuplicateExcludedDAL duplicateDAL = new EdoContactDuplicateExcludedDAL();
                List<ContentValues> items = new ArrayList<>();
                for (Map<String, Object> item : contacts) {
                    Object name = item.get("name");
                    Object organization = item.get("organization");
                    Object accountName = item.get("sourceName");
                    Object accountType = item.get("accountType");

                    ContentValues cv = new ContentValues();
                    cv.put("contact_name", name == null ? "" : name.toString());
                    cv.put("company", organization == null ? "" : organization.toString());
                    cv.put("account_name", accountName == null ? "" : accountName.toString());
                    cv.put("account_type", accountType == null ? "" : accountType.toString());
                    items.add(cv);
                }

                duplicateDAL.insert(items);
            }

            int ret = EdoSmartTaskDAL.getInstance().updateTaskState(task);
            if (ret != 1) {
                return false;
            }
        } else if (task.taskType == 2012) {
            // A scheduled alarm is removed only when a reminder is set, meaning reminder is not
            // -1.
            if (task.reminder != -1) {
                EdoScheduledHelper.remove(ctx, task.getTaskId());
            }
        } else if (task.taskType == 2083) {
            EdoScheduledHelper.remove(ctx, task.getTaskId());
        } else if (task.taskType == 2002 || task.taskType == 2003) {
            Recipe recipe = RecipeManager.getInstance().getRecipeByType(
                    "" + task.taskType);
            recipe.activate(false, null);
        }

        // Types 7 and 2077 already wrote their state above, so they are left out here to avoid a
        // second write.
        if (task.taskType != 2077 && task.taskType != 7) {
            int ret = EdoSmartTaskDAL.getInstance().updateTaskState(task);
            if (ret != 1) {
                return false;
            }
        }


        // Only listener notification depends on needNotify; the server store and prefetch always
        // run after a successful write.
        if (needNotify) {
            checkListenCall(true, 1, 0, null, null);
        }
        storeServerData();
        prefetchSmartTask();
        return true;
    }


    /**
     * Returns true when exactly one row was updated, even if complete() did not move the task to
     * state 6. Listeners, server store and prefetch run only when the resulting state is 6.
     */
    @Override
    public boolean taskComplete(Task task) {
        boolean changeRet = task.complete();

        EdoLog.d(TAG, "taskComplete ret=" + changeRet + " title=" + task.title);

        // Type 2082 is never counted in the completed summary and never unscheduled here.
        if (task.taskType != 2082) {
            Recipe rc = task.recipe();
            if (rc != null) {
                EdoCompletedSumDAL sumDal = new EdoCompletedSumDAL();
                // Each completion adds 1 to this type's count together with the recipe's timeSaved
                // value.
                sumDal.update(task.taskType, 1, rc.timeSaved);
            }

            if (task.taskType == 2083) {
                EdoScheduledHelper.remove(ctx, task.getTaskId());
            }
        }

        int ret = EdoSmartTaskDAL.getInstance().updateTaskState(task);
        if (ret == 1) {
            if (task.state == 6) {
                checkListenCall(true, 1, 0, task.taskId, null);
                storeServerData();
                prefetchSmartTask();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Differs from taskComplete in using complete2(). It also cancels the server-side schedule for
     * type 2012 along with the local alarm.
     */
    @Override
    public boolean taskComplete2(Task task) {
        boolean changeRet = task.complete2();

        EdoLog.d(TAG, "taskComplete2 ret=" + changeRet + " title=" + task.title);

        if (task.taskType == 2083) {
            EdoScheduledHelper.remove(ctx, task.getTaskId());
        } else if (task.taskType == 2012) {
            EdoScheduledHelper.remove(ctx, task.getTaskId());
            EdoUnscheduleTaskHelper op = new EdoUnscheduleTaskHelper(task, null);
            op.execute();
        }

        EdoCompletedSumDAL sumDal = new EdoCompletedSumDAL();
        Recipe rc = task.recipe();
        if (rc != null
                && task.taskType != 2082) {
            sumDal.update(task.taskType, 1, rc.timeSaved);
        }

        int ret = EdoSmartTaskDAL.getInstance().updateTaskState(task);
        if (ret == 1) {
            if (task.state == 6) {
                checkListenCall(true, 1, 0, task.taskId, null);
                storeServerData();
                prefetchSmartTask();
            }
            return true;
        } else {
            return false;
        }

    }


    /**
     * Uses updateTask, which writes the whole task, because scheduling can change more than the
     * state column.
     */
    @Override
    public boolean taskScheduled(Task task) {
        task.scheduled();

        EdoLog.d(TAG, "taskScheduled");

        int ret = EdoSmartTaskDAL.getInstance().updateTask(task);

        if (ret == 1) {
            checkListenCall(true, 1, 0, task.taskId, null);
            storeServerData();
            prefetchSmartTask();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same success rules as the other state changes: only exactly one updated row leads to
     * prefetch, message 1 with the task id, and a server store.
     */
    @Override
    public boolean taskUndoIt(Task task) {
        boolean changeRet = task.unDoIt();

        EdoLog.d(TAG, "taskUndoIt ret=" + changeRet + " title=" + task.title);

        int ret = EdoSmartTaskDAL.getInstance().updateTaskState(task);
        if (ret == 1) {
            prefetchSmartTask();
            checkListenCall(true, 1, 0, task.taskId, null);
            storeServerData();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Completes merge-contact tasks through the DAL and returns how many changed. A count of zero
     * or less skips prefetch, notification and store.
     */
    @Override
    public int taskCompleteAll(int taskType) {
        int result = 0;

        EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
        result = dal.completeAllMergeContactTasks();
        if (result > 0) {
            prefetchSmartTask();
            checkListenCall(true, 1, 0, null, null);
            storeServerData();

        }

        return result;
    }

    /**
     * Parses task JSON and writes it over the stored task. A task that cannot be parsed returns
     * null and changes nothing.
     */
    @Override
    public Task updateTask(String taskData, boolean notifyScheduler) {
        Task tmpTask = Task.jsonToTask(taskData);
        Task retTask = null;


        if(tmpTask == null) {
            // Do nothing
        } else {
            retTask = tmpTask;
            long currSecs = System.currentTimeMillis() / 1000;
            EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();

            int currState = dal.getTaskState(tmpTask.taskId);
            // A state different from the stored one stops the update, except for a move between 1
            // and 4 in either direction. For example, incoming 4 against stored 1 goes ahead,
            // while incoming 6 against stored 4 returns null.
            if (tmpTask.state != currState) {
                EdoLog.w(TAG, "updateTask." + tmpTask.title + " : "
                        + tmpTask.state + " -> " + currState);
                if (!((tmpTask.state == 4 && currState == 1) || (tmpTask.state == 1 && currState == 4))) {
                    return null; // Stop update
                }
            }

            boolean notifyChange = false;

            // For type 2083 the title and due date come from the payload, and only a change to
            // either one reschedules alarms and notifies.
            if (tmpTask.taskType == 2083) {
                String taskId = tmpTask.getTaskId();

                try {
                    if (tmpTask.payload.containsKey("title")) {
                        tmpTask.title = tmpTask.payload.get("title")
                                .toString();
                    }
                    if (tmpTask.payload.containsKey("dueDate")) {
                        long dueDate = Long.parseLong(tmpTask.payload.get("dueDate").toString());
                        tmpTask.dueDate = dueDate;
                        // Expiry is set one hour after the due date; for example, a due date of
                        // 1000 gives an expiry of 4600.
                        tmpTask.expiryDate = dueDate + 60 * 60;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // A task in state 3 whose due date is later than one hour ago moves back to 4. For
                // example, with now at 10000 a due date of 7000 is above 6400, so the state
                // becomes 4.
                if(tmpTask.state == 3) {
                    if (tmpTask.dueDate > currSecs - 60 * 60) {
                        tmpTask.state = 4;
                    }
                }

                if(tmpTask.state == 3) {
                    if (tmpTask.dueDate > System.currentTimeMillis() / 1000 - 60 * 60) {
                        tmpTask.state = 4;
                    }
                }

                // Relies on getTaskById finding the stored task, which the state check above
                // already read from the same DAL.
                Task origTask = getTaskById(taskId);
                if (origTask.title.equals(tmpTask.title)
                        && origTask.dueDate == tmpTask.dueDate) {
                    EdoLog.d(TAG, "updateTask. skipped for no change of Reminder");
                } else {
                    notifyChange = true;
                }

                if (notifyChange) {
                    if (origTask.state == 1 || origTask.state == 4) {
                        // Remove late alarm for old task
                        EdoScheduledHelper.remove(ctx, taskId);
                    }

                    if (tmpTask.taskType == 1 || tmpTask.state == 4) {
                        // In case new task is scheduled, we need a new alarm.
                        EdoScheduledHelper.schedule(ctx, tmpTask);
                    }
                }

            }

            // The write happens even when nothing relevant changed; only notification depends on
            // notifyChange.
            tmpTask.lastUpdateDate = currSecs;
            tmpTask.lastUpdateTime = currSecs;
            dal.updateTask(tmpTask);

            // The server scheduler is told only for tasks in state 5, and only when the caller
            // asks for it.
            if (notifyScheduler && tmpTask.state == 5) {
                updateTaskToScheduler(tmpTask);
            }

            if (notifyChange) {
                prefetchSmartTask();
                checkListenCall(true, 1, 0, tmpTask.taskId, null);
                storeServerData();
            }
        }
        return retTask;
    }

    /**
     * Stricter than the JSON overload: any difference from the stored state returns null, with no
     * exception for a 1/4 swap, and the task is not written.
     */
    @Override
    public Task updateTask(Task tmpTask, boolean notifyScheduler) {
        if(tmpTask == null) {
            // Do nothing
            tmpTask = null;
        } else {
            EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();

            int currState = dal.getTaskState(tmpTask.taskId);
            if(tmpTask.state != currState) {
                EdoLog.w(TAG, "updateTask."+tmpTask.title+" : " + tmpTask.state + " -> "+currState);
                tmpTask = null; // return null to indicator fail
            } else {
                boolean notifyChange = false;

                if (tmpTask.taskType == 2083) {
                    String taskId = tmpTask.getTaskId();
                    if (tmpTask.payload.containsKey("title")) {
                        tmpTask.title = tmpTask.payload.get("title")
                                .toString();
                    }
                    if (tmpTask.payload.containsKey("dueDate")) {
                        try {
                            long dueDate = Long.parseLong(tmpTask.payload.get("dueDate").toString());
                            tmpTask.dueDate = dueDate;
                            tmpTask.expiryDate = dueDate + 60 * 60;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    Task origTask = getTaskById(taskId);
                    // When the 2083 title and due date are unchanged, the task is returned without
                    // being written, so its update timestamps stay as they were.
                    if (origTask.title.equals(tmpTask.title)
                            && origTask.dueDate == tmpTask.dueDate) {
                        EdoLog.w(TAG, "updateTask. skipped for no change of Reminder");
                        return tmpTask;
                    }
                    // remove the late task
                    if (origTask.state == 1 || origTask.state == 4) {
                        EdoScheduledHelper.remove(ctx, taskId);
                    }

                    if (tmpTask.taskType == 1 || tmpTask.state == 4) {
                        // In case new task is scheduled, we need a new alarm.
                        EdoScheduledHelper.schedule(ctx, tmpTask);
                    }

                    notifyChange = true;
                }

                long curSecs = System.currentTimeMillis() / 1000;

                tmpTask.lastUpdateDate = curSecs;
                tmpTask.lastUpdateTime = curSecs;
                // For types other than 2083, notifyChange stays false, so only the row and
                // timestamps are written, with no prefetch, listener message or store.
                dal.updateTask(tmpTask);

                if(notifyScheduler && tmpTask.state == 5) {
                    updateTaskToScheduler(tmpTask);
                }

                if (notifyChange) {
                    prefetchSmartTask();
                    checkListenCall(true, 1, 0, null, null);
                    storeServerData();
                }
            }
        }
        return tmpTask;
    }

    /**
     * newState values 2, 6, 4 and 5 run reject, complete, accept and scheduled. Any other value
     * leaves the state alone and only refreshes the timestamps. The server store runs whatever
     * needNotify is.
     */
    @Override
    public Task updateTask(Task tmpTask, boolean needNotify, int newState) {
        if (tmpTask != null) {
            if (newState == 2) {
                tmpTask.reject();
            } else if (newState == 6) {
                tmpTask.complete();
            } else if (newState == 4) {
                tmpTask.accept();
            } else if (newState == 5) {
                tmpTask.scheduled();
            }
            long curSecs = System.currentTimeMillis() / 1000;
            tmpTask.lastUpdateDate = curSecs;
            tmpTask.lastUpdateTime = curSecs;
            EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
            dal.updateTask(tmpTask);

            if(needNotify) {
                prefetchSmartTask();
                checkListenCall(true, 1, 0, null, null);
            }

            storeServerData();

            return tmpTask;
        } else {
            return null;
        }
    }

    @Override
    public HashMap<String, Object> getConnection(int type) {
        HashMap<String, Object> result = UserManager.getInstance().getAccount(
                type);

        return result;
    }

    /**
     * Wipes local user, task, preference, alarm and completion-summary data without telling the
     * server, then applies refresh position 4 and clears the widget.
     */
    @Override
    public void clearLocalData() {
        UserManager um = UserManager.getInstance();
        um.reset();

        TaskManager tm = TaskManager.getInstance();
        tm.reset();

        EdoUtilities.clearPref();
        EdoNotification.cancel(ctx);
        EdoScheduledHelper.deleteAll(ctx);
        EdoCompletedSumDAL dal = new EdoCompletedSumDAL();
        dal.deleteAll();
        resetSmartTaskList();
        scheduleRefresh(4);
        EdoWidgetHelper.update(ctx, null);
    }

    /**
     * saveUserData is not read. The weakly held callback is answered only when the server logout
     * returns, through logoutCallback.
     */
    @Override
    public void logoutUser(final boolean saveUserData, IEdoDataCallback callback) {
        if (callback != null) {
            logoutUserCb = new WeakReference<>(callback);
        } else {
            logoutUserCb = null;
        }

        // The request info must be taken before reset, because the server logout needs the "eat"
        // value and reset would drop it.
        UserManager um = UserManager.getInstance();
        HashMap<String, Object> usrInfo = um.getInfoForHttpReq();
        um.reset();

        TaskManager tm = TaskManager.getInstance();
        tm.reset();

        EdoUtilities.clearPref();

        EdoNotification.cancel(ctx);
        EdoScheduledHelper.deleteAll(ctx);
        EdoCompletedSumDAL dal = new EdoCompletedSumDAL();
        dal.deleteAll();

        logoutUser(usrInfo);
        resetSmartTaskList();
        scheduleRefresh(4);
        EdoWidgetHelper.update(ctx, null);
    }

    private EdoOpHelperCallback logoutCallback = null;

    /**
     * Expects usrInfo to hold an "eat" entry. The callback answers the logout caller once and then
     * sends listeners message 4.
     */
    private void logoutUser(HashMap<String, Object> usrInfo) {

        logoutCallback = new EdoOpHelperCallback() {
            @Override
            public void callback(int req, int result,
                    String resultObject, HashMap<String, Object> extras) {
                EdoLog.d(TAG, "logoutCallback result = " + result);
                if (logoutUserCb != null) {
                    IEdoDataCallback refCb = logoutUserCb.get();
                    if (refCb != null) {
                        refCb.callback(result, null);
                    }
                    logoutUserCb = null;
                }
                checkListenCall(true, 4, 0, null, null);
            }
        };

        Object eat = usrInfo.get("eat");
        EdoUserAuthHelper.logout(eat.toString(), logoutCallback);
    }

    /**
     * A single shared Runnable, so a repeated updateWidgetAsync posts the same object each time.
     */
    private Runnable updateWidgetRunnable = new Runnable() {

        @Override
        public void run() {
            EdoLog.i(TAG, "Update Widget : no task");
            EdoWidgetHelper.update(ctx, null);
        }
    };

    private void updateWidgetAsync() {
        AQUtility.post(updateWidgetRunnable);
    }

    /**
     * Shows the first task on the widget but skips a leading 2082 task. For example [2082, A]
     * shows A, [2082] alone shows nothing, and an empty list shows nothing.
     */
    private void updateWidget(ArrayList<Task> taskList) {

        Task task = null;
        if (taskList != null && taskList.size() > 0) {
            EdoLog.i(TAG, "Update Widget");
            task = taskList.get(0);
            if (task.taskType == 2082) {
                if (taskList.size() > 1) {
                    task = taskList.get(1);
                } else {
                    task = null;
                }
            }
            EdoWidgetHelper.update(ctx, task);
        } else {
            EdoLog.i(TAG, "Update Widget : no task");
            EdoWidgetHelper.update(ctx, null);
        }

    }

    private EdoOpHelperCallback updateWeatherCb = null;
    private EdoWeatherHelper updateWeatherHelper = null;

    /**
     * Each call replaces the stored callback and helper. When the fetch ends, listeners get
     * message 1 and the cache is rebuilt.
     */
    private void updateWeather() {

        updateWeatherCb = new EdoOpHelperCallback() {
            @Override
            public void callback(int req, int result,
                    String resultObject, HashMap<String, Object> extras) {
                EdoLog.d(TAG, "updateWeather result = " + result);
                checkListenCall(true, 1, 0, null, null);
                prefetchSmartTask();
                updateWeatherCb = null;
                updateWeatherHelper = null;
            }
        };

        updateWeatherHelper = new EdoWeatherHelper(updateWeatherCb);
        updateWeatherHelper.getCurrentWeather();
    }

    private EdoOpHelperCallback directionCb = null;
    private EdoDirectionsHelper directionHelper = null;

    /**
     * Runs without coalescing: each call starts a new EdoDirectionsHelper and replaces the stored
     * reference to the previous one.
     */
    private void updateDirection(int req, EdoLocationManager.EdoLocation startLoc,
            EdoLocationManager.EdoLocation destLoc, int dirType) {
        EdoLog.d(TAG, "Start updateDirection start=" + startLoc + " dest=" + destLoc + " type=" + dirType);
        directionCb = new EdoOpHelperCallback() {
            @Override
            public void callback(int req, int result,
                    String resultObject, HashMap<String, Object> extras) {
                EdoLog.d(TAG, "updateDirection result = " + result);
                prefetchSmartTask();
                checkListenCall(true, 1, 0, null, null);
                directionsCb = null;
                directionHelper = null;
            }
        };

        directionHelper = new EdoDirectionsHelper(req, directionCb, startLoc, destLoc, dirType);
        directionHelper.execute();
    }

    /**
     * Recomputes directions for all stored routes. A second call while an update is running is
     * skipped; the running update clears directionsUpdate in its callback.
     */
    private void updateDirections() {
        EdoLog.d(TAG, "Start updateDirections");
        if (directionsUpdate != null) {
            EdoLog.d(TAG, "updateDirections skipped");
        } else {
            directionsCb = new EdoOpHelperCallback() {
                @Override
                public void callback(int req, int result,
                        String resultObject, HashMap<String, Object> extras) {
                    EdoLog.d(TAG, "updateDirections result = " + result);
                    prefetchSmartTask();
                    checkListenCall(true, 1, 0, null, null);
                    directionsCb = null;
                    directionsUpdate = null;
                }
            };
            directionsUpdate = new EdoDirectionsUpdate(directionsCb);
            directionsUpdate.execute();
        }
    }

    private EdoOpHelperCallback updateInstagramPhotosCb;

    /**
     * Fetches the trending photo set used by recipe 5454. When it ends, the cache is rebuilt and
     * listeners get message 1.
     */
    private void updateTrendingInstagramPhotos() {
        EdoLog.d(TAG, "Start updateTrendingInstagramPhotos");
        updateInstagramPhotosCb = new EdoOpHelperCallback() {
            @Override
            public void callback(int req, int result,
                    String resultObject, HashMap<String, Object> extras) {
                EdoLog.d(TAG, "updateTrendingInstagramPhotos result = " + result);
                prefetchSmartTask();
                checkListenCall(true, 1, 0, null, null);
                updateInstagramPhotosCb = null;
            }
        };
        EdoTrendingPicHelper op = new EdoTrendingPicHelper(0, updateInstagramPhotosCb);
        op.execute2();
    }

    /**
     * When any linked account is invalid, sends one account_connection broadcast to
     * AppEventReciver rather than one per account.
     */
    private void checkInvalidAccount() {
        EdoLog.d(TAG, "checkInvalidAccount");
        UserManager um = UserManager.getInstance();
        List<User.AccountKeyInfo> invalidAcct = um.getInvalidAccount();

        if (invalidAcct != null && !invalidAcct.isEmpty()) {
            Intent it = new Intent(ctx, AppEventReciver.class);
            it.putExtra("action", "account_connection");
            EdoLog.d(TAG, "checkInvalidAccount  invalidAcct = "
                            + invalidAcct.size());
            ctx.sendBroadcast(it);
        }
    }

    @Override
    public List<User.AccountKeyInfo> getInvalidAccount() {
        UserManager um = UserManager.getInstance();
        List<User.AccountKeyInfo> invalidAcct = um.getInvalidAccount();
        return invalidAcct;
    }

    @Override
    public int getConnectionState(int type) {
        UserManager um = UserManager.getInstance();
        int state = um.getConnectionState(type);
        return state;
    }

    /**
     * Sets each task's swipeableCount and recomputes the unread and read totals. For a swipeable
     * type with 3 proposed and 2 opened tasks, swipeableCount is 5, unread grows by 3 and read by
     * 2. Other tasks add 1 to unread in state 1 or to read in state 4.
     */
    private void postProcessForSmartTask(ArrayList<Task> filterdList) {

        EdoSmartTaskDAL taskDal = EdoSmartTaskDAL.getInstance();

        /* Set item count for each task */
        mUnreadItems = 0;
        mReadItems = 0;
        for (Task task : filterdList) {
            if (RecipeManager.isSwipeable(task.taskType)) {
                int proposedItems = taskDal
                        .getProposedSmartTaskCountByType(task.taskType);
                int openedItems = taskDal
                        .getOpenedSmartTaskCountByType(task.taskType);
                task.swipeableCount = openedItems + proposedItems;
                mUnreadItems += proposedItems;
                mReadItems += openedItems;
            } else if (task.state == 1) {
                mUnreadItems++;
            } else if (task.state == 4) {
                mReadItems++;
            }

            EdoLog.d(TAG, "SmartTask:" + task.title + " count="
                            + task.swipeableCount);
        }
    }

    /**
     * Only the 2002 and 2003 route types get extra payload preparation.
     */
    private void preparePayload(Task task) {
        if (task.taskType == 2002 || task.taskType == 2003) {
            EdoDirectionsHelper.parparePayload(task);
        }
    }

    // Internal class

    public class LoadBuiltinDataAsync extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            isLoadingBuiltinData = true;
        }

        /**
         * Loads the built-in recipe definitions on the worker thread. The result value is fixed at
         * 0 and not used.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            // Update latest builtin configuration.

            edoConfig = EdoConfig.getInstance();
            recipeManager = RecipeManager.getInstance();
            recipeManager.loadRecipesBuiltin();

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            isLoadingBuiltinData = false;
        }
    }

    /**
     * Loads preferences, refreshes recipe active states and clears obsolete task rows off the main
     * thread. For a logged-in user it then hands over to the deferred recipe request, the task
     * prefetch and the server load.
     */
    public class LoadLocalDataAsync extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            isLoadingLocalData = true;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            edoConfig = EdoConfig.getInstance();

            // Uses the userManager assigned in loadLocalData before this task started.
            userManager.loadPreferences();

            recipeManager = RecipeManager.getInstance();
            recipeManager.updateActiveState();
            EdoSmartTaskDAL taskDal = EdoSmartTaskDAL.getInstance();
            taskDal.clearObsoleteData();

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Cleared first, because checkGetManagedRecipe's callers, getTask and loadApplication
            // all hold back while this flag is set.
            isLoadingLocalData = false;

            if (userManager.isLogined()) {
                checkGetManagedRecipe();
                prefetchSmartTask();
                loadApplication(null);
            }
        }
    }

    @Override
    public void scheduleRefresh(int opt) {
        // opt is a position in EdoConstants.REFRESH_INTERVAL; -1 takes the stored choice, and a
        // position past the intervals (REFRESH_INTERVAL_NEVER) stops the refresh.
        if (opt < 0) {
            String val = EdoUtilities.getPref(EdoConstants.PRE_KEY_REFRESH_INTERVAL);
            // An empty stored value gives the default position, and a value such as "2" gives
            // position 2. A stored value that is not a number makes parseInt throw.
            opt = TextUtils.isEmpty(val) ? EdoConstants.REFRESH_INTERVAL_DEFFAULT : Integer.parseInt(val);
        }
        if (opt >= EdoConstants.REFRESH_INTERVAL_NEVER) {
            EdoApplication.stopRefreshAlarm();
        } else {
            // Each REFRESH_INTERVAL entry is in minutes; for example an entry of 30 becomes
            // 1,800,000 ms.
            EdoApplication.startRefreshAlarm(EdoConstants.REFRESH_INTERVAL[opt] * 60000L);
        }
    }

    /**
     * Expires on a worker thread the stored tasks of every recipe type linked to the permission,
     * with no callback and no notification.
     */
    private void expireTaskByPerm(String permissionId) {
        class ExpireTaskAsync extends AsyncTask<Void, Integer, Integer> {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(Void... params) {
                List<Integer> typeList = RecipeManager.getInstance().getTaskTypeList(permissionId);
                EdoSmartTaskDAL.getInstance().expireTaskByTypeList(typeList);
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
            }
        }
        ExpireTaskAsync expireTaskAsync = new ExpireTaskAsync();
        expireTaskAsync.execute();
    }

    /**
     * Reports active until recipeManager has been set by one of the load tasks.
     */
    @Override
    public boolean isRecipeActive(int doId) {
        boolean active = true;
        if (recipeManager != null) {
            active = recipeManager.isActive(doId);
        }
        return active;
    }

    /**
     * Builds the JSON list for getSmartTaskForB from the same DAL tasks and filter as
     * LoadSmartTaskAsync2, leaving out types 2082, 7 and 2077 and any task whose taskMapForB is
     * null.
     */
    class LoadSmartTaskOpForB extends AsyncTask<String, Void, String> {
        private ArrayList<Task> taskList;

        @Override
        protected void onPreExecute() {
            isLoadingSmartTaskForB = true;
            EdoLog.d(TAG, "Starting to get task");
        }

        @Override
        protected String doInBackground(String... params) {
            EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
            taskList = dal.getTask();

            TaskManager tm = TaskManager.getInstance();
            String oldVersion = null;
            // oldVersion stays null when execute was called without arguments.
            if (params != null && params.length > 0) {
                oldVersion = params[0];
            }
            ArrayList<Task> filterdList = tm.filterBySmartListRules2(taskList, Integer.MAX_VALUE);

            ArrayList<HashMap<String, String>> smartList = new ArrayList<>();
            HashMap<String, String> taskMap = new HashMap<>();
            String smartListStr = null;

            if (filterdList != null && filterdList.size() > 0) {
                for (Task task: filterdList) {
                    if (task.taskType != 2082
                            && task.taskType != 7
                            && task.taskType != 2077) {
                        taskMap = task.taskMapForB(oldVersion);
                        if (taskMap != null) {
                            smartList.add(taskMap);
                        }
                    }
                }
            }
            // An empty result is delivered as null, not as "[]".
            if (smartList.size() > 0) {
                smartListStr = EdoUtilities.objToJsonString(smartList);
            }

            return smartListStr;
        }

        @Override
        protected void onPostExecute(String smartList) {
            // The callback and the loading flag are both cleared after delivery, so the next
            // request starts a new task.
            if (getSmartTaskForBCb != null) {
                getSmartTaskForBCb.callback(0, smartList);
            }
            getSmartTaskForBCb = null;
            isLoadingSmartTaskForB = false;
        }

    }

    /**
     * Filters with filterBySmartListRules2 and hands the list only to getSmartTaskCb, without
     * updating the cache, counts or widget.
     */
    class LoadSmartTaskAsync2 extends AsyncTask<Void, Void, ArrayList<Task>> {
        private ArrayList<Task> taskList;

        @Override
        protected void onPreExecute() {
            isLoadingSmartTask = true;
            EdoLog.d(TAG, "Starting to get task");
        }

        @Override
        protected ArrayList<Task> doInBackground(Void... params) {
            EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
            taskList = dal.getTask();

            TaskManager tm = TaskManager.getInstance();
            ArrayList<Task> filterdList = tm.filterBySmartListRules2(taskList, Integer.MAX_VALUE);

            return filterdList;
        }

        @Override
        protected void onPostExecute(ArrayList<Task> filterdList) {
            if (getSmartTaskCb != null) {
                getSmartTaskCb.callback(0, filterdList);
            }
            getSmartTaskCb = null;
            isLoadingSmartTask = false;
        }
    }


    /**
     * The main task-list load: it builds smartTaskList, updates task states in the DAL, recomputes
     * the read and unread counts, answers the callbacks queued by getTask and refreshes the
     * widget.
     */
    class LoadSmartTaskAsync extends AsyncTask<Void, Void, ArrayList<Task>> {

        private ArrayList<Task> taskList;

        private long filterStartDate;

        @Override
        protected void onPreExecute() {
            isLoadingTask = true;
            EdoLog.d(TAG, "Starting to get task");
        }

        @Override
        protected ArrayList<Task> doInBackground(Void... params) {

            EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
            // Announcement tasks are set up before getTask reads the DAL, so they can appear in
            // the same list.
            boolean isGuest = userManager.isTemporaryAccount();
            AnnouncementUtil.setAnnouncementTask(1, isGuest);

            taskList = dal.getTask();

            // Apply filter
            TaskManager tm = TaskManager.getInstance();
            // One timestamp in seconds is taken before filtering and passed to updateTasksState,
            // so every task in this run is compared against the same time.
            filterStartDate = System.currentTimeMillis() / 1000;
            ArrayList<Task> filterdList = tm.filterBySmartListRules(taskList,
                    Integer.MAX_VALUE);
            // States are updated on the full unfiltered list, not only on the tasks shown.
            dal.updateTasksState(taskList, filterStartDate);
            for (Task task : filterdList) {
                preparePayload(task);
                task.formatCard();
            }
            postProcessForSmartTask(filterdList);

            return filterdList;
        }

        @Override
        protected void onPostExecute(ArrayList<Task> filterdList) {
            // Only the last registered callback gets 0, the others get -2
            if (getTaskCbMap != null) {
                // The count is taken once. The callback reached last while iterating the map gets
                // 0, every earlier one gets -2, and all receive the same list before the map is
                // emptied.
                int count = getTaskCbMap.keySet().size();
                int i = 0;
                for (IEdoDataCallback cb : getTaskCbMap.keySet()) {
                    if (i == count - 1) {
                        EdoLog.d(TAG, "getTaskCallback : " + cb.toString() + " ret = 0");
                        cb.callback(0, filterdList);
                    } else {
                        EdoLog.d(TAG, "getTaskCallback : " + cb.toString() + " ret = -2");
                        cb.callback(-2, filterdList);
                    }
                    ++i;
                }
                getTaskCbMap.clear();
            }

            // The cache is filled before isLoadingTask is cleared, so the next getTask with a
            // callback is answered straight from this list.
            smartTaskList = filterdList;
            isLoadingTask = false;

            updateWidget(filterdList);

        }
    }

    /**
     * Loads scheduled tasks with their cards formatted. Only the single weakly held callback from
     * getScheduledTask is answered, and only if it has not been collected.
     */
    class LoadScheduledTaskAsync extends AsyncTask<Void, Void, ArrayList<Task>> {

        @Override
        protected void onPreExecute() {
            isLoadingScheduledTask = true;
        }

        @Override
        protected ArrayList<Task> doInBackground(Void... params) {
            EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
            ArrayList<Task> taskList = dal.getScheduledTask();
            for (Task task: taskList) {
                task.formatCard();
            }
            return taskList;
        }

        @Override
        protected void onPostExecute(ArrayList<Task> taskList) {
            if (getScheduledTaskCb != null) {

                IEdoDataCallback cb = getScheduledTaskCb.get();

                if (cb != null) {
                    EdoLog.d(TAG, "LoadScheduledTask callback=" + cb.toString());
                    cb.callback(0, taskList);
                }
                getScheduledTaskCb = null;
            }
            isLoadingScheduledTask = false;
        }
    }

    /**
     * Loads completed tasks with subtitle and card formatted. Like LoadScheduledTaskAsync, it
     * answers one weakly held callback and then clears it.
     */
    class LoadCompletedTaskAsync extends AsyncTask<Void, Void, ArrayList<Task>> {

        @Override
        protected void onPreExecute() {
            isLoadingCompletedTask = true;
        }

        @Override
        protected ArrayList<Task> doInBackground(Void... params) {
            EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
            ArrayList<Task> taskList = dal.getCompletedTask();
            for (Task task : taskList) {
                task.formatSubtitle();
                task.formatCard();
            }
            return taskList;
        }

        @Override
        protected void onPostExecute(ArrayList<Task> taskList) {
            if (getCompletedTaskCb != null) {

                IEdoDataCallback cb = getCompletedTaskCb.get();

                if (cb != null) {
                    EdoLog.d(TAG, "LoadCompletedTask callback=" + cb.toString());
                    cb.callback(0, taskList);
                }
                getCompletedTaskCb = null;
            }
            isLoadingCompletedTask = false;
        }
    }

    /**
     * Starts contact discovery for type 1, calendar discovery for type 2 and general local
     * discovery for any other type. It is skipped during a local load or within 1000 ms of the
     * last completion.
     */
    @Override
    public void discoverLocal(int type) {
        if (isLoadingLocalData) {
            EdoLog.w(TAG,
                    "loadApplication. isLoadingLocalData = " + isLoadingLocalData);
        }
        // Skip discoveries less than one second apart
        else if (System.currentTimeMillis() - lastLocalDiscoverDate < 1000) {
            EdoLog.w(TAG, "LocalDiscover skip. IntervalLimitation");
        } else {

            EdoOpHelperCallback localDiscoverCb = new EdoOpHelperCallback() {
                @Override
                public void callback(int request, int result,
                        String resultOjbject, HashMap<String, Object> extras) {
                    EdoLog.d(TAG, "LocalDiscover result = " + result);
                    // The throttle time is recorded when discovery ends, so a request 500 ms after
                    // a completed run is skipped, while a new request during a long running
                    // discovery is not.
                    lastLocalDiscoverDate = System.currentTimeMillis();
                    prefetchSmartTask();
                    checkListenCall(true, 1, 0, null, null);
                }
            };
            if (type == 1) {
                EdoContactDiscovery contactDiscover = new EdoContactDiscovery(
                        localDiscoverCb);
                contactDiscover.execute();
            } else if (type == 2) {
                EdoCalendarDiscovery calendarDiscover = new EdoCalendarDiscovery(
                        localDiscoverCb);
                calendarDiscover.execute();
            } else {
                EdoLocalDiscovery localDiscover = EdoLocalDiscovery.getInstance()
                        .setCallback(localDiscoverCb);
                localDiscover.execute();
            }
        }
    }

    @Override
    public String getAppPreference(String key) {
        return userManager.getAppPreference(key);
    }

    @Override
    public int getUnreadSmartTaskCount() {
        return mUnreadItems;
    }

    @Override
    public int getReadSmartTaskCount() {
        return mReadItems;
    }

    /**
     * Returns an empty string when the user lookup throws, including when userManager is still
     * null.
     */
    public String getUserName() {
        String uname = "";
        try {
            uname = userManager.getUserName();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return uname;
    }

    @Override
    public boolean isLogin() {
        boolean b = userManager.isLogined();
        return b;
    }

    /**
     * Besides persisting the value, a "temperature" change refetches weather and a "distance"
     * change recomputes all directions, both for the new units.
     */
    @Override
    public void setAppPreference(String key, String value) {
        userManager.setAppPreference(key, value);
        userManager.persistUser();

        if ("temperature".equals(key)) {
            updateWeather();
        }
        if ("distance".equals(key)) {
            updateDirections();
        }
        storeServerData();
    }


    /**
     * Hides the tasks of the named calendars. The callback gets 0 once hiding has started, not
     * when it ends, or -2 when a hide is already running.
     */
    @Override
    public void discardTaskForCalendar(List<String> calnedarNames,
            IEdoDataCallback callback) {
        getHideCalendarTaskCb = new WeakReference<>(callback);
        EdoLog.d(TAG, "discardTaskForCalendar");
        if (hideCalendarTaskOp == null) {
            hideCalendarTaskOp = new EdoCalendarHide(hideCalendarTaskCb);
            hideCalendarTaskOp.execute(calnedarNames);

            // The names are stored ';'-terminated; for example ["A", "B"] is saved as "A;B;".
            StringBuilder sb = new StringBuilder();
            for (String cal: calnedarNames) {
                sb.append(cal).append(";");
            }
            EdoUtilities.setPref("calendar_accounts_hide", sb.toString());

            checkHideCalendarTask(0);
        } else {
            EdoLog.w(TAG, "Calcelled discardTaskForCalendar for already running");
            checkHideCalendarTask(-2);
        }
    }

    private void checkHideCalendarTask(int result) {
        if (getHideCalendarTaskCb != null) {
            IEdoDataCallback refCb = getHideCalendarTaskCb.get();
            if (refCb != null) {
                refCb.callback(result, null);
            }
            getHideCalendarTaskCb = null;
        }
    }

    private EdoCalendarHide hideCalendarTaskOp = null;
    private WeakReference<IEdoDataCallback> getHideCalendarTaskCb = null;
    /**
     * When the hide finishes, the operation slot is freed. Only a positive result rebuilds the
     * cache and sends listeners message 1.
     */
    private EdoOpHelperCallback hideCalendarTaskCb = new EdoOpHelperCallback() {

        @Override
        public void callback(int request, int result, String resultObject,
                HashMap<String, Object> extras) {
            if (result > 0) {
                prefetchSmartTask();
                checkListenCall(true, 1, 0, null, null);
            }
            hideCalendarTaskOp = null;
        }

    };

    /**
     * The alarm, prefetch, server store and listener message 1 happen only when the DAL store
     * returns 0 or more, which is also what makes the result true.
     */
    @Override
    public boolean addReminder(long dueDate, String title) {
        boolean result = true;
        Task task = EdoReminder.create(dueDate, title);

        EdoSmartTaskDAL taskDal = EdoSmartTaskDAL.getInstance();
        int ret = taskDal.storeSmartTask(task);
        if (ret >= 0) {
            EdoScheduledHelper.schedule(ctx, task);
        }
        if (ret >= 0) {
            prefetchSmartTask();
            storeServerData();
            checkListenCall(true, 1, 0, null, null);
        }
        result = ret >= 0 ? true : false;

        return result;
    }

    /**
     * Only non-empty first name, last name and email values are written. Listeners always get
     * message 32 and the method always returns true.
     */
    @Override
    public boolean setUserInfo(Map<String, Object> userInfo) {
        Object value = userInfo.get("firstName");
        if (value != null && !TextUtils.isEmpty(value.toString())) {
            userManager.setUserInfo(EdoConstants.USERINFO_FIRSTNAME, value);
        }

        value = userInfo.get("lastName");
        if (value != null && !TextUtils.isEmpty(value.toString())) {
            userManager.setUserInfo(EdoConstants.USERINFO_LASTNAME, value);
        }

        value = userInfo.get("email");
        if (value != null && !TextUtils.isEmpty(value.toString())) {
            userManager.setUserInfo(EdoConstants.USERINFO_EMAIL, value);
        }

        UserManager.getInstance().persistUser();
        storeServerData();

        checkListenCall(true, 32, 0, null, null);

        return true;
    }

    /**
     * A successful change to item 5 or 6 also syncs the home (2002) or work (2003) recipe
     * location. The user is persisted and stored even when setUserInfo returns false.
     */
    @Override
    public boolean setUserInfo(int item, Object value) {
        boolean ret = userManager.setUserInfo(item, value);
        if (ret &&
                (item == 5 || item == 6)) {
            if (item == 5) {
                syncToPreference(2002);
            } else if (item == 6) {
                syncToPreference(2003);
            }
        }

        userManager.persist();
        storeServerData();

        // Only items 1 and 2 send listeners message 32.
        if (item == 1 || item == 2) {
            checkListenCall(true, 32, 0, null, null);
        }

        // Returns true whatever userManager.setUserInfo reported.
        return true;
    }

    @Override
    public String getUserInfo(int item) {
        return userManager.getUserInfo(item);
    }

    @Override
    public int getAccessType() {
        return userManager.getAccessType();
    }

    @Override
    public long getUserCreateTime() {
        return userManager.getCreateTime();
    }

    @Override
    public void setAccessType(int accessType) {
        userManager.setAccessType(accessType);
    }

    /**
     * With isAutoProcess the cache is marked stale, so the next getTask with a callback reloads.
     * Listeners always get message 1.
     */
    @Override
    public void taskChangeNotify(boolean isAutoProcess) {
        if (isAutoProcess) {
            smartTaskList = null;
        }
        checkListenCall(true, 1, 0, null, null);
    }

    /**
     * Loads the static aggregate on first use and returns the value held by EdoCompletedSumDAL
     * after that.
     */
    @Override
    public EdoCompletedSum getCompletedAggregate() {
        if (EdoCompletedSumDAL.completedAggregate == null) {
            new EdoCompletedSumDAL();
            EdoCompletedSumDAL.getAggregate();
        }
        return EdoCompletedSumDAL.completedAggregate;
    }

    @Override
    public List<EdoCompletedSum> getCompletedSummary() {
        EdoCompletedSumDAL sumDal = new EdoCompletedSumDAL();
        return sumDal.getSummary();
    }

    /**
     * Only for a free-trial model, a user with access type 0 and no show_premium pref: sets a
     * wake-up alarm that broadcasts premium_for_s5 to AppEventReciver 10 seconds later.
     */
    private void notifyUserToPremium() {
        Context ctx = AQUtility.getContext();
        String showPremium = EdoUtilities.getPref("show_premium");
        if (TextUtils.isEmpty(showPremium) && UserManager.getInstance().getAccessType() == 0
                && EdoUtilities.isFreeTrialModel()) {
            AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(ctx, AppEventReciver.class);
            intent.putExtra("action", "premium_for_s5");
            // With request code 0 and FLAG_UPDATE_CURRENT, a repeated call reuses the same
            // PendingIntent, so the alarm is replaced rather than doubled.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, pi);
        }
    }

    /**
     * Checks purchases at most once per 24 hours unless the last check left a purchaseError flag.
     * Only one query runs at a time, guarded by isQueryingPurchase.
     */
    private void queryPurchase() {
        UserManager.getInstance().isTemporaryAccount();

        if(isQueryingPurchase) {
            return;
        }

        boolean needQuery = true;

        String lastQueryStr = EdoUtilities.getPref("lastQueryPurchase");
        // A stored value that cannot be parsed leaves lastQuery at 0, so the gap is huge and the
        // query runs. For example, a last query 3600 s ago is under 86400 and is skipped.
        if (lastQueryStr != null) {
            long lastQuery = 0;
            try {
                lastQuery = Long.parseLong(lastQueryStr);
            } catch (Exception ex) {

            }
            long currSecs = System.currentTimeMillis() / 1000;
            if (currSecs - lastQuery < 24 * 60 * 60) { // Limit to every 24 hours
                needQuery = false;
            }
        }

        // A purchaseError of "1" is removed and forces a query even inside the 24-hour window.
        if (!needQuery) {
            String pur = EdoUtilities.getPref("purchaseError");
            if(pur!=null && "1".equals(pur)) {
                EdoUtilities.removePref("purchaseError");
                needQuery = true;
            }
        }

        if (needQuery) {
            Context context = AQUtility.getContext();
            int accessType = UserManager.getInstance().getAccessType();
            String userName = UserManager.getInstance().getUserName();
            isQueryingPurchase = true;
            final EdoPurchaseQuery query = new EdoPurchaseQuery(context, userName, accessType);
            // The completion time is saved whatever the result, so the next automatic query waits
            // another 24 hours.
            query.query(0, new EdoOpHelperCallback() {
                @Override
                public void callback(int req, int result,
                        String resultObject, HashMap<String, Object> extras) {
                    isQueryingPurchase = false;
                    query.dispose();
                    EdoUtilities.setPref("lastQueryPurchase",
                            String.valueOf(System.currentTimeMillis() / 1000));
                    // Any extras are treated as a validated purchase: the emailAccounts map is
                    // passed to markFlashback and the flashback congratulation is flagged.
                    if(extras!=null) {
                        EdoLog.i(TAG,"markFlashback for auto validate.");
                        HashMap<String, Object> accts = null;
                        try {
                            accts = (HashMap<String, Object>) extras.get("emailAccounts");
                        } catch(Exception ex) {

                        }
                        markFlashback(accts);
                        EdoUtilities.setPref("flashbackCongrat", "1");
                    }
                    // A resultObject of "1" flags the premium congratulation and reloads
                    // application data, which brings this method back through loadApplicationCb.
                    if(resultObject!=null && "1".equals(resultObject)) {
                        // reload the application data
                        EdoLog.i(TAG,"loadApplication for auto upgrading.");
                        EdoUtilities.setPref("premiumCongrat", "1");
                        loadApplication(null);
                    }
                }
            });
        }
    }

    /**
     * At most one congratulation is broadcast: premium (p_cong) when flagged and access type is 1,
     * otherwise flashback (f_cong) when its flag is set. Neither flag is cleared here.
     */
    private void checkPremiumCongratulation() {
        EdoLog.d(TAG, "checkPremiumCongratulation");

        String flag = EdoUtilities.getPref("premiumCongrat");
        boolean notified = false;
        if(flag!=null && "1".equals(flag)) {
            int accessType = userManager.getAccessType();
            if(accessType==1) {
                Intent it = new Intent(ctx, AppEventReciver.class);
                it.putExtra("action", "p_cong");
                ctx.sendBroadcast(it);
                notified = true;
            }

        }

        if(!notified) {
            flag = EdoUtilities.getPref("flashbackCongrat");
            if(flag!=null && "1".equals(flag)) {
                Intent it = new Intent(ctx, AppEventReciver.class);
                it.putExtra("action", "f_cong");
                ctx.sendBroadcast(it);
            }
        }
    }

    /**
     * Broadcasts upgradeToken when its pref is "1" and returns whether it did. The flag is left
     * set, so every load sends it again.
     */
    private boolean checkUpgradeToken() {
        EdoLog.d(TAG, "checkUpgradeToken");

        boolean notified = false;
        String flag = EdoUtilities.getPref("upgradeToken");
        if(flag!=null && "1".equals(flag)) {
            Intent it = new Intent(ctx, AppEventReciver.class);
            it.putExtra("action", "upgradeToken");
            ctx.sendBroadcast(it);
            notified = true;
        }
        return notified;
    }

}
