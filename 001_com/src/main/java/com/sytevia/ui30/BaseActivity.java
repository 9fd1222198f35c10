package com.sytevia.ui30;

import android.support.v4.app.FragmentActivity;

import com.sytevia.EdoApplication;

/**
 * Base of the app's screens. While a screen is started it is registered with EdoApplication under
 * its class name, which is how the app knows which screen is in front.
 */
public class BaseActivity extends FragmentActivity {
    protected final String TAG = getClass().getSimpleName();

    @Override
    protected void onStart() {
        super.onStart();
        EdoApplication.foreground(this, getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        EdoApplication.background(this, getClass().getSimpleName());
        super.onStop();
    }
}
