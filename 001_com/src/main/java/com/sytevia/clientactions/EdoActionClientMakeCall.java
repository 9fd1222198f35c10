/*
 * Starts a phone call to the number in the parameters, or opens the dialer with no number when
 * none is given. Once the phone app has been launched it returns 2. It returns 1 on failure and 3
 * without a context.
 */
package com.sytevia.clientactions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.sytevia.R;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

public class EdoActionClientMakeCall extends EdoBaseAction {
	
	@Override
	protected int executeInternal() {
		int ret = 1;
		// `ctx` must be able to start an activity for a result. Request code 54 is used for both
		// the call and the dial intents.
		if (ctx != null) {
			try {
				Object phoneNum = params.get("phonenumber");
				// A missing or empty number falls through to `ACTION_DIAL`, which only opens the
				// dialer.
				if (phoneNum != null && !EdoUtilities.isEmpty(phoneNum.toString())) {
	
					try {
						Intent phoneCallIntent = new Intent(Intent.ACTION_CALL);
						phoneCallIntent.setData(Uri.parse("tel:" + phoneNum.toString()));
						phoneCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Start phone application
	                    ctx.startActivityForResult(phoneCallIntent,54);

						ret = 2;
					}
					catch (ActivityNotFoundException e) {
						ret = 1;
						EdoReporting.logError("EdoClientAction", e.getMessage());
						// Can't open phone application
						EdoDialogHelper.toast(R.string.has_no_phone_call_client);
					}
					catch (Exception e) {
						EdoReporting.logError("EdoClientAction", e.getMessage());
					}
				}
				else {
					Intent dialIntent = new Intent(Intent.ACTION_DIAL);
					dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Start phone application
	                ctx.startActivityForResult(dialIntent,54);
	
					ret = 2;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else {
			ret = 3;
		}
		
		return ret;
	}

}
