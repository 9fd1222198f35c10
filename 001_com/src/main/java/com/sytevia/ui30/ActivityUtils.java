/*
 * Static helpers that start other apps through implicit intents: email, phone call, dialer, SMS,
 * the share sheet and an app store page. Each builds an Intent, starts it from the given activity
 * and catches ActivityNotFoundException when no app can handle it. After that exception, the
 * email, call, dial and SMS helpers show an alert dialog through the activity's support fragment
 * manager, while share and goToMarket show a toast. In the helpers that take a requestCode, a
 * positive value starts the intent for a result, and zero or less starts it plainly.
 */
package com.sytevia.ui30;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;

import com.sytevia.R;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.utils.EdoIOUtilities;

import java.io.File;

public final class ActivityUtils {

    public static final void sendEmail(FragmentActivity ctx, String emailAddress, String[] cc,
            String[] bb, String subject, String body, int requestCode, boolean htmlBody) {
        try {
            Intent intent;
            // With no address, ACTION_SEND typed message/rfc822 lets the user pick an email app
            // and enter the recipient there. With an address, a mailto: URI on ACTION_SENDTO
            // addresses the message directly.
            if (TextUtils.isEmpty(emailAddress)) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
            }
            else {
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + emailAddress));
            }

            // CC and BCC are added only when non-empty, so a null or zero-length array leaves them
            // out.
            if (cc != null && cc.length > 0) {
                intent.putExtra(Intent.EXTRA_CC, cc);
            }
            if (bb != null && bb.length > 0) {
                intent.putExtra(Intent.EXTRA_BCC, bb);
            }
            if (!TextUtils.isEmpty(subject)) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if (!TextUtils.isEmpty(body)) {
                // With htmlBody set, the body is passed as a Spanned, so the markup reaches the
                // receiving app as formatting rather than raw tags.
                if (htmlBody)
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
                else
                    intent.putExtra(Intent.EXTRA_TEXT, body);
            }
            // NEW_TASK starts the email app in its own task, and CLEAR_WHEN_TASK_RESET removes it
            // from this app's task when that task is reset.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            if (requestCode > 0)// startForResult
                ctx.startActivityForResult(intent, requestCode);
            else
                ctx.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // This is why the parameter is a FragmentActivity: the alert is a dialog fragment
            // shown through its support fragment manager.
            EdoDialogFragment dialogFragment = EdoDialogFragment
                    .alert2(
                            ctx.getString(R.string.has_no_email_client),
                            null,
                            android.R.drawable.ic_dialog_info,
                            null);
            dialogFragment.show(ctx.getSupportFragmentManager(), "alert");
        }
    }

    public static final void call(FragmentActivity ctx, String phoneNumber, int requestCode) {
        try {
            Uri uri = Uri.parse("tel:" + phoneNumber);
            // ACTION_CALL starts the call directly instead of showing the dialer. setFlags
            // replaces any existing flags rather than adding to them.
            Intent i = new Intent(Intent.ACTION_CALL, uri);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            if (requestCode > 0)// startForResult
                ctx.startActivityForResult(i, requestCode);
            else
                ctx.startActivity(i);
        } catch (ActivityNotFoundException ex) {
            EdoDialogFragment dialogFragment = EdoDialogFragment
                    .alert2(
                            ctx.getString(R.string.has_no_phone_call_client),
                            null,
                            android.R.drawable.ic_dialog_info,
                            null);
            dialogFragment.show(ctx.getSupportFragmentManager(), "alert");
        }
    }

    public static final void dial(FragmentActivity ctx, int requestCode) {
        try {
            // Opens the dialer with no number filled in.
            Intent i = new Intent(Intent.ACTION_DIAL);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            if (requestCode > 0)// startForResult
                ctx.startActivityForResult(i, requestCode);
            else
                ctx.startActivity(i);
        } catch (ActivityNotFoundException ex) {
            EdoDialogFragment dialogFragment = EdoDialogFragment
                    .alert2(
                            ctx.getString(R.string.has_no_phone_call_client),
                            null,
                            android.R.drawable.ic_dialog_info,
                            null);
            dialogFragment.show(ctx.getSupportFragmentManager(), "alert");
        }
    }

    public static final void sendSMS(FragmentActivity ctx, String body, int requestCode)
    {
        try
        {
            Intent i;
            {
                i = new Intent(Intent.ACTION_VIEW);
                // No recipient is set. The type asks a messaging app to open with only the body
                // prefilled.
                i.setType("vnd.android-dir/mms-sms");
            }
            if (!TextUtils.isEmpty(body))
                i.putExtra("sms_body", body);
            if (requestCode > 0)
                ctx.startActivityForResult(i, requestCode);
            else
                ctx.startActivity(i);
        }
        catch (ActivityNotFoundException e)
        {
            EdoDialogFragment dialogFragment = EdoDialogFragment
                    .alert2(
                            ctx.getString(R.string.has_no_sms_client),
                            null,
                            android.R.drawable.ic_dialog_info,
                            null);
            dialogFragment.show(ctx.getSupportFragmentManager(), "alert");
        }
    }

    public static final void sendSMS(FragmentActivity ctx, String phoneNumber, String body, int requestCode)
    {
        try
        {
            // The smsto: URI carries the recipient, and "sms_body" prefills the text only when it
            // is non-empty.
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
                    + phoneNumber));
            if (!TextUtils.isEmpty(body))
                i.putExtra("sms_body", body);
            if (requestCode > 0)
                ctx.startActivityForResult(i, requestCode);
            else
                ctx.startActivity(i);
        }
        catch (ActivityNotFoundException e)
        {
            EdoDialogFragment dialogFragment = EdoDialogFragment
                    .alert2(
                            ctx.getString(R.string.has_no_sms_client),
                            null,
                            android.R.drawable.ic_dialog_info,
                            null);
            dialogFragment.show(ctx.getSupportFragmentManager(), "alert");
        }
    }

    public static final void share(Activity ctx, String subject, String content, File imgFile)
    {
        Intent share = new Intent(Intent.ACTION_SEND);
        if(imgFile != null && imgFile.exists())
        {
            File file = new File(ctx.getCacheDir(), String.format("%s_%s.png", ctx.getString(R.string.app_name), System.currentTimeMillis()));
            EdoIOUtilities.copyFile(ctx, imgFile, file);
            file.setReadable(true, false);
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
            share.setType("image/*");
        }
        else
            share.setType("text/plain");

        // The subject goes into both the subject and the title extras, so an app that reads either
        // one shows it.
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TITLE, subject);
        share.putExtra(Intent.EXTRA_TEXT, content);
        try
        {
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            // The chooser always lets the user pick the target app, under the title "Share via".
            ctx.startActivity(Intent.createChooser(share, "Share via"));
        }
        catch (android.content.ActivityNotFoundException ex)
        {
            ex.printStackTrace();
            EdoDialogHelper.toast("Unable to share!");
        }
    }

    @SuppressLint("InlinedApi")
    public final static void goToMarket(Activity ctx, String packeageName)
    {
        try
        {
            Intent goToMarket = new Intent();
            // The URI uses a store-specific scheme. If no installed app handles it, the catch
            // shows a toast.
            goToMarket.setData(Uri.parse("samsungapps://ProductDetail/" + packeageName));
            int flags;
            // FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12, so it is added only above 11. On
            // 11 and below, only NEW_TASK and CLEAR_TOP are set.
            if (Build.VERSION.SDK_INT > 11)
                flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES;
            else
                flags = 0;
            flags |= Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
            goToMarket.addFlags(flags);
            ctx.startActivity(goToMarket);
        }
        catch (android.content.ActivityNotFoundException anfe)
        {
            EdoDialogHelper.toast("Couldn't launch the market");
        }
    }
}
