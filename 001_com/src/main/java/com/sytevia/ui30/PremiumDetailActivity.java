/*
 * Shows a swipeable tour of premium features and, for users who are not premium, lets them buy a
 * monthly or annual subscription. onCreate reads the page type and several flags from saved state
 * or intent extras, and initData fills three parallel resource arrays and sets up the buy buttons.
 * PremiumAdapter then makes one PremiumFragment per array entry, and each fragment reads its image
 * and texts back from the host activity's arrays. A buy click creates an EdoPurchaseHelper for a
 * SKU, which receives results through onActivityResult and reports through mPurchaseCallback. Both
 * that callback and cancelling the progress dialog dispose the helper.
 */
package com.sytevia.ui30;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.billing.util.EdoPurchaseHelper;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.customcontrols.EdoPremiumCongratulationsFragment;
import com.sytevia.customcontrols.EdoProgressDialog2;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;

public class PremiumDetailActivity extends BaseActivity implements
    View.OnClickListener {

    /**
     * Intent or state key whose value is the page the pager opens on and the screen name sent to
     * reporting.
     */
    public static final String TYPE = "type";
    /**
     * Key for the premium flag; when the key is absent from the bundle, the title is replaced with
     * "Not Now".
     */
    public static final String PREMIUM = "premium";
    ViewPager viewPager;

    /**
     * Stays 0 when there is no bundle or the extra is an unparsable string, so the first page is
     * shown.
     */
    int type;
    boolean isPremium;
    /**
     * When set, both back paths open SmartTaskActivity with CLEAR_TOP before finishing.
     */
    boolean backToSmartList;
    /**
     * Decides how the activity exits after a successful purchase: return RESULT_OK to the caller,
     * or open SmartTaskActivity.
     */
    boolean isActivityResult;

    /**
     * Parallel arrays indexed by page position. All three must have the same length, because
     * getCount uses imageids.length and each fragment indexes all three.
     */
    int[] imageids;
    int[] titleids;
    int[] subtitleids;

    public static final String IS_ACTIVITY_RESULT = "is_activity_result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_detail);

        Bundle bundle = null;
        // onSaveInstanceState stores only TYPE. After recreation the three boolean reads below
        // therefore return false, and the PREMIUM key is missing.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            Intent intent = getIntent();
            bundle = intent.getExtras();
        }

        if (bundle != null) {
            Object typeObj = bundle.get(TYPE);
            // The type extra may arrive as an Integer or a String. For example, "3" parses to 3. A
            // value of any other kind leaves type unchanged.
            if (typeObj instanceof Integer) {
                type = bundle.getInt(TYPE);
            } else if (typeObj instanceof String) {
                try {
                    type = Integer.parseInt("" + typeObj);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }

            isPremium = bundle.getBoolean(PREMIUM);
            isActivityResult = bundle.getBoolean(IS_ACTIVITY_RESULT);
            backToSmartList = bundle.getBoolean("backToSmartList");
            if (!bundle.containsKey(PREMIUM)) {
                TextView titleView = (TextView) findViewById(R.id.activity_premium_detail_title);
                titleView.setText("Not Now");
            }

        } else {
            EdoLog.e(TAG, "bundle is empty");
        }

        EdoReporting.logViewScreen(String.valueOf(type), null);
        View v = findViewById(R.id.activity_premium_detail_back_btn);
        v.setOnClickListener(this);
        // Must run before the adapter is set, because getCount reads imageids.length and the
        // fragments read all three arrays.
        initData();
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.activity_premium_detail_page_indicator);
        viewPager = (ViewPager) findViewById(R.id.activity_premium_detail_viewpager);
        PremiumAdapter adapter = new PremiumAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        indicator.setViewPager(viewPager);
        // Uses type directly as the starting page index, so it should lie in 0..4 for the
        // five-page sets.
        indicator.setCurrentItem(type);
        // The dialog has to exist before startPurchase calls showProgressDialog.
        initProgressDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the page type is kept across recreation.
        outState.putInt(TYPE, type);
    }

    public void onDestroy() {
        super.onDestroy();

        EdoLog.d(TAG, "Destroying helper.");
        // The helper is null until a purchase starts, and again after endPurchase.
        if (purchaseHelper != null) {
            purchaseHelper.onDestroy();
        }

    }

    @Override
    public void onBackPressed() {
        // Does not call super. The activity finishes itself after the optional jump to
        // SmartTaskActivity.
        if (backToSmartList) {
            Intent intent = new Intent(this, SmartTaskActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Static, so the fragment manager can recreate it without the activity. Its content comes from
     * the host's arrays, which it reaches through the reference set in onAttach.
     */
    public static class PremiumFragment extends Fragment {
        int position;
        PremiumDetailActivity activity;

        public static final PremiumFragment getInstance(int position) {
            PremiumFragment frag = new PremiumFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            frag.setArguments(bundle);
            return frag;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Throws ClassCastException if the fragment is attached to any other activity.
            this.activity = (PremiumDetailActivity) activity;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle bundle = null;
            // A saved position takes priority over the arguments set by getInstance.
            if (savedInstanceState != null) {
                bundle = savedInstanceState;
            } else {
                bundle = getArguments();
            }

            if (bundle != null) {
                position = bundle.getInt("position");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.fragment_premium_detail, null);
            ImageView imgIcon = (ImageView) view.findViewById(R.id.fragment_premium_detail_img);
            TextView txtTitle = (TextView) view.findViewById(R.id.fragment_premium_detail_title);
            TextView txtSubTitle = (TextView) view
                .findViewById(R.id.fragment_premium_detail_subtitle);
            // position ranges over 0..getCount()-1, so it indexes all three arrays within bounds.
            imgIcon.setImageResource(activity.imageids[position]);
            txtTitle.setText(activity.titleids[position]);
            txtSubTitle.setText(activity.subtitleids[position]);

            return view;
        }

        public void onSaveInstanceState(Bundle outState) {
            outState.putInt("position", position);
        }
    }

    /**
     * Non-static so that getCount can read the activity's imageids.
     */
    public class PremiumAdapter extends FragmentStatePagerAdapter {

        public PremiumAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            // Builds a fresh fragment with the position in its arguments.
            // FragmentStatePagerAdapter saves and restores the state of pages it removes.
            return PremiumFragment.getInstance(position);
        }

        @Override
        public int getCount() {

            // Five pages in both the premium and the non-premium set.
            return imageids.length;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_premium_detail_back_btn: {
                if (backToSmartList) {
                    Intent intent = new Intent(this, SmartTaskActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
            }
                break;
            case R.id.activity_premium_detail_buy_monthly_btn: {
                // Temporary accounts are sent to sign up or log in instead of buying. Only the
                // confirm action opens SignupOrLoginActivity, and the null listener leaves the
                // other choice doing nothing.
                if (UserManager.getInstance().isTemporaryAccount()) {
                    EdoDialogHelper.confirm(this,
                        "You must create or log in to a Brightpath account before purchasing Premium Services.",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(PremiumDetailActivity.this,
                                    SignupOrLoginActivity.class);
                                intent.putExtra(TYPE, 1);
                                startActivity(intent);
                            }
                        }, null);
                } else {
                    // The first argument, 0 here, comes back as reqId in mPurchaseCallback and
                    // makes the purchase report as "Monthly". The free-trial model selects a
                    // different SKU.
                    if (EdoUtilities.isFreeTrialModel()) {
                        startPurchase(0, "edo_premium_monthly_s5");
                    } else {
                        startPurchase(0, "edo_premium_monthly");
                    }
                }
            }
                break;
            case R.id.activity_premium_detail_buy_annually_btn: {
                if (UserManager.getInstance().isTemporaryAccount()) {
                    EdoDialogHelper.confirm(this,
                        "You must create or log in to a Brightpath account before purchasing Premium Services.",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(PremiumDetailActivity.this,
                                    SignupOrLoginActivity.class);
                                intent.putExtra(TYPE, 1);
                                startActivity(intent);
                            }
                        }, null);
                } else {
                    if (EdoUtilities.isFreeTrialModel()) {
                        // 1 marks an annual purchase, and any reqId other than 0 is reported as
                        // "Annual".
                        startPurchase(1, "edo_premium_annually_s5");
                    } else {
                        startPurchase(1, "edo_premium_annual_01");
                    }
                }
            }
                break;
        }
    }

    private void initData() {
        // Premium users get the "_a" image and string variants and never see the buy buttons.
        // Clicks on the buy buttons can therefore only happen in the non-premium branch.
        if (isPremium) {
            imageids = new int[] {
                R.drawable.appstore_detail_addcontact, R.drawable.appstore_detail_mergecontact,
                R.drawable.appstore_detail_realtime, R.drawable.appstore_detail_flightstatus,
                R.drawable.appstore_detail_support
            };
            titleids = new int[] {
                R.string.feature1_title_a, R.string.feature2_title_a, R.string.feature3_title_a,
                R.string.feature5_title_a, R.string.feature6_title_a,
            };
            subtitleids = new int[] {
                R.string.feature1_text_a, R.string.feature2_text_a, R.string.feature3_text_a,
                R.string.feature5_text_a, R.string.feature6_text_a
            };
            findViewById(R.id.activity_premium_detail_buy_buttons).setVisibility(View.GONE);

        } else {
            imageids = new int[] {
                R.drawable.appstore_detail_addcontactb, R.drawable.appstore_detail_mergecontactb,
                R.drawable.appstore_detail_realtimeb, R.drawable.appstore_detail_flightstatusb,
                R.drawable.appstore_detail_supportb
            };
            titleids = new int[] {
                R.string.feature1_title, R.string.feature2_title,
                R.string.feature3_title, R.string.feature5_title,
                R.string.feature6_title,
            };
            subtitleids = new int[] {
                R.string.feature1_text, R.string.feature2_text,
                R.string.feature3_text, R.string.feature5_text,
                R.string.feature6_text
            };

            // The config strings serve as both button labels and switches. If both are empty, the
            // button bar is hidden. Otherwise each button is shown, labelled and given a click
            // listener only when its own string is non-empty. For example, a non-empty monthly
            // string with an empty annual string shows only the monthly button.
            String annualPremiumStr = EdoConfig.getInstance().getConfigString("annualPremiumAndroid");
            String monthlyPremiumStr = EdoConfig.getInstance().getConfigString("monthlyPremiumAndroid");
            if (TextUtils.isEmpty(annualPremiumStr) && TextUtils.isEmpty(monthlyPremiumStr)) {
                findViewById(R.id.activity_premium_detail_buy_buttons).setVisibility(View.GONE);
            } else {
                findViewById(R.id.activity_premium_detail_buy_buttons).setVisibility(View.VISIBLE);
                Button btnBuyMonthly = (Button) findViewById(R.id.activity_premium_detail_buy_monthly_btn);
                Button btnBuyAnnually = (Button) findViewById(R.id.activity_premium_detail_buy_annually_btn);
                if (!TextUtils.isEmpty(monthlyPremiumStr)) {
                    btnBuyMonthly.setVisibility(View.VISIBLE);
                    btnBuyMonthly.setText(monthlyPremiumStr);
                    btnBuyMonthly.setOnClickListener(this);
                } else {
                    btnBuyMonthly.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(annualPremiumStr)) {
                    btnBuyAnnually.setVisibility(View.VISIBLE);
                    btnBuyAnnually.setText(annualPremiumStr);
                    btnBuyAnnually.setOnClickListener(this);
                } else {
                    btnBuyAnnually.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        EdoLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The purchase helper gets the first chance at each result, and only results it does not
        // handle reach super.
        if (purchaseHelper != null && purchaseHelper.onActivityResult(requestCode, resultCode, data)) {
            EdoLog.d(TAG, "onActivityResult handled by purchaseHelper.");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Receives the outcome of subsPurchase. Status 0 shows the congratulations dialog, -10 shows
     * result in an alert, and any other status shows result as a toast. Every outcome is reported
     * afterwards.
     */
    EdoOpHelperCallback mPurchaseCallback = new EdoOpHelperCallback() {
        @Override
        public void callback(int reqId, final int status, final String result,
                             HashMap<String, Object> map) {
            // Disposing first means the next buy click always creates a new helper.
            endPurchase();
            dismissProgressDialog();
            if (status == 0) {
                EdoPremiumCongratulationsFragment fragment = new EdoPremiumCongratulationsFragment();
                fragment.setCallback(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Called for a result, so it returns OK to the caller. Otherwise it opens
                        // SmartTaskActivity with the from_premium extra on top of a cleared stack.
                        if (isActivityResult) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            Intent intent = new Intent(PremiumDetailActivity.this,
                                SmartTaskActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("from_premium", true);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
                fragment.show(getSupportFragmentManager(), "congratulations");
            } else if (status == -10) {
                EdoDialogHelper.alert(PremiumDetailActivity.this, result);
            } else {
                EdoDialogHelper.toast(result);
            }

            // Pages are reported 1-based, so page index 2 is logged as feature "3". reqId is the
            // monthOrAnnualy value given to subsPurchase.
            int feature = viewPager.getCurrentItem() + 1;
            String mode = reqId == 0 ? "Monthly"
                : "Annual";
            if (status == 0) {
                EdoReporting.logPurchaseSuccess(mode, String.valueOf(type), ""
                    + feature, null);
            } else {
                EdoReporting.logPurchaseError(mode, String.valueOf(type), ""
                    + feature, null, String.valueOf(status));
            }
        }
    };

    private EdoPurchaseHelper purchaseHelper;

    /**
     * Logs the tap, shows the progress dialog, and starts a subscription purchase with a new
     * helper tied to the current user name. Any exception is only printed.
     */
    private void startPurchase(int monthOrAnnualy, String sku) {
        try {
            String mode = monthOrAnnualy == 0 ? "Monthly"
                : "Annual";
            int feature = viewPager.getCurrentItem() + 1;
            EdoReporting.logPurchaseButtonTapped(mode, String.valueOf(type), ""
                + feature, null);
            showProgressDialog();
            String emailAddress = UserManager.getInstance().getUserName();
            purchaseHelper = new EdoPurchaseHelper(this, emailAddress);
            purchaseHelper.subsPurchase(sku, monthOrAnnualy,
                mPurchaseCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safely shuts down the purchase helper.
     */
    private void endPurchase() {
        // The null check lets both the purchase callback and the cancel listener call this more
        // than once without error.
        if (purchaseHelper != null) {
            purchaseHelper.dispose();
            purchaseHelper = null;
        }
    }

    /** progress status */
    Dialog progressDialog;

    // cancelling the progress dialog cancels the purchase process
    private void initProgressDialog() {
        progressDialog = new EdoProgressDialog2(this);

        // Being cancelable lets the back key cancel the dialog, which triggers
        // progressCancelCallback and disposes the helper.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(progressCancelCallback);
    }

    /** show progress dialog */
    private void showProgressDialog() {
        progressDialog.show();
    }

    /** dismiss progress dialog */
    private void dismissProgressDialog() {
        progressDialog.dismiss();
    }

    // user cancelled
    private DialogInterface.OnCancelListener progressCancelCallback = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            dismissProgressDialog();
            endPurchase();
        }
    };

    /**
     * Maps an id by these cases: 0 and 4 are returned unchanged (4 also logs an error), 1 to 3
     * drop by one, and ids above 4 drop by two. For example, 3 becomes 2 and 6 becomes 4. Negative
     * ids match neither branch of the default case and are returned unchanged.
     */
    public static final int fixFeatureId(int id) {
        switch (id) {
            case 0: {
            }
                break;
            case 4: {
            }
                // The log is outside the empty block but still inside case 4, so it runs only for
                // id 4 before the break.
                EdoLog.e("premium", "Android does not support discount");
                break;
            default: {
                if (id > 4) {
                    id = id - 2;
                } else if (id > 0) {
                    id--;
                }
            }
                break;
        }
        return id;
    }
}
