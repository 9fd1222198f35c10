/*
 * Shows the user's total time saved and completed-task count, and offers sharing to three social
 * networks. onCreate wires the share buttons and views, then requests the data service. callback
 * fills the per-item summary list and the aggregate totals from that service. onClick either opens
 * the recipe settings screen or checks the network permission before starting
 * ShareInfoEditActivity, which receives the aggregate held in completedSum.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.EdoCompletedSum;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.customcontrols.EdoCircleAnimateView;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.customcontrols.EdoTimeSaved;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoLog;

import java.util.HashMap;
import java.util.List;

public class TimeSavedActivity extends BaseActivity implements View.OnClickListener, IEdoDataCallback {

    EdoTimeSaved timeSavedList;
    View btnGoToSettings;
    View txtTip;
    TextView txtTaskTotal;
    EdoCircleAnimateView imgBlueGradient;
    IEdoDataService dataService;
    EdoCompletedSum completedSum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_time_saved);
        findViewById(R.id.activity_time_saved_facebook_btn).setOnClickListener(this);
        findViewById(R.id.activity_time_saved_twitter_btn).setOnClickListener(this);
        findViewById(R.id.activity_time_saved_linkedin_btn).setOnClickListener(this);

        timeSavedList = (EdoTimeSaved) findViewById(R.id.activity_time_saved_list);
        txtTaskTotal = (TextView)findViewById(R.id.activity_time_saved_task_count_txt);
        btnGoToSettings = findViewById(R.id.activity_time_saved_go_to_settings_btn);
        txtTip = findViewById(R.id.activity_time_saved_tip);
        imgBlueGradient = (EdoCircleAnimateView) findViewById(R.id.activity_time_saved_time_saved_gradient);
        // Negates the view's current speed value, which reverses its animation direction.
        imgBlueGradient.setSpeed(-imgBlueGradient.getSpped());
        EdoApplication.getDataService(this);
    }

    @Override
    public void callback(int errCode, Object obj) {
        dataService = (IEdoDataService)obj;
        List<EdoCompletedSum> completedSums = dataService.getCompletedSummary();
        // A null or empty summary hides the list rather than showing an empty one.
        if (completedSums != null && completedSums.size() > 0){
            timeSavedList.setVisibility(View.VISIBLE);
            timeSavedList.setData(completedSums);
        }
        else {
            timeSavedList.setVisibility(View.GONE);
        }

        if (completedSums != null && completedSums.size() >= Integer.MAX_VALUE) {
            txtTip.setVisibility(View.GONE);
            btnGoToSettings.setVisibility(View.GONE);
        }
        else {
            txtTip.setVisibility(View.VISIBLE);
            btnGoToSettings.setVisibility(View.VISIBLE);
            // The settings button gets its click listener only here, so it does nothing until the
            // data service has answered.
            btnGoToSettings.setOnClickListener(this);
        }

        // Kept in a field because startShareInfoEditActivity reads its timeSaved later.
        completedSum = dataService.getCompletedAggregate();
        EdoLog.e(TAG, "completedSum:"+completedSum);
        if (completedSum != null){
            // timeSaved is split as seconds. For example, 93784 gives 1 day; 93784 % 86400 = 7384,
            // / 3600 = 2 hours; 93784 % 3600 = 184, / 60 = 3 minutes, leaving 4 seconds.
            int days = completedSum.timeSaved / 86400;
            int hours = completedSum.timeSaved % 86400 / 3600;
            int mins = completedSum.timeSaved % 3600 / 60;
            int secs = completedSum.timeSaved  % 60 ;
            // Each part is padded to two digits, so 3 becomes 03 while 12 stays 12.
            String strDays = days < 10 ? "0"+days : ""+days;
            String strHours = hours < 10 ? "0"+hours: ""+hours;
            String strMins = mins < 10 ? "0"+mins: ""+mins;
            String strSecs = secs < 10 ? "0"+secs : ""+secs;
            String strTimeSaved,strTimeSavedTip;
            // Only the largest non-zero unit and the one below it are shown. The example above
            // reads 01 : 02 under DAY HRS, while 184 seconds reads 03 : 04 under MIN SEC.
            if (days > 0) {
                strTimeSaved = strDays+" : "+strHours;
                strTimeSavedTip = "DAY          HRS";
            }
            else if (hours > 0) {
                strTimeSaved = strHours+" : "+strMins;
                strTimeSavedTip = "HRS          MIN";
            }
            else {
                strTimeSaved = strMins+" : "+strSecs;
                strTimeSavedTip = "MIN          SEC";
            }
            TextView timeSavedView = (TextView) findViewById(R.id.time_saved_indicator_time_saved_txt);
            TextView timeSavedTipView = (TextView) findViewById(R.id.time_saved_indicator_time_saved_tips_txt);
            TextView completedView = (TextView) findViewById(R.id.activity_time_saved_task_count_txt);
            timeSavedView.setText(strTimeSaved);
            timeSavedTipView.setText(strTimeSavedTip);
            completedView.setText(completedSum.completedCount+"");
        }

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.activity_time_saved_go_to_settings_btn) {
            Intent intent = new Intent(this, RecipeActivity.class);
            startActivity(intent);
        }
        else {
            // connType stays 0 for any view other than the three share buttons, and 0 skips
            // sharing. The codes 2, 5 and 14 and their permission strings are passed unchanged to
            // PermissionManager and ShareInfoEditActivity.
            int connType = 0;
            String permission = null;
            if (v.getId() == R.id.activity_time_saved_facebook_btn) {
                connType = 2;
                permission = "Facebook|publish_stream";
            } else if (v.getId() == R.id.activity_time_saved_twitter_btn) {
                connType = 5;
                permission = "Twitter";
            } else if (v.getId() == R.id.activity_time_saved_linkedin_btn) {
                connType = 14;
                permission = "LinkedIn";
            }
            if (connType != 0) {
                PermissionManager pm = PermissionManager.getInstance();
                boolean isConnected = pm.isConnected(permission);
                if (!isConnected) {
                    // The anonymous callback needs a final copy of the connection code.
                    final int connectionType = connType;
                    pm.connect(permission, this, new EdoPermissionCallback() {
                        @Override
                        public void callback(int errCode, HashMap<String, Object> extra) {
                            // 0: granted, -2: canceled by the user
                            if (errCode == 0) {
                                startShareInfoEditActivity(connectionType);
                            } else if (errCode != -2) {
                                EdoDialogHelper.alert(TimeSavedActivity.this,"Failed to get persmissions");
                            }
                        }
                    });

                }
                else{
                    startShareInfoEditActivity(connType);
                }
            }
        }
    }

    private void startShareInfoEditActivity(int connType) {
        Intent intent = new Intent(this, ShareInfoEditActivity.class);
        // var1 is added only once the aggregate has loaded, so a share started before then carries
        // just the type.
        if (completedSum != null)
            intent.putExtra("var1", completedSum.timeSaved);

        intent.putExtra("type", connType);
        startActivity(intent);
    }

}
