/*
 * Places a phone call for the task, preferring a phoneNumber picked through options over the
 * task's own phoneNumber, then resets the option walk whenever option data is attached, so the
 * next run starts from the first option.
 */
package com.sytevia.actions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.gear.consumer.R;

import java.util.HashMap;

public class EdoMakeCallAction extends EdoBaseAction {
	
	@Override
	protected int executeInternal() {
		int ret = ACTION_RESULT_FAILED;
		String phoneNum = null;
		HashMap<String, String> optsResult = mActionData != null ? mActionData.optsResult : null;
		if(optsResult != null) {
			phoneNum = optsResult.get("phoneNumber");
		}
		
		if(phoneNum == null) {
			phoneNum = mTask.get("phoneNumber");
		}
		
		if(phoneNum != null && phoneNum.length() > 0) {
			try {
				// A missing dialer shows a toast and other failures are printed; both leave the
				// result FAILED.
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + phoneNum));
				mCtx.startActivityForResult(intent, 4);
				ret = ACTION_RESULT_SUCCESS;
			} catch (ActivityNotFoundException e) {
				EdoDialogHelper.toast(R.string.no_phone_call_client);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		}
		
		if(mActionData != null) {
			mActionData.cancelOption();
		}
		
		return ret;
	}

}
