/*
 * Opens an email compose screen through ACTION_SENDTO with a mailto: URI. The URI lists the
 * payload's "emailRecipientEmail", then "email", then each "Email" field found in the JSON array
 * "attendees". The subject comes from "emailSubject", and the body is "emailText" plus a fixed
 * signature, rendered with Html.fromHtml. Returns 3 without an activity, 2 when a mail app starts,
 * and 1 with a toast when none is found.
 */
package com.sytevia.clientactions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

public class EdoActionClientSendEmail extends EdoBaseAction {
		final String defaultEmailText = "\n\nPowered by SyteVia http://ezly.do";
		
		public EdoActionClientSendEmail()
		{
			
		}
		@SuppressWarnings("deprecation")
		@Override
		protected int executeInternal() {
			if ( ctx == null )
			{
				return 3;
			}
			else
			{
				Object emailRecipientEmail = params.get("emailRecipientEmail");
				if ( emailRecipientEmail == null)
					emailRecipientEmail = "";
				Intent data = new Intent(Intent.ACTION_SENDTO);
				Object emailSubject = params.get("emailSubject");
				Object emailText = params.get("emailText");
		
				Object email = params.get("email");
				ArrayList<String> receiver = new ArrayList<String>();
				if ( email != null && !EdoUtilities.isEmpty(email.toString()) )
					receiver.add( email.toString() );
		
				Object attendeesObj = params.get("attendees");
				if ( attendeesObj != null )
				{
					try { 
					    // A malformed attendees string is printed and skipped, and JSON that is
					    // not an array is ignored; the other recipients are still used.
					    JsonNode jsonObj = EdoUtilities.jsonMapper().readTree(attendeesObj.toString());
						if ( jsonObj.isArray() )
						{
		        			JsonNode emailObj;
		        			for ( JsonNode joItem : jsonObj)
		        			{
		        				emailObj = joItem.get("Email");
		        				if ( emailObj != null )
		        					receiver.add( emailObj.asText() );
		        			}
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
				String mailto = emailRecipientEmail.toString();
				// Each address is added after " ;", so "a@x" plus receiver "b@y" gives "a@x ;b@y",
				// and an empty main recipient gives " ;b@y".
				for ( String recv : receiver )
				{
					mailto += " ;" + recv  ;
				}
		        data.setData(Uri.parse("mailto:" + mailto));
		    	if ( emailSubject != null )
		    		data.putExtra(Intent.EXTRA_SUBJECT, emailSubject.toString());
		    	
		        java.lang.CharSequence text;
		        if ( emailText == null )
		        {
		        	text = defaultEmailText;
		        }
		        else
		        {
		        	text = emailText.toString() + defaultEmailText;
		        }
		        // Html.fromHtml treats newlines as plain whitespace, so line breaks in the body
		        // need <br> tags, and HTML in emailText is rendered.
		        data.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text.toString()));
		        
		        try
		        {
		        	// Request code 53 marks this launch in onActivityResult.
		        	ctx.startActivityForResult(data, 53);
		        	return 2;
		        }
		        catch(ActivityNotFoundException e)
		        {
		        	EdoReporting.logError("EdoClientAction", e.getMessage());
		        	EdoDialogHelper.toast("Has no email client!");
		        	return 1;
		        }
			}
		}
	}
