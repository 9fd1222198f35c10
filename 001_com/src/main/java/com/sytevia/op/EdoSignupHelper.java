package com.sytevia.op;

import com.sytevia.account.UserManager;
import com.sytevia.utils.EdoLog;

import java.util.HashMap;

/**
 * Signs up with one account type (0 guest/device, 2 Facebook, 21 Google): upgrades the current
 * guest account when there is one, otherwise creates an account, and logs in instead when the
 * account already exists.
 */
public final class EdoSignupHelper {
	static final String TAG = "Login";

	private final int mAcctType;

	public EdoSignupHelper(int acctType) {
		mAcctType = acctType;
	}

	/**
	 * The callback gets (0, 0, syteviaToken, extras with "userName") on success, otherwise the
	 * failure code with "errorMessage" in extras when the server gave one. store is handed to the
	 * login, where true stores the local data first.
	 */
	public void signUp(final String userName, final String password, final HashMap<String, Object> extras,
			final EdoOpHelperCallback callback, final boolean store) {
		// The login's result carries the sign-up values too (e.g. the Facebook token), as a
		// created account's result does.
		final EdoOpHelperCallback loginCb = new EdoOpHelperCallback() {
			@Override
			public void callback(int request, int result, String resultObject, HashMap<String, Object> resultExtras) {
				HashMap<String, Object> all = new HashMap<String, Object>();
				if (extras != null) {
					all.putAll(extras);
				}
				if (resultExtras != null) {
					all.putAll(resultExtras);
				}
				callback.callback(request, result, resultObject, all);
			}
		};
		EdoOpHelperCallback createCb = new EdoOpHelperCallback() {
			@Override
			public void callback(int request, int result, String resultObject, HashMap<String, Object> resultExtras) {
				Object msg = resultExtras == null ? null : resultExtras.get("errorMessage");
				boolean exists = result == EdoUserAuthHelper.AUTH_USERNAME_UNAVAILABLE
						|| (msg != null && msg.toString().contains("already exists"));
				EdoLog.d(TAG, "signUp type=" + mAcctType + " result=" + result + " exists=" + exists);
				if (exists) {
					EdoUserAuthHelper.login(userName, password, loginCb, mAcctType, store);
				} else {
					callback.callback(request, result, resultObject, resultExtras);
				}
			}
		};

		UserManager um = UserManager.getInstance();
		// Only a social sign-up can take over a guest account; a guest sign-up creates or logs in.
		if (mAcctType != EdoUserAuthHelper.ACCT_TYPE_DEVICEID && um.isLogined() && um.isTemporaryAccount()) {
			EdoUserAuthHelper.upgrade(userName, password, um.getEdoAccessToken(), extras, createCb, mAcctType);
		} else {
			EdoUserAuthHelper.create(userName, password, extras, createCb, mAcctType);
		}
	}
}
