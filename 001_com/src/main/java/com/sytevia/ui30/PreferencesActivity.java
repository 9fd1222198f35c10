/*
 * Shows and edits app settings: temperature and distance units, refresh interval, linked and
 * default calendars, notification settings and a desktop window mode. onCreate requests the data
 * service, and it is delivered to callback, the only place init runs. Views are therefore wired
 * and values loaded only once the service exists. The unit choices live in tempSelected and
 * distSelected until saveToService writes them, either on back press or from the title's left
 * image. The refresh interval, default calendar and desktop mode take effect as soon as they are
 * picked.
 */
package com.sytevia.ui30;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.calendar.EdoCalendarHelper;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoCalendarAccountFragment;
import com.sytevia.customcontrols.EdoCalendarAccountListFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.customcontrols.EdoSwitch;
import com.sytevia.desktop.DesktopWindowManager;
import com.sytevia.desktop.DesktopWindowService;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.HashSet;
import java.util.List;

public class PreferencesActivity extends BaseActivity implements View.OnClickListener,
        IEdoDataCallback, EdoSwitch.OnSwitchChanged {
    
    private EdoSwitch switchTemperature;
    private EdoSwitch switchDistance;
    private TextView txtRefreshInterval;
    private TextView txtLinkedCalendars;
    private TextView txtDefaultCalendar;
    /**
     * Unit codes set from the service in callback and changed by onSwitch to "c" or "f" for
     * temperature and "mi" or "km" for distance.
     */
    private String tempSelected;
    private String distSelected;
    /**
     * Null until callback runs; saveToService does nothing while it is null.
     */
    private IEdoDataService dataService;
    private String[] intervalOptions;
    /**
     * Index into intervalOptions; it is 1 when no number is stored, and init clamps it into range.
     */
    private int currentInterval = 1;
    /**
     * Count of distinct calendar accounts; the linked count shown after the account dialog is this
     * minus the hidden count.
     */
    private int totalCalendarAccount;
    /**
     * Id of the default calendar, taken from the stored pref or from the first listed calendar.
     */
    private String defaultCalendarId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdoReporting.logEvent("S_Preference_View");
        setContentView(R.layout.activity_preferences);
        // Passes this activity as the callback, so views stay uninitialised until the service
        // reaches callback.
        EdoApplication.getDataService(this);
    }
    
    @Override
    public void callback(int result, Object data) {
        // data must be the service instance; init must run before the switches below are used
        // because it assigns them.
        dataService = (IEdoDataService) data;
        init();
        tempSelected = dataService.getAppPreference("temperature");
        // Any value other than "c", including null, turns the switch on, which means Fahrenheit;
        // likewise anything but "mi" shows kilometres.
        if ("c".equals(tempSelected)) {
            switchTemperature.setState(false);
        } else {
            switchTemperature.setState(true);
        }
        distSelected = dataService.getAppPreference("distance");
        if ("mi".equals(distSelected)) {
            switchDistance.setState(false);
        } else {
            switchDistance.setState(true);
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super, but it only uses the service and fields, so the unit changes are still
        // written.
        saveToService();
    }

    void init() {
        CommonTitle title = (CommonTitle)findViewById(R.id.activity_preferences_title);
        // The title's left image sends its click to onClick, which saves and then finishes.
        title.setLeftImgCallback(this);
        txtLinkedCalendars = (TextView) findViewById(R.id.activity_preferences_calendar_selection);
        txtDefaultCalendar = (TextView) findViewById(R.id.activity_preferences_default_calendar);
        switchTemperature = (EdoSwitch) findViewById(R.id.activity_preferences_temperature_value);
        switchDistance = (EdoSwitch) findViewById(R.id.activity_preferences_distance_value);
        txtRefreshInterval = (TextView) findViewById(R.id.activity_preferences_refresh_interval_value);
        
        txtLinkedCalendars.setOnClickListener(this);
        txtDefaultCalendar.setOnClickListener(this);
        switchTemperature.setOnSwitchChangedCallback(this);
        switchDistance.setOnSwitchChangedCallback(this);

        findViewById(R.id.activity_preferences_ring_btn).setOnClickListener(this);
        findViewById(R.id.activity_preferences_ring_btn).setOnClickListener(this);
        findViewById(R.id.activity_preferences_refresh_interval_btn).setOnClickListener(this);
        findViewById(R.id.activity_preferences_desktop_settings_btn).setOnClickListener(this);

        intervalOptions = getResources().getStringArray(R.array.interval_time);
        String val  = EdoUtilities.getPref("RefreshInterval");
        if (!TextUtils.isEmpty(val)) {
            try {
                // With five options, for example, a stored "7" is clamped to 4, "-2" to 0, and a
                // non-numeric value keeps the default 1.
                currentInterval = Integer.parseInt(val);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        if (currentInterval < 0) {
            currentInterval = 0;
        } else if (currentInterval >= intervalOptions.length){
            currentInterval = intervalOptions.length - 1;
        }
        
        txtRefreshInterval.setText(intervalOptions[currentInterval]);

        try {
            // totalCalendarAccount counts distinct accounts. The set below collapses calendars that
            // share owner, name and type into one entry.
            List<ContentValues> accounts = EdoCalendarHelper.listCalendars(false);
            // Keys join owner, name and type with no separator, so an entry from
            // getExcludedAccount only lowers the shown count when it equals one such key exactly.
            HashSet<String> tmpSet = new HashSet<String>();
            for (ContentValues cv : accounts) {
                String ownerAccount = cv.getAsString(EdoCalendarHelper.KEY_OWNERACCOUNT);
                String accountName = cv.getAsString(EdoCalendarHelper.KEY_ACCOUNT_NAME);
                String accountType = cv.getAsString(EdoCalendarHelper.KEY_ACCOUNT_TYPE);
                tmpSet.add(String.format("%s%s%s", ownerAccount, accountName, accountType));
            }
            totalCalendarAccount = tmpSet.size();
            
            String[] items = EdoCalendarHelper.getExcludedAccount();
            for (String item:items)
                tmpSet.remove(item);
            // Shows the label with the count in parentheses; for example, 3 accounts with 1
            // excluded shows (2).
            String calendarAccount = String.format("%s(%s)", getString(R.string.linked_calendars), tmpSet.size());
            txtLinkedCalendars.setText(calendarAccount);
            
        } catch(Exception e) {
            // A failure before the count is taken leaves totalCalendarAccount at 0 and the text as
            // laid out.
            e.printStackTrace();
        }
        
        String val2 = EdoUtilities.getPref("default_calendar");
        // With no stored default, the first calendar from listCalendars(true) is shown and its id
        // kept, but nothing is written to prefs.
        if (TextUtils.isEmpty(val2)) {
            List<ContentValues> cvs = EdoCalendarHelper.listCalendars(true);
            if (cvs.size() > 0) {
                ContentValues cv = cvs.get(0);
                defaultCalendarId = cv.getAsString("_id");
                String text = String.format("%s(%s)", getString(R.string.default_calendar), 
                        cv.getAsString(EdoCalendarHelper.KEY_DISPLAY_NAME));
                txtDefaultCalendar.setText(text);
            }
        }else {
            // stored as "<calendarId>;<displayName>"
            String[] items = val2.split(";");
            // A display name containing ";" splits into more than two parts, so nothing is shown
            // and defaultCalendarId stays unset.
            if (items.length == 2) {
                defaultCalendarId = items[0];
                String displayName = String.format("%s(%s)", getString(R.string.default_calendar), items[1]);
                txtDefaultCalendar.setText(displayName);
                
            }
            
        }
    }

    @Override
    public void onSwitch(View v, boolean isOpen) {
        // Only the fields change here; nothing is persisted until saveToService.
        if (v.getId() == R.id.activity_preferences_temperature_value) {
            tempSelected = isOpen ? "f"
                    : "c";
        } else if (v.getId() == R.id.activity_preferences_distance_value) {
            distSelected = isOpen ? "km"
                    : "mi";
        }
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.common_title_left_img:
            saveToService();
            finish();
            break;
        case R.id.activity_preferences_calendar_selection:
            EdoCalendarAccountFragment fragment = new EdoCalendarAccountFragment();
            fragment.setCallback(new IEdoDataCallback() {
                
                @Override
                public void callback(int result, Object data) {
                    // The dialog reports how many accounts are hidden; for example, 4 accounts
                    // with 1 hidden shows (3).
                    if (result == 0) {
                        int hiddenSize = (Integer)data;
                        String calendarAccount = String.format("%s(%s)", getString(R.string.linked_calendars), totalCalendarAccount - hiddenSize);
                        txtLinkedCalendars.setText(calendarAccount);
                    }
                    
                }
            });
            fragment.show(getSupportFragmentManager(), "calendar_accounts");
            break;
        case R.id.activity_preferences_default_calendar:
            EdoCalendarAccountListFragment fragment2 = EdoCalendarAccountListFragment.getInstance(new IEdoDataCallback() {
                
                @SuppressLint("InlinedApi")
                @Override
                public void callback(int result, Object data) {
                    // Null data means nothing was chosen; otherwise the choice is saved as
                    // "id;name", the format that init parses back.
                    if (data != null) {
                        ContentValues cv = (ContentValues)data;
                        defaultCalendarId = cv.getAsString("_id");
                        String displayName = cv.getAsString(EdoCalendarHelper.KEY_DISPLAY_NAME);
                        EdoUtilities.setPref("default_calendar", defaultCalendarId + ";" + displayName);
                        displayName = String.format("%s(%s)", getString(R.string.default_calendar), displayName);
                        txtDefaultCalendar.setText(displayName);
                    } else {
                        EdoLog.i(TAG, "canceled");
                    }
                }
            });
            Bundle args = new Bundle();
            // defaultCalendarId can still be null here if init found no calendar.
            args.putString("default_calendar", defaultCalendarId);
            fragment2.setArguments(args);
            fragment2.show(getSupportFragmentManager(), "select_account");
            break;
        case R.id.activity_preferences_ring_btn:
            Intent intent = new Intent(this, NotificationSettingsActivity.class);
            startActivity(intent);
            break;
        case R.id.activity_preferences_refresh_interval_btn:
            DialogInterface.OnClickListener itemClickedCb = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Picking the current entry does nothing; otherwise the index, not the text,
                    // is stored, and scheduleRefresh receives that same index.
                    if (currentInterval != which) {
                        currentInterval = which;
                        txtRefreshInterval.setText(intervalOptions[currentInterval]);
                        EdoUtilities.setPref("RefreshInterval", String.valueOf(currentInterval));
                        dataService.scheduleRefresh(currentInterval);
                    }
                }};
            EdoDialogHelper.actionSheet(this, "Refresh Interval", intervalOptions, currentInterval, null, itemClickedCb);
            break;
        case R.id.activity_preferences_desktop_settings_btn:

            DialogInterface.OnClickListener itemClickedCallback = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The choice is kept in a static field of DesktopWindowService rather than
                    // sent in an Intent.
                    DesktopWindowService.MODE = which;
                    switch(which) {
                        // Mode 0 clears FLAG_NOT_TOUCHABLE on the shared footer params and mode 1
                        // sets it; modes 2 and 3 leave the flags unchanged.
                        case 0:
                            DesktopWindowManager.getFooterWindowParams().flags = DesktopWindowManager.getFooterWindowParams().flags & ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                            break;
                        case 1:
                            DesktopWindowManager.getFooterWindowParams().flags = DesktopWindowManager.getFooterWindowParams().flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                            break;
                    }
                }};
                
            String[] options = new String[] {"Normal", "Narmal+NonClickable", "Small window only", "None"};
            EdoDialogHelper.actionSheet(this, "Desktop window", options, DesktopWindowService.MODE, null, itemClickedCallback);
            break;
        }
        
    }

    /**
     * A non-null dataService means callback already ran and set both unit fields; each unit is
     * written only when it differs from the service's stored value.
     */
    void saveToService() {
        if (dataService != null) {
            String val = dataService.getAppPreference("temperature");
            if (!tempSelected.equals(val)) {
                dataService.setAppPreference("temperature", tempSelected);
            }
            val = dataService.getAppPreference("distance");
            if (!distSelected.equals(val)) {
                dataService.setAppPreference("distance", distSelected);
            }
        }
    }

}
