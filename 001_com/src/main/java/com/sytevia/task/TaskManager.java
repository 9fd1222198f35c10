/*
 * Holds a process-wide singleton that turns task JSON into stored rows and picks which stored
 * tasks appear on the smart list. Incoming tasks go through storeTasks or updateTask into the DAL,
 * and rows of task type 10 are diverted to contact auto-adding when the user's setting allows it.
 * Each filterBySmartListRules variant resets taskCountMap and runs every task through its matching
 * doesTaskPassSmartlistRules check, which counts visible tasks per recipe. The variant then
 * formats the passing tasks and stops at maxCount where it applies. All counting methods share
 * taskCountMap, so resetTaskCount must run before them; the filter methods hold the instance lock
 * while they count.
 */
package com.sytevia.task;

import android.accounts.Account;
import android.content.ContentValues;
import android.util.SparseIntArray;

import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.contact.EdoContactAddHelper;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.notification.EdoNotification;
import com.sytevia.op.EdoDirectionsHelper;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskManager {

	public static final int STORE_TASK_ALL = 0;
	public static final int STORE_TASK_PAYLOAD = 1;
	public static final int STORE_TASK_STATE = 2;

	public static String TAG = "Task";
	/**
	 * Per-recipe count of tasks treated as visible in the current pass, keyed by recipe doId. It
	 * stays null until resetTaskCount runs, and a missing key reads as 0.
	 */
	private SparseIntArray taskCountMap = null;

	private static TaskManager uniqueInstance = null;

	private TaskManager() {
	}

	/**
	 * Lazily creates the single instance; synchronized so that concurrent first calls cannot build
	 * two.
	 */
	public static synchronized TaskManager getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new TaskManager();
		}
		return uniqueInstance;
	}

	/**
	 * Parses taskJson, which must carry a taskId field, loads it into a new Task and writes it
	 * through the DAL with both update stamps set to the current epoch second. Returns null when
	 * loading reports failure or when anything throws. For example, an absent taskId makes jn.get
	 * return null, and asText then throws.
	 */
	public Task updateTask(String taskJson) {
		Task task = null;
		try {
			JsonNode jn = EdoUtilities.jsonMapper().readTree(taskJson);
			String taskId = jn.get("taskId").asText();
			task = new Task(taskId);
			boolean rlt = task.loadFromJSONObj(jn);
			if (rlt) {
				long currTime = System.currentTimeMillis() / 1000;
				task.lastUpdateDate = currTime;
				task.lastUpdateTime = currTime;
				EdoSmartTaskDAL tdal = EdoSmartTaskDAL.getInstance();
				tdal.updateTask(task);
			} else {
				task = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			task = null;
		}
		return task;
	}

	public boolean persistTasks() {
		return false;
	}


	/**
	 * Joins each task's JSON into one array by letting toJsonString append into a shared builder,
	 * with commas only between elements, so two tasks give [a,b]. Any exception yields "[]" rather
	 * than a partial array.
	 */
	public static String tasksToJson(List<Task> taskList) {
		String result = "[]";
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			boolean isFirst = true;
			for (Task task : taskList) {
				if (isFirst) {
					isFirst = false;
				} else {
					sb.append(",");
				}
				task.toJsonString(sb);
			}
			sb.append("]");
			result = sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			result = "[]";
		}

		return result;
	}


	/**
	 * Returns -1 when tasks is not an array or when any step throws. Otherwise it returns the
	 * number of rows passed to storeSmartTask2. Type-10 rows are diverted only when auto-add is
	 * on, and diverted rows are not part of that count.
	 */
	public int storeTasks(JsonNode tasks) {
		int result = -1;
		if (!tasks.isArray()) {
			EdoLog.w(TAG, "Invalid tasks array");
		} else {
			ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
			ArrayList<ContentValues> scvs = new ArrayList<ContentValues>();
			try {
				boolean isAutoAdd = isAutoAddContact();
				EdoSmartTaskDAL tdal = EdoSmartTaskDAL.getInstance();
				for (JsonNode jn : tasks) {
					ContentValues cv = Task.jsonNodeToContentValues(jn);
					if (cv != null) {
						if (isAutoAdd && isSpecialTask(cv, 10)) {
							scvs.add(cv);
						} else {
							cvs.add(cv);
						}
					}
				}
				tdal.storeSmartTask2(cvs);
				autoAddContact(scvs);
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			result = cvs.size();
		}
		return result;
	}

	/*
	 * Filters based on group count and base recipe rules, returning at most
	 * maxCount tasks sorted by weight.
	 */
	public ArrayList<Task> filterBySmartListRules(ArrayList<Task> allTasks,
			int maxCount) {
		ArrayList<Task> tasks = new ArrayList<Task>();
		synchronized (this) {
			// Counts restart from zero on every call, so visibility limits apply per pass, not
			// across calls.
			resetTaskCount();
			// Tasks after the limit are never checked, so they are neither counted nor marked
			// onSmartList. With maxCount 0 the first passing task is still returned, because the
			// size test runs only after an add.
			for (Task t : allTasks) {
				if (doesTaskPassSmartlistRules(t)) {
					extraProcessForTask(t);
					tasks.add(t);
					// Stop returning when the limit has been reached
					if (tasks.size() >= maxCount) {
						break;
					}
				}
			}

			// Weights are recomputed only for the kept tasks, so the sort sees the current hour
			// and due-date bumps.
			updateSmartWeight(tasks);
			Collections.sort(tasks, new TaskWeightComparator());

			return tasks;
		}
	}

	/**
	 * Same loop as filterBySmartListRules, but it uses the linked visible-count rule and returns
	 * tasks in input order without weighting.
	 */
	public ArrayList<Task> filterBySmartListRules3(ArrayList<Task> allTasks,
			int maxCount) {
		ArrayList<Task> tasks = new ArrayList<Task>();
		synchronized (this) {
			resetTaskCount();
			for (Task t : allTasks) {
				if (doesTaskPassSmartlistRules3(t)) {
					extraProcessForTask(t);
					tasks.add(t);
					// Stop returning when the limit has been reached
					if (tasks.size() >= maxCount) {
						break;
					}
				}
			}
			return tasks;
		}
	}

	/**
	 * Checks every task with no cut-off, because maxCount is never read. Its rule neither expires
	 * tasks nor marks them onSmartList.
	 */
	public ArrayList<Task> filterBySmartListRules2(ArrayList<Task> allTasks,
			int maxCount) {
		ArrayList<Task> tasks = new ArrayList<Task>();
		synchronized (this) {
			resetTaskCount();
			for (Task t : allTasks) {
				if (doesTaskPassSmartlistRules2(t)) {
					extraProcessForTask(t);
					tasks.add(t);
				}
			}
			return tasks;
		}
	}

	/**
	 * Formats the title and subtitle; for type 2011 this happens only when the payload city is
	 * present and not "unknown". Returns true only in that 2011 case, so other types are formatted
	 * yet report false.
	 */
	public static boolean extraProcessForTask(Task task) {
		boolean result = false;
		if (task.taskType == 2011) {
			Object cityObj = task.payload.get("city");
			if (cityObj != null && !cityObj.toString().equals("unknown")) {
				task.formatTitle();
				task.formatSubtitle();
				result = true;
			}
		} else {
			task.formatTitle();
			task.formatSubtitle();
		}
		return result;
	}

	/**
	 * Only tasks in state 1 or 4 can pass, and the first failing check decides the result. An
	 * expired task is also moved out through expire(). A passing task is marked onSmartList,
	 * stamped and reported as "1_Prop" on its first pass. The recipe counter rises before the
	 * limit test: with maxVisibleCount 2, the third task of one recipe counts 3 and fails, yet it
	 * is still marked onSmartList.
	 */
	public boolean doesTaskPassSmartlistRules(Task t) {
		boolean result = false;
		if (t.state == 1
				|| t.state == 4) {
			Recipe recipe = t.recipe();
			if (recipe == null) {
				result = false;
			} else if (!recipe.isActive()) {
				result = false;
			} else if (t.isExpired()) {
				result = false;
				t.expire();
			}
			// Handle weather conditions
			else if (t.taskType == 2011
					&& (!t.payload.containsKey("currTemp") || !t.payload
							.containsKey("condition"))) {
				result = false;
			}
			// Direction tasks only when the helper allows them
			else if ((t.taskType == 2002 || t.taskType == 2003)
					&& !EdoDirectionsHelper.shouldShowDirectionTask(t)) {
				result = false;
			} else if (t.taskType == 2083) {
				// Type 2083 passes only within 14400 seconds of its dueDate. A dueDate already
				// past gives a negative diff and still passes.
				long diff = t.dueDate - System.currentTimeMillis() / 1000;
				if (diff > 14400) { // 4 hours
					result = false;
				} else {
					// Handle recipe group filtering
					int maxVisibleCount = recipe.getMaxVisibleCount();
					if (maxVisibleCount > 0) {
						int count = currentCount(recipe.doId);
						taskCountMap.put(recipe.doId, count + 1);
					}
					if (!t.onSmartList) {
						t.onSmartList = true;
						long currTime = System.currentTimeMillis() / 1000;
						t.lastUpdateDate = currTime;
						t.lastUpdateTime = currTime;
						EdoReporting.logEventForTask("1_Prop", t);
					}

					// Handle recipe group filtering
					if (maxVisibleCount > 0) {
						int count = currentCount(recipe.doId);
						if (count > maxVisibleCount) {
							result = false;
						} else {
							result = true;
						}
					} else {
						result = true;
					}
				}
			} else {
				// Handle recipe group filtering
				int maxVisibleCount = recipe.getMaxVisibleCount();
				if (maxVisibleCount > 0) {
					int count = currentCount(recipe.doId);
					taskCountMap.put(recipe.doId, count + 1);
				}

				if (!t.onSmartList) {
					t.onSmartList = true;
					long currTime = System.currentTimeMillis() / 1000;
					t.lastUpdateDate = currTime;
					t.lastUpdateTime = currTime;
					EdoReporting.logEventForTask("1_Prop", t);
				}

				// Handle recipe group filtering
				if (maxVisibleCount > 0) {
					int count = currentCount(recipe.doId);
					if (count > maxVisibleCount) {
						result = false;
					} else {
						result = true;
					}
				} else {
					result = true;
				}

			}
		}
		return result;
	}

	/**
	 * Same flow as doesTaskPassSmartlistRules, except that there is no type-2083 window, a missing
	 * recipe is logged, and the limit comes from maxLinkedVisibleCount.
	 */
	public boolean doesTaskPassSmartlistRules3(Task t) {
		boolean result = false;
		if (t.state == 1
				|| t.state == 4) {
			Recipe recipe = t.recipe();
			if (recipe == null) {
				result = false;
				EdoLog.w(TAG, "Recipe is missing");
			} else if (!recipe.isActive()) {
				result = false;
			} else if (t.isExpired()) {
				result = false;
				t.expire();
			}
			// Handle weather conditions
			else if (t.taskType == 2011
					&& (!t.payload.containsKey("currTemp") || !t.payload
							.containsKey("condition"))) {
				result = false;
			}
			// Direction tasks only when the helper allows them
			else if ((t.taskType == 2002 || t.taskType == 2003)
					&& !EdoDirectionsHelper.shouldShowDirectionTask(t)) {
				result = false;
			} else {
				// Handle recipe group filtering
				int maxVisibleCount = recipe.maxLinkedVisibleCount();
				if (maxVisibleCount > 0) {
					int count = currentCount(recipe.doId);
					taskCountMap.put(recipe.doId, count + 1);
				}

				if (!t.onSmartList) {
					t.onSmartList = true;
					long currTime = System.currentTimeMillis() / 1000;
					t.lastUpdateDate = currTime;
					t.lastUpdateTime = currTime;
					EdoReporting.logEventForTask("1_Prop", t);
				}

				// Handle recipe group filtering
				if (maxVisibleCount > 0) {
					int count = currentCount(recipe.doId);
					if (count > maxVisibleCount) {
						result = false;
					} else {
						result = true;
					}
				} else {
					result = true;
				}

			}
		}
		return result;
	}

	/**
	 * Check-only variant: it still counts toward the recipe limit, but it does not expire tasks,
	 * set onSmartList, stamp times or report events.
	 */
	public boolean doesTaskPassSmartlistRules2(Task t) {
		boolean result = false;
		if (t.state == 1
				|| t.state == 4) {
			Recipe recipe = t.recipe();
			if (recipe == null) {
				result = false;
				EdoLog.w(TAG, "Recipe is missing");
			} else if (!recipe.isActive()) {
				result = false;
			} else if (t.isExpired()) {
				result = false;
			}
			// Handle weather conditions
			else if (t.taskType == 2011
					&& (!t.payload.containsKey("currTemp") || !t.payload
							.containsKey("condition"))) {
				result = false;
			}
			// Direction tasks only when the helper allows them
			else if ((t.taskType == 2002 || t.taskType == 2003)
					&& !EdoDirectionsHelper.shouldShowDirectionTask(t)) {
				result = false;
			} else {
				// Handle recipe group filtering
				int maxVisibleCount = recipe.getMaxVisibleCount();
				if (maxVisibleCount > 0) {
					int count = currentCount(recipe.doId);
					taskCountMap.put(recipe.doId, count + 1);
				}

				// Handle recipe group filtering
				if (maxVisibleCount > 0) {
					int count = currentCount(recipe.doId);
					if (count > maxVisibleCount) {
						result = false;
						EdoLog.v(TAG, "Exceed max visible count " + count);
					} else {
						result = true;
					}
				} else {
					result = true;
				}

			}
		}
		return result;
	}

	/**
	 * Must run before any counting method, because currentCount reads the map directly.
	 */
	public void resetTaskCount() {
		taskCountMap = new SparseIntArray();
	}


	/**
	 * Counts the task toward its recipe's grouped limit and marks it onSmartList only once;
	 * task.recipe() is expected to be non-null here.
	 */
	public void putOnSmartlist(Task task) {
			Recipe recipe = task.recipe();
			int maxVisibleCount = recipe.maxGroupedVisibleCount();
			if (maxVisibleCount > 0) {
				int count = currentCount(recipe.doId);
				taskCountMap.put(recipe.doId, count + 1);
			}

			if (!task.onSmartList) {
				task.onSmartList = true;
				long currTime = System.currentTimeMillis() / 1000;
				task.lastUpdateDate = currTime;
				task.lastUpdateTime = currTime;
				EdoReporting.logEventForTask("1_Prop", task);
			}
	}

	/**
	 * Reverses putOnSmartlist. Only a task currently on the list decrements its recipe counter, so
	 * a repeated call cannot lower the count twice.
	 */
	public void removeFromSmartlist(Task task) {
		if (task.onSmartList) {
			Recipe recipe = task.recipe();
			if (recipe != null) {
				// Handle recipe group filtering
				int maxVisibleCount = recipe.maxGroupedVisibleCount();
				if (maxVisibleCount > 0) {
					int count = currentCount(recipe.doId);
					taskCountMap.put(recipe.doId, count - 1);
				}
			}
			task.onSmartList = false;
		}
	}
	/**
	 * SparseIntArray.get returns 0 for a recipe not yet counted.
	 */
	private int currentCount(int recipeId) {
		return taskCountMap.get(recipeId);
	}

	/**
	 * Deletes every stored task through the DAL and leaves taskCountMap as it is.
	 */
	public void reset() {
		EdoSmartTaskDAL tdal = EdoSmartTaskDAL.getInstance();
		tdal.deleteAllTask();
	}

	/**
	 * Starts each task at its recipe weight; recipe() is non-null here because every kept task
	 * passed a rule that rejects a missing recipe. By local hour, type 2003 gets 840 and type 2011
	 * gets 839 from 5 to 8, and type 2002 gets 840 from 15 to 18. Due-sensitive types with a
	 * nonzero dueDate then get 838 within 4 hours of due, or 830 within 12 hours for type 100. For
	 * example, a type-13 task due in 3 hours has 10800 < 14400, so its weight is 838.
	 */
	private void updateSmartWeight(List<Task> tasks) {

		int dueTasks[] = { 101, 100, 13, 2030 };
		int considerTasks[] = { 2003, 2011, 2002, 101, 100, 13, 2030 };

		boolean isMorning = false;
		boolean isAfternoon = false;
		boolean isNight = false;
		int TASK_HOUR_SENSITIVE_WEIGHT = 840;
		int TASK_DUE_DATE_SENSITIVE_WEIGHT = 838;
		int TASK_BIRTHDAY_DUE_DATE_SENSITIVE_WEIGHT = 830;

		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		if (hour >= 5 && hour < 9) {
			isMorning = true;
		}
		if (hour >= 15 && hour < 19) {
			isAfternoon = true;
		}
		if (hour >= 19 && hour < 21) {
			isNight = true;
		}
		for (Task task : tasks) {

			// Standard weight
			task.weight = task.recipe().weight;

			// Tasks showing hour based priority
			if (isMorning) {
				switch (task.taskType) {
				case 2003:
					task.weight = TASK_HOUR_SENSITIVE_WEIGHT;
					break;
				case 2011:
					task.weight = TASK_HOUR_SENSITIVE_WEIGHT - 1;
					break;
				}
			} else if (isAfternoon) {
				switch (task.taskType) {
				case 2002:
					task.weight = TASK_HOUR_SENSITIVE_WEIGHT;
					break;
				}
			}

			boolean isDueDateSensitive = false;
			// Due date sensitive, bump as close
			for (int i = 0; i < dueTasks.length; i++) {
				if (dueTasks[i] == task.taskType) {
					isDueDateSensitive = true;
					break;
				}
			}
			if (isDueDateSensitive && task.dueDate != 0) {
				// type 100 is treated as a birthday
				boolean isBirthday = 100 == task.taskType;
				long gracePeriod = isBirthday ? 3600 * 12 : 3600 * 4;
				long currentTime = System.currentTimeMillis() / 1000;
				long duration = task.dueDate - currentTime;
				if (duration < gracePeriod) {
					task.weight = isBirthday ? TASK_BIRTHDAY_DUE_DATE_SENSITIVE_WEIGHT
							: TASK_DUE_DATE_SENSITIVE_WEIGHT;// bump up
				}
			}
		}
	}

	/**
	 * Returns true only when the access type is nonzero, recipe 10 is active, the autoAddContacts
	 * premium feature is on, and settings for 10 hold autoSave equal to the string "true". The
	 * do/while(false) lets each failed check exit early with false.
	 */
	private boolean isAutoAddContact() {
		UserManager um = UserManager.getInstance();
		boolean result = false;
		do {
			if (um.getAccessType() == 0) {
				break;
			}
			RecipeManager rm = RecipeManager.getInstance();
			if (!rm.isActive(10)) {
				break;
			}
			boolean premium = EdoConfig.getInstance().premiumFeatureEnable("autoAddContacts");
			if (!premium) {
				break;
			}
			Map<String, Object> settings = um.getDoSettings(10, null);
			if (settings != null) {
				Object value = settings.get("autoSave");
				if ("true".equals(value)) {
					result = true;
				} else if ("false".equals(value)) {
					result = false;
				}
			}
		} while (false);

		return result;
	}

	/**
	 * Compares string forms, so a stored taskType of Integer 10 or String "10" both match.
	 */
	private static boolean isSpecialTask(ContentValues cv, int specialTaskType) {
		boolean result = false;
		Object specialTaskTypeObj = cv.get("taskType");
		if (specialTaskTypeObj != null
				&& String.valueOf(specialTaskType).equals(specialTaskTypeObj.toString())) {
			result = true;
		}
		return result;
	}

	/**
	 * For each row in state 1 or 4, converts its JSON payload to a map and asks
	 * EdoContactAddHelper to add it to the default account. A positive result sends a notification
	 * naming the person and sets the row to state 6 with fresh stamps. Failures or exceptions
	 * leave the row unchanged, and every row is stored afterwards, changed or not.
	 */
	private void autoAddContact(ArrayList< ContentValues > scvs) {
		for (ContentValues cv : scvs) {
			
			int state = cv.getAsInteger("state");
			if(state == 1 || state == 4) {
				JsonNode jn = null;
				int errCode = 0;
				try {
					Object payloadJsonStr = cv.get("payload");
					jn = EdoUtilities.jsonMapper().readTree(payloadJsonStr.toString());
					TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
					};
					HashMap<String, Object> param = (HashMap<String, Object>) EdoUtilities.jsonMapper()
							.convertValue(jn, typeRef);
	
					Account account = EdoContactAddHelper.getDefaultAccount();
					errCode = EdoContactAddHelper.addDataToContact(param, account);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (errCode > 0 && jn != null) {
					String lastName = "";
					if (jn.has("lastName")) {
						lastName = jn.get("lastName").asText();
					}
					if (jn.has("firstName")) {
						// The name is built first then last, so with only a first name it ends in
						// a trailing space.
						lastName = jn.get("firstName").asText() + " " + lastName;
					}
					String notifyMsg = "Added " + lastName + " to your contacts";
					EdoNotification.notify(AQUtility.getContext(), "SyteVia", notifyMsg,
							null, 10,
							0);
					cv.put("state", Integer.valueOf(6)); // mark it is 'saved'
					long currSecs = System.currentTimeMillis() / 1000;
	
					cv.put("state", Integer.valueOf(6));
					cv.put("lastUpdateDate", currSecs);
					cv.put("lastUpdateTime", currSecs);
				}
			}
		}
		if (scvs.size() > 0) {
			EdoSmartTaskDAL tdal = EdoSmartTaskDAL.getInstance();
			tdal.storeSmartTask2(scvs);
		}
	}

	/*
	 * Orders tasks by descending weight.
	 */
	public static class TaskWeightComparator implements Comparator<Task> {
		@Override
		public int compare(Task lhs, Task rhs) {
			// Higher weight sorts first, so 840 comes before 838. Equal weights return 0, and
			// Collections.sort keeps such tasks in input order.
			return lhs.weight > rhs.weight ? -1
					: (lhs.weight == rhs.weight ? 0 : 1);
		}
	}


}
