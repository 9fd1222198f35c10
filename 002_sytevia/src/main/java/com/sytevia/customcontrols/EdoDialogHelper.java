/*
 * Static helpers that show toasts, plain alert dialogs and action sheets, and that build loading
 * or waiting fragments for the caller to show. Toasts use the context stored by init, so init must
 * run first. Alerts are built directly with AlertDialog.Builder and queued through AQUtility.post.
 * Action sheets go through EdoDialogFragment and run inline when already on the main thread.
 */
package com.sytevia.customcontrols;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.sytevia.gear.consumer.R;
import com.sytevia.utils.EdoLog;

public final class EdoDialogHelper {
    /**
     * Context for toasts, set by init and null until then.
     */
    private static Context context;
    final static String TAG = EdoDialogHelper.class.getSimpleName();

    private EdoDialogHelper() {
        
    }
    
    public static void init(Context ctx) {
        context = ctx;
    }
  
    public static void toast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
    
    public static void toast(int msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The resolved string becomes the title, with no message and no buttons, since both listeners
     * end up null.
     */
    public static void alert(FragmentActivity ctx, int msg) {
        String titleStr = ctx.getString(msg);
        alert(ctx, titleStr, null, null);
    }
    
    public static void alert(FragmentActivity ctx, String msg) {
        alert(ctx, msg, null, null);
    }
    
    public static void alert(FragmentActivity ctx, String title, String msg) {
        alert(ctx, title, msg, null);
    }
    
    public static void alert(FragmentActivity ctx, final String title, final String msg, final DialogInterface.OnClickListener positiveCallback) {
        // A null activity is logged and nothing is shown.
        if(ctx==null){
            EdoLog.e(TAG, "context is null");
        }else{
            alert(ctx, title, msg, positiveCallback, null);
        }
        
    }
    
    /**
     * Queued through AQUtility.post even on the main thread; a button is added only for a non-null
     * listener, so with both null the dialog has neither OK nor Cancel.
     */
    public static void alert(final FragmentActivity ctx, final String title, final String message, final DialogInterface.OnClickListener positiveCallback, final DialogInterface.OnClickListener negativeCallback) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (ctx == null)
                    return;
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setIcon(R.drawable.icon);
                if (positiveCallback != null)
                    builder.setPositiveButton(android.R.string.ok, positiveCallback);
                if (negativeCallback != null)
                    builder.setNegativeButton(android.R.string.cancel, negativeCallback);
                
                Dialog alertDialog = builder.create();
                alertDialog.show();
            }
        };
        AQUtility.post(r);
    }
    
    /**
     * Same as the string version, but title and message are resource ids passed straight to the
     * builder.
     */
    public static void alert(final FragmentActivity ctx, final int title, final int message, final DialogInterface.OnClickListener positiveCallback, final DialogInterface.OnClickListener negativeCallback) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (ctx == null)
                    return;
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setIcon(R.drawable.icon);
                if (positiveCallback != null)
                    builder.setPositiveButton(android.R.string.ok, positiveCallback);
                if (negativeCallback != null)
                    builder.setNegativeButton(android.R.string.cancel, negativeCallback);
                
                Dialog alertDialog = builder.create();
                alertDialog.show();
            }
        };
        AQUtility.post(r);
    }
    
    /**
     * No message and no cancel listener, so the returned fragment can't be cancelled; the caller
     * must show it.
     */
    public static EdoDialogFragment loading(FragmentActivity ctx) {
    	return loading(ctx, null , null);
    }
    
    public static EdoDialogFragment loading(FragmentActivity ctx, String msg, DialogInterface.OnCancelListener cancelCallback) {
    	EdoDialogFragment fragment = EdoDialogFragment.loading(msg, cancelCallback);
    	return fragment;
    }
    
    public static EdoDialogFragment waiting(FragmentActivity ctx, String title, String msg) {
    	EdoDialogFragment fragment = EdoDialogFragment.waiting(title, msg);
    	return fragment;
    }
    
    /**
     * Uses the tag actionSheet, so EdoDialogFragment.show ignores this while a sheet from either
     * sheet method is still added under that tag.
     */
    public static void actionSheet(final FragmentActivity ctx, final String title, final String[] options, final int defaultSelected, final DialogInterface.OnClickListener nagativeButtonCallback, final DialogInterface.OnClickListener itemClickedCallback) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                EdoDialogFragment fragment = EdoDialogFragment.actionSheet(title, options, defaultSelected, nagativeButtonCallback, itemClickedCallback);
                fragment.show(ctx.getSupportFragmentManager(), "actionSheet");
            }
        };

        // On the main thread the sheet is shown right away; other threads post it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else
            AQUtility.post(r);
    }
    
    public static void actionSheet2(final FragmentActivity ctx, final String title, final String[] options, final int defaultSelected, final DialogInterface.OnClickListener nagativeButtonCallback, final DialogInterface.OnClickListener positiveButtonCallback, final DialogInterface.OnClickListener itemClickedCallback) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                EdoDialogFragment fragment = EdoDialogFragment.actionSheet2(title, options, defaultSelected, nagativeButtonCallback, positiveButtonCallback, itemClickedCallback);
                fragment.show(ctx.getSupportFragmentManager(), "actionSheet");
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else
            AQUtility.post(r);
    }
}
