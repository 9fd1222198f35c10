package com.sytevia;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.sytevia.ui30.SplashActivity;

/**
 * The start command of the phone app (see README): Robolectric creates the Application and calls
 * its onCreate, then the launcher activity starts; every screen the app opens from there is
 * followed, printed and saved as target/screens/NN-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Starts the app and returns the screens it opened, the launcher first. */
    static List<Activity> start() {
        List<Activity> screens = new ArrayList<>();
        Activity screen = AppRun.launch(SplashActivity.class);
        while (screen != null && screens.size() < 8) {
            screens.add(screen);
            screen = AppRun.next(5000);
        }
        return screens;
    }

    @Test
    public void run() {
        int n = 0;
        for (Activity screen : start()) {
            String name = String.format("%02d-%s", ++n, screen.getClass().getSimpleName());
            System.out.println("== " + name + " -> " + AppRun.screenshot(screen, name));
            for (String text : AppRun.texts(screen)) {
                System.out.println("   " + text);
            }
        }
    }
}
