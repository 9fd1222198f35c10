/*
 * Finishes the hosting activity and reports success, or reports failure when no activity was
 * supplied.
 */
package com.sytevia.actions;

import com.sytevia.utils.EdoLog;

public class EdoDoneAction extends EdoBaseAction {
	public static final String TAG = "EdoDoneAction";
	
	@Override
	public int executeInternal() {
		int ret = ACTION_RESULT_SUCCESS;
		if(mCtx != null) {
			mCtx.finish();
		}
		else {
			ret = ACTION_RESULT_FAILED;
		}
		EdoLog.d(TAG, "result = " + ret);
		
		return ret;
	}

}
