/*
 * Shows, hides and sizes two overlay windows drawn over other apps: a small floating view and a
 * footer panel anchored to the bottom of the screen. Views and their WindowManager.LayoutParams
 * are created lazily and cached in static fields. init must run first, because the params take
 * their positions from the screen size. A shared STATUS bit mask records which window is attached,
 * so repeated show or hide calls do not add or remove a view twice. The footer's animated hide
 * only clears its bit here; FloatWindowFooter removes the view once the animation reaches the
 * collapsed height.
 */
package com.sytevia.desktop;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.sytevia.R;
import com.sytevia.task.Task;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DesktopWindowManager {
    
    private static WindowManager mWindowManager;
    private static ActivityManager mActivityManager;
    private static FloatWindowFooter footerWindow;
    private static FloatWindowSmallView smallWindow;
    private static android.view.WindowManager.LayoutParams smallWindowParams;
    private static android.view.WindowManager.LayoutParams footerWindowParams;

    /**
     * Bit flags in STATUS: bit 0x2 means the footer is attached and bit 0x4 means the small window
     * is attached.
     */
    static final int STATUS_FOOTER = 0x2;
    static final int STATUS_SMALL = 0x4;
    static int STATUS;
    /**
     * Set by FloatWindowFooter while a height animation runs. The animated show and hide calls do
     * nothing while it is true.
     */
    static boolean animating = false;

    public static int screenWidth;

    public static int screenHeight;

    /**
     * Caches the display size in pixels. Both params builders read these values, so this must run
     * before either window is first shown.
     */
    public static final void init(Context ctx)
    {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    /**
     * Builds the small view and its params together on the first call. Later calls return the
     * cached view, whatever context they pass.
     */
    public static FloatWindowSmallView getSmallWindow(Context context) {
        if (smallWindow == null) {
            smallWindow = new FloatWindowSmallView(context);
            getSmallWindowParams();
            smallWindow.setParams(smallWindowParams);
        }
        return smallWindow;
    }

    public static FloatWindowFooter getFooterWindow(Context context) {
        if (footerWindow == null) {
            footerWindow = new FloatWindowFooter(context);
            // The preferences may have built the params (for their touch flag) before the footer
            // and init gave the sizes they are made from: rebuild them, keeping the flags.
            int flags = getFooterWindowParams().flags;
            footerWindowParams = null;
            getFooterWindowParams().flags = flags;
        }
        return footerWindow;
    }

    /**
     * Idempotent: the view is added only when its STATUS bit is clear, so a second call adds
     * nothing.
     */
    public static void showSmallWindow(Context context) {
        getSmallWindow(context);
        if ((STATUS & STATUS_SMALL) != STATUS_SMALL) {
            STATUS |= STATUS_SMALL;
            WindowManager windowManager = getWindowManager(context);
            windowManager.addView(smallWindow, smallWindowParams);
        }
    }
    
    /**
     * Clears the bit before removeView, so if removal throws, the failure is printed and the
     * window is still counted as hidden.
     */
    public static void hideSmallWindow(Context context) {
        try {
            if ((STATUS & STATUS_SMALL) == STATUS_SMALL) {
                STATUS &= ~STATUS_SMALL;
                WindowManager windowManager = getWindowManager(context);
                windowManager.removeView(smallWindow);
            }            
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void showFooterWindow(Context context) {
        getFooterWindow(context);
        if ((STATUS & STATUS_FOOTER) != STATUS_FOOTER) {
            STATUS |= STATUS_FOOTER;
            WindowManager windowManager = getWindowManager(context);
            windowManager.addView(footerWindow, footerWindowParams);
        }
    }
    
    public static void hideFooterWindow(Context context) {
        if ((STATUS & STATUS_FOOTER) == STATUS_FOOTER) {
            STATUS &= ~STATUS_FOOTER;
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(footerWindow);
        }
    }
    
    /**
     * Adds the footer at whatever height its params currently hold, then grows it toward the
     * expanded height. Skipped while another animation is running.
     */
    public static void showFooterWindowAnimation(Context context) {
        if (!animating) {
            getFooterWindow(context);
            if ((STATUS & STATUS_FOOTER) != STATUS_FOOTER) {
                STATUS |= STATUS_FOOTER;
                WindowManager windowManager = getWindowManager(context);
                windowManager.addView(footerWindow, footerWindowParams);
                footerWindow.animateUp();
            }
        }
    }
    
    /**
     * No view is removed here: animateDown shrinks the footer, and FloatWindowFooter.updateLayout
     * detaches it when it reaches the collapsed height.
     */
    public static void hideFooterWindowAnimation(Context context) {
        if (!animating && (STATUS & STATUS_FOOTER) == STATUS_FOOTER) {
            STATUS &= ~STATUS_FOOTER;
            footerWindow.animateDown();
        }
    }


    @SuppressLint("InlinedApi")
	public static android.view.WindowManager.LayoutParams getFooterWindowParams() {
        if (footerWindowParams == null) {
            footerWindowParams = new android.view.WindowManager.LayoutParams();
            footerWindowParams.type = LayoutParams.TYPE_PHONE;
            footerWindowParams.format = PixelFormat.RGBA_8888;
            int flags = LayoutParams.FLAG_NOT_FOCUSABLE |
                    LayoutParams.FLAG_NOT_TOUCH_MODAL;
            // FLAG_SPLIT_TOUCH exists only from API 11, hence the version check.
            if (Build.VERSION.SDK_INT > 10) {
                flags |= LayoutParams.FLAG_SPLIT_TOUCH;
            }
            footerWindowParams.flags = flags;
            footerWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
            footerWindowParams.width = FloatWindowFooter.viewWidth;
            footerWindowParams.height = FloatWindowFooter.viewHeight;
            footerWindowParams.x = screenWidth / 2 - FloatWindowFooter.viewWidth / 2;
            footerWindowParams.y = screenHeight - FloatWindowFooter.viewHeight;
        }
        return footerWindowParams;
    }

    /**
     * Places the small window at x = screenWidth and y = screenHeight / 2, measured from the
     * top-left, so it starts at the right edge halfway down the screen.
     */
    public static android.view.WindowManager.LayoutParams getSmallWindowParams() {
        if (smallWindowParams == null) {
            smallWindowParams = new android.view.WindowManager.LayoutParams();
            smallWindowParams.type = LayoutParams.TYPE_PHONE;
            smallWindowParams.format = PixelFormat.RGBA_8888;
            smallWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                    | LayoutParams.FLAG_NOT_TOUCH_MODAL;
            smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
            smallWindowParams.width = FloatWindowSmallView.viewWidth;
            smallWindowParams.height = FloatWindowSmallView.viewHeight;
            smallWindowParams.x = screenWidth;
            smallWindowParams.y = screenHeight / 2;
        }
        return smallWindowParams;
    }

    /**
     * Does nothing until the footer has been created. A null task clears the title.
     */
    public static void updateTask(Task task)
    {
        if (footerWindow == null)
            return;

        TextView txtView = (TextView) footerWindow.findViewById(R.id.desktop_title);
        if (task != null) {
            txtView.setText(task.title);
        } else {
            txtView.setText("");
        }
    }

    /**
     * Refreshes the small window's label only if that window was ever created.
     */
    public static void updateUsedPercent(Context context) {
        if (smallWindow != null) {
            TextView percentView = (TextView) smallWindow.findViewById(
                    R.id.desktop_window_small_percent);
            percentView.setText(getUsedPercentValue(context));
        }
    }

    public static boolean isSmallWindowShowing() {
        return (STATUS & STATUS_SMALL) > 0;
    }

    public static boolean isFooterWindowShowing() {
        return (STATUS & STATUS_FOOTER) > 0;
    }

    /**
     * The window service is fetched once from the first context passed in and then reused.
     */
    public static WindowManager getWindowManager(Context context) {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService("window");
        }
        return mWindowManager;
    }

    private static ActivityManager getActivityManager(Context context) {
        if (mActivityManager == null) {
            mActivityManager = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
        }
        return mActivityManager;
    }

    /**
     * Reads MemTotal in kB from the first line of /proc/meminfo and takes the available memory
     * from ActivityManager, which is in bytes, so it divides that by 1024. Used percent is (total
     * - available) / total * 100, truncated. For example, total 2,000,000 kB and available 500,000
     * kB give "75%". On an IOException it returns the fixed fallback text instead.
     */
    public static String getUsedPercentValue(Context context) {
        String dir = "/proc/meminfo";
        try {
            FileReader fr = new FileReader(dir);
            BufferedReader br = new BufferedReader(fr, 2048);
            String memoryLine = br.readLine();
            // The line is cut from the label onward and then stripped of all non-digits, leaving
            // only the number of kB.
            String subMemoryLine = memoryLine.substring(memoryLine.indexOf("MemTotal:"));
            br.close();
            long totalMemorySize = Integer.parseInt(subMemoryLine.replaceAll("\\D+", ""));
            long availableSize = getAvailableMemory(context) / 1024;
            int percent = (int) ((totalMemorySize - availableSize) / (float)totalMemorySize * 100);
            return percent + "%";
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "Floting";
    }

    private static long getAvailableMemory(Context context) {
        MemoryInfo mi = new MemoryInfo();
        DesktopWindowManager.getActivityManager(context).getMemoryInfo(mi);
        return mi.availMem;
    }
}
