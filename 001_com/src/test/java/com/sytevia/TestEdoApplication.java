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
 * replacement is running before the app starts, binding EdoDataService creates the service and
 * hands its binder to the app, the web engine's page reports itself loaded, and the services the
 * app starts while starting run (AppRun.runServices).
 */
public class TestEdoApplication extends EdoApplication {
    /** The billing service the app binds (a test may report a purchase on it). */
    public static com.android.vending.billing.StandInBillingService billing;

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new java.util.Random().nextLong()));
        AppRun.backend();
        // A new process starts the app with its statics fresh; Robolectric keeps them between the
        // test methods of a class, where a trending-photos fetch that a test's end cut off would
        // leave the helper busy for good, and the database would stay the first test's.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.sytevia.op.EdoTrendingPicHelper.class,
                "isDiscovering", false);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.sytevia.dal.EdoDatabaseHelper.class,
                "instance", null);
        warmUpImageDecoding();
        // the phone's SMS service, which SmsManager asks for its subscription before it splits a
        // text (Robolectric has none); ShadowSmsManager records what is sent
        org.robolectric.shadows.ShadowServiceManager.addBinderService("isms",
                com.android.internal.telephony.ISms.class, new com.android.internal.telephony.ISms.Default() {
                    private final android.os.Binder binder = new android.os.Binder();

                    @Override
                    public android.os.IBinder asBinder() {
                        return binder;
                    }
                });
        // a phone's shared storage is mounted (Robolectric's reports it removed)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(devices.CalendarProviderStandIn.class, devices.CalendarProviderStandIn.AUTHORITY);
        Robolectric.setupContentProvider(devices.ContactsProviderStandIn.class, devices.ContactsProviderStandIn.AUTHORITY);
        // Google Play's billing service, which a phone has installed (the stand-in answers unpaid)
        billing = new com.android.vending.billing.StandInBillingService();
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new android.content.ComponentName("com.android.vending",
                        com.android.vending.billing.StandInBillingService.class.getName()),
                billing);
        super.onCreate();
        // Android's WebView reports the web engine's page finished once it has read it from the
        // assets; Robolectric's loads no page, so the host reports it.
        android.webkit.WebView engine = org.robolectric.util.ReflectionHelpers.getField(
                com.sytevia.webengine.EdoWebdoEngine.getInstance(), "webview");
        shadowOf(engine).getWebViewClient().onPageFinished(engine, shadowOf(engine).getLastLoadedUrl());
        // Android runs the services the app started while starting: GCM's registration.
        AppRun.runServices();
    }

    /**
     * Robolectric's native graphics fill their JNI class table on the first file decode; two
     * threads doing that at once (AQuery decodes icons on several) abort the JVM, so the main
     * thread decodes one file first.
     */
    private void warmUpImageDecoding() {
        java.io.File file = new java.io.File(getCacheDir(), "warm-up.png");
        try {
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                        .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
                android.graphics.BitmapFactory.decodeFileDescriptor(in.getFD());
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The EdoDataService the app bound; Android hands later starts of the service to it. */
    static EdoDataService dataService;

    /** The intents the app bound services with (Robolectric lists them among the started ones). */
    static final java.util.Set<Intent> bindings = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        bindings.add(service);
        if (service.getComponent() != null
                && EdoDataService.class.getName().equals(service.getComponent().getClassName())) {
            dataService = Robolectric.setupService(EdoDataService.class);
            shadowOf(this).setComponentNameAndServiceForBindService(service.getComponent(),
                    dataService.onBind(service));
        }
        return super.bindService(service, conn, flags);
    }
}
