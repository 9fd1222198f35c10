package com.sytevia.op;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Looks an address up with the maps service's geocoding.
 */
public final class EdoGoogleApiHelper {
	static final String TAG = "Location";

	private final int mAddrType;
	private final EdoOpHelperCallback mCallback;

	public EdoGoogleApiHelper(int addrType, EdoOpHelperCallback callback) {
		mAddrType = addrType;
		mCallback = callback;
	}

	/**
	 * Calls back (addrType, 0, formatted address, {"address","latitude","longitude"}) when found;
	 * 1 when the address is unknown, -4 for a network error, -1 for a bad answer.
	 */
	public void execute(String address) {
		try {
			String url = EdoEnvironment.getMapsUrl() + "/api/geocode/json?address=" + URLEncoder.encode(address, "UTF-8");
			callback.url(url).type(String.class).uiCallback(true);
			callback.async(AQUtility.getContext());
		} catch (Exception e) {
			e.printStackTrace();
			mCallback.callback(mAddrType, -1, null, null);
		}
	}

	AjaxCallback<String> callback = new AjaxCallback<String>() {
		@Override
		public void callback(String url, String resultObject, AjaxStatus status) {
			int code = status.getCode();
			int result = -1;
			String formatted = null;
			HashMap<String, Object> extras = null;
			if (code == -101 || code == -102 || code == -103) {
				result = -4;
			} else if (code == 200) {
				try {
					JsonNode json = EdoUtilities.jsonMapper().readTree(resultObject);
					if ("OK".equals(json.path("status").asText())) {
						JsonNode first = json.path("results").get(0);
						JsonNode loc = first.path("geometry").path("location");
						formatted = first.path("formatted_address").asText();
						extras = new HashMap<String, Object>();
						extras.put("address", formatted);
						extras.put("latitude", loc.path("lat").asText());
						extras.put("longitude", loc.path("lng").asText());
						result = 0;
					} else {
						result = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			EdoLog.d(TAG, "geocode " + code + " -> " + result + " " + formatted);
			mCallback.callback(mAddrType, result, formatted, extras);
		}
	};
}
