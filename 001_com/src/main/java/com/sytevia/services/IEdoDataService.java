/*
 * Contract of the data service: login and user settings, connected accounts, queries and updates
 * for tasks and smart tasks, recipe settings, and change observers. Most queries deliver their
 * results through IEdoDataCallback or IEdoSmartTaskCallback rather than return values.
 * EdoDataService reaches it through EdoApplication.getDataService. It calls loadApplication and
 * queues push messages until the callback runs, then uses isRecipeActive to choose which of those
 * messages to show.
 */
package com.sytevia.services;

import com.sytevia.account.EdoCompletedSum;
import com.sytevia.account.User;
import com.sytevia.recipe.Recipe;
import com.sytevia.task.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IEdoDataService
{
	
	/**
	 * The observer's callback gets the dataType constants of IEdoDataChanged.
	 */
	public void listen(IEdoDataChanged callback, int access); 
	
	/**
	 * EdoDataService passes null here for a reload command and a callback when it waits on queued
	 * push messages.
	 */
	public void loadApplication(IEdoDataCallback callback);
	
	public void logoutUser(boolean flag, IEdoDataCallback callback);
	
	public void scheduleRefresh(int action);
	
	public int getAccessType();
	public void setAccessType(int type);
	
	public boolean isLogin();
	
	public void clearLocalData();
	
	public void discoverLocal(int query);
	
	public void storeServerData(IEdoDataCallback callback);
	
	/**
	 * User fields are addressed by an int index for storing, reading and writing; setUserInfo also
	 * has a Map overload that writes several values at once.
	 */
	public void storeUser(int index);
		
	public String getUserInfo(int index);
	
	public List<User.AccountKeyInfo> getInvalidAccount();
	
	public boolean setUserInfo(int index, Object value);
	
	public boolean setUserInfo(Map<String,Object> values);
	
	/**
	 * Recipe settings are read and written as maps per recipe id and string key.
	 */
	public boolean setDoSettings(int recipeId, HashMap<String,Object> values,String key);
	
	public HashMap<String,Object> getDoSettings(int recipeId,String key);
	
	public HashMap<String,Object> getConnection(int accountType);
	
	public int getConnectionState(int accountType);
	
	public boolean addAccount(int accountType, HashMap<String,Object> params);
	

	public boolean updateAccount(int accountType, HashMap<String, Object> params);
	
	public boolean delAccount(int accountType, String account, HashMap<String,Object> params);
	
	public Recipe getRecipeById(int recipeId);
	
	/**
	 * updateTask has three overloads: by task id, by a filter task with merge and flag, and by a
	 * task object; two of them take a notify flag.
	 */
	public Task getTaskById(String taskId);
	public Task updateTask(String taskId,boolean notify);
	public Task updateTask(Task filter,boolean merge, int flag);
	public Task updateTask(Task task,boolean notify);
	
	public List<Task> getReminderTasks(IEdoSmartTaskCallback callback);
	public boolean taskComplete2(Task task);
	public boolean markFlashback(HashMap<String,Object> params);
	public boolean taskAccept(Task task, boolean flag);
	public boolean taskReject(Task task, boolean flag);
	public boolean taskUndoIt(Task task);
	public void newUserLogedin(String accountId,String password,boolean forceOverwrite,HashMap<String,Object> param);
	public boolean taskComplete(Task task);
	public boolean taskScheduled(Task task);
	public List<Task> getCompletedReminders(IEdoSmartTaskCallback callback); 
	
	public void getCompletedTask(IEdoDataCallback callback);
	
	public void getTask(IEdoDataCallback callback );
	public void getSmartTask(IEdoDataCallback callback );
	public void getSmartTaskForB(IEdoDataCallback callback );

	// get smart task by type
	public void getSmartTaskForB(String taskType, IEdoDataCallback callback);
	
	public ArrayList<Task> getSmartTaskByType(int taskType, int count, Object groupName, IEdoSmartTaskCallback callback);
	public void getGroupedTask(IEdoDataCallback callback);
	public void getScheduledTask(IEdoDataCallback callback );
	public boolean saveUserSettings(int key, boolean value, Object str );
	public List<Task> getTasksByType(int taskType);

	public void saveRecipeNotifications(List<Map<String, Object>> notifications);
	public void getManagedRecipe(IEdoDataCallback callback);
	public void getRecipeNotifications(IEdoDataCallback callback);

	/**
	 * set app settings
	 * @param key
	 * @param value
	 */
	public void setAppPreference(String key, String value);
	/**
	 * get app settings
	 * @param key
	 * @return
	 */
	public String getAppPreference(String key);

    /**
     * EdoDataService passes push task types here to decide whether a queued notification is shown.
     */
    public boolean isRecipeActive(int recipeId);

    public void taskChangeNotify(boolean hasOpenPanel);

    public int getUnreadSmartTaskCount();

    public int getReadSmartTaskCount();

    /**
     * mark smart task as discard
     * @param taskIds
     * @param callback
     */
    void discardTaskForCalendar(List<String> taskIds, IEdoDataCallback callback);

    boolean addReminder(long startTime, String title);

    long getUserCreateTime();

    EdoCompletedSum getCompletedAggregate();

    List<EdoCompletedSum> getCompletedSummary();

    /**
     * Disconnect the observer
     * @param observer
     * @param tag
     */
    void disconnect(IEdoDataChanged observer, int tag);

	/**
	 * complete all the tasks of the task type
	 * @param taskType
     */
	int taskCompleteAll(int taskType);
}
