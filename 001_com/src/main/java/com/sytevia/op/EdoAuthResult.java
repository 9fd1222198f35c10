package com.sytevia.op;

import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Result of an authentication call (create, login, register, logout). The server answers HTTP 200
 * with {"code":0,"accessToken":...,"userName":...} on success, or {"code":n,"errorMessage":...}
 * when it refuses; HTTP 401 means the session token has ended.
 */
public final class EdoAuthResult {
	static final String TAG = "Login";

	public int code;
	public String errorMessage;
	public String userName;
	public String accessToken;

	/**
	 * AQuery codes -101, -102 and -103 become -4 and 401 stays 401. Any other non-200 status, and a
	 * 200 reply that cannot be read or has no token, becomes 704 (server error).
	 */
	public static EdoAuthResult parse(int httpStatus, String responseBody) {
		EdoAuthResult ar = new EdoAuthResult();
		if (httpStatus == -101 || httpStatus == -102 || httpStatus == -103) {
			ar.code = -4;
		} else if (httpStatus == 401) {
			ar.code = 401;
		} else if (httpStatus != 200) {
			ar.code = EdoUserAuthHelper.AUTH_SERVERERROR;
		} else {
			try {
				JsonNode json = EdoUtilities.jsonMapper().readTree(responseBody);
				ar.code = json.path("code").asInt(0);
				ar.errorMessage = json.path("errorMessage").asText(null);
				ar.userName = json.path("userName").asText(null);
				ar.accessToken = json.path("accessToken").asText(null);
				if (ar.code == 0 && EdoUtilities.isEmpty(ar.accessToken)) {
					ar.code = EdoUserAuthHelper.AUTH_SERVERERROR;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ar.code = EdoUserAuthHelper.AUTH_SERVERERROR;
			}
		}
		return ar;
	}
}
