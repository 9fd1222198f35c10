/*
 * Shows a five-page swipeable intro whose pager drives an animated background image, then sends
 * the user to sign-up, login or a guest account. init builds the pager and animations and requests
 * the data service asynchronously. The action, sign-up and login buttons only get click listeners
 * once that service arrives, so dataService is set before any of them can act. Sign-up and login
 * clicks record loginType and slide the footer out, and the end of that animation launches
 * SignupOrLoginActivity. The guest path signs up with device-derived credentials behind a progress
 * dialog and, on success, logs the user into the data service and opens SmartTaskActivity.
 */
package com.sytevia.ui30;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.customcontrols.EdoAnimateImage;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.customcontrols.UserGuideFragmentStatic;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoSignupHelper;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoAppHelper;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;

public class FirstTimeStaticActivity extends BaseActivity implements ViewPager.OnPageChangeListener,View.OnClickListener,Animation.AnimationListener {

	static final String TAG = FirstTimeStaticActivity.class.getSimpleName();
	/**
	 * One drawable per page; its length is the page count for the adapter, the bound for a
	 * restored page and the "last page" test in onPageSelected and onClick.
	 */
	static final int [] IMAGES_BG = new int[]{R.drawable.tutorial300,R.drawable.tutorial301,R.drawable.tutorial302,R.drawable.tutorial303,R.drawable.tutorial304};
	ViewPager mPager;
	UserGuideAdapter mAdapter;
	CirclePageIndicator mIndicator;
	/**
	 * Index of the selected page, written by onPageSelected and carried across recreation under
	 * the "currentPage" key.
	 */
	int currentPage;
	
	EdoAnimateImage imageBg;

	View btnAction;
	TextView txtAction;
	View footer;
	/**
	 * Static, so it outlives this activity instance: only the first focus gain in the process
	 * plays scrollPage, and later gains just set the first two images.
	 */
	static boolean firstScroll = true;
	
	EdoDialogFragment progress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored before init so init can jump the indicator to the saved page.
		if(savedInstanceState!=null){
			currentPage = savedInstanceState.getInt("currentPage");
		}
		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentPage", currentPage);
	}

	private void init(){
		EdoReporting.logEvent("I_Intro_View");
		setContentView(R.layout.activity_first_time_static);
		mAdapter = new UserGuideAdapter(getSupportFragmentManager());
		
		mPager = (ViewPager)findViewById(R.id.activity_first_time_pager);
		mIndicator = (CirclePageIndicator)findViewById(R.id.activity_first_time_indicator);
		
		mPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mPager);
		
		// Page 0 is already the pager's default, and an out-of-range saved index is ignored; the
		// jump is made without smooth scrolling.
		if(currentPage != 0 && currentPage < IMAGES_BG.length){
			mIndicator.setCurrentItem(currentPage,false);
		}
		
		mIndicator.setOnPageChangeListener(this);
		
		imageBg = (EdoAnimateImage) findViewById(R.id.activity_first_time_image_bg);
	
		btnAction = findViewById(R.id.activity_first_time_action_btn);
		
		// Hidden until a page is selected; onPageSelected later uses INVISIBLE rather than GONE
		// for page 0.
		btnAction.setVisibility(View.GONE);
		txtAction = (TextView)findViewById(R.id.activity_first_time_action_txt);
		
		footer = findViewById(R.id.activity_first_time_footer);
		progress = EdoDialogFragment.loading(null, null);
		slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
		slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
		// Only the outgoing animation is listened to, so onAnimationEnd reacts to the footer
		// leaving, not arriving.
		slideDown.setAnimationListener(this);
		progressDialog = EdoDialogFragment.loading(null, null);
		progressDialog.setCancelCallback(loadingCancelListener);
		progressDialog.setCancelable(false);
		// The button listeners are attached in dateServiceCallback, not here.
		EdoApplication.getDataService(dateServiceCallback);
	}


	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.i(TAG, "onWindowFocusChanged");
		 // Runs on every focus gain, including a return from SignupOrLoginActivity, so the footer
		 // hidden by onAnimationEnd slides back in.
		 if(hasFocus){
			 if(firstScroll){
				 firstScroll = false;
				 imageBg.scrollPage(IMAGES_BG[0]);
			 }else{
				 imageBg.setCurrentImage(IMAGES_BG[0], IMAGES_BG[1]);
			 }
			 footer.startAnimation(slideUp);
			 footer.setVisibility(View.VISIBLE);
		 }

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// The back key is handled entirely by EdoAppHelper.exit; returning true keeps the
			// default back handling from also running.
			EdoAppHelper.exit(this,false);
			ret = true;
		}else{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	
	
	public class UserGuideAdapter extends FragmentStatePagerAdapter{

		Context ctx;
		
		public UserGuideAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return UserGuideFragmentStatic.newInstance(position);
		}

		@Override
		public int getCount() {
			return IMAGES_BG.length;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return "Title" + position;
		}
		
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
		// The following image wraps around: on the last page, position 4, the pair is IMAGES_BG[4]
		// and IMAGES_BG[0]. positionOffset (0 to 1) then blends between them.
		imageBg.setCurrentImage(IMAGES_BG[position], IMAGES_BG[(position+1)%IMAGES_BG.length]);
		imageBg.onPageScrolled(position, positionOffset);
	}

	@Override
	public void onPageSelected(int currentPage) {
		// Page 0 hides the button but keeps its space, the last page labels it for guest entry,
		// and middle pages offer Skip.
		if(currentPage == 0){
			btnAction.setVisibility(View.INVISIBLE);
		}else{
			if(currentPage == IMAGES_BG.length-1){
				txtAction.setText("Explore as Guest");
				btnAction.setVisibility(View.VISIBLE);
			}else{
				txtAction.setText("Skip");
				btnAction.setVisibility(View.VISIBLE);
			}
		}
		this.currentPage = currentPage;
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.activity_first_time_action_btn:
			// On any page but the last, the button jumps straight to the last page without
			// animation and sets the background by hand; on the last page it starts the guest
			// sign-up.
			if(currentPage != IMAGES_BG.length-1){
				mIndicator.setCurrentItem(IMAGES_BG.length-1,false);
				imageBg.setCurrentImage(IMAGES_BG[IMAGES_BG.length-1],IMAGES_BG[currentPage]);
				imageBg.invalidate();
			}else{
				exploreAsGuest();
			}
			
			break;
		case R.id.activity_first_time_sign_up_btn:
			// 1 means sign-up and 2 means login; the value is only acted on once slideDown ends.
			loginType = 1;
			footer.startAnimation(slideDown);
			break;

		case R.id.activity_first_time_login_btn:
			loginType = 2;
			footer.startAnimation(slideDown);
			break;

		}
	}
	
	/**
	 * 0 means no navigation is pending. It is reset after every slideDown end, so a later
	 * animation end without a new click launches nothing.
	 */
	int loginType = 0;
	@Override
	public void onAnimationEnd(Animation animation) {

		if(loginType >0){
			footer.setVisibility(View.GONE);
			Intent i = new Intent(FirstTimeStaticActivity.this,SignupOrLoginActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("type", loginType);
			startActivity(i);
		}
		loginType = 0;
		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	

	}
	
	
	
	Animation slideUp,slideDown;
	
	 private String mUserName, mPassword;  
	 private EdoDialogFragment progressDialog;
	   private EdoOpHelperCallback signupHelperCb;     
	    private EdoSignupHelper signupHelper;
	    
	    // Guest account: device id as user name, its MD5 as password
	    private void exploreAsGuest(){
	    	
	    	mUserName = EdoUtilities.getDeviceId();
	    	mPassword = EdoUtilities.Md5(mUserName);
	        signupHelperCb = new SignupHelperCallback();
	        // isCancelled is cleared and the dialog is shown after the request is sent; the result
	        // arrives later in SignupHelperCallback.
	        signupHelper = new EdoSignupHelper(0);
	        signupHelper.signUp(mUserName, mPassword, null, signupHelperCb,true);
	        isCancelled = false;
	        progressDialog.show(getSupportFragmentManager(), "loading");
	    }
	    
	    private boolean isCancelled = false;
	    /**
	     * Cancelling only sets a flag. The sign-up request keeps going, and its callback then
	     * reports the cancellation instead of logging in.
	     */
	    private DialogInterface.OnCancelListener loadingCancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				isCancelled = true;
				EdoDialogHelper.toast(R.string.cancelling);
			}
		};
	    
	class SignupHelperCallback implements EdoOpHelperCallback {
        @Override
        public void callback(int req, int result, String resultObject,HashMap<String, Object> extras) {
            // The dialog is dismissed first, whatever the outcome.
            progressDialog.dismiss();
            if (isCancelled){
                EdoDialogHelper.toast(R.string.auth_usercancelled);
            }else if(result == 0){
                String syteviaToken = resultObject.toString();
                if (extras != null && extras.containsKey("userName")){
                    mUserName = extras.get("userName").toString();
                }
                dataService.newUserLogedin(mUserName, syteviaToken, true,extras);
      					Intent intent = new Intent(FirstTimeStaticActivity.this, SmartTaskActivity.class);
      					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      					startActivity(intent);
            }else if(result == -2){
    					EdoReporting.logEvent("I_Login_2_Cancel");
    					EdoDialogHelper.toastForAuth(result);
    			}else{
    					EdoReporting.logEvent("I_Login_2_Error");
    					String errorMsg = null;
    	                // A server-supplied "errorMessage" takes precedence; otherwise the alert
    	                // is chosen from the numeric result.
    	                if (extras != null && extras.containsKey("errorMessage")){
    	                    errorMsg = extras.get("errorMessage").toString();
    	                }
    	                if (errorMsg != null){
    	                    EdoDialogHelper.alert(FirstTimeStaticActivity.this, errorMsg);
    	                }else{
    	                    EdoDialogHelper.alertForAuth(FirstTimeStaticActivity.this, result);
    	                }	
    			}
            
        }
    }
	    IEdoDataService dataService;
	    
	    /**
	     * Stores the service and only then enables the three buttons, so every click path can rely
	     * on dataService being set.
	     */
	    private IEdoDataCallback dateServiceCallback = new IEdoDataCallback() {
			
			@Override
			public void callback(int result, Object data) {
				dataService = (IEdoDataService) data;
				btnAction.setOnClickListener(FirstTimeStaticActivity.this);
				findViewById(R.id.activity_first_time_sign_up_btn).setOnClickListener(FirstTimeStaticActivity.this);
				findViewById(R.id.activity_first_time_login_btn).setOnClickListener(FirstTimeStaticActivity.this);
			}
		};
}
