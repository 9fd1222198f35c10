// Stand-in for the Facebook Android SDK 3.x (com.facebook.widget.FacebookDialog): only the callback
// types the app implements. The stand-in opens no native share dialogs.
package com.facebook.widget;

import android.os.Bundle;

/** Native Facebook share dialogs; here only their result types. */
public class FacebookDialog {

    /** Result of a native dialog. */
    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }

    /** A dialog call waiting for its result. */
    public static class PendingCall {
    }
}
