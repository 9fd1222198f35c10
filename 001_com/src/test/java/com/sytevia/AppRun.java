package com.sytevia;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import backend.BackendServer;

import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;

/**
 * Runs the app under Robolectric the way a user would: starts screens from their intents, lets
 * time pass on the main looper while the network and background work finish, and shows what a
 * screen displays.
 */
public final class AppRun {
    private static BackendServer backend;
    /** Held (not garbage-collected) so that its lock lasts until the JVM ends. */
    private static java.nio.channels.FileChannel backendLock;

    private AppRun() {
    }

    /**
     * The backend replacement, started once per test JVM on the port the app's setting names. A
     * file lock, held until the JVM ends, lets test runs of several checkouts take turns on it.
     */
    public static synchronized BackendServer backend() {
        if (backend == null) {
            try {
                backendLock = java.nio.channels.FileChannel.open(new File(System.getProperty("java.io.tmpdir"),
                        "backend-" + BackendServer.DEFAULT_PORT + ".lock").toPath(),
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE);
                backendLock.lock();
                backend = new BackendServer();
                backend.start();
            } catch (Exception e) {
                throw new IllegalStateException("backend replacement did not start", e);
            }
        }
        return backend;
    }

    /** The app's data service, once EdoApplication has bound it. */
    public static IEdoDataService dataService() {
        if (!waitUntil(() -> EdoApplication.dataService != null, 10000)) {
            throw new IllegalStateException("EdoDataService was not bound");
        }
        return EdoApplication.dataService;
    }

    /**
     * Signs a new e-mail user up on the backend and logs the app in as that user the way the
     * log-in screen does after the server accepts it (newUserLogedin), then waits until the app
     * has loaded the user's data. Returns the server's access token.
     */
    public static String login(String userName, String password) {
        String token = backend().createAccount(userName, password);
        IEdoDataService ds = dataService();
        java.util.HashMap<String, Object> extras = new java.util.HashMap<>();
        extras.put("loginType", 17); // e-mail, as EdoUserAuthHelper.login reports it
        extras.put("userName", userName);
        ds.newUserLogedin(userName, token, false, extras);
        refresh();
        return token;
    }

    /**
     * Logs a new e-mail user in (see login) whose account holds the sample tasks
     * (BackendServer.loadSampleTasks) and has the app load them.
     */
    public static void loginWithSampleTasks(String userName) throws java.io.IOException {
        login(userName, "Secret123");
        backend().loadSampleTasks(userName);
        refresh();
    }

    /**
     * Logs a new e-mail user in (see login), then starts the app from its launcher and returns the
     * screen it opens for a logged-in user (the task feed).
     */
    public static Activity startLoggedIn(String userName, String password) {
        login(userName, password);
        launch(com.sytevia.ui30.SplashActivity.class);
        return next(8000);
    }

    /**
     * Reloads the app as a pull on the task feed does (loadApplication: server data, then the
     * local discoveries) and waits until it is done; returns the load's result.
     */
    public static int refresh() {
        final int[] loaded = {Integer.MIN_VALUE};
        IEdoDataCallback done = (result, data) -> loaded[0] = result;
        dataService().loadApplication(done);
        if (!waitUntil(() -> loaded[0] != Integer.MIN_VALUE, 30000)) {
            throw new IllegalStateException("the app did not finish loading");
        }
        return loaded[0];
    }

    /**
     * Connects Facebook as the account screen does (opened as the list of linked accounts opens
     * it), the sign-in stand-in handing out the given Facebook user.
     */
    public static void connectFacebook(String id, String email) throws Exception {
        facebookUser(id, email);
        launch(com.sytevia.ui30.AccountInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                com.sytevia.ui30.AccountInfoActivity.class).putExtra("account_type", "Facebook"))
                .findViewById(com.sytevia.R.id.activity_account_info_connect_btn).performClick();
        next(5000); // the Facebook session screen
        if (!waitUntil(() -> com.sytevia.account.PermissionManager.getInstance().isConnected("Facebook"), 10000)) {
            throw new AssertionError("Facebook did not connect");
        }
    }

    /** The Facebook user the sign-in stand-in hands out; a null id leaves it with none. */
    public static void facebookUser(String id, String email) throws Exception {
        com.facebook.Session.setStandInUser(id == null ? null : new org.json.JSONObject().put("id", id)
                .put("first_name", "Bea").put("last_name", "Day").put("email", email), "fb-token-" + id,
                new java.util.Date(System.currentTimeMillis() + 86400000L));
    }

    /** Lets the main looper run, advancing its clock by step, until the condition holds. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            destroyFinished();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Lets the app run for the given wall-clock time (network replies, background tasks). */
    public static void settle(long ms) {
        waitUntil(() -> false, ms);
    }

    /**
     * Calls a web page's app bridge (the object given to the page as GAJavaScript) as the page's
     * script does: performSelector(name[, a1[, a2]]) with string arguments, then lets the app run.
     */
    public static void bridge(Object bridge, String... args) {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        try {
            java.lang.reflect.Method m = bridge.getClass().getMethod("performSelector", types);
            m.setAccessible(true);
            m.invoke(bridge, (Object[]) args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle(300);
    }

    /**
     * Delivers the broadcast of the earliest alarm the app set for the receiver, as Android does
     * when the alarm's time comes (the wall clock the app reads is not moved). Returns the alarm's
     * time, or -1 if none is set.
     */
    public static long fireAlarm(Class<? extends android.content.BroadcastReceiver> receiver) {
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = alarm(receiver);
        if (alarm == null) {
            return -1;
        }
        shadowOf((android.app.AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.ALARM_SERVICE)).fireAlarm(alarm);
        settle(500);
        return alarm.triggerAtTime;
    }

    /** The earliest alarm the app set for the receiver, or null if none is set. */
    public static org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm(
            Class<? extends android.content.BroadcastReceiver> receiver) {
        android.app.AlarmManager am = (android.app.AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The started services that stay running (one instance per class, as on Android). */
    private static final java.util.Map<Class<?>, android.app.Service> services = new java.util.HashMap<>();

    /**
     * Runs the services the app started (Robolectric runs none) as Android would, until none is
     * left: EdoDataService in the instance the app bound, an IntentService on a new instance that
     * handles the intent and ends, any other service in its one running instance.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void runServices() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        int n = 0;
        for (Intent it; (it = shadowOf(app).getNextStartedService()) != null;) {
            if (it.getComponent() == null || TestEdoApplication.bindings.remove(it)) {
                continue; // a binding, or a service of another app
            }
            try {
                Class cls = Class.forName(it.getComponent().getClassName());
                if (android.app.IntentService.class.isAssignableFrom(cls)) {
                    Robolectric.buildIntentService(cls, it).create().handleIntent().destroy();
                } else {
                    if (cls == com.sytevia.services.EdoDataService.class) {
                        services.put(cls, TestEdoApplication.dataService);
                    }
                    android.app.Service s = services.get(cls);
                    if (s == null || s.getApplication() != app) {
                        services.put(cls, s = (android.app.Service) Robolectric.buildService(cls, it).create().get());
                    }
                    s.onStartCommand(it, 0, n + 1);
                }
                n++;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Creates, starts and resumes the activity the intent names, and gives its window the focus. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> controller =
                Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
        launched.add(controller);
        return controller.get();
    }

    /** Launched activities not yet destroyed. */
    private static final List<org.robolectric.android.controller.ActivityController<?>> launched = new ArrayList<>();

    /** Pauses, stops and destroys the activities that have finished, as Android does soon after. */
    private static void destroyFinished() {
        for (java.util.Iterator<org.robolectric.android.controller.ActivityController<?>> it = launched.iterator(); it.hasNext();) {
            org.robolectric.android.controller.ActivityController<?> c = it.next();
            if (c.get().getApplication() != RuntimeEnvironment.getApplication() || c.get().isFinishing()) {
                it.remove();
                if (c.get().isFinishing() && !c.get().isDestroyed()) {
                    c.pause().stop().destroy();
                }
            }
        }
    }

    public static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Opens the task feed as the app does for a logged-in user, lets it load and saves its picture. */
    public static com.sytevia.ui30.SmartTaskActivity feed(String screenshot) {
        com.sytevia.ui30.SmartTaskActivity feed = launch(com.sytevia.ui30.SmartTaskActivity.class);
        settle(1000);
        screenshot(feed, screenshot);
        return feed;
    }

    /**
     * Waits for the app to start another activity and starts it as Android would, or returns null
     * if none is started within the timeout.
     */
    public static Activity next(long timeoutMs) {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null, timeoutMs);
        if (started[0] == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class
                    .forName(started[0].getComponent().getClassName());
            Activity activity = launch(cls, started[0]);
            settle(300);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Drags a finger across the middle of a view from x1 to x2 (a tap when they are equal), as a
     * touch screen reports it: down, a few moves, up.
     */
    public static void touch(View v, float x1, float x2) {
        long t = android.os.SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x1, y, 0));
        for (int i = 1; x1 != x2 && i <= 5; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10,
                    android.view.MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x2, y, 0));
    }

    /** The texts a screen shows, top to bottom: visible labels, buttons, fields and web pages. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Whether some text the screen shows contains the given part. */
    public static boolean shows(Activity screen, String part) {
        return texts(screen).toString().contains(part);
    }

    /** The texts a view (a dialog's window, a list row) shows, top to bottom. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            out.add("[" + (e.getText().length() > 0 ? e.getText() : e.getHint()) + "]");
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        } else if (v instanceof WebView) {
            // Robolectric draws no web page: show the page's address, or the text of the HTML it was given.
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
            if (data != null && data.data != null) {
                out.add("<web: " + data.data.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ")
                        .replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim() + ">");
            } else if (((WebView) v).getUrl() != null) {
                out.add("<web " + ((WebView) v).getUrl() + ">");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into target/screens/<name>.png and returns the file. */
    public static File screenshot(Activity activity, String name) {
        return screenshot(activity.getWindow().getDecorView(), name);
    }

    /** Draws a window's root view (e.g. a dialog's decor view) into target/screens/<name>.png. */
    public static File screenshot(View root, String name) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return file;
    }
}
