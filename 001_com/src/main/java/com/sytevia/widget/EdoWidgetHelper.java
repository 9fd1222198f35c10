package com.sytevia.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.task.Task;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds RemoteViews for every placed EdoWidgetProvider2 instance. Each method rebuilds the whole
 * layout per widget id and pushes it through AppWidgetManager.
 */
public final class EdoWidgetHelper {

    final static String TAG = EdoWidgetHelper.class.getSimpleName();

    private static volatile int sUpdateGeneration;


    /**
     * Shows the given task in every placed widget, or the empty-state text when task is null. Does
     * nothing when there is no application context or no widget is placed.
     */
    public static void update(Context ctx, Task task) {

        Context appContext = ctx.getApplicationContext();
        if (appContext == null) {
            EdoReporting.logError(TAG, "the appContext is null");
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        ComponentName thisWidget = new ComponentName(appContext, EdoWidgetProvider2.class);

        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if (allWidgetIds == null || allWidgetIds.length == 0) {
            return;
        }

        final int generation = ++sUpdateGeneration;

        for (int widgetId : allWidgetIds) {
            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(),
                    R.layout.widget_layout);

            if (task != null) {
                remoteViews.setTextViewText(R.id.widget_task_title, task.title);
                remoteViews.setTextViewText(R.id.widget_task_subtitle, task.subTitle);

                remoteViews.setViewVisibility(R.id.widget_task_title, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_task_subtitle, View.VISIBLE);


                // A task with no payload or no icon URL shows the widget placeholder image.
                if (task.payload == null || EdoUtilities.isEmpty(task.iconUrl())) {
                    remoteViews.setImageViewBitmap(R.id.widget_image, BitmapFactory.decodeResource(ctx.getResources(), R.drawable.edo_widget_empty));

                } else {

                    String imgUrl = task.iconUrl();

                    //check image type
                    String prefix = "file:///android_asset/";
                    // Asset URLs are read from the APK assets after stripping the prefix. On
                    // IOException the image view is not set in this update.
                    if (imgUrl.startsWith(prefix)) {
                        Bitmap bitmap = null;
                        try {
                            InputStream assetStream = ctx.getAssets().open(imgUrl.substring(prefix.length()));
                            bitmap = BitmapFactory.decodeStream(assetStream);
                            assetStream.close();
                            remoteViews.setImageViewBitmap(R.id.widget_image, bitmap);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (imgUrl.endsWith(".gif")) {
                        remoteViews.setImageViewResource(R.id.widget_image, R.drawable.edo_task_empty_image);
                    } else {
                        int width = EdoUtilities.getScreenWidth(ctx);
                        float density = EdoUtilities.getScreenDip(ctx);
                        AQuery aquery = new AQuery(ctx);

                        Bitmap bitmap = null;
                        // Half the screen width in dp, e.g. 1080 px at density 3.0 gives 1080 / 6
                        // = 180.
                        int imageWidth = (int) (width / (2 * density));
                        try {
                            bitmap = aquery.getCachedImage(imgUrl, imageWidth);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            EdoReporting.logError(TAG, ex.getMessage());
                        }

                        // On a cache miss the widget is first pushed with a placeholder. The
                        // download callback later re-posts these same RemoteViews for this widget
                        // id, unless a newer update has run since. A null file keeps the placeholder.
                        if (bitmap == null) {
                            //set empty bitmap first
                            remoteViews.setImageViewBitmap(R.id.widget_image,
                                    BitmapFactory.decodeResource(ctx.getResources(), R.drawable.edo_task_empty_image));


                            final AppWidgetManager fAppWidgetManager = appWidgetManager;
                            AjaxCallback<File> cb = new AjaxCallback<File>() {
                                public void callback(String url, File file, AjaxStatus status) {

                                    if (file != null && generation == sUpdateGeneration) {
                                        try {
                                            // Resized to the full screen width in pixels, not to
                                            // the dp width used for the cache lookup.
                                            final Bitmap bitmap = BitmapAjaxCallback.getResizedImage(file.getAbsolutePath(), null, width, true, 0);

                                            remoteViews.setImageViewBitmap(R.id.widget_image, bitmap);

                                            fAppWidgetManager.updateAppWidget(widgetId, remoteViews);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            EdoReporting.logError(TAG, ex.getMessage());
                                        }
                                    }

                                }
                            };
                            // Fetched as a File with file caching on, so the download is kept on
                            // disk.
                            cb.url(imgUrl).type(File.class).fileCache(true);

                            aquery.ajax(cb);
                        } else {
                            remoteViews.setImageViewBitmap(R.id.widget_image, bitmap);
                        }
                    }

                }
            } else {
                //set empty
                remoteViews.setTextViewText(R.id.widget_task_title, ctx.getResources().getString(R.string.empty_widget));
                remoteViews.setViewVisibility(R.id.widget_task_subtitle, View.GONE);
                remoteViews.setImageViewBitmap(R.id.widget_image, BitmapFactory.decodeResource(ctx.getResources(), R.drawable.edo_widget_empty));


            }

            // Spinner off and refresh button on; setLoadingState sets the reverse.
            remoteViews.setViewVisibility(R.id.widget_task_loading, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_task_refresh, View.VISIBLE);


            Intent clickIntent = new Intent(ctx.getApplicationContext(), SmartTaskActivity.class);
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            clickIntent.putExtra("from_widget", true);
            // Request code 0 with FLAG_UPDATE_CURRENT, so every widget id shares one PendingIntent
            // whose extras are replaced on each update.
            PendingIntent taskClickPendingIntent = PendingIntent.getActivity(ctx, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            PendingIntent reloadPendingIntent;

            String accessToken = UserManager.getInstance().getEdoAccessToken();
            // Without an access token the refresh button opens the activity instead of forcing a
            // service refresh.
            if (EdoUtilities.isEmpty(accessToken)) {
                reloadPendingIntent = taskClickPendingIntent;

            } else {
                Intent intentService = new Intent(ctx.getApplicationContext(), WidgetService.class);
                intentService.putExtra(WidgetService.MSG_TYPE, WidgetService.MSG_TYPE_FORCE_REFRESH);
                // Uses the same request code and target as setLoadingState, so both resolve to the
                // same service PendingIntent.
                reloadPendingIntent = PendingIntent.getService(ctx, 0, intentService, 0);
            }

            remoteViews.setOnClickPendingIntent(R.id.widget_image, taskClickPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_task_refresh, reloadPendingIntent);


            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }


    /**
     * Shows the spinner and hides refresh on all placed widgets. Only visibility and click targets
     * are set; other views keep the layout's defaults.
     */
    public static void setLoadingState(Context ctx) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx.getApplicationContext());
        ComponentName thisWidget = new ComponentName(ctx.getApplicationContext(), EdoWidgetProvider2.class);

        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(),
                    R.layout.widget_layout);

            remoteViews.setViewVisibility(R.id.widget_task_loading, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_task_refresh, View.GONE);

            Intent clickIntent = new Intent(ctx.getApplicationContext(), SmartTaskActivity.class);
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            PendingIntent taskClickIntent = PendingIntent.getActivity(ctx, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_image, taskClickIntent);

            Intent intentService = new Intent(ctx.getApplicationContext(), WidgetService.class);
            intentService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentService.putExtra(WidgetService.MSG_TYPE, WidgetService.MSG_TYPE_FORCE_REFRESH);
            PendingIntent reloadPendingIntent = PendingIntent.getService(ctx, 0, intentService, 0);

            remoteViews.setOnClickPendingIntent(R.id.widget_task_refresh, reloadPendingIntent);


            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    /**
     * Starts WidgetService with the AQuery global context. Without the force-refresh extra, the
     * service's switch matches nothing and the intent has no effect.
     */
    public static void updateWidget(boolean loadDataFromServer) {

        Context ctx = AQUtility.getContext();
        Intent intentService = new Intent(ctx, WidgetService.class);
        if (loadDataFromServer) {
            intentService.putExtra(WidgetService.MSG_TYPE, WidgetService.MSG_TYPE_FORCE_REFRESH);
        }
        ctx.startService(intentService);
    }
}
