package com.sytevia.social;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.widget.ListView;


import com.fasterxml.jackson.databind.JsonNode;
import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.task.Task;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.ui30.SplashActivity;

/** Steps the social tests share: cards made for a run, the feed, Facebook through its stand-in. */
final class SocialSteps {
    private SocialSteps() {
    }

    /** A task as the server stores it; dates are offsets from now (see BackendServer.addTask). */
    static String task(String id, int type, int state, String title, String payload, String extra) {
        return "{\"taskId\":\"" + id + "\",\"taskType\":" + type + ",\"state\":" + state + ",\"group\":2,"
                + "\"inputStream\":2,\"weight\":50,\"reminder\":-1,\"insertDate\":-7200,\"lastUpdateTime\":-3600,"
                + (state == 6 ? "\"completedDate\":-3600," : "") + "\"expiryDate\":604800,\"onSmartList\":false,"
                + "\"deviceSensitive\":false,\"deviceId\":\"\",\"title\":\"" + title + "\",\"payload\":" + payload
                + extra + "}";
    }

    /**
     * From the app's start: the feed, a tap on the card of the task type (the card's row hands the
     * feed its position plus one), and the screen the feed opens for it.
     */
    static Activity openCard(int taskType) {
        AppRun.launch(SplashActivity.class);
        SmartTaskActivity feed = (SmartTaskActivity) AppRun.next(5000);
        AppRun.settle(500);
        ListView list = feed.findViewById(android.R.id.list);
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Task && ((Task) item).taskType == taskType) {
                feed.onItemClick(i - list.getHeaderViewsCount() + 1);
                Activity card = AppRun.next(5000);
                AppRun.settle(1000);
                return card;
            }
        }
        throw new AssertionError("no card of type " + taskType + " on " + AppRun.texts(feed));
    }

    /** What the social stand-in received: "service kind to: message" per post, like or comment. */
    static List<String> received() {
        List<String> out = new ArrayList<>();
        for (JsonNode p : AppRun.backend().getSocialPosts()) {
            out.add(p.path("service").asText() + " " + p.path("kind").asText() + " " + p.path("to").asText()
                    + ": " + p.path("message").asText());
        }
        return out;
    }
}
