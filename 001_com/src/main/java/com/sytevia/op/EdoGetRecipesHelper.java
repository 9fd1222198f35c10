/*
 * Fetches recipe definitions from the server no more than once per 30 minutes while recipes
 * already exist. needUpdate compares the current time in seconds with lastGetDoDefActivity, a
 * static field shared by every instance and seeded from the "lastGetDefActivity-102" preference on
 * first use. A successful sync updates both the static field and the preference. The response
 * handler runs off the UI thread, and every outcome, including a skipped fetch, reaches mCallback
 * through AQUtility.post.
 */
package com.sytevia.op;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

public final class EdoGetRecipesHelper {
	public static String TAG = "Recipe";

	public EdoGetRecipesHelper(EdoOpHelperCallback callBack) {
		mCallback = callBack;
	}

	public static long lastGetDoDefActivity = 0;
	public static final int DO_DEF_INTERVAL = 1800; // 30 minutes

	/**
	 * With no recipes stored this always returns true. Example: last fetch at 1000 s and now 2700
	 * s gives 1700 ≤ 1800, so it is skipped; at 2801 s the gap is 1801 and it fetches.
	 */
	private boolean needUpdate() {
		boolean ret = true;
		if (EdoUtilities.isRecipeExist()) {
			if (lastGetDoDefActivity == 0) {
				String lastGetDef = EdoUtilities.getPref("lastGetDefActivity-102");
				if (lastGetDef != null) {
					// An unparsable stored value becomes 1, which is far in the past, so a fetch
					// happens and a successful one overwrites the bad value.
					long defActivity = 1;
					try {
						defActivity = Long.parseLong(lastGetDef);
					} catch (Exception e) {
						e.printStackTrace();
					}
					lastGetDoDefActivity = defActivity;
				}
			}
			// Time is kept in whole seconds to match DO_DEF_INTERVAL and the stored preference.
			long currTime = System.currentTimeMillis() / 1000;
			if (currTime - lastGetDoDefActivity <= DO_DEF_INTERVAL) {
				ret = false;
			}
		}
		return ret;
	}

	public void getDataFromServer() {
		if (!needUpdate()) {
			AQUtility.post(new Runnable() {

				@Override
				public void run() {
					mCallback.callback(0, 0, null, null);
				}
			});
		} else {
			String url = EdoEnvironment.getServerUrl();
			String subUrl = "/configuration/getDoDefinitions";
			HashMap<String, String> params = new HashMap<String, String>();
			
			params.put("osType", "android");

			// The preference written after a successful sync doubles as the staleTime query value;
			// it is sent empty when no sync has succeeded yet.
			String staleTime = EdoUtilities.getPref("lastGetDefActivity-102");
			if (staleTime == null) {
				staleTime = "";
			}

			params.put("staleTime", staleTime);
	        url = EdoUtilities.buildUrl(url, subUrl, params);

			// uiCallback(false) keeps syncing and persisting recipes off the UI thread.
			callback.url(url).type(String.class).uiCallback(false);
			callback.async(AQUtility.getContext());
		}
	}

	EdoAjaxCallback callback = new EdoAjaxCallback() {
		@Override
		public void callback(String url, String resultObject, AjaxStatus status) {
			// Stays -1 for any failure other than the -101, -102 and -103 codes, which map to -4.
			int resultCode = -1;

			String msg = status.getMessage();
			int responseCode = status.getCode();
			EdoLog.i(TAG, "Get Recipes: " + responseCode + " " + msg);
			if (responseCode == -101 || responseCode == -102 || responseCode == -103) {
				resultCode = -4;
			} else if (responseCode == 200) {
				RecipeManager rm = RecipeManager.getInstance();
			    boolean result = rm.syncRecipes(resultObject);
				// Active state is updated even when syncRecipes fails, but persisting and
				// recording the fetch time need a successful sync.
				rm.updateActiveState();
				if (result) {
					result = rm.persistRecipes();
				}
				if (result) {
					resultCode = 0;
				}
			}

			if (resultCode == 0) {
				lastGetDoDefActivity = (long) (System.currentTimeMillis() / 1000); // milli seconds to seconds
				EdoUtilities.setPref("lastGetDefActivity-102", String.valueOf(lastGetDoDefActivity));
			}

			// deliver the result on the UI thread
			final int result = resultCode;
			AQUtility.post(new Runnable() {

				@Override
				public void run() {
					mCallback.callback(0, result, null, null);
				}
			});
		}
	};

	private EdoOpHelperCallback mCallback = null;
}
