package com.sytevia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.sytevia.activities.EdoConsumerActivity;

/**
 * The start command of the Gear app (see README): the phone in range holds a small smart list, the
 * app starts from the launcher, and every screen it opens is followed, printed and saved as
 * target/screens/NN-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGear {

    /** A card of the phone's smart list, with its actions (JSON array text) or none. */
    public static Map<String, String> card(String taskId, String title, String subTitle, String actions) {
        Map<String, String> card = new LinkedHashMap<>();
        card.put("taskId", taskId);
        card.put("taskType", "5");
        card.put("title", title);
        card.put("subTitle", subTitle);
        card.put("footer", "From your phone");
        if (actions != null) {
            card.put("actions", actions);
        }
        return card;
    }

    /** The smart list made for a run: a card with its own "Do it", one with none, and a plain one. */
    public static List<Map<String, String>> cards() {
        return Arrays.asList(
                card("run-1", "Call Anna back", "She asked about the offer", "[{\"action\":2,\"button\":\"Do it\"}]"),
                card("run-2", "Buy milk", "On the way home", null),
                card("run-3", "Team lunch", "Friday 12:30 at Luigi's", "[{\"action\":2},{\"action\":6}]"));
    }

    /** The intent the watch's launcher starts the app with. */
    public static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the app from the launcher and returns the screens it opened, the launcher first. */
    public static List<Activity> start() {
        List<Activity> screens = new ArrayList<>();
        Activity screen = AppRun.launch(EdoConsumerActivity.class, launcher());
        while (screen != null && screens.size() < 4) {
            screens.add(screen);
            screen = AppRun.next(3000);
        }
        return screens;
    }

    @Test
    public void run() {
        TestEdoApplication.peer().setSmartList(cards());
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
