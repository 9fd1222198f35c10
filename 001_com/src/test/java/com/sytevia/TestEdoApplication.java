package com.sytevia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.provider.Settings;

import org.robolectric.Robolectric;

import com.sytevia.services.EdoDataService;

/**
 * The app as Robolectric hosts it (Robolectric picks this class up in place of EdoApplication).
 * It does what Android would do around the app: the device has an ANDROID_ID, the backend
 * replacement is running before the app starts, and binding EdoDataService creates the service and
 * hands its binder to the app.
 */
public class TestEdoApplication extends EdoApplication {

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new java.util.Random().nextLong()));
        AppRun.backend();
        super.onCreate();
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        if (service.getComponent() != null
                && EdoDataService.class.getName().equals(service.getComponent().getClassName())) {
            EdoDataService dataService = Robolectric.setupService(EdoDataService.class);
            shadowOf(this).setComponentNameAndServiceForBindService(service.getComponent(),
                    dataService.onBind(service));
        }
        return super.bindService(service, conn, flags);
    }
}
