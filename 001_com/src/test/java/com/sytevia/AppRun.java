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

    private AppRun() {
    }

    /**
     * The backend replacement, started once per test JVM on the port the app's setting names. A
     * file lock, held until the JVM ends, lets test runs of several checkouts take turns on it.
     */
    public static synchronized BackendServer backend() {
        if (backend == null) {
            try {
                java.nio.channels.FileChannel.open(new File(System.getProperty("java.io.tmpdir"),
                        "backend-" + BackendServer.DEFAULT_PORT + ".lock").toPath(),
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE).lock();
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
        ds.newUserLogedin(userName, token, false, null);
        final int[] loaded = {Integer.MIN_VALUE};
        IEdoDataCallback done = (result, data) -> loaded[0] = result;
        ds.loadApplication(done);
        if (!waitUntil(() -> loaded[0] != Integer.MIN_VALUE, 30000)) {
            throw new IllegalStateException("the app did not finish loading " + userName);
        }
        return token;
    }

    /** Lets the main looper run, advancing its clock by step, until the condition holds. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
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

    /** Creates, starts and resumes the activity the intent names, and gives its window the focus. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
    }

    public static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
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

    /** The texts a screen shows, top to bottom: visible labels, buttons, fields and web pages. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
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
        View root = activity.getWindow().getDecorView();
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
