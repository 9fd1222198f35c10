package com.sytevia.op;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoConstants;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.entity.StringEntity;

/**
 * Gets a short invite link for a user from the URL-shortening service: the Google Play invite link
 * for a text message (apiId 1) or the e-mail landing page (apiId 2), with the user as referrer.
 */
public final class EdoShortenUrlHelper {
	static final String TAG = "EdoShortenUrl";

	private final int mApiId;
	private final EdoOpHelperCallback mCallback;

	public EdoShortenUrlHelper(int apiId, EdoOpHelperCallback callback) {
		mApiId = apiId;
		mCallback = callback;
	}

	/**
	 * Calls back (apiId, 0, shortUrl, null); -4 for a network error, -1 for any other failure.
	 */
	public void execute(String userName) {
		String longUrl = mApiId == 1 ? EdoConstants.GOOGLEPLAY_URL_INVITE : EdoConstants.EDO_URL_EMAIL;
		HashMap<String, Object> body = new HashMap<String, Object>();
		try {
			longUrl += (longUrl.contains("?") ? "&" : "?") + "referrer=" + URLEncoder.encode(userName, "UTF-8");
			body.put("longUrl", longUrl);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("%entity", new StringEntity(EdoUtilities.objToJsonString(body), "UTF-8"));
			callback.url(EdoEnvironment.getShortenerUrl() + "/v1/url").type(String.class).uiCallback(true).params(params);
			callback.async(AQUtility.getContext());
		} catch (Exception e) {
			e.printStackTrace();
			mCallback.callback(mApiId, -1, null, null);
		}
	}

	AjaxCallback<String> callback = new AjaxCallback<String>() {
		@Override
		public void callback(String url, String resultObject, AjaxStatus status) {
			int code = status.getCode();
			int result = -1;
			String shortUrl = null;
			if (code == -101 || code == -102 || code == -103) {
				result = -4;
			} else if (code == 200) {
				try {
					shortUrl = EdoUtilities.jsonMapper().readTree(resultObject).get("id").asText();
					result = 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			EdoLog.d(TAG, "shorten " + code + " -> " + shortUrl);
			mCallback.callback(mApiId, result, shortUrl, null);
		}
	};
}
