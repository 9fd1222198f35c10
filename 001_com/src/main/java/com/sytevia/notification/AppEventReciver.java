/*
 * Decides whether an app event broadcast may open a screen, and which screen to open. onReceive
 * reads the action extra and drops the event unless one of the listed screens is in front. It then
 * either opens the expired-account list, limited through a stored timestamp, or passes the action
 * on to EmptyActivity. The static checks read preferences through EdoUtilities and return false
 * when a stored value cannot be parsed.
 */
package com.sytevia.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sytevia.EdoApplication;
import com.sytevia.test.TestCalendarActivity;
import com.sytevia.ui30.AccountSettingsActivity;
import com.sytevia.ui30.EmptyActivity;
import com.sytevia.ui30.ExpiredAccountListActivity;
import com.sytevia.ui30.TaskDetailActivity;
import com.sytevia.utils.EdoUtilities;

public class AppEventReciver extends BroadcastReceiver {
    static final String TAG = AppEventReciver.class.getSimpleName();
    static final int SHOW_RATING_TIMES = 10;
    /**
     * 864,000,000 ms, or 10 days, which still fits below the int limit of 2,147,483,647.
     */
    static final int SHOW_RATING_DAYS = 24 * 3600 * 1000 * 10;//10 days
    /**
     * 3,600,000 ms, so the expired-account screen opens at most once an hour.
     */
    static final int SHOW_ACCOUNT_EXPIRED = 60 * 60 * 1000;

    public static final String ACTION_TYPE = "action";
    public static final String ACTION_RATING = "RATING";
    public static final String ACTION_FACEBOOK_NOTIFY = "FACEBOOK_NOTIFY";
    public static final String ACTION_PREMIUM_CONGRAT = "p_cong";
    public static final String ACTION_FLASHBACK_CONGRAT = "f_cong";
    public static final String ACTION_UPGRADE_TOKEN = "upgradeToken";

    public static final String ACTION_ACCOUNT_CONNECTION = "account_connection";
    public static final String ACTION_ACCOUNT_PREMIUM = "premium_for_s5";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra(ACTION_TYPE);

        String activity = EdoApplication.forgeground();

        // Events that arrive while another screen is in front are dropped, not queued.
        if(!isAllowShowNotification(activity)){
            return;
        }

        if(ACTION_ACCOUNT_CONNECTION.equals(action)){
            if(showAccountExpired()){
                Intent it = new Intent(context, ExpiredAccountListActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);
                // Saving the time after the launch is what makes showAccountExpired return false
                // for the next hour.
                EdoUtilities.setPref("last_time_account_expired", ""+System.currentTimeMillis());
            }
        }else {
            Intent it = new Intent(context, EmptyActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Any other action, including an unknown or null one, is passed unchanged for
            // EmptyActivity to act on.
            it.putExtra(ACTION_TYPE, action);
            context.startActivity(it);
        }
    }

    public static final boolean showAppRating(){
        boolean shown = false;
        try {
            String rPref = EdoUtilities.getPref("run_count");
            // The key includes the app version, so each version keeps its own last-shown time.
            String last_time = EdoUtilities.getPref("last_time_rating"+EdoUtilities.getAppVersion());
            if(EdoUtilities.isEmpty(last_time))
            {
                last_time = "0";
            }
            int times = Integer.parseInt(rPref);
            long lastShow = Long.parseLong(last_time);
            // True on every tenth run once more than 10 days have passed. For example, run_count
            // 30 with no stored time gives 30 % 10 == 0 and a huge elapsed time, so true, while
            // run_count 31 gives false; a missing or non-numeric run_count throws and ends as
            // false.
            if((times%SHOW_RATING_TIMES) == 0
                    && (System.currentTimeMillis()-lastShow) > (SHOW_RATING_DAYS) ){
                shown = true;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return shown;
    }

    public static final boolean showFacebookNotify(){
        boolean shown = false;
        return shown;
    }

    public static final boolean showAccountExpired(){
        boolean shown = false;
        String last_time = EdoUtilities.getPref("last_time_account_expired");
        // With no stored time the elapsed span counts from the epoch, so the first check returns
        // true.
        if(EdoUtilities.isEmpty(last_time)) {
            last_time = "0";
        }
        long lastShow = 0;
        try {
            lastShow = Long.parseLong(last_time);
            if((System.currentTimeMillis()-lastShow) > SHOW_ACCOUNT_EXPIRED) {
                shown = true;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return shown;
    }

    public static final boolean isAllowShowNotification(String activity){
        boolean isAllow = false;
        // Matching uses the exact tag string, so a null screen name matches nothing and is
        // refused.
        if( TaskDetailActivity.TAG.equals(activity)
                || AccountSettingsActivity.TAG.equals(activity)
                || "SmartTaskActivity".equals(activity)
                || TestCalendarActivity.TAG.equals(activity))
        {
            isAllow = true;
        }
        return isAllow;
    }

}
