// Stand-in for the Samsung MultiWindow SDK (com.samsung.android.sdk.multiwindow.SMultiWindow): a
// device feature. A device has split windows when it declares the system feature
// "com.sec.feature.multiwindow" (free-style windows: "com.sec.feature.multiwindow.freestyle"); this
// one does not, so initialize() throws and no feature is enabled. (A test can declare the feature
// with Robolectric's ShadowPackageManager.setSystemFeature.)
package com.samsung.android.sdk.multiwindow;

import android.content.Context;
import android.content.pm.PackageManager;

import com.samsung.android.sdk.SsdkUnsupportedException;

/** Whether the device can show apps in split (or free-style) windows. */
public class SMultiWindow {
    public static final int MULTIWINDOW = 1;
    public static final int FREE_STYLE = 2;

    static final String FEATURE_MULTIWINDOW = "com.sec.feature.multiwindow";
    static final String FEATURE_FREE_STYLE = "com.sec.feature.multiwindow.freestyle";

    private boolean mMultiWindow;
    private boolean mFreeStyle;

    public SMultiWindow() {
    }

    /** Reads the device's window features; throws when it has no split windows. */
    public void initialize(Context context) throws SsdkUnsupportedException {
        PackageManager pm = context.getPackageManager();
        mMultiWindow = pm.hasSystemFeature(FEATURE_MULTIWINDOW);
        mFreeStyle = mMultiWindow && pm.hasSystemFeature(FEATURE_FREE_STYLE);
        if (!mMultiWindow) {
            throw new SsdkUnsupportedException("This device does not support multi window");
        }
    }

    /** Whether the feature ({@link #MULTIWINDOW} or {@link #FREE_STYLE}) is there; false before initialize. */
    public boolean isFeatureEnabled(int type) {
        switch (type) {
            case MULTIWINDOW:
                return mMultiWindow;
            case FREE_STYLE:
                return mFreeStyle;
            default:
                return false;
        }
    }
}
