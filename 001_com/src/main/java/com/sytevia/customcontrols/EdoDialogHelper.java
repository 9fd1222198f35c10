/*
 * Static helpers that show short toasts and dialog fragments built by EdoDialogFragment.
 * Authentication result codes are mapped to string resources in a shared static table, and
 * toastForAuth and alertForAuth fall back to a generic failure string for any unmapped code. Each
 * dialog is shown through the activity's support fragment manager. Several alert and actionSheet
 * variants run inline when already on the main looper and otherwise hand the work to
 * AQUtility.post. The String-based confirm variants always post, even from the main thread, so
 * callers must not expect the dialog to exist when the call returns.
 */
package com.sytevia.customcontrols;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.sytevia.R;
import com.sytevia.utils.EdoLog;

import java.util.HashMap;

public final class EdoDialogHelper {
    /**
     * Log tag, used when confirm is given a null activity.
     */
    static final String TAG = EdoDialogHelper.class.getSimpleName();

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private EdoDialogHelper() {

    }

    /**
     * Integer keys make lint suggest SparseArray; the annotation suppresses that suggestion for
     * this map.
     */
    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, Integer> errorMap;

    static {
        // Filled once at class load; lookups only read it afterwards.
        errorMap = new HashMap<Integer, Integer>();
        errorMap.put(0, R.string.success);
        errorMap.put(1, R.string.auth_baduser);
        errorMap.put(1, R.string.auth_badpassword);
        errorMap.put(704, R.string.auth_servererror);
        errorMap.put(705, R.string.auth_actpending);
        errorMap.put(801, R.string.auth_invalidaccount);
        errorMap.put(802, R.string.auth_invalidhost);
        errorMap.put(901, R.string.auth_accounterror);
        errorMap.put(-2, R.string.auth_usercancelled);
        errorMap.put(-4, R.string.network_error);
        errorMap.put(-5, R.string.limited_access_to_fb);
    }

    /**
     * Uses the context held by AQUtility, so it needs no activity, but that context must already
     * be set before the first toast.
     */
    public static void toast(String msg) {
        Toast.makeText(AQUtility.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same as the String form, but the message is a string resource id resolved by Toast itself.
     */
    public static void toast(int msg) {
        Toast.makeText(AQUtility.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * A code missing from errorMap, for example 999, gets R.string.authentication_failed; code 0
     * gets R.string.success.
     */
    public static void toastForAuth(int resultCode) {
        Integer val = errorMap.get(resultCode);
        if (val == null) {
            val = R.string.authentication_failed;
        }
        Toast.makeText(AQUtility.getContext(), val, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same lookup and fallback as toastForAuth; the resolved text becomes the dialog title, with
     * no message body.
     */
    public static void alertForAuth(FragmentActivity ctx, int resultCode) {
        Integer val = errorMap.get(resultCode);
        if (val == null) {
            val = R.string.authentication_failed;
        }
        String titleStr = ctx.getString(val);
        alert(ctx, titleStr);
    }

    public static void alert(FragmentActivity ctx, int msg) {
        String titleStr = ctx.getString(msg);
        alert(ctx, titleStr, null);
    }

    public static void alert(FragmentActivity ctx, String msg) {
        alert(ctx, msg, null);
    }

    /**
     * Shown on the calling thread with no null check, so ctx must be non-null and the caller
     * should already be on the main thread.
     */
    public static void alert(FragmentActivity ctx, String title, String msg) {
        EdoDialogFragment fragment = EdoDialogFragment.alert2(title, msg, android.R.drawable.ic_dialog_info, null);
        fragment.show(ctx.getSupportFragmentManager(), "alert");
    }

    /**
     * When called off the main looper, the dialog is posted instead of shown inline; a null ctx
     * makes the runnable show nothing.
     */
    public static void alert(final FragmentActivity ctx, final String title, final String msg, final int icon) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (ctx != null) {
                    EdoDialogFragment fragment = EdoDialogFragment.alert2(title, msg, icon, null);
                    fragment.show(ctx.getSupportFragmentManager(), "alert");
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            AQUtility.post(runnable);
        }
    }

    /**
     * Same threading as the icon-only variant, but passes positiveCallback and registers the
     * fragment under the tag "show" rather than "alert".
     */
    public static void alert(final FragmentActivity ctx, final String title, final String msg, final int icon, final DialogInterface.OnClickListener positiveCallback) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (ctx != null) {
                    EdoDialogFragment fragment = EdoDialogFragment.alert2(title, msg, icon, positiveCallback);
                    fragment.show(ctx.getSupportFragmentManager(), "show");
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            AQUtility.post(runnable);
        }
    }

    /**
     * A null ctx is only logged and nothing is posted; otherwise the dialog is always posted, with
     * no negative callback.
     */
    public static void confirm(final FragmentActivity ctx, final String title, final String msg, final DialogInterface.OnClickListener positiveCallback) {
        if (ctx == null) {
            EdoLog.e(TAG, "context is null");
        } else {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    EdoDialogFragment fragment = EdoDialogFragment.confirm(title, msg, android.R.drawable.ic_dialog_info, positiveCallback, null);
                    fragment.show(ctx.getSupportFragmentManager(), "alert");
                }
            };
            AQUtility.post(runnable);
        }
    }

    /**
     * The resolved text is passed as the title, with a null message body.
     */
    public static void confirm(FragmentActivity ctx, int msg, DialogInterface.OnClickListener positiveCallback, DialogInterface.OnClickListener negativeCallback) {
        String msgStr = ctx.getString(msg);
        confirm(ctx, msgStr, null, positiveCallback, negativeCallback);
    }

    public static void confirm(FragmentActivity ctx, String msg, DialogInterface.OnClickListener positiveCallback, DialogInterface.OnClickListener negativeCallback) {
        confirm(ctx, msg, null, positiveCallback, negativeCallback);
    }

	/**
	 * Resolves the message and both button labels from resources and shows the dialog directly,
	 * without posting and without a null check on ctx.
	 */
	public static void confirm(FragmentActivity ctx, int msg, int positive, int negative, DialogInterface.OnClickListener positiveCallback, DialogInterface.OnClickListener negativeCallback) {
		String msgStr = ctx.getString(msg);
		String positiveStr = ctx.getString(positive);
		String negativeStr = ctx.getString(negative);
		EdoDialogFragment fragment = EdoDialogFragment.confirm(msgStr, null, positiveStr, negativeStr, android.R.drawable.ic_dialog_info, positiveCallback, negativeCallback);
		fragment.show(ctx.getSupportFragmentManager(), "alert");
	}

    /**
     * Only the title comes from a resource; the message is used as given.
     */
    public static void confirm(FragmentActivity ctx, int title, String message, DialogInterface.OnClickListener positiveCallback, DialogInterface.OnClickListener negativeCallback) {
        String titleStr = ctx.getString(title);
        confirm(ctx, titleStr, message, positiveCallback, negativeCallback);
    }

    /**
     * Always posted, even from the main thread; a null ctx is checked inside the runnable, so the
     * call silently shows nothing.
     */
    public static void confirm(final FragmentActivity ctx, final String title, final String message, final DialogInterface.OnClickListener positiveCallback, final DialogInterface.OnClickListener negativeCallback) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (ctx != null) {
                    EdoDialogFragment fragment = EdoDialogFragment.confirm(title, message, android.R.drawable.ic_dialog_info, positiveCallback, negativeCallback);
                    fragment.show(ctx.getSupportFragmentManager(), "alert");
                }
            }
        };
        AQUtility.post(runnable);
    }

    /**
     * Same inline-or-post choice as alert; there is no null check on ctx, so a null activity fails
     * when the runnable runs.
     */
    public static void actionSheet(final FragmentActivity ctx, final String title, final String[] options, final int defaultSelected,
                                   final DialogInterface.OnClickListener nagativeButtonCallback, final DialogInterface.OnClickListener itemClickedCallback) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                EdoDialogFragment fragment = EdoDialogFragment.actionSheet(title, options, defaultSelected, nagativeButtonCallback, itemClickedCallback);
                fragment.show(ctx.getSupportFragmentManager(), "actionSheet");
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            AQUtility.post(runnable);
        }
    }
}
