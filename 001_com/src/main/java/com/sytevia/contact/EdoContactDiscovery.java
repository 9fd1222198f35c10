/*
 * Scans the device's raw contacts for changes, uploads the changed ones to the contact server in
 * chunks, and then turns duplicate contacts into merge suggestion tasks. execute() starts a
 * StoreContactOperation. Each successful upload starts another one, and once no changed contacts
 * remain a DiscoverOperation builds tasks through genTrigger and then either discoverMergeSeparate
 * or discoverMergeAll. A per-contact version baseline kept by EdoContactBackupDAL decides what
 * counts as changed, and it is saved after each accepted chunk. The isDoing flag blocks
 * overlapping runs, and checkCallback reports to a weakly held listener at most once until
 * hasCallbacked is cleared.
 */
package com.sytevia.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.dal.EdoContactBackupDAL;
import com.sytevia.dal.EdoContactDuplicateExcludedDAL;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.entity.StringEntity;

public final class EdoContactDiscovery {
	/**
	 * Orders contact ids ascending by numeric value, so the same set of ids always yields the same
	 * unique id string.
	 */
	private static class ContactIdComparator implements Comparator<Long> {
		@Override
		public int compare(Long o1, Long o2) {
			return (o1.longValue() > o2.longValue() ? 1 : (o1.longValue() == o2.longValue() ? 0 : -1));
		}
	}
	/**
	 * These are not final, so the limits can be changed at runtime; MAX_UPLOAD_CONTACT_SIZE also
	 * decides whether an upload chunk is the last one.
	 */
	public static int MAX_DISCOVER_COUNT = 10,
	                  MAX_DUPS_OF_MERGEALL = 25,
	                  MAX_UPLOAD_CONTACT_SIZE = 150;
	/**
	 * Set true when either async operation is about to run, and cleared only when discovery
	 * finishes or an upload ends with a non-200 status.
	 */
	volatile boolean isDoing = false;
	/**
	 * Held weakly so a pending run does not keep the listener alive; if the listener has been
	 * collected, results are dropped.
	 */
	WeakReference<EdoOpHelperCallback> mCallback = null;
	public EdoContactDiscovery(EdoOpHelperCallback callBack) {
		if (callBack != null) {
			mCallback = new WeakReference<EdoOpHelperCallback>(callBack);
		}
	}
 
	public void execute() {
		// Cleared first so this run, including the early rejection below, can report once.
		hasCallbacked = false;
		if (isDoing) {
			EdoLog.d("Contact", "Calcelled for already running");
			// -2: cancelled because a run is already in progress
			checkCallback(-2);
			return;
		}
		
		StoreContactOperation storeContactOperation = new StoreContactOperation();
		storeContactOperation.execute(new String[0]);
	}
	
	/**
	 * Access type 1 gets one composite task covering up to MAX_DUPS_OF_MERGEALL groups; any other
	 * type gets separate tasks built from at most MAX_DISCOVER_COUNT groups.
	 */
	private static int discoverContact() {
		int dupCount = 0;
		UserManager um = UserManager.getInstance();
		ArrayList<Map<String, Object>> triggerList;
		if (um.getAccessType() == 1) {
			triggerList = genTrigger(MAX_DUPS_OF_MERGEALL);
			dupCount = discoverMergeAll(triggerList);
		} else {
			triggerList = genTrigger(MAX_DISCOVER_COUNT);
			dupCount = discoverMergeSeparate(triggerList);
		}
		return dupCount;
	}
	
	/**
	 * Keeps at most MAX_DISCOVER_COUNT type 7 tasks, one per duplicate group, and drops any
	 * composite task left over from the other mode. Returns what storeSmartTask reports for the
	 * new tasks, or 0 when the cap is already reached.
	 */
	private static int discoverMergeSeparate(
			ArrayList<Map<String, Object>> triggerList) {
		String streamId;
		EdoSmartTaskDAL taskDal = EdoSmartTaskDAL.getInstance();
		// 2077: composite merge-all task type
		taskDal.rejectTasksByType(2077);
		// expire old tasks for the same contact
		// 7: single merge-contacts task type
		ArrayList<String> streamIdList =  taskDal.getTaskStreamIdByType(7);
		Iterator<Map<String, Object>> iterator = triggerList.iterator();
		int expiredCount = 0;
		// When a trigger's name, organization and account prefix matches an existing task but its
		// id list differs, the group has changed, so the old task is expired.
		while(iterator.hasNext()) {
			streamId = iterator.next().get("EDOUniqueID").toString();
			if (checkTaskExpired(streamIdList, streamId, taskDal)) {
				expiredCount ++;
			}
		}
		
		// generate new tasks within MAX COUNT
		int currTaskCount = taskDal.getSmartTaskCountByType(7);
		if ( currTaskCount < MAX_DISCOVER_COUNT ) {
			// For example, with a cap of 10 and 7 stored tasks, at most 3 new tasks are created,
			// taken in trigger order.
			int needFind = MAX_DISCOVER_COUNT - currTaskCount;
			if (expiredCount > 0) {
				// Re-read so that the check below uses the stream ids as they are stored after
				// expiry.
				streamIdList =  taskDal.getTaskStreamIdByType(7);
			}
			ArrayList<Task> taskList = new ArrayList<Task>();
			
			for (Map<String, Object> trigger : triggerList) {
				if (needFind <= 0) {
					break;
				}
				
				streamId = trigger.get("EDOUniqueID").toString();
				// Groups that already have a task with the identical stream id are skipped, so
				// rerunning discovery does not create duplicate tasks.
				if (!streamIdList.contains(streamId)) {
					Task task = genMergeContactsTask(trigger);
					taskList.add(task);
					needFind --;
				}
			}
			return taskDal.storeSmartTask(taskList);
		}
		EdoLog.e("Contact", "Do not discover for tasks = " + currTaskCount);
		return 0;
	}

	/**
	 * Keeps at most one type 2077 task: separate tasks are dropped, and an empty trigger list
	 * removes the composite task as well.
	 */
	private static int discoverMergeAll(
			ArrayList<Map<String, Object>> triggerList) {
		int result = 0;
		EdoSmartTaskDAL taskDal = EdoSmartTaskDAL.getInstance();
		
		// discard all the single contact discovry
		taskDal.rejectTasksByType(7);
		
		if (triggerList.isEmpty()) {
			// no trigger matched, clean the composite deck
			taskDal.rejectTasksByType(2077);
			return result;
		}
		
		Task task = createCompositeMergeContactsTask(triggerList);
		List<Task> mergeAllTasks = taskDal.getSmartTaskByType(2077, Integer.MAX_VALUE);
		// The first stored composite task is kept and refreshed in place, so its task id survives;
		// any extra copies are deleted.
		if (mergeAllTasks.size() > 0) {
			// Update
			// delete duplicated merge all tasks
			for (int i = 1; i < mergeAllTasks.size(); i++) {
				taskDal.deleteTask(mergeAllTasks.get(i).taskId);
			}
			
			Task t = mergeAllTasks.get(0);
			t.title = task.title;
			t.subTitle = task.subTitle;
			t.payload = task.payload;
			t.lastUpdateDate = task.lastUpdateDate;
			t.lastUpdateTime = task.lastUpdateTime;
			t.cardHtml = task.cardHtml;
			result = taskDal.updateTask(t);
		} else {
			result = taskDal.storeSmartTask(task);
		}
	
			
		return result;
	}

	/**
	 * Both ids are split at their last 'X', which genUniqueID places between the name part and the
	 * sorted contact ids; for example, "ann-acmeX7-42" splits into "ann-acme" and "7-42". Only the
	 * first existing id with the same prefix but different ids is expired, and the method returns
	 * true right after it.
	 */
	private static boolean checkTaskExpired(List<String> streamIdList, String streamId,
			EdoSmartTaskDAL dal) {
		boolean expired = true;
		String [] currStream = streamId.split("X(?=[^X]*$)");
		for (String stream : streamIdList) {
			String [] existedStream = stream.split("X(?=[^X]*$)");
			if (currStream[0].equals(existedStream[0]) && !currStream[1].equals(existedStream[1])) {
				dal.expireTaskByStreamId(stream);
				return expired;
			}
		}
		
		return false;
	}

	/**
	 * Builds up to limited trigger maps, one per duplicate group found by
	 * EdoContactDuplicateHelper, and skips groups listed in the excluded table.
	 */
	public static ArrayList<Map<String, Object>> genTrigger (int limited) {
		ArrayList<Map<String, Object>> triggerList = new ArrayList<Map<String, Object>>();
		EdoContactDuplicateExcludedDAL duplicateDAL = new EdoContactDuplicateExcludedDAL();
		Map<String, ContentValues> excluedeList = duplicateDAL.query();
		List<EdoContactMergeEntity> dups = EdoContactDuplicateHelper.findDuplicateContact();
		EdoContactMergeEntity dup;
		
		for (int index = 0; index < dups.size() && limited > 0; index ++) {
			dup = dups.get(index);
			String organization = dup.getOrganization();
			
			// Uses the same key form as the excluded table; a null organization or account is
			// formatted as the text "null".
			String key = String.format("%s-%s-%s-%s", dup.name, organization, dup.account, dup.accountType);
			if (excluedeList.containsKey(key)) {
				continue;
			}
			
			limited --;
			//format trigger
			Map<String, Object> trigger = new HashMap<String, Object>();
			
			List<Long> ids = dup.getIds2();
			String EDOUniqueID = genUniqueID(ids, dup.account, dup.name, organization);
			// A group whose id reaches 500 characters gets no trigger and so no task.
			if (EDOUniqueID.length() >= 500) {
				continue;
			}
			
			trigger.put("id", 7);
			trigger.put("duplicateCount", ids.size());
			trigger.put("EDOUniqueID", EDOUniqueID);
			
			trigger.put("name", dup.name);
			trigger.put("lastName", dup.lastName);
			trigger.put("firstName", dup.firstName);
			trigger.put("title", "Merge Contacts for " + dup.name);
			trigger.put("sourceName", dup.account);
			trigger.put("organization", organization);
			trigger.put("accountType", dup.accountType);
			
			ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> m;
			// Each contact row is copied with every value converted to a string, so the trigger
			// can serve directly as a task payload.
			for (ContentValues cv : dup.items) {
				m = new HashMap<String, Object>();
				for (String k : cv.keySet()) {
					m.put(k, cv.getAsString(k));
				}

				contacts.add(m);
			}
			
			trigger.put("contacts", contacts);
			triggerList.add(trigger);
		}
		
		return triggerList;
	}

	
	/**
	 * @param ids
	 * @param account
	 * @param name
	 * @param org
	 * @return
	 */
	private static String genUniqueID(List<Long> ids, String account, String name, String org) {
		// Builds the stream id from the lowercased name, then "-org" and "-account" when each is
		// non-empty, then 'X' and the ids sorted ascending and joined by '-'. For name "Ann", org
		// "Acme", no account and ids [42, 7], the result is "ann-acmeX7-42". The given list is
		// sorted in place.
		StringBuilder sb = new StringBuilder();

		sb.append(name.toLowerCase(Locale.ENGLISH));
		if (org != null && org.length() > 0) {
			sb.append('-');
			sb.append(org.toLowerCase(Locale.ENGLISH));
		}
		if (account != null && account.length() > 0) {
			sb.append('-');
			sb.append(account);
		}
		
		sb.append('X');	
		Collections.sort(ids, new ContactIdComparator());
		boolean isFirst = true;
		int i = 0;
		while(i < ids.size()) {
			if (isFirst) {
				isFirst = false;
			} else {
				sb.append('-');
			}
			
			sb.append(ids.get(i).toString());
			i ++;
		}
			
		return sb.toString();
	}


	/**
	 * Calls callback(0, result, null, null) at most once until hasCallbacked is cleared. During a
	 * multi-chunk upload only the first -1 gets through, and final results are delivered by
	 * clearing the flag first.
	 */
	private void checkCallback (int result) {
		if (mCallback != null && !hasCallbacked) {
			hasCallbacked = true; 
			EdoOpHelperCallback actCb = mCallback.get();
			if (actCb != null) {
				actCb.callback(0, result, null, null);
			}
		}
	}
	/**
	 * Set by checkCallback, and reset by execute and before each final report.
	 */
	boolean hasCallbacked;

	/**
	 * The trigger must come from genTrigger: its HashMap becomes the payload, and "title",
	 * "duplicateCount" and "EDOUniqueID" are read without null checks. Timestamps are in seconds.
	 */
	public static Task genMergeContactsTask(Map<String, Object> trigger) {
		Task task = new Task(UUID.randomUUID().toString());
		task.discover(7);
		task.group = 2;
		task.recurringCompletionCounter = -1;
		task.title = trigger.get("title").toString();
		String dupsCount = trigger.get("duplicateCount").toString();
		task.subTitle = dupsCount + " duplicates found";
		task.onSmartList = false;
		task.taskType = 7;
		task.inputStream = 7;
		
		long currMillis = System.currentTimeMillis() / 1000;
		task.lastUpdateDate = currMillis;
		task.lastUpdateTime = currMillis;
		
		task.reminder = -1;
		task.group = 2;
		task.taskAction = 16;
		task.payload = (HashMap<String, Object>) trigger;
		// The stream id ties the task to its duplicate group, so discoverMergeSeparate can find
		// and expire it later.
		task.streamId = trigger.get("EDOUniqueID").toString();
		task.insertDate = System.currentTimeMillis() / 1000;
		// expires after 14 days
		task.expiryDate = System.currentTimeMillis() / 1000 + 1209600L;
		task.deviceSensitive = true;
		task.deviceId = EdoUtilities.getDeviceId();
		task.location = new HashMap<String, Object>();
		return task;
	}



	/**
	 * Builds one task whose payload holds the duplicate groups and their count; its stream id is
	 * empty because it covers many groups.
	 */
	public static Task createCompositeMergeContactsTask(List<Map<String, Object>> triggerList) {
		Task task = new Task(UUID.randomUUID().toString());
		task.discover(2077);
		task.group = 2;
		task.recurringCompletionCounter = -1;
		task.onSmartList = false;
		task.taskType = 2077;
		task.inputStream = 7;
		long currMillis = System.currentTimeMillis() / 1000;
		task.lastUpdateDate = currMillis;
		task.lastUpdateTime = currMillis;
		task.reminder = -1;
		task.group = 2;
		task.taskAction = 16;
		task.streamId = "";
		task.insertDate = System.currentTimeMillis() / 1000;
		// expires after 14 days
		task.expiryDate = System.currentTimeMillis() / 1000 + 1209600L;
		task.deviceSensitive = true;
		task.deviceId = EdoUtilities.getDeviceId();
		task.location = new HashMap<String, Object>();
		HashMap<String, Object> payload = new HashMap<String, Object>();
		
		List<Map<String, Object>> trigList = triggerList;
		// Only the first MAX_DUPS_OF_MERGEALL triggers are kept; with 30 triggers and a limit of
		// 25, the title reads "Merge 25 Contacts".
		if (triggerList.size() > MAX_DUPS_OF_MERGEALL) {
			trigList = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < MAX_DUPS_OF_MERGEALL; i ++) {
				trigList.add(triggerList.get(i));
			}
		}
		
		int dupsCount = trigList.size();
		task.title = String.format("Merge %d Contacts", dupsCount);
		task.subTitle = String.format("%d duplicates found", dupsCount);
		payload.put("duplicates", trigList);
		payload.put("duplicatesCount", dupsCount);
		
		task.payload = payload;
		task.formatCard();
		return task;
	}
	

	
	/**
	 * @param ctx
	 * @param limited 
	 * @return
	 */
	final private SparseIntArray getContactChangedList(Context ctx, int limited) {
		// Maps raw contact id to current VERSION for non-deleted contacts whose version differs
		// from the saved baseline, and stops once limited entries are collected.
		// SparseIntArray.get returns 0 for an unknown id, so contacts that were never saved count
		// as changed. For a baseline of {5: 3}, a row with id 5 and version 4 is included, while
		// one with version 3 is not.
		final String[] PROJECTION = { ContactsContract.RawContacts._ID,
				ContactsContract.RawContacts.VERSION,
				ContactsContract.RawContacts.CONTACT_ID };
		SparseIntArray list = new SparseIntArray();
		Cursor cursor = null;
		try {
			int id, version, oldVersion;
			SparseIntArray baseLine = EdoContactBackupDAL.query();
			cursor = ctx.getContentResolver().query(
					ContactsContract.RawContacts.CONTENT_URI, PROJECTION,
					ContactsContract.RawContacts.DELETED + "=0", null, null);
			while (cursor.moveToNext()) {
				if (list.size() >= limited) {
					EdoLog.i("Contact", "reach limitation:" + limited);
					break;
				}
				id = cursor.getInt(0);
				version = cursor.getInt(1);
				oldVersion = baseLine.get(id);
				if (oldVersion != version) {
					list.put(id, version);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			EdoReporting.logError("Contact", ex.getMessage());
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			EdoReporting.logError("Contact", e.getMessage());
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * @param benchmark
	 */
	final private void saveContactState(SparseIntArray benchmark) {
		// Stores the uploaded ids and versions as the new baseline for getContactChangedList.
		// Errors are only logged, so those contacts show up as changed again on the next scan.
		try {
			// Delete first to avoid duplicates
			EdoContactBackupDAL.delete(benchmark);
			EdoContactBackupDAL.insert(benchmark);
		}catch (Exception ex) {
			ex.printStackTrace();
			EdoReporting.logError("saveContactState:", ex.getMessage());		
		}
	}

	/**
	 * Written by StoreContactOperation's background step and read by storeContactCallback on the
	 * UI thread; it holds the ids and versions of the chunk just sent.
	 */
	volatile SparseIntArray benchmark;
	EdoAjaxCallback storeContactCallback = new EdoAjaxCallback() {
        @Override
        public void callback(String url, String resultObject, AjaxStatus status) {
        	String tag = "Contact";
			String msg = status.getMessage();
        	int resCode = status.getCode();
        	Log.d(tag, "StoreContactData Data: " + resCode + " "
        			+ msg);
        	// A 200 response saves the baseline and starts the next chunk. This repeats until no
        	// changed contacts remain, and then StoreContactOperation hands over to discovery.
        	if (resCode == org.apache.http.HttpStatus.SC_OK) {
        		saveContactState(benchmark);
        		StoreContactOperation storeContactOperation = new StoreContactOperation();
        		storeContactOperation.execute(new String[0]);
        	}else {
        		// A 400 response also saves the baseline, so the rejected contacts are not sent
        		// again; any other status leaves it unchanged, so they are retried next run. In
        		// both cases the run ends with result 0 and no discovery.
        		if (resCode == org.apache.http.HttpStatus.SC_BAD_REQUEST) {
        			saveContactState(benchmark);
        		} else {
        			EdoLog.e(tag, "store contact data failed.");
        		}
        		
        		hasCallbacked = false;
        		checkCallback(0);
        		isDoing = false;
        	}
        }
    };
	class DiscoverOperation extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			isDoing = true;
		}
		// Run by a background thread
		@Override
		protected Integer doInBackground(Void... params) {
			Integer count = discoverContact();
			return count;
		}
		
		@Override
		protected void onPostExecute(Integer count) {
			int reslut = count.intValue();
			// Cleared so the discovery count reaches the listener even when -1 was reported during
			// the upload.
			hasCallbacked = false;
			checkCallback(reslut);
			isDoing = false;
		}
	}
	class StoreContactOperation extends
			AsyncTask<String, Integer, SparseArray<EdoContactBackupEntity>> {
		@Override
		protected void onPreExecute() {
			isDoing = true;
		}

		// Run by a background thread
		@Override
		protected SparseArray<EdoContactBackupEntity> doInBackground(String... params) {
			Context ctx = AQUtility
					.getContext();
			benchmark = getContactChangedList(AQUtility.getContext(), MAX_UPLOAD_CONTACT_SIZE);
			SparseArray<EdoContactBackupEntity> contactObjects = null;
			if (benchmark.size() > 0) {
				StringBuilder sb = new StringBuilder();
				// Produces a selection such as "deleted=0 and [_id] in (5,9,12)" from the changed
				// ids of this chunk.
				sb.append(ContactsContract.RawContacts.DELETED + "=0 ");
				sb.append(" and [" + ContactsContract.RawContacts._ID
						+ "] in (");
				sb.append(benchmark.keyAt(0));
				for (int i = 1; i < benchmark.size(); i++) {
					sb.append(",");
					sb.append(benchmark.keyAt(i));
				}
				sb.append(")");
				contactObjects = EdoContactBackupHelper
						.listContact(ctx, sb.toString());
			}
			return contactObjects;
		}
			
		@Override
		protected void onPostExecute(SparseArray<EdoContactBackupEntity> contactObjects) {
			// Nothing is left to upload, so the run moves on to duplicate discovery.
			if (contactObjects == null || contactObjects.size() == 0) {
				DiscoverOperation disOp = new DiscoverOperation();
				disOp.execute();
				return;
			}
			
			// A full chunk means more changed contacts may remain, so the listener gets -1 and the
			// request is marked as not the last chunk.
			if (contactObjects.size() == MAX_UPLOAD_CONTACT_SIZE) {
				// -1: more chunks still to upload
				checkCallback(-1);
			}
			String url = EdoEnvironment.getContactUrl() + "/storage/contact";
			
			List<EdoContactBackupEntity> items = new ArrayList<EdoContactBackupEntity>();
			EdoContactBackupEntity tmp;
			for (int i = 0;i < contactObjects.size(); i++) {
				tmp = contactObjects.valueAt(i);
				items.add(tmp);
			}
			
			HashMap<String, Object> params = new HashMap<String, Object>();
			String userName = UserManager.getInstance().getUserName();
			String deviceId = EdoUtilities.getDeviceId();
			params.put("sequenceId", UserManager.getInstance().getSequenceId());
			params.put("userName", userName);
			params.put("deviceId", deviceId);
			params.put("contactObjects", items);
			
			HashMap<String, Object> payload = new HashMap<String, Object>();
			// Forms a JSON-RPC 2.0 request calling addContacts; lastChunk is true when fewer than
			// MAX_UPLOAD_CONTACT_SIZE contacts were read.
			payload.put("id", 1);
			payload.put("jsonrpc", "2.0");
			payload.put("method", "addContacts");
			payload.put("params", params);
			payload.put("lastChunk", (contactObjects.size() !=  MAX_UPLOAD_CONTACT_SIZE));
		
			String payloadData = EdoUtilities.objToJsonString(payload);
			EdoLog.d("Contact", "payloadData: size = " + payloadData.length());
			
			try {
				// The request token is the MD5 of the exact JSON body followed by the
				// environment's security key, so the body must not change after this point.
				storeContactCallback.header("EdoRequestToken",
						EdoUtilities.Md5(payloadData
								+ EdoEnvironment
										.getEdoSecurityKey()));
				StringEntity reqEntity = new StringEntity(payloadData, "UTF-8");
				// The "%entity" parameter makes the callback send the JSON string as the raw
				// request body.
				params.put("%entity", reqEntity);
				storeContactCallback.url(url)
						.type(String.class).uiCallback(true)
						.params(params);
				// Runs asynchronously; storeContactCallback then either continues or ends the run.
				storeContactCallback
						.async(AQUtility
								.getContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
