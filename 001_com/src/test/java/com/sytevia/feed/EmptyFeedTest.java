package com.sytevia.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.ui30.SmartTaskActivity;

/**
 * The feed of a new account with nothing to do. A class of its own, so that its run starts with
 * no user of another test logged in and no load of theirs under way.
 */
@RunWith(RobolectricTestRunner.class)
public class EmptyFeedTest {

    @Test
    public void aFeedWithNothingToDoShowsItsEmptyState() throws Exception {
        AppRun.login("empty@example.com", "Secret123");
        SmartTaskActivity feed = TaskFeedTest.openFeed();
        ListView list = feed.findViewById(android.R.id.list);
        assertTrue(AppRun.waitUntil(() -> list.getChildCount() > 0, 30000));
        View onlyCard = list.getChildAt(0);
        AppRun.touch(onlyCard, onlyCard.getWidth() * 0.9f, onlyCard.getWidth() * 0.1f);
        AppRun.settle(400);
        AppRun.touch(onlyCard, onlyCard.getWidth() * 0.9f, onlyCard.getWidth() * 0.9f);
        AppRun.settle(400);

        SmartTaskActivity reopened = TaskFeedTest.openFeed();
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.activity_smart_task_empty_view).getVisibility());
        assertTrue(String.join(" | ", AppRun.texts(reopened)), AppRun.shows(reopened, "No cards right now"));
    }
}
