package com.sytevia.desktop;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.sytevia.EdoApplication;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;

import java.util.List;

/**
 * Shows the floating desktop windows (DesktopWindowManager) over other apps and fills them: the
 * footer with the top smart task, the small window with the memory use. Each start (e.g. the
 * event engine's UpdateWidgetAction, extra "type" = 1) applies MODE and refreshes the content.
 * Needs the SYSTEM_ALERT_WINDOW permission.
 */
public class DesktopWindowService extends Service {
    static final String TAG = DesktopWindowService.class.getSimpleName();

    private static final int MODE_NORMAL = 0;
    private static final int MODE_NORMAL_NONCLICKABLE = 1;
    private static final int MODE_SMALL_ONLY = 2;
    private static final int MODE_NONE = 3;

    /**
     * Which windows show: 0 footer and small window, 1 the same with a footer that ignores touches
     * (PreferencesActivity sets that flag), 2 the small window only, 3 none.
     */
    public static int MODE = MODE_NORMAL;

    /**
     * Held here because EdoApplication and the data service keep their callbacks weakly.
     */
    private final IEdoDataCallback serviceCallback = new IEdoDataCallback() {
        @Override
        public void callback(int result, Object data) {
            if (data instanceof IEdoDataService) {
                ((IEdoDataService) data).getTask(taskCallback);
            }
        }
    };

    private final IEdoDataCallback taskCallback = new IEdoDataCallback() {
        @Override
        @SuppressWarnings("unchecked")
        public void callback(int result, Object data) {
            Task top = null;
            if (data instanceof List) {
                // The announcement card (2082) is passed over, as on the home-screen widget.
                for (Task task : (List<Task>) data) {
                    if (task.taskType != 2082) {
                        top = task;
                        break;
                    }
                }
            }
            DesktopWindowManager.updateTask(top);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        EdoLog.i(TAG, "start type=" + (intent == null ? -1 : intent.getIntExtra("type", -1)) + " mode=" + MODE);
        Context ctx = getApplicationContext();
        DesktopWindowManager.init(ctx);

        switch (MODE) {
            case MODE_NORMAL:
            case MODE_NORMAL_NONCLICKABLE:
                DesktopWindowManager.showFooterWindowAnimation(ctx);
                DesktopWindowManager.showSmallWindow(ctx);
                break;
            case MODE_SMALL_ONLY:
                if (DesktopWindowManager.isFooterWindowShowing()) {
                    DesktopWindowManager.hideFooterWindow(ctx);
                }
                DesktopWindowManager.showSmallWindow(ctx);
                break;
            default:
                hideWindows(ctx);
                stopSelf();
                return START_NOT_STICKY;
        }

        DesktopWindowManager.updateUsedPercent(ctx);
        EdoApplication.getDataService(serviceCallback);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        hideWindows(getApplicationContext());
        super.onDestroy();
    }

    private static void hideWindows(Context ctx) {
        if (DesktopWindowManager.isFooterWindowShowing()) {
            DesktopWindowManager.hideFooterWindow(ctx);
        }
        DesktopWindowManager.hideSmallWindow(ctx);
    }
}
