/*
 * Opens the device's messaging app on an smsto: URI with a prefilled body. The recipient comes
 * from "smsTo" or, failing that, "phoneNumber", and a fixed signature is appended to any
 * "smsText". Returns 3 without an activity and 2 once the intent is started. It returns 1 when
 * starting it throws, after logging the error and showing a toast.
 */
package com.sytevia.clientactions;

import android.content.Intent;
import android.net.Uri;

import com.sytevia.R;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

public class EdoActionClientSMS extends EdoBaseAction 
{
	/**
	 * Appended after every message text, and used alone when the payload has no text.
	 */
	final String defaultSmsText = "\n\nSent via SyteVia http://ezly.do"; 
	
	public EdoActionClientSMS()
	{
	}
	
	
	@Override
	protected int executeInternal() {

		if ( ctx == null )
		{
			return 3;
		}
		else
		{
			String smsTo = "";
			Object obj = params.get("smsTo");
			if ( obj == null)
			{
				obj = params.get("phoneNumber");			// fall back to phoneNumber when smsTo is absent
			}
			if (obj != null)
			{
				// With neither key set the recipient stays empty, giving the URI "smsto:" and
				// leaving the number to the user.
				smsTo = obj.toString();
			}
			
			String smsText ="";
			obj = params.get("smsText");
			if (obj != null)
			{
				smsText = obj.toString() + defaultSmsText;
			}
			else
			{
				smsText = defaultSmsText;
			}
			
			if ( !EdoUtilities.isEmpty(smsTo) && EdoUtilities.isEmpty(smsText) )
			{
			}
			
			try
			{
				Intent smsIntent = new Intent(
						android.content.Intent.ACTION_SENDTO, Uri.parse("smsto:"
								+ smsTo));
				smsIntent.putExtra("sms_body", smsText);
				// Request code 2123 identifies this launch in the activity's onActivityResult.
				ctx.startActivityForResult(smsIntent, 2123);
				return 2;
			}
			catch (Exception e)
			{
				EdoReporting.logError("EdoClientAction", e.getMessage());
				EdoDialogHelper.toast(R.string.has_no_sms_client);
				
			}
			
			return 1;
		}
	}

}
