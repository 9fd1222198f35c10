// Stand-in for the Samsung Mobile SDK (com.samsung.android.sdk.SsdkUnsupportedException).
package com.samsung.android.sdk;

/** The device does not support a Samsung SDK package. */
public class SsdkUnsupportedException extends Exception {
    private static final long serialVersionUID = 1L;

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
