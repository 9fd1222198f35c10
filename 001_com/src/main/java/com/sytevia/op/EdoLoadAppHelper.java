/*
 * Runs the app's startup data load as one shared instance and reports a single result once every
 * step has finished. load starts the server-data store, configuration, recipe and trending-picture
 * steps together, and each step has one slot in appDownloadState and appDownloadResult. The store
 * step chains into the server-data fetch, whose completion starts local discovery, so later slots
 * turn RUNNING only as earlier ones finish. Each tracked callback ends in checkLoadAppCallback,
 * which calls the registered callback when no slot is RUNNING and then resets every slot. A -4
 * result from any step shows the network error toast at most once per load.
 */
package com.sytevia.op;

import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.utils.EdoLog;

import java.util.HashMap;

public class EdoLoadAppHelper {
	public static String TAG = "LoadApp";
	
	private static EdoLoadAppHelper uniqueInstance;
	private EdoOpHelperCallback mCallback;
	/**
	 * Cleared at the start of each load so the network error toast appears at most once per load.
	 */
	private boolean errorToasted;
	/**
	 * Passed as the message in the final callback; only resetState assigns it in this class.
	 */
	private String errorMessage;
	private static final int STATE_READY = 1;
	private static final int STATE_RUNNING = 2;
	private static final int STATE_FINISHED = 3;
	private final static int ARRSIZE = 6;
	
	private static final int STORE_SERVERDATA = 0;
	private static final int DOWNLOAD_CONFIG = 1;
	private static final int DOWNLOAD_RECIPE = 2;
	private static final int DOWNLOAD_DATA = 3;
	private static final int LOCAL_DISCOVER = 4;
	private static final int UPDATE_INSTAGRAM = 5;

	/**
	 * One entry per step constant above; the arrays start as all zeros, which isRunning treats the
	 * same as READY.
	 */
	private int[] appDownloadState = new int[ARRSIZE];
	private int[] appDownloadResult = new int[ARRSIZE];
	
	private EdoLoadAppHelper(){
		
	}
	
	private EdoLoadAppHelper(EdoOpHelperCallback callBack){
		this.mCallback = callBack;
	}
	
	public static EdoLoadAppHelper getInstance(){
		if (uniqueInstance==null){
			uniqueInstance = new EdoLoadAppHelper();
		}
		
		return uniqueInstance;
	}
	
	public EdoLoadAppHelper setCallback(EdoOpHelperCallback callback){
		this.mCallback = callback;
		return this;
	}
	
	/**
	 * Serves two purposes: rejecting an overlapping load and deciding in checkLoadAppCallback that
	 * the whole load has finished.
	 */
	public boolean isRunning(){
		for (int i=0;i<ARRSIZE;i++){
			if (appDownloadState[i]==STATE_RUNNING)
				return true;
		}
		
		return false;
	}
	
	private void resetState(){
		for (int i=0;i<ARRSIZE;i++){
			appDownloadState[i]=STATE_READY;
			appDownloadResult[i]=0;
		}
		errorMessage=null;
	}
	
	private void dumpState(){
		for (int i=0;i<ARRSIZE;i++){
			EdoLog.d(TAG, "LoadApp " + i + ":" + appDownloadState[i] + " -> " + appDownloadResult[i]);
		}
	}

	public void load() {
		// A second load while one is in flight gets -1 immediately; the running load continues and
		// later reports to the same mCallback.
		if (isRunning()){
			if (mCallback!=null)
				mCallback.callback(0, -1, null, null);
		}else {
			errorToasted = false;
			boolean isLogin = UserManager.getInstance().isLogined();
			// Without a logged-in user nothing starts and the caller gets -1.
			if (!isLogin) {
				if (mCallback!=null)
					mCallback.callback(0, -1, null, null);
			}
			else {
				// Each of these marks its slot RUNNING before its request starts, so a fast early
				// finisher cannot make checkLoadAppCallback fire before the rest are pending.
				storeServerData();
				getConfiguration();
				getRecipe();
				updateTrendingPic();
			}
		}
	}
	
	private void storeServerData() {
		EdoOpHelperCallback storeDataCallback = new StoreServerDataCallback2();
		// For a newly generated user the store step is skipped: its callback gets -2 through
		// AQUtility.post, so it runs later on the main thread rather than inside load, and the
		// slot is never marked RUNNING in this path.
		if (UserManager.getInstance().newGeneratedUser){
			AQUtility.post(new Runnable(){
				@Override
				public void run(){
					storeDataCallback.callback(0, -2, null, null);
				}
			});
		}else {
			EdoStoreDataHelper storeDataHelper = new EdoStoreDataHelper(storeDataCallback);
			// The slot is marked RUNNING before execute so completion checks see the step as
			// pending.
			appDownloadState[STORE_SERVERDATA] = STATE_RUNNING;
			storeDataHelper.execute();
		}
	}
	
	private void getConfiguration() {
		GetConfigDataCallback getConfigDataCallback = new GetConfigDataCallback();
		EdoGetConfigurationHelper getConfigDataHelper = new EdoGetConfigurationHelper(getConfigDataCallback);
		appDownloadState[DOWNLOAD_CONFIG] = STATE_RUNNING;
		getConfigDataHelper.getDataFromServer();
	}

	private void getRecipe() {
		EdoOpHelperCallback getRecipeDataCallback = new GetRecipeDataCallback();
		EdoGetRecipesHelper getRecipesDataHelper = new EdoGetRecipesHelper(getRecipeDataCallback);
		appDownloadState[DOWNLOAD_RECIPE] = STATE_RUNNING;
		getRecipesDataHelper.getDataFromServer();
	}
	
	/**
	 * Started only from the store callbacks, after the store step has finished.
	 */
	private void getServerData() {
		GetServerDataCallback getServerDataCallback = new GetServerDataCallback();
		EdoGetServerDataHelper getServerDataHelper = new EdoGetServerDataHelper(getServerDataCallback);
		appDownloadState[DOWNLOAD_DATA] = STATE_RUNNING;
		getServerDataHelper.getDataFromServer();
	}
	
	/**
	 * This and getUseRewards have no slot and their callbacks do nothing, so they never delay or
	 * change the final result.
	 */
	private void getCompletedSummary(){
		EdoOpHelperCallback getCompletedSumCb = new GetCompletedSummaryCallback();
		EdoGetCompletedSumHelper getCompletedSumHelper = new EdoGetCompletedSumHelper(getCompletedSumCb);
		getCompletedSumHelper.getDataFromServer();
	}
	
	private void getUseRewards(){
		EdoOpHelperCallback getUserRewardsCb = new GetUserRewardsCallback();
		EdoGetRewardsHelper getRewardsHelper = new EdoGetRewardsHelper(getUserRewardsCb);
		getRewardsHelper.getDataFromServer();
	}

	/**
	 * Runs after the server-data fetch; if EdoLocalDiscovery is already running, its execute
	 * answers -2 at once, which lands in the LOCAL_DISCOVER slot.
	 */
	public void startLocalDiscovery(){
		appDownloadState[LOCAL_DISCOVER] = STATE_RUNNING;
		EdoLocalDiscovery localDiscover = EdoLocalDiscovery.getInstance().setCallback(localDiscoverCb);
		localDiscover.execute();
	}

	EdoOpHelperCallback localDiscoverCb = new EdoOpHelperCallback() {
		@Override
		public void callback(int request, int result, String resultOjbject, HashMap<String, Object> extras) {
			appDownloadState[LOCAL_DISCOVER] = STATE_FINISHED;
			appDownloadResult[LOCAL_DISCOVER] = result;

			//Callback
			checkLoadAppCallback();
		}
	};
	
	private void updateTrendingPic() {
		appDownloadState[UPDATE_INSTAGRAM] = STATE_RUNNING;
		EdoOpHelperCallback cb = new UpdateTrendingPicCallback();
		EdoTrendingPicHelper helper = new EdoTrendingPicHelper(0, cb);
		helper.execute();
	}
	
	class UpdateTrendingPicCallback implements EdoOpHelperCallback {
		public UpdateTrendingPicCallback(){
		}
		
		@Override
		public void callback(int req, int result, String resultObject, HashMap<String, Object> extras) {
			appDownloadState[UPDATE_INSTAGRAM] = STATE_FINISHED;
			appDownloadResult[UPDATE_INSTAGRAM] = result;
			checkLoadAppCallback();
		}
	}

	class GetUserRewardsCallback implements EdoOpHelperCallback {
		public GetUserRewardsCallback() {
		}
		
		@Override
		public void callback(int req, int result, String resultObject, HashMap<String, Object> extras) {
		}
	}
	
	class GetCompletedSummaryCallback implements EdoOpHelperCallback {
		public GetCompletedSummaryCallback(){
		}
		
		@Override
		public void callback(int req, int result, String resultObject, HashMap<String, Object> extras) {
		}
	}

	/**
	 * A -7 or -2 result chains to the server-data and summary fetches, but only -2 finishes the
	 * slot; any other result finishes it once, and later duplicate callbacks are ignored by the
	 * FINISHED check.
	 */
	class StoreServerDataCallback implements EdoOpHelperCallback {
		public StoreServerDataCallback() {
		}
		
		@Override
		public void callback(int req, int result, String resultObject, HashMap<String, Object> extras) {
			if (result == -7 ||
					result == -2){
				if (result == -2){
					appDownloadState[STORE_SERVERDATA] = STATE_FINISHED;
					appDownloadResult[STORE_SERVERDATA] = result;
				}
				getServerData();
				getCompletedSummary();
				return;
			}
			
			if (appDownloadState[STORE_SERVERDATA]!=STATE_FINISHED){
				appDownloadState[STORE_SERVERDATA] = STATE_FINISHED;
				appDownloadResult[STORE_SERVERDATA] = result;
				checkNetworkErrorToast(result);
				checkLoadAppCallback();
			}
		}
	}
	
	/**
	 * Finishes the slot with any result and always chains onward; it skips checkLoadAppCallback
	 * because getServerData marks DOWNLOAD_DATA RUNNING right away, so that check could not pass
	 * yet.
	 */
	class StoreServerDataCallback2 implements EdoOpHelperCallback {
		public StoreServerDataCallback2() {
		}
		
		@Override
		public void callback(int req, int result, String resultObject, HashMap<String, Object> extras) {
			appDownloadState[STORE_SERVERDATA] = STATE_FINISHED;
			appDownloadResult[STORE_SERVERDATA] = result;
			getServerData();
			getCompletedSummary();
		}
	}
	
	class GetConfigDataCallback implements EdoOpHelperCallback {
		public GetConfigDataCallback() {
		}

		@Override
		public void callback(int reqCode, int result, String resultMsg, HashMap<String, Object> extras) {
			appDownloadState[DOWNLOAD_CONFIG] = STATE_FINISHED;
			appDownloadResult[DOWNLOAD_CONFIG] = result;
			checkNetworkErrorToast(result);
			checkLoadAppCallback();
		}
	}
	
	class GetRecipeDataCallback implements EdoOpHelperCallback {
		public GetRecipeDataCallback() {
		}

		@Override
		public void callback(int reqCode, int result, String resultMsg, HashMap<String, Object> extras) {
			appDownloadState[DOWNLOAD_RECIPE] = STATE_FINISHED;
			appDownloadResult[DOWNLOAD_RECIPE] = result;
			checkNetworkErrorToast(result);
			checkLoadAppCallback();
		}
	}
	
	class GetServerDataCallback implements EdoOpHelperCallback {
		public GetServerDataCallback() {
		}

		@Override
		public void callback(int reqCode, int result, String resultMsg, HashMap<String, Object> extras) {
			appDownloadState[DOWNLOAD_DATA] = STATE_FINISHED;
			appDownloadResult[DOWNLOAD_DATA] = result;
			checkNetworkErrorToast(result);
			// Local discovery starts even after a failed fetch, and it sets LOCAL_DISCOVER RUNNING
			// before this callback returns, so no completion check is needed here.
			startLocalDiscovery();
			
			// The new-user flag is cleared only after a non-negative result, so after a failure
			// the next load again takes the skipped-store path in storeServerData.
			if (result>=0)
				UserManager.getInstance().newGeneratedUser = false; //set this flag to false
		}
	}
			
	/**
	 * Only positive DOWNLOAD_DATA and LOCAL_DISCOVER results are summed, e.g. 3 and 2 give 5,
	 * while 3 and -4 give 3; other slots only gate the timing. resetState afterwards returns every
	 * slot to READY for the next load.
	 */
	private void checkLoadAppCallback(){
		if (!isRunning()){
			EdoLog.i(TAG, "checkLoadAppCallback. callback = " + mCallback);

			if (mCallback!=null){
				int mDownloadResult = 0;

				if (appDownloadResult[DOWNLOAD_DATA]>0)
					mDownloadResult +=appDownloadResult[DOWNLOAD_DATA];
				if (appDownloadResult[LOCAL_DISCOVER]>0)
					mDownloadResult +=appDownloadResult[LOCAL_DISCOVER];
				mCallback.callback(0, mDownloadResult, errorMessage, null);
			}
			resetState();
		}
	}
	
	private void checkNetworkErrorToast(int result){
		// The toast appears only while the app is in the foreground and only once until the next
		// load clears errorToasted.
		if (result == -4 && EdoApplication.isForeground() && !errorToasted){
			EdoDialogHelper.toast(R.string.network_error);
			errorToasted = true;
		}
	}
}
