// Stand-in for the Facebook Android SDK 3.x (com.facebook.widget.WebDialog): the Facebook web
// dialogs are not rebuilt. The dialog only says that posting to Facebook is not available; closing
// it reports a cancel (FacebookOperationCanceledException) to the listener. Nothing is posted.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

/** A Facebook web dialog (feed post); see the note at the top of the file. */
public class WebDialog extends Dialog {

    /** Result of the dialog: the returned values, or an error. */
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private WebDialog(Context context, String action, final OnCompleteListener listener) {
        super(context);
        setTitle("Facebook");
        TextView text = new TextView(context);
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText("Facebook " + action + " is not available on this device.");
        setContentView(text);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onComplete(new Bundle(), new FacebookOperationCanceledException("User canceled the dialog"));
                }
            }
        });
    }

    /** Builds the dialog that posts to a feed ("to" in the parameters names the wall). */
    public static class FeedDialogBuilder {
        private final Context mContext;
        private OnCompleteListener mListener;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            mContext = context;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(mContext, "feed", mListener);
        }
    }
}
