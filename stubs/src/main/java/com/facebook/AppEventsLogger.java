// Stand-in for the Facebook Android SDK 3.x (com.facebook.AppEventsLogger): app-event analytics are
// not sent anywhere; the events are only written to the device log.
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/** Logs app installs, events and purchases for a Facebook application id (here, to the log only). */
public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private final String mApplicationId;

    private AppEventsLogger(String applicationId) {
        mApplicationId = applicationId;
    }

    public static void activateApp(Context context, String applicationId) {
        Log.d(TAG, "activateApp " + applicationId);
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public void logEvent(String eventName) {
        Log.d(TAG, mApplicationId + " event " + eventName);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Log.d(TAG, mApplicationId + " purchase " + purchaseAmount + " " + currency.getCurrencyCode() + " " + parameters);
    }
}
