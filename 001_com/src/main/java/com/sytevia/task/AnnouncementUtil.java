/*
 * Manages stored announcement tasks by numeric id. setAnnouncementTask looks the task up through
 * the DAL and then revives, creates or discards it. New tasks come from createAnnouncementTask,
 * using a payload from populateTaskPayload that maps ids 1 to 4 to a message, a button name and
 * script-function names. showEvernote is a separate one-shot gate for a promotion, backed by a
 * stored preference.
 */
package com.sytevia.task;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.recipe.Recipe;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class AnnouncementUtil {
	
	/**
	 * When enabled, a task in state 1 or 4 is left alone, a task in any other state is set back to
	 * 4 with fresh update stamps, and a missing task is created and stored. When disabled, an
	 * existing task is discarded and saved unless its state is already 3.
	 */
	public static void setAnnouncementTask(int announcementTaskId, boolean enabled) {
		EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
		Task task = dal.getAnnouncementTask(announcementTaskId);
		if(enabled) {
			if(task != null) {
				if(task.state != 1 && task.state != 4) {
					task.state = 4;
					long currSecs = System.currentTimeMillis() / 1000L;
					task.lastUpdateDate = currSecs;
					task.lastUpdateTime = currSecs;
					dal.updateTaskState(task);
				}
			} else {
				task = createAnnouncementTask(announcementTaskId);
				if (task != null) {
					dal.storeSmartTask(task);
				}
			}
		} else {
			if(task != null && task.state != 3) {
				task.discard();
				dal.updateTaskState(task);
			}
		}
	}
	
	/**
	 * Builds an unsaved task with a random UUID id, discovered as type 2082, and records the
	 * announcement id in inputStream. The title is the recipe's first title, or empty when the
	 * recipe has no titles.
	 */
	private static Task createAnnouncementTask(int announcementTaskId) {
		HashMap<String, Object> payload = populateTaskPayload(announcementTaskId);
		Task task = new Task(UUID.randomUUID().toString());
		
		task.discover(2082);
		task.group = 2;
		task.recurringCompletionCounter = 0;
		Recipe rc = task.recipe();
		// With no recipe, title and subTitle keep whatever the constructor or discover left in
		// them.
		if(rc != null) {
			if(rc.titles != null && rc.titles.size() > 0) {
				task.title = rc.titles.get(0);
			} else {
				task.title = "";
			}
			task.subTitle = rc.subTitle;
		}
		task.onSmartList = false;
		task.inputStream = announcementTaskId;
		task.reminder = -1;
		task.taskAction = 0;
		task.deviceId = "";
		task.deviceSensitive = true;
		task.expiryDate = 32503680000L;
		task.payload = payload;
		return task;
	}
	
	/**
	 * Ids outside 1 to 4 yield an empty map, and createAnnouncementTask still builds a task with
	 * it. Only id 4 adds dismissAfterTapButton.
	 */
	private static HashMap<String, Object> populateTaskPayload(int announcementTaskId) {
		HashMap<String, Object> payload = new HashMap<String, Object>();
		switch (announcementTaskId) {
		case 1: {
			payload.put("announcementId", "guestAccount");
			payload.put("message", "You are exploring as a guest. Create an account?");
			payload.put("actionButton", "createAccountBtn");
			payload.put("actionFunction", "JSCreateAccount");
			payload.put("globalFunction", "JSCreateAccount");
			break;
		}
		case 2: {
			payload.put("announcementId", "serverErr");
			payload.put("message", "Error loading data. Tap to refresh.");
			payload.put("actionButton", "refreshButton");
			payload.put("actionFunction", "JSReloadData");
			payload.put("globalFunction", "JSReloadData");
			break;
		}
		case 3: {
			payload.put("announcementId", "networkErr");
			payload.put("message", "Network error: Please check your internet connection and tap to refresh.");
			payload.put("actionButton", "refreshButton");
			payload.put("actionFunction", "JSReloadData");
			payload.put("globalFunction", "JSReloadData");
			break;
		}
		case 4: {
			payload.put("announcementId", "evernotePromoMay2014");
			payload.put("message", "Use Evernote Premium?<br>Get SyteVia Premium free!");
			payload.put("actionButton", "evernoteBtn");
			payload.put("actionFunction", "JSEverNotePromo");
			payload.put("globalFunction", "JSEverNotePromo");
			payload.put("dismissAfterTapButton", "true");
			break;
		}
		}
		return payload;
	}
	
	/**
	 * Returns true at most once. The checks run cheapest first: the stored flag, then a logged-in
	 * non-temporary user, then a non-empty config string, then a scan of installed packages for
	 * one name. A true result writes the preference, so every later call fails the first check.
	 */
	public static boolean showEvernote() {
        String hasShow=EdoUtilities.getPref("evernote_promotion");
        boolean shouldShow = true;
		shouldShow = shouldShow && TextUtils.isEmpty(hasShow);
		if(shouldShow) {
			shouldShow = shouldShow && UserManager.getInstance().isLogined()
					&& !UserManager.getInstance().isTemporaryAccount();
		}
		if(shouldShow) {
			String tConfig = EdoConfig.getInstance().getConfigString(
					"EvernotePromo2014May");
			shouldShow = shouldShow && !TextUtils.isEmpty(tConfig);
		}
		if(shouldShow) {
			PackageManager pm = AQUtility.getContext().getPackageManager();
			List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
			boolean evergentIsInstalled = false;
			for(PackageInfo pi : installedPackages) {
				if("com.evernote".equals(pi.packageName)) {
					evergentIsInstalled = true;
					break;
				}
			}
			shouldShow = shouldShow && evergentIsInstalled;
		}
		if(shouldShow) {
			EdoUtilities.setPref("evernote_promotion", "false");
		}
		return shouldShow;
	}
}
