/*
 * Builds a mailto intent from the task's "email" value plus any attendee addresses read from a
 * JSON array under "attendees", adds a subject and an HTML-rendered body, and starts an email app
 * for a result with request code 5. executeInternal returns 0 once an activity is started, and 1
 * with a toast when no app can handle the intent. mTask and mCtx are inherited from EdoBaseAction.
 */
package com.sytevia.actions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.gear.consumer.R;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;

public class EdoSendEmailAction extends EdoBaseAction {
    
    @Override
    protected int executeInternal() {
        int rc = 1;
        Object reqObj = mTask.get("email"); // recipient
        // A missing recipient becomes an empty string, so with attendees the address list then
        // begins with " ;".
        reqObj= reqObj == null ? "" : reqObj;
        final String recipient = reqObj.toString();
        
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        
        // subject and text are looked up but fixed texts are sent
        reqObj = mTask.get("emailSubject");
        final String emailSubject = "Send from Watch";
        reqObj = mTask.get("emailText");
        final String emailText = "I am running late!";
        ArrayList<String> attendeeList = new ArrayList<String>();
        Object obj = mTask.get("attendees");
        if (obj != null) {
            try {
                // If parsing fails, the stack trace is printed and the attendee list stays empty,
                // so only the recipient is addressed.
                JsonNode jsonNode = EdoUtilities.jsonMapper().readTree(obj.toString());
                // JSON that is not an array adds no attendees.
                if (jsonNode.isArray()) {
                    Iterator<JsonNode> itr = jsonNode.iterator();
                    while (itr.hasNext()) {
                        JsonNode attendee = itr.next();
                        // Array elements without an "Email" field are skipped.
                        JsonNode mailNode = attendee.get("Email");
                        if (mailNode != null) {
                            attendeeList.add(mailNode.asText());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String multipleReceivers = recipient.toString();
        // attendees are appended to the mailto address list
        for (String item : attendeeList) {
            // Each attendee is appended after " ;"; for example, recipient "a@x" with attendees
            // "b@y" and "c@z" gives "a@x ;b@y ;c@z".
            multipleReceivers = new StringBuilder(multipleReceivers)
                    .append(" ;").append(item).toString();
        }
        
        String strUri = "mailto:" + multipleReceivers;
        emailIntent.setData(Uri.parse(strUri));
        if (null != emailSubject) {
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    emailSubject.toString());
        }
        if (null != emailText) {
            // Html.fromHtml turns the text into a styled CharSequence, so any markup in the body
            // is rendered rather than sent as tags.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    Html.fromHtml(emailText.toString()));
        }
        
        try {
            // Request code 5 lets the host activity identify this result in onActivityResult.
            mCtx.startActivityForResult(emailIntent, 5);
            rc = 0;
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            EdoDialogHelper.toast(R.string.no_email_client);
            rc = 1;
        }
        
        return rc;
    }
    
}
