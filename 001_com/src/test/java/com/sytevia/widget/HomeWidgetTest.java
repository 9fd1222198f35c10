package com.sytevia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.ui30.SmartTaskActivity;

/** The home-screen widget: it shows the top card of the feed and opens the feed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeWidgetTest {

    /** Places the widget on the home screen, which has it update, and returns its view. */
    private static View placeWidget() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(widgets).createWidget(EdoWidgetProvider2.class, R.layout.widget_layout);
        AppRun.runServices();
        // the widget shows its spinner while the app reloads, then the top card
        AppRun.waitUntil(() -> shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_task_loading).getVisibility() == View.GONE, 20000);
        View widget = shadowOf(widgets).getViewFor(id);
        widget.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 720, 160);
        return widget;
    }

    @Test
    public void theUpdatedWidgetShowsTheTopCardAndOpensTheFeed() throws Exception {
        AppRun.loginWithSampleTasks("widget@example.com");

        View widget = placeWidget();
        AppRun.screenshot(widget, "widget");
        assertEquals("Call the dentist", AppRun.texts(widget).get(0));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_task_refresh).getVisibility());

        widget.findViewById(R.id.widget_image).performClick();
        Activity feed = AppRun.next(5000);
        assertEquals(SmartTaskActivity.class, feed.getClass());
        assertTrue(feed.getIntent().getBooleanExtra("from_widget", false));

        AppRun.dataService().logoutUser(false, null);
        AppRun.settle(500);
        assertEquals(Arrays.asList(feed.getString(R.string.empty_widget)), AppRun.texts(widget));
    }
}
