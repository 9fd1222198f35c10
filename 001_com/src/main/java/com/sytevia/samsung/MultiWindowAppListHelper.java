package com.sytevia.samsung;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.samsung.android.sdk.multiwindow.SMultiWindow;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.utils.EdoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the apps that can open in a split window and opens the chosen one in the other half of
 * the screen, next to the calling activity.
 */
public class MultiWindowAppListHelper {
    public static final String TAG = "MultiWindowAppListHelper";

    /** Launcher category of apps that support Samsung split windows. */
    private static final String CATEGORY_MULTIWINDOW_LAUNCHER = "com.samsung.android.intent.category.MULTIWINDOW_LAUNCHER";

    public void show(final Activity activity, SMultiWindow multiWindow, SMultiWindowActivity multiWindowActivity) {
        if (!multiWindow.isFeatureEnabled(SMultiWindow.MULTIWINDOW)) {
            EdoLog.w(TAG, "Multi window is not enabled on this device");
            return;
        }

        final PackageManager pm = activity.getPackageManager();
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(CATEGORY_MULTIWINDOW_LAUNCHER);
        final List<ResolveInfo> apps = new ArrayList<ResolveInfo>();
        for (ResolveInfo info : pm.queryIntentActivities(query, 0)) {
            if (!activity.getPackageName().equals(info.activityInfo.packageName)) {
                apps.add(info);
            }
        }
        if (apps.isEmpty()) {
            EdoDialogHelper.toast("No app can open in a split window.");
            return;
        }
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));

        CharSequence[] labels = new CharSequence[apps.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = apps.get(i).loadLabel(pm);
        }
        // The chosen app takes the half of the screen this activity does not use.
        final int zone = multiWindowActivity.getZoneInfo() == SMultiWindowActivity.ZONE_B
                ? SMultiWindowActivity.ZONE_A : SMultiWindowActivity.ZONE_B;

        new AlertDialog.Builder(activity)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ResolveInfo app = apps.get(which);
                        Intent launch = new Intent(Intent.ACTION_MAIN)
                                .addCategory(Intent.CATEGORY_LAUNCHER)
                                .setComponent(new ComponentName(app.activityInfo.packageName, app.activityInfo.name));
                        activity.startActivity(SMultiWindowActivity.makeMultiWindowIntent(launch, zone));
                    }
                })
                .show();
    }
}
