package com.sytevia.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * The home-screen widget (xml/edo_widget_provider, layout widget_layout). An update shows the
 * loading state and has the data service reload; the service then fills the widget with the top
 * smart task through EdoWidgetHelper.update.
 */
public class EdoWidgetProvider2 extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        EdoWidgetHelper.updateWidget(true);
    }
}
