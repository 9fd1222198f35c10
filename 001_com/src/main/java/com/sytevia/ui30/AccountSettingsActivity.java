/*
 * Builds the account settings screen: a set of buttons that each open another screen, web page,
 * email or invite flow, plus a header showing the user's name, join date, picture, premium state
 * and time saved. onCreate wires every button click to onClick and asks EdoApplication for the
 * data service, passing this activity as the IEdoDataCallback. callback stores the service,
 * subscribes dataChangedCallback and does the first updateUserInfo. Later, updateUserInfo runs
 * again on each subsequent onResume and whenever the service reports change code 32, and onDestroy
 * unsubscribes the same listener. onClick also drops taps that arrive within one second of an
 * accepted tap.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.EdoCompletedSum;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAQuery;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataChanged;
import com.sytevia.services.IEdoDataService;
import com.sytevia.test.TestToolsActivity;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.common.EdoConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class AccountSettingsActivity extends BaseActivity implements View.OnClickListener, IEdoDataCallback, Runnable
{
    public static final String  TAG = AccountSettingsActivity.class.getSimpleName();
    /**
     * Null until callback delivers the service. updateUserInfo dereferences it without a check, so
     * it must only run after callback; onResume checks for null, and dataChangedCallback is
     * subscribed only after the assignment.
     */
    IEdoDataService             dataService;
    /**
     * Lets the first onResume skip updateUserInfo, because the service may not have arrived yet
     * and callback performs the first update itself.
     */
    boolean                     isFirstTime = true;
    /**
     * Cached by the last updateUserInfo from access type 1. onClick reads it to choose between the
     * support email and the non-premium FAQ page, and it stays false until the first update.
     */
    boolean                     isPremium;
    /**
     * Debounce flag: true from an accepted tap until run clears it one second later.
     */
    boolean                     cold;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);
        findViewById(R.id.activity_account_settings_signup_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_login_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_profile_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_go_premium_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_contact_catchup_btn)
                .setOnClickListener(this);
        findViewById(R.id.activity_account_settings_linked_accounts_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_preferences_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_reminders_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_history_and_scheduled_btn).setOnClickListener(
                this);
        findViewById(R.id.activity_account_settings_time_saved_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_invite_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_faq_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_support_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_privacy_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_terms_and_conditions_btn)
                .setOnClickListener(this);
        // The debug button gets a listener only in debug builds, so in other builds tapping it
        // never reaches onClick.
        if (EdoApplication.DEBUG) {
            findViewById(R.id.activity_account_settings_debug_btn).setOnClickListener(this);
        }

        TextView txtVersion = (TextView) findViewById(R.id.activity_account_settings_version_txt);
        txtVersion.setText("Version " + EdoUtilities.getAppVersionName());
        TextView txtPoweredBy = (TextView) findViewById(R.id.activity_account_settings_poweredby_txt);
        // Html.fromHtml turns the italic, bold name and the small superscript mark into styled
        // text.
        txtPoweredBy.setText(Html.fromHtml("Powered by <i><b>Do Engine</b></i><sup><small>TM</small></sup>"));

        // Its return value is ignored. dataService is assigned only in callback, which this
        // activity implements as the IEdoDataCallback passed here.
        EdoApplication.getDataService(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The first resume follows onCreate directly, so that refresh is left to callback. Later
        // resumes, such as returning from the profile or premium screens, refresh the header, but
        // only once the service is known.
        if(isFirstTime)
        {
            isFirstTime = false;
        }
        else if(dataService != null)
            updateUserInfo();
    }

    @Override
    protected void onDestroy()
    {
        EdoLog.i(TAG, "onDestroy");
        super.onDestroy();
        // Unsubscribes with the same listener instance and the same code 0 used in listen, so
        // change events stop reaching this activity after it is destroyed.
        if(dataService != null)
            dataService.disconnect(dataChangedCallback, 0);
    }

    @Override
    public void run()
    {
        // Posted by onClick one second after an accepted tap, and reopens the click gate.
        cold = false;
    }

    @Override
    public void onClick(View v)
    {
        // Example: a tap at 0 ms is handled and schedules run for 1000 ms, a second tap at 400 ms
        // is dropped here, and a tap at 1200 ms is handled again. This keeps a double tap from
        // starting the same screen twice.
        if(!cold)
        {
            cold = true;
            AQUtility.postDelayed(this, 1000);
        }
        else
        {
            return;
        }
        int id = v.getId();
        if(id == R.id.activity_account_settings_signup_btn)
        {
            Intent intent = new Intent(AccountSettingsActivity.this, SignupOrLoginActivity.class);
            // The integer extra "type" is 1 from the signup button and 2 from the login button, so
            // one target activity serves both.
            intent.putExtra("type", 1);
            startActivity(intent);
        }
        else if(id == R.id.activity_account_settings_login_btn)
        {
            Intent intent = new Intent(AccountSettingsActivity.this, SignupOrLoginActivity.class);
            intent.putExtra("type", 2);
            startActivity(intent);
        }
        else if(id == R.id.activity_account_settings_profile_btn)
        {
            Intent intent = new Intent(AccountSettingsActivity.this, ProfileActivity.class);
            startActivity(intent);
        }
        else if(id == R.id.activity_account_settings_go_premium_btn)
        {
            Intent intent = new Intent(AccountSettingsActivity.this, PremiumWebActivity.class);
            startActivity(intent);
        }
        else if(id == R.id.activity_account_settings_contact_catchup_btn)
        {
            Intent intent = new Intent(AccountSettingsActivity.this,
                    ContactsCatchupWebActivity.class);
            startActivity(intent);
        }
        else if(id == R.id.activity_account_settings_linked_accounts_btn)
        {
            Intent intent = new Intent(AccountSettingsActivity.this, LinkedAccountsActivity.class);
            startActivity(intent);
        }
        else if(id == R.id.activity_account_settings_preferences_btn)
        {
            Intent intent = new Intent(AccountSettingsActivity.this, PreferencesActivity.class);
            startActivity(intent);
        }
        else if(id == R.id.activity_account_settings_reminders_btn)
        {
            Intent intent = new Intent(AccountSettingsActivity.this, RemindersActivity.class);
            startActivity(intent);
        }
        else if(id == R.id.activity_account_settings_history_and_scheduled_btn)
        {
            Intent intent = new Intent(AccountSettingsActivity.this,
                    HistoryAndScheduledActivity.class);
            startActivity(intent);
        }
        else if(id == R.id.activity_account_settings_time_saved_btn)
        {
            Intent intent = new Intent(AccountSettingsActivity.this, TimeSavedActivity.class);
            startActivity(intent);
        }
        else if(id == R.id.activity_account_settings_invite_btn)
        {
            EdoReporting.logEvent("S_InviteFriends_View");
            EdoUtilities.sendInviteFriends(AccountSettingsActivity.this);
        }
        else if(id == R.id.activity_account_settings_faq_btn)
        {
            EdoReporting.logEvent("S_DoersGuide_View");
            Intent intent = new Intent(AccountSettingsActivity.this, EdoWebActivity.class);
            // Only premium users reach this branch, because updateUserInfo hides the FAQ button
            // for everyone else; that is why the URL carries isPremium=1.
            String url = EdoEnvironment.getWebAppUrl() + "/faq_mobile.php?type=android"
                    + "&isPremium=1" + "&appVersion=" + EdoUtilities.getAppVersionName();
            intent.putExtra("url", url);
            intent.putExtra("title", getString(R.string.user_guide));
            startActivity(intent);
        }
        else if(id == R.id.activity_account_settings_support_btn)
        {
            // Premium users get a support email. Everyone else is sent to the same FAQ page with
            // isPremium=0, under the same user guide title.
            if(isPremium)
            {
                EdoReporting.logEvent("S_Support_View");
                EdoUtilities.sendSupportEmail(AccountSettingsActivity.this, isPremium);
            }
            else
            {
                Intent intent = new Intent(AccountSettingsActivity.this, EdoWebActivity.class);
                String url = EdoEnvironment.getWebAppUrl() + "/faq_mobile.php?type=android"
                        + "&isPremium=0" + "&appVersion=" + EdoUtilities.getAppVersionName();
                intent.putExtra("url", url);
                intent.putExtra("title", getString(R.string.user_guide));
                startActivity(intent);
            }
        }
        else if(id == R.id.activity_account_settings_privacy_btn)
        {
            EdoReporting.logEvent("G_PrivacyPolicy_View");
            Intent intent = new Intent(AccountSettingsActivity.this, EdoWebActivity.class);
            intent.putExtra("url", EdoEnvironment.getWebAppUrl() + "/privacy.php");
            startActivity(intent);
        }
        else if(id == R.id.activity_account_settings_terms_and_conditions_btn)
        {
            EdoReporting.logEvent("G_TermsOfService_View");
            Intent intent = new Intent(AccountSettingsActivity.this, EdoWebActivity.class);
            intent.putExtra("url", EdoEnvironment.getWebAppUrl() + "/tos.php");
            startActivity(intent);
        }
        else if(id == R.id.activity_account_settings_debug_btn)
        {
            Intent intent = new Intent(AccountSettingsActivity.this, TestToolsActivity.class);
            startActivity(intent);
        }
        else if(id == R.id.common_title_right_txt)
        {
            finish();
        }

    }

    @Override
    public void callback(int what, Object dataService)
    {
        // The service arrives untyped through the generic data-callback interface. The cast
        // assumes this is the only delivery this activity receives, since the what code is not
        // checked.
        this.dataService = (IEdoDataService) dataService;
        // Subscribes before the first update so that any account change after this point triggers
        // another refresh.
        this.dataService.listen(dataChangedCallback, 0);
        updateUserInfo();
    }

    IEdoDataChanged dataChangedCallback = new IEdoDataChanged() {

        @Override
        public void callback(int what, int type, String msgStr, Map<String, Object> extras)
        {
            // 32: account info changed
            if(what != 32)
                return;
            // Skips the refresh once the activity is finishing, since its views are being torn
            // down.
            if(!isFinishing())
                updateUserInfo();
        }

    };

    private void updateUserInfo()
    {
        // Guest accounts see the tip here and lose the join date further down. The tip is hidden
        // explicitly in the other case, so a converted account drops it on the next refresh.
        if(UserManager.getInstance().isTemporaryAccount())
        {
            findViewById(R.id.activity_account_settings_guest_tip).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.activity_account_settings_guest_tip).setVisibility(View.GONE);
        }
        // Access type 1 counts as premium on this screen. Any other value shows the upgrade text
        // and hides the FAQ button.
        isPremium = dataService.getAccessType() == 1;

        TextView txtPremium = (TextView) findViewById(R.id.activity_account_settings_go_premium_txt);
        if(isPremium)
        {
            txtPremium.setText(R.string.intro_title_a);
            findViewById(R.id.activity_account_settings_faq_btn).setVisibility(View.VISIBLE);
        }
        else
        {
            txtPremium.setText(R.string.intro_title);
            findViewById(R.id.activity_account_settings_faq_btn).setVisibility(View.GONE);
        }

        EdoCompletedSum completedSum = dataService.getCompletedAggregate();
        if(completedSum != null)
        {
            TextView tv = (TextView) findViewById(R.id.activity_account_settings_time_saved_txt);

            String text = "Time Saved";
            // Only totals above 60 are written out through getSavedTimeString. Example: timeSaved
            // 61 shows "Time Saved: " plus the formatted amount, while 60 shows just "Time Saved".
            // With a null aggregate the view keeps whatever text it had.
            if(completedSum.timeSaved > 60)
            {
                text = String.format("Time Saved: %s",
                        EdoCompletedSum.getSavedTimeString(completedSum.timeSaved));
                tv.setText(text);
            }

            tv.setText(text);
        }

        TextView txtJoinTime = (TextView) findViewById(R.id.activity_account_settings_profile_join_time_txt);
        if(UserManager.getInstance().isTemporaryAccount())
            txtJoinTime.setVisibility(View.GONE);
        else
        {
            txtJoinTime.setVisibility(View.VISIBLE);
            // The picture URL comes from a stored preference rather than the data service. With no
            // URL, the image view is left as it is.
            String profileURL = EdoUtilities.getPref("UserImageUrl");
            if(!TextUtils.isEmpty(profileURL))
            {
                EdoAQuery aq2 = new EdoAQuery(this);
                aq2.id(R.id.activity_account_settings_profile_img).image(profileURL, true, true, 0,
                        R.drawable.emptyprofilepic);
            }

            // user info keys: 1 first name, 2 last name, 7 creation time (seconds)
            String firstName = dataService.getUserInfo(EdoConstants.USERINFO_FIRSTNAME);
            String lastName = dataService.getUserInfo(EdoConstants.USERINFO_LASTNAME);
            String creatTimeString = dataService.getUserInfo(EdoConstants.USERINFO_CREATETIME);
            // A missing or non-numeric creation time leaves 0, which formats as the epoch day
            // instead of aborting the whole update.
            long creatTime = 0;
            try
            {
                creatTime = Long.parseLong(creatTimeString);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            SimpleDateFormat dfmt = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            // The stored time is in seconds, while Date expects milliseconds; for example, 86400
            // becomes 86,400,000 ms, one day after the epoch. Locale.US keeps the English month
            // abbreviation whatever the device language.
            Date date = new Date(creatTime * 1000);
            String createdFormatted = dfmt.format(date);

            String userName = firstName + " " + lastName;
            // A name made only of spaces, such as " " when both parts are empty, is replaced by
            // the prompt.
            if(userName.trim().length() == 0)
                userName = "What's your name?";

            ((TextView) findViewById(R.id.activity_account_settings_profile_txt)).setText(userName);
            txtJoinTime.setText("Joined " + createdFormatted);
        }

    }

}
