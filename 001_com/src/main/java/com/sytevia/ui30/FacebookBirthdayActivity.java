/*
 * Shows one birthday task card and lets the user edit its greeting, choose wall-post (55) or email
 * (56) delivery, pick a send time and a gift image, then schedule or cancel the delivery through
 * EdoDoHelper. It also offers quick actions: SMS, call, email, Facebook message, Facebook feed
 * post and tweet. Control starts in onCreate, which requests the data service; callback then loads
 * the task and bindTask fills both the working fields and the _original snapshot. updateTask
 * compares the two sets to decide whether the payload must be rewritten, and both leaving
 * (wantToLeave) and scheduling (tryScheduleTask) go through it. Every handler that touches task or
 * dataService depends on that asynchronous callback having arrived first.
 */
package com.sytevia.ui30;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.FbAuthActivity;
import com.sytevia.account.PermissionManager;
import com.sytevia.account.UserManager;
import com.sytevia.account.UserPreference;
import com.sytevia.aws.AWSS3Helper;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.CommonTaskDetailTitle;
import com.sytevia.customcontrols.EdoDateTimePickerFragment;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.customcontrols.ViewExpandAnimation;
import com.sytevia.op.EdoDoHelper;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoAppHelper;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.utils.ImageThumbnail;
import com.sytevia.utils.QuickActionsHelper;
import com.sytevia.common.EdoConstants;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookServiceException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.nineoldandroids.animation.ObjectAnimator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Handles clicks for every button and gift tile through one onClick, and receives the data service
 * through IEdoDataCallback after EdoApplication.getDataService(this).
 */
public class FacebookBirthdayActivity extends BaseActivity implements
		View.OnClickListener, IEdoDataCallback {
	IEdoDataService dataService;
	/**
	 * Null until callback finds the task by taskId, so handlers that run earlier cannot use it.
	 */
	Task task;

	View btnWall, btnEmail, btnTo, viewIndicator;
	TextView txtTo, txtTitle, txtWhen, txtToName;
	EditText editMessage;
	ImageView imgPortrait;
	ViewGroup giftImagesContainer;
	Button btnScheduleOrPost;
	EdoDialogFragment progressDialog;
	String taskId;
	/**
	 * When true, finishMySelf reopens SmartTaskActivity before finishing.
	 */
	boolean backToSmartList;

	AQuery aquery;

	String receiverEmail;
	String toName;

	/**
	 * These ids serve as request codes for startActivityForResult; onActivityResult branches on
	 * them.
	 */
	public final static int ACTION_ID_SMS = 100;
	public final static int ACTION_ID_CALL = 101;
	public final static int ACTION_ID_EMAIL = 102;

	public final static int ACTION_ID_EMAIL_TO = 103;
	public final static int ACTION_ID_DO_EMAIL = 104;
	public final static int ACTION_ID_DO_SMS = 105;
	public final static int ACTION_ID_DO_CALL = 106;

	public final static int ACTION_ID_PICK_IMG = 108;
	public final static int ACTION_ID_TWEER = 107;

	/**
	 * Empty string when the payload has no custom image; currCustomImageUrl moves away from it
	 * only after a successful upload.
	 */
	String originalCustomImageUrl;
	String currCustomImageUrl;
	/**
	 * The _original* fields hold the values bindTask loaded, and updateTask compares the working
	 * fields against them to set taskHasEdited.
	 */
	int _originalTaskAction;
	long _originalScheduledDateEpoch;
	int _originalAttributionImageIdx;
	String _originalReceiverEmail, _originalAttributionImageUrl, _originalMessage;

	String message;
	int taskAction;
	/**
	 * Stored in seconds since the epoch; it is multiplied by 1000 wherever a Date or millisecond
	 * comparison is needed.
	 */
	long scheduledDateEpoch;
	/**
	 * Index into giftImages rather than a URL; bindTask converts the stored URL to an index, and
	 * updateTask writes both forms back.
	 */
	int attributionImageIdx;
	ArrayList<String> giftImages;
	/**
	 * taskHasEdited is never cleared once set; showConfirmDialog is raised by returns from
	 * external screens and consumed in onWindowFocusChanged.
	 */
	boolean taskHasEdited, showConfirmDialog;
	/**
	 * Slides the selection indicator from the wall button to the email button; reverse() slides it
	 * back.
	 */
	ObjectAnimator anim1;
	ViewExpandAnimation animDown, animUp;
	HorizontalScrollView scrollView;
	/**
	 * Built lazily on the first upload, then reused, along with its callback, for later uploads.
	 */
	AWSS3Helper helper;
	/**
	 * URI of the last picked image, used by bindGiftImages to decode a local thumbnail for the
	 * uploaded slot.
	 */
	Uri imagePath;
	


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Bails out before any layout is set, which leaves uiHelper null; the lifecycle methods
		// below check for that.
		if(!EdoUtilities.isLogined()||!EdoApplication.STARTED) {
			EdoAppHelper.reLogin(this);
			return;
		}
		
		EdoReporting.logEvent("S_FacebookBirthday");

		setContentView(R.layout.activity_facebook_birthday);
		Bundle bundle=getIntent().getExtras();
		// Without extras, no task id is read and the data service is never requested.
		if(bundle==null){
			return;
		}
		taskId = bundle.getString("TASK_ID");
		backToSmartList=getIntent().getExtras().getBoolean("backToSmartList");

		EdoApplication.setTaskIdOnView(taskId);

		// Copied into an ArrayList because Arrays.asList is fixed-size, and bindTask and the
		// upload callback insert entries.
		giftImages = new ArrayList<String>(
				Arrays.asList(EdoConfig.GIFT_IMAGES_REMOTE));
		aquery = new AQuery(this);

		// Created only after the login check, so onResume, onPause, onStop, onSaveInstanceState
		// and onDestroy guard against null.
		uiHelper = new UiLifecycleHelper(this, sessionStatuscallback);
		uiHelper.onCreate(savedInstanceState);

		txtTitle = (TextView) findViewById(R.id.activity_facebook_birthday_title_txt);
		imgPortrait = (ImageView) findViewById(R.id.activity_facebook_birthday_portrait_img);
		btnWall = findViewById(R.id.activity_facebook_birthday_wall_btn);
		btnEmail = findViewById(R.id.activity_facebook_birthday_email_btn);
		btnTo = findViewById(R.id.activity_facebook_birthday_to_btn);
		viewIndicator = findViewById(R.id.activity_facebook_birthday_selected_indicator);
		txtWhen = (TextView) findViewById(R.id.activity_facebook_birthday_when_txt);
		txtToName = (TextView) findViewById(R.id.activity_facebook_birthday_to_name_txt);
		txtTo = (TextView) findViewById(R.id.activity_facebook_birthday_to_txt);
		editMessage = (EditText) findViewById(R.id.activity_facebook_birthday_message_edit);
		giftImagesContainer = (ViewGroup) findViewById(R.id.activity_facebook_birthday_gift_images_container);
		btnScheduleOrPost = (Button) findViewById(R.id.activity_facebook_birthday_schedule_post_btn);
		btnScheduleOrPost.setOnClickListener(this);

		scrollView = (HorizontalScrollView) findViewById(R.id.activity_facebook_birthday_gift_images_scrollview);

		findViewById(R.id.fb_icon_sms_btn).setOnClickListener(this);
		findViewById(R.id.fb_icon_phone_btn).setOnClickListener(this);
		findViewById(R.id.fb_icon_email_btn).setOnClickListener(this);
		findViewById(R.id.fb_icon_message_btn).setOnClickListener(this);
		findViewById(R.id.fb_icon_wall_post_btn).setOnClickListener(this);
		findViewById(R.id.fb_icon_tweet_btn).setOnClickListener(this);

		animUp = new ViewExpandAnimation(false);
		animDown = new ViewExpandAnimation(true);

		// Progress dialog
		progressDialog = EdoDialogFragment.loading(null, null);
		// The loading dialog stays up until callback dismisses it. The same instance is reused for
		// scheduling, unscheduling and uploads.
		progressDialog.show(getSupportFragmentManager(), "loading");
        // Cancelling this shared dialog only sets scheduleCancelled, so later schedule and
        // unschedule results are ignored rather than stopped.
        progressDialog.setCancelCallback(scheduleCancelListener);
        progressDialog.setCancelable(true);

		// Asynchronous: the service arrives later in callback, which binds the task.
		EdoApplication.getDataService(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(uiHelper!=null) uiHelper.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(uiHelper != null){
			uiHelper.onSaveInstanceState(outState);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		if(uiHelper != null){
			uiHelper.onPause();
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		if(uiHelper != null) {
			uiHelper.onStop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with setTaskIdOnView in onCreate.
		EdoApplication.resetTaskIdOnView();
		if(uiHelper != null){
			uiHelper.onDestroy();
		}
	}
	
	/**
	 * Makes the indicator setup in onWindowFocusChanged run only once, after the buttons have been
	 * laid out and have real positions.
	 */
	boolean isFirstTime = true;
	
	@Override
	public void callback(int result, Object data) {
		dataService = (IEdoDataService) data;
		// A missing task shows a toast and closes the screen; the dialog is dismissed in both
		// cases.
		task = dataService.getTaskById(taskId);
		if (task != null) {
			bindTask();
		} else {
			EdoDialogHelper.toast("Task not found!");
			this.finishMySelf();
		}
		progressDialog.dismiss();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// btnWall is null when onCreate returned early. Each position centres the indicator under
		// a button: with the wall button spanning 0 to 200 and an indicator 40 wide, pos1 = 100 -
		// 20 = 80.
		if (isFirstTime && btnWall != null) {
			isFirstTime = false;
			int pos1 = (btnWall.getLeft() + btnWall.getRight()) / 2
					- viewIndicator.getWidth() / 2;
			int pos2 = (btnEmail.getLeft() + btnEmail.getRight()) / 2
					- viewIndicator.getWidth() / 2;

			// A 1 ms animation from pos1 to pos1 places the indicator under the wall button at
			// once.
			ObjectAnimator.ofFloat(viewIndicator, "x", pos1, pos1)
					.setDuration(1).start();
			anim1 = ObjectAnimator.ofFloat(viewIndicator, "x", pos1, pos2)
					.setDuration(300);
			// Email was loaded as the current action, so the indicator slides to the email button.
			if (taskAction == 56) {
				anim1.start();
			}
		}
		// Runs when focus returns after a call, SMS, email, message, feed post or tweet, and
		// offers to complete the card only while it is editable (state 4 or 1).
		if (hasFocus && showConfirmDialog) {
			if (task != null) {
				if (task.state == 4
						|| task.state == 1) {
					showConfirmDialog = false;

					EdoDialogFragment edf = EdoDialogFragment
							.confirm("Remove this card from your feed and mark it as completed?",
									null,
									android.R.drawable.ic_dialog_info,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// A scheduled task (state 5) is cancelled remotely
											// through cancelTask and completed only on success; in
											// any other state it is completed locally at once.
											if (task.state == 5) {
												EdoDoHelper edoDoHelper = new EdoDoHelper(
														FacebookBirthdayActivity.this,
														task,
														new EdoOpHelperCallback() {
															@Override
															public void callback(
																	int request,
																	int result,
																	String resultObject,
																	HashMap<String, Object> extras) {
																progressDialog
																		.dismiss();
																// Result 0 completes the task, -4 reports a network
																// problem, -2 shows nothing, and any other value
																// shows a generic failure.
																if (result == 0) {
																	EdoDialogHelper
																			.toast(R.string.done);
																	dataService
																			.taskComplete(task);
																	finishMySelf();
																} else if (result == -4) {
																	EdoDialogHelper
																			.toast(R.string.failed_since_network_issue);
																} else if (result != -2) {
																	EdoDialogHelper
																			.toast(R.string.fail);
																}

															}
														});
												edoDoHelper.cancelTask();
											} else {
												dataService.taskComplete(task);
												finishMySelf();
											}

										}
									}, null);
					edf.show(getSupportFragmentManager(), "confirm");
				}

			}

		}
	}

	/**
	 * Loads the task's payload into the working fields and their _original copies, applying
	 * defaults when keys are missing. It then configures the screen for the task state and for
	 * whether the receiver has a Facebook id.
	 */
	void bindTask() {
		// binding
		txtTitle.setText(task.title);
		CommonTaskDetailTitle commonTitle = (CommonTaskDetailTitle) findViewById(R.id.activity_facebook_birthday_commontitle);
		commonTitle.setOnClickListener(this);
		commonTitle.processTopbar(task);
		// task action 55: post on the facebook wall, 56: send an email
		Object obj = task.payload.get("taskAction");
		if (obj != null) {
			// Parsing toString() accepts the value whether it was stored as a number, as
			// updateTask does, or as a string.
			taskAction = Integer.parseInt(obj.toString());
			_originalTaskAction = taskAction;
		} else
			_originalTaskAction = taskAction = task.taskAction;// backward compatible

		String currId = (String) task.payload.get("receiverId");
		if (!TextUtils.isEmpty(currId)) {
			// Loads a 252x252 portrait of the receiver, with emptyprofilepic as the fallback.
			String url = String.format("%s/facebook/%s/picture?width=252&height=252", EdoEnvironment.getSocialUrl(), currId);
			aquery.id(imgPortrait).image(url, true, true, 0, R.drawable.emptyprofilepic);

			// With a receiver id, an unset action (0) defaults to wall post; without one, the
			// action is forced to email below.
			if (_originalTaskAction == 0) {
				taskAction = 55;
				_originalTaskAction = 55;
			}
		} else {
			// no fb
			taskAction = 56;
			_originalTaskAction = 56;
		}

		if (_originalTaskAction == 55) {
			btnWall.setSelected(true);
			btnEmail.setSelected(false);
			// The To (email address) row is only relevant for email, so it is hidden for wall
			// posts.
			btnTo.setVisibility(View.GONE);
		} else if (_originalTaskAction == 56) {
			btnWall.setSelected(false);
			btnEmail.setSelected(true);
		}

		long now = System.currentTimeMillis();
		HashMap<String, Object> doSettings = null;
		UserPreference userPreference = UserManager.getInstance().getPreference(task.taskType);
		if (userPreference != null)
			doSettings = userPreference.doSettings;

		// if this is a cached task
		obj = task.payload.get("scheduledDate");
		if (obj != null && obj.toString().length() > 0) {
			scheduledDateEpoch = Long.parseLong(obj.toString());
			_originalScheduledDateEpoch = scheduledDateEpoch;
        } else {
            String defaultBirthdayTimeStr = null;
			if (doSettings != null && doSettings.containsKey("defaultBirthdayTime")) {
				defaultBirthdayTimeStr = doSettings.get("defaultBirthdayTime").toString();
            }
            long birthday;
            try {
                // A missing birthday key throws on toString() and lands here as well, falling back
                // to the current time in seconds.
                birthday = Long.parseLong(task.payload.get("birthday").toString());
            } catch (Exception e) {
                birthday = now / 1000;
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(defaultBirthdayTimeStr)) {
                try {
                    long epoch = Long.parseLong(defaultBirthdayTimeStr);
                    Calendar calendarDefault = Calendar.getInstance();
                    calendarDefault.setTimeInMillis(epoch * 1000);

					Calendar calendarBirthday = Calendar.getInstance();
					calendarBirthday.setTimeInMillis(birthday * 1000);
					// Only hour and minute come from the default; seconds and milliseconds stay
					// from the birthday. For a birthday at local 00:00 and a default whose local
					// time is 09:30, the result is 09:30 local on the birthday.
					calendarBirthday.set(Calendar.HOUR_OF_DAY, calendarDefault.get(Calendar.HOUR_OF_DAY));
					calendarBirthday.set(Calendar.MINUTE, calendarDefault.get(Calendar.MINUTE));
					
					scheduledDateEpoch = calendarBirthday.getTimeInMillis() / 1000;
					_originalScheduledDateEpoch = scheduledDateEpoch;
                } catch (Exception e) {
                    e.printStackTrace();

					// set to current time
					scheduledDateEpoch = now / 1000;
					_originalScheduledDateEpoch = scheduledDateEpoch;
				}
			} else {
				scheduledDateEpoch = birthday;
				_originalScheduledDateEpoch = birthday;
            }
		}

		obj = task.payload.get("message");
		// With neither a stored message nor a default, message stays null and the editor stays
		// empty; updateTask then refuses an empty message.
		if (obj != null && obj.toString().length() > 0) {
			message = obj.toString();
			_originalMessage = message;
			editMessage.setText(_originalMessage);
			editMessage.setSelection(editMessage.getText().length());
		} else {
            String defaultBirthdayMessage = null;
			if (doSettings != null && doSettings.containsKey("defaultBirthdayMessage")) {
				defaultBirthdayMessage = doSettings.get("defaultBirthdayMessage").toString();
            }

            if (!TextUtils.isEmpty(defaultBirthdayMessage)) {
				message = defaultBirthdayMessage;
				_originalMessage = message;
				editMessage.setText(_originalMessage);
				editMessage.setSelection(editMessage.getText().length());
            }
		}

		obj = task.payload.get("receiverEmail");
		// If the key is absent, receiverEmail and its original stay null and txtTo keeps its
		// layout text.
		if (obj != null) {
			receiverEmail = obj.toString();
			_originalReceiverEmail = receiverEmail;

			if (!TextUtils.isEmpty(_originalReceiverEmail))
				txtTo.setText(_originalReceiverEmail);
			else
				txtTo.setText("Add an email address");
		}
		
		
		obj = task.payload.get("customAttributionImage");
		originalCustomImageUrl = obj != null ? obj.toString() : "";
		currCustomImageUrl = originalCustomImageUrl;
		
		// Editable states put an empty entry at index 0, which bindGiftImages renders as the
		// upload tile, so a custom image follows at index 1. Locked states have no upload tile and
		// put the custom image first. Editable with a custom image gives ["", custom, remote0,
		// ...].
		if(task.state == 4||task.state == 1){
			// put empty button as upload image button
			giftImages.add(0, "");
			
			if(originalCustomImageUrl.length()>0)
				giftImages.add(1,originalCustomImageUrl);
		}else{
			if(originalCustomImageUrl.length()>0)
				giftImages.add(0,originalCustomImageUrl);
		}
		
		// attributionImageUrl
		obj = task.payload.get("attributionImageUrl");
		if (obj != null && obj.toString().length() > 0) {
			_originalAttributionImageUrl = task.payload.get("attributionImageUrl").toString();
		} else {
			_originalAttributionImageUrl = "";
		}
		
		//convert from url to index
		int idx = 0;
		while (idx < giftImages.size()) {
			String imgUrl = giftImages.get(idx);
			if (_originalAttributionImageUrl.equals(imgUrl)) {
				break;
			}
			idx++;
		}
		
		if (idx == giftImages.size()) {
			// give the first one
			attributionImageIdx = 1;
			_originalAttributionImageIdx = attributionImageIdx;
		} else {
			if (_originalAttributionImageUrl.length() == 0 && idx == 0) {
				// reset to first section
				attributionImageIdx = 1;
				_originalAttributionImageIdx = attributionImageIdx;				
			} else {
				attributionImageIdx = idx;
				_originalAttributionImageIdx = attributionImageIdx;
			}
		}

		obj = task.payload.get("receiverName");
		if (obj != null) {
			toName = obj.toString();
		} else {
			toName = "";
		}
		
		txtToName.setText(Html.fromHtml(String.format("<b>To %s:</b> (tap message to edit)", toName)));

		// true rebuilds every tile.
		bindGiftImages(true);

		// state 1/4: still editable, 5: scheduled, 6: delivered
		if (task.state == 4
				|| task.state == 1) {
			// Wall, email, To and When only get listeners in editable states, so they do nothing
			// on scheduled or delivered cards.
			btnWall.setOnClickListener(this);
			btnEmail.setOnClickListener(this);
			findViewById(R.id.activity_facebook_birthday_to_btn).setOnClickListener(this);
			findViewById(R.id.activity_facebook_birthday_when_btn).setOnClickListener(this);

			// Both arguments are in milliseconds.
			updatePostButton(now, scheduledDateEpoch * 1000);
			btnScheduleOrPost.setBackgroundResource(R.drawable.edo_button_blue_round);
		} else if (task.state == 5) {
			// Scheduled cards lock the fields and turn the main button into Cancel, which onClick
			// routes to unscheduleTask.
			txtTo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lockicon, 0);
			txtTo.setEnabled(false);
			editMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lockicon, 0);
			editMessage.setPadding(AQUtility.dip2pixel(this, 20), 0, AQUtility.dip2pixel(this, 10), 0);
			editMessage.setEnabled(false);
			txtWhen.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lockicon, 0);
			btnScheduleOrPost.setText("Cancel");
			btnScheduleOrPost.setBackgroundResource(R.drawable.edo_button_gray_round);

			String when = getWhenString(new Date(scheduledDateEpoch * 1000));
			txtWhen.setText(when);
		} else if (task.state == 6) {
			txtTo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lockicon, 0);
			txtTo.setEnabled(false);
			editMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lockicon, 0);
			editMessage.setPadding(AQUtility.dip2pixel(this, 20), 0, AQUtility.dip2pixel(this, 10), 0);
			editMessage.setEnabled(false);
			txtWhen.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lockicon, 0);

			btnScheduleOrPost.setText("Delivered");
			btnScheduleOrPost.setBackgroundResource(R.drawable.edo_button_gray_round);
			btnScheduleOrPost.setEnabled(false);

			String when = getWhenString(new Date(scheduledDateEpoch * 1000));
			txtWhen.setText(when);
		}
		
		// no fb receiver
		if (TextUtils.isEmpty(currId)) {
			// hide send as email part
			findViewById(R.id.activity_facebook_wall_email_container).setVisibility(View.GONE);

			// hide gift part
			findViewById(R.id.activity_facebook_birthday_select_an_image_tip_division).setVisibility(View.GONE);
			findViewById(R.id.activity_facebook_birthday_select_an_image_tip_txt).setVisibility(View.GONE);
			findViewById(R.id.activity_facebook_birthday_gift_images_container1).setVisibility(View.GONE);
			findViewById(R.id.activity_facebook_birthday_tip_txt).setVisibility(View.GONE);
		
			ViewGroup second = (ViewGroup)findViewById(R.id.fb_icon_second_row);
			// Child 1 is hidden but keeps its space. Children 3 and 4 move to the front in swapped
			// order: row [a,b,c,d,e] becomes [a,b,c,e], then [a,b,c], then [d,a,b,c], and finally
			// [e,d,a,b,c].
			second.getChildAt(1).setVisibility(View.INVISIBLE);
			View v1 = second.getChildAt(3);
			View v2 = second.getChildAt(4);
			second.removeView(v1);
			second.removeView(v2);
			second.addView(v1, 0);
			second.addView(v2, 0);

			findViewById(R.id.fb_icon_message_btn).setVisibility(View.INVISIBLE);
			findViewById(R.id.fb_icon_wall_post_btn).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Pulls the message from the editor, validates it, sets taskHasEdited by comparing each
	 * working field with its original, and writes the payload when anything changed. Returns false
	 * on a validation error. back=true (leaving) skips the required-email check, but an empty
	 * message still fails.
	 */
	boolean updateTask(boolean back) {
		message = editMessage.getText().toString();

		if (taskAction == 56) {
			if (!back && TextUtils.isEmpty(receiverEmail)) {
				txtTo.setError("Input an Email");
				return false;
			}

			// && binds tighter than ||: the task counts as edited when a non-empty email differs
			// from the original, or when the email was cleared while the original was non-empty.
			if (!TextUtils.isEmpty(receiverEmail) && !receiverEmail.equals(_originalReceiverEmail)
					||TextUtils.isEmpty(receiverEmail) && !TextUtils.isEmpty(_originalReceiverEmail)) {
				taskHasEdited = true;
			} 

		}
		
		if (taskAction != _originalTaskAction) {
			taskHasEdited = true;
		}

		if (TextUtils.isEmpty(message)) {
			editMessage.setError("Write something...");
			return false;
		} else {

			if (!message.equals(_originalMessage)) {
				taskHasEdited = true;
			}

			if (!taskHasEdited && _originalReceiverEmail != null)
				if (!_originalReceiverEmail.equals(receiverEmail))
					taskHasEdited = true;

			// Compares the URL at the selected index, not the index itself, with the stored URL.
			if (!taskHasEdited && !giftImages.get(attributionImageIdx).equals(this._originalAttributionImageUrl))
				taskHasEdited = true;

			if (scheduledDateEpoch != _originalScheduledDateEpoch) {
				taskHasEdited = true;
			}
			
			

			if (!taskHasEdited && !originalCustomImageUrl.equals(currCustomImageUrl)) {
				taskHasEdited = true;
			}

			if (taskHasEdited) {
				task.payload.put("taskAction", taskAction);
				task.taskAction = taskAction;

				// scheduledDate is written as a long in seconds, the same unit bindTask parses
				// back.
				task.payload.put("scheduledDate", scheduledDateEpoch);
				task.payload.put("message", message);
				task.payload.put("receiverEmail", receiverEmail);
				task.payload.put("attributionImageIdx", attributionImageIdx);
				
				// The index and the URL it points at are stored together.
				String imgUrl = giftImages.get(attributionImageIdx);
				task.payload.put("attributionImageUrl", imgUrl);
				
				// When nothing was uploaded, the stored customAttributionImage key is left as it
				// was.
				if(!TextUtils.isEmpty(currCustomImageUrl)) {
					task.payload.put("customAttributionImage", currCustomImageUrl);
				}
			}
			return true;
		}
	}

	/**
	 * Makes sure the payload carries sender details for the chosen action, filling them from
	 * UserManager only when they are absent or empty. Returns false when the needed account data
	 * is unavailable. Otherwise it writes enabledActionIds as a one-element list, such as ["56"].
	 */
	private boolean fillNecessaryInfo() {
		if (taskAction == 55) {
			String facebookId, accessToken;
			Object obj = task.payload.get("senderId");
			if (obj == null || obj.toString().length() == 0) {
				facebookId = UserManager.getInstance().getAccountId(2, null);
				accessToken = UserManager.getInstance().getAccessToken(2, null);

				// Both the account id and the token must be present; neither is written unless
				// both are.
				if (TextUtils.isEmpty(facebookId) || TextUtils.isEmpty(accessToken)) {
					return false;
				}
				task.payload.put("senderId", facebookId);
				task.payload.put("fbAccessToken", accessToken);
			}

		} else if (taskAction == 56) {
			String email;
			Object obj = task.payload.get("senderEmail");
			if (obj == null || obj.toString().length() == 0) {
				email = UserManager.getInstance().getUserInfo(EdoConstants.USERINFO_EMAIL);
				if (TextUtils.isEmpty(email)) {
					return false;
				}
				task.payload.put("senderEmail", email);
			}

			obj = task.payload.get("senderName");
			if (obj == null || obj.toString().length() == 0) {
				String first = UserManager.getInstance().getUserInfo(EdoConstants.USERINFO_FIRSTNAME);
				String last = UserManager.getInstance().getUserInfo(EdoConstants.USERINFO_LASTNAME);
				String name = "";

				// first "Ann" with no last gives "Ann"; no first and last "Lee" gives " Lee",
				// which trims to "Lee"; both null gives "" and returns false.
				if (first != null)
					name = first;

				if (last != null)
					name += (" " + last);
				if (name.trim().length() > 0) {
					task.payload.put("senderName", name.trim());
				} else {
					return false;
				}

			}

		}

		// add action id to task payload
		List<String> list = new ArrayList<String>();
		list.add(String.valueOf(taskAction));
		task.payload.put("enabledActionIds", list);
		return true;
	}

	private void tryScheduleTask() {
		
		// 1. check if task need to update
		boolean validate = updateTask(false);
		if (validate) {
			// 2. check if fb/user has permission
			if (!fillNecessaryInfo()) {
				// For email, missing sender data triggers a permission connect for the email and
				// name scope; on result 0 the info is filled again and scheduling continues, and
				// other results stop without a message.
				if (taskAction == 56) {
					PermissionManager apm = PermissionManager.getInstance();
					apm.connect("EdoUser|email,name",FacebookBirthdayActivity.this, new EdoPermissionCallback() {
									@Override
									public void callback(int result,
											HashMap<String, Object> extras) {
										if (result == 0) {
											fillNecessaryInfo();
											scheduleTask();
										}
									}
								});
				} else {
					scheduleTask();
				}
			} else {
				scheduleTask();
			}
		}
	}

	/**
	 * Set by scheduleCancelListener when the user cancels the loading dialog; reset before each
	 * request so only a cancel during that request suppresses its result.
	 */
	private boolean scheduleCancelled;
	private void scheduleTask() {
		// to scheduled 
		long now = System.currentTimeMillis() / 1000 + 3 * 60;
		if(scheduledDateEpoch < now)
			task.payload.put("scheduledDate", now);
        EdoDoHelper edoDoHelper = new EdoDoHelper(FacebookBirthdayActivity.this, task, new EdoOpHelperCallback() {
            @Override
            public void callback(int request, int result,
                                 String resultObject, HashMap<String, Object> extras) {
                // Skips all UI work when the activity is already finishing.
                if (!isFinishing()) {
                    progressDialog.dismiss();
                    if (scheduleCancelled) {
                        EdoLog.w(TAG, "schedule cancelled");
                    } else {
                        if (result == 0) {
                            // On success the tutorial check shows a message and closes the screen.
                            checkFirstPostTutorial();
                        } else if (result == -4) {
                            EdoDialogHelper.toast(R.string.failed_since_network_issue);
                        } else if (result != -2) {
                            EdoDialogHelper.toast(R.string.fail);
                        }
                    }

                }
            }
        });
        scheduleCancelled = false;
        progressDialog.show(getSupportFragmentManager(), "loading");
        edoDoHelper.doItWithoutUI();
	}

	/**
	 * Builds, or refreshes, one square tile per giftImages entry and marks the one at
	 * attributionImageIdx. With clear=true it inflates fresh tiles; with clear=false it reuses the
	 * existing children and only moves the check mark.
	 */
	private void bindGiftImages(boolean clear) {
		int scrrenW = EdoUtilities.getScreenWidth(this);
		int dip5 = AQUtility.dip2pixel(this, 5);

		int size = giftImages.size();
		boolean selectable = true;

		// the image can only be changed while the task is editable
		if (task.state == 1
				|| task.state == 4) {
			selectable = true;
			// Editable lists fit 4.5 tiles per screen width, locked lists 4. For a 1080 px screen
			// with dip5 = 15: (1080 - 75) / 4.5 = 223 px, or 251 px when locked.
			scrrenW = (int) ((scrrenW - dip5 * 5) / 4.5f); // width of each item
			findViewById(R.id.activity_facebook_birthday_gift_images_fuzzy).setVisibility(View.GONE);
		} else {
			selectable = false;
			scrrenW = (int) ((scrrenW - dip5 * 5) / 4.0f); // width of each item
			findViewById(R.id.activity_facebook_birthday_gift_images_fuzzy).setVisibility(View.VISIBLE);
		}

		View imgs = null;

		int count = size;
		HashMap<String, String> thumbs = null;
		HashMap<String, Integer> cache = null;
		
		// thumbs and cache are loaded only here. The loop reads them only when clear is true, and
		// clear always enters this branch.
		if(clear || count != giftImagesContainer.getChildCount()) {
			giftImagesContainer.removeAllViews();
			thumbs = EdoConfig.getBirthdayCustomImagesThumb();
			cache = EdoConfig.getBirthdayCustomImagesCache();
		}
		
		for (int index = 0; index < size; index++) {
			ImageView imgGift = null;
			
			if(clear) {
				imgs = getLayoutInflater().inflate(R.layout.item_fb_gift, null);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(scrrenW, scrrenW);
				// The first tile has no left margin, so the row starts flush and the tiles are
				// dip5 apart.
				if (index > 0) {
					layoutParams.leftMargin = dip5;
				} else {
					layoutParams.leftMargin = 0;
				}
				imgs.setLayoutParams(layoutParams);
				giftImagesContainer.addView(imgs);
							
				imgGift = (ImageView) imgs.findViewById(R.id.item_fb_gift_img);
				
				imgGift.setBackgroundResource(R.drawable.edo_button_selected_high_light);
				String url = giftImages.get(index);
				// An empty URL is the upload tile. Its tag -1 makes onClick open the image picker,
				// and it stays clickable in any state.
				if(TextUtils.isEmpty(url)){
					// this button is for upload 
					imgGift.setImageResource(R.drawable.fb_gift_uploadimage);
					imgs.setOnClickListener(this);
					imgs.setTag(-1);
				}else{
					
					// The uploaded slot is decoded from the local file at imagePath, scaled to the
					// tile size. A null bitmap falls back to loading the remote URL, and
					// OutOfMemoryError leaves the tile blank.
					if(index == localImageIndex) {
						try {
							Bitmap bmp = ImageThumbnail.bitmapDecode(imagePath.getPath(), scrrenW, scrrenW);
							if (bmp!=null) {
								imgGift.setImageBitmap(bmp);
							}else{
								EdoLog.w(TAG, "ImageThumbnail failed");
								aquery.id(imgGift).image(url, true, true, scrrenW,R.drawable.default_photo);
							}
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
					} else {
						// Lookup order: a local drawable id from cache, then a thumbnail URL from
						// thumbs, then the full image URL.
						if(cache.containsKey(url)) {
							int ret = cache.get(url);
							imgGift.setImageResource(ret);
						} else if (thumbs.containsKey(url)) {
							String thumb = thumbs.get(url);
							aquery.id(imgGift).image(thumb, true, true, scrrenW,R.drawable.default_photo);
						} else {
							aquery.id(imgGift).image(url,true, true, scrrenW, R.drawable.default_photo);
						}
					}
					
					// Locked tiles get no listener or tag, so tapping them cannot change the
					// selection.
					if(selectable){
						// can select
						imgs.setOnClickListener(this);
						imgs.setTag(index);
					}

				}
			} else {
				imgs = giftImagesContainer.getChildAt(index);
				imgGift = (ImageView) imgs.findViewById(R.id.item_fb_gift_img);
			}

			View imgViewChecked = imgs
					.findViewById(R.id.item_fb_gift_checked_img);
			if (index == attributionImageIdx) {
				imgViewChecked.setVisibility(View.VISIBLE);
				imgGift.setSelected(true);

				// Selecting index 4 or later scrolls to the right end, and 0 or 1 to the left end;
				// 2 and 3 leave the scroll position alone. The 100 ms delay lets newly added tiles
				// be laid out before scrolling.
				if (index > 3) {
					// to scroll to the last position
					AQUtility.postDelayed(new Runnable() {

						@Override
						public void run() {
							scrollView.fullScroll(View.FOCUS_RIGHT);

						}
					}, 100);
				} else if(index < 2) {
					// to scroll to the first position
					AQUtility.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							scrollView.fullScroll(View.FOCUS_LEFT);
						}
					}, 100);
				}
			} else {
				imgViewChecked.setVisibility(View.GONE);
				imgGift.setSelected(false);
			}
		}
	}

	/**
	 * Formats with English month names regardless of device locale: abbreviated month, two-digit
	 * day, four-digit year, a middle dot, then 12-hour time with AM/PM.
	 */
	private final String getWhenString(Date when) {
		String pattern = "MMM dd, yyyy \u00b7 hh:mm a";
		SimpleDateFormat format = new SimpleDateFormat(pattern, new Locale("en"));
		return format.format(when);
	}

	/**
	 * Both values are in milliseconds. A time less than 3 minutes ahead, or in the past, shows
	 * SEND NOW with the current time. For example, scheduled 100,000 ms ahead gives 100,000 -
	 * 180,000 < 0, so SEND NOW; 200,000 ms ahead shows the schedule label for the current action.
	 */
	private void updatePostButton(long now, long scheduled) {
		String txtWhenDate;
		if (scheduled - 3 * 60 * 1000 < now) {
			btnScheduleOrPost.setText("SEND NOW");
			txtWhenDate = getWhenString(new Date(now));
		} else {
            if (taskAction == 55) {
				btnScheduleOrPost.setText(R.string.schedule_post);
            } else {
				btnScheduleOrPost.setText(R.string.schedule_email);
            }
			txtWhenDate = getWhenString(new Date(scheduled));
        }
		txtWhen.setText(txtWhenDate);
	}

	
	
	@Override
	public void onBackPressed() {
		// Back goes through the same save-or-warn path as the top bar back button.
		wantToLeave();
	}
	
	private UiLifecycleHelper uiHelper = null;
	/**
	 * -1 until the first successful upload, then 1, the slot that holds the uploaded image.
	 */
	int localImageIndex = -1;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// returning from the launched call/sms/email/messenger screens offers to complete the card
		if (requestCode != ACTION_ID_DO_CALL && requestCode != ACTION_ID_DO_SMS
				&& requestCode != ACTION_ID_DO_EMAIL && requestCode != 31) {
			// Every other result is passed to the Facebook UiLifecycleHelper first, then handled
			// here if it succeeded.
			uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
			
			if(resultCode==RESULT_OK){
				switch (requestCode) {
					case ACTION_ID_SMS:
						if(data != null) {
							String smsTo = data.getStringExtra("phone");
							ActivityUtils.sendSMS(this, smsTo, editMessage.getText().toString(),ACTION_ID_DO_SMS);
						}
						break;
					case ACTION_ID_CALL:
						if (data != null) {
							String smsNumber = data.getStringExtra("phone");
							ActivityUtils.call(this, smsNumber, ACTION_ID_DO_CALL);
						}
						break;
					case ACTION_ID_EMAIL:
						if(data != null) {
							String toContact = data.getStringExtra("email");
							String message = editMessage.getText().toString();
							String content = String.format("Hi %s,<br/>%s<br/>Sent via <a href='http://link.taskbird.example/frm_emails'>Taskbird</a>", toName, message);
							ActivityUtils.sendEmail(this, toContact, null, null, "Happy Birthday", content, ACTION_ID_DO_EMAIL, true);
						}
						break;
					case ACTION_ID_EMAIL_TO:
						if(data != null) {
							String to = data.getStringExtra("email");
							// The chosen address becomes the working receiverEmail; updateTask
							// later compares it with the original.
							this.receiverEmail = to;
							txtTo.setText(to);
							txtTo.setError(null);
						}
						break;
					case ACTION_ID_PICK_IMG:
						// Kept in imagePath so that bindGiftImages can decode it locally once the
						// upload has finished.
						imagePath = (Uri) data.getParcelableExtra("image_path");
						uploadGiftImage(imagePath);
					break;
				case ACTION_ID_TWEER:
					showConfirmDialog = true;
					break;
				}
			}
		} else {
			if (task != null && task.state != 5) {
				showConfirmDialog = true;
			}
		}
	}
	
	/**
	 * Shows the loading dialog and uploads the picked image under a key of the form
	 * millis-taskId.jpg. The callback, bound once with the helper, puts the resulting URL into
	 * giftImages and redraws the tiles.
	 */
	private void uploadGiftImage(Uri uri) {
		progressDialog.show(getSupportFragmentManager(), "loading");
		
		if(helper == null) {
			helper = new AWSS3Helper(this.getApplicationContext(), new IEdoDataCallback() {

				@Override
				public void callback(int result, Object data) {
					progressDialog.dismiss();
					if (result == 0) {
						// get the result string
						String customImageUrl = data.toString();
						
						// First upload: slot 1 receives the image. If slot 1 holds an image whose
						// URL has the hard-coded remote prefix, the new URL is inserted before it,
						// so ["", remoteA, ...] becomes ["", custom, remoteA, ...]. Otherwise it
						// replaces an earlier custom image, and the new image is selected.
						if(localImageIndex == -1) {
							// first uploaded image, put it at the 1st section
							localImageIndex = 1;

							// if this is from remote url
							if (giftImages.get(localImageIndex).startsWith("http://www.company.example/images/birthday/")) {
								giftImages.add(localImageIndex, customImageUrl);
							} else {
								giftImages.set(localImageIndex, customImageUrl);
							}
							attributionImageIdx = localImageIndex;
						} else {
							// Later uploads overwrite slot 1 and leave the selection unchanged.
							giftImages.set(localImageIndex, data.toString());
						}

						currCustomImageUrl = customImageUrl;
						bindGiftImages(true);
					}
					else {
						// The upload error text from data is shown when present, otherwise a
						// generic message.
						String text = "Upload image failed";
						if (data != null) {
							text = data.toString();
						}
						EdoDialogHelper.toast(text);
					}
				}
			});
		}

		helper.start(uri, String.format("%s-%s.jpg",
				Long.valueOf(System.currentTimeMillis()), taskId));
		
	}
	
	/**
	 * Dispatches on the view id. A view matching no known id is treated as a gift tile, whose
	 * Integer tag is either an index into giftImages or -1 for the upload tile.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.common_task_detail_back_btn) {
			wantToLeave();
		}else if (id == R.id.common_task_detail_share_btn) {
			QuickActionsHelper.share(this, task, null);
        } else if (id == R.id.common_task_detail_info_btn) {
			Intent intent = new Intent(this, TaskInfoActivity.class);
			intent.putExtra("TASK_ID", taskId);
			intent.putExtra("TASK_TYPE", task.taskType);
			startActivity(intent);
		}else if (id == R.id.common_task_detail_archieve_btn) {
			final EdoDialogFragment edf = EdoDialogFragment.confirm("Move this card to the History view?", null, android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Completes the task locally without a server call, unlike the state-5 path in
					// onWindowFocusChanged.
					dataService.taskComplete(task);
					EdoDialogHelper.toast(R.string.done);
					finishMySelf();
				}
			}, null);
			edf.show(getSupportFragmentManager(), "alert");
		}else if (id == R.id.common_task_detail_delete_btn) {
			v.setEnabled(false);//prevent multi-clicking
			EdoDialogHelper.confirm(this, R.string.are_you_sure_to_delete_this_task,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							boolean ok = dataService.taskReject(task, true);
							if (ok) {
								EdoDialogHelper.toast(R.string.done);
								finishMySelf();
							} else {
								EdoDialogHelper.confirm(FacebookBirthdayActivity.this,
										R.string.fail,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												finishMySelf();
											}}, null);
							}
							// Both the confirm and the cancel paths re-enable the button.
							v.setEnabled(true);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							v.setEnabled(true);
						}
					});
		}else if (id == R.id.activity_facebook_birthday_wall_btn) {
			// Acts only when the other action is active. It slides the indicator back, runs animUp
			// on the To row (the counterpart of animDown used when switching to email), and
			// refreshes the button label for the new action.
			if (taskAction == 56) {
				taskAction = 55;
				btnWall.setSelected(true);
				btnEmail.setSelected(false);
				anim1.reverse();
				animUp.setTargetView(btnTo);
				btnTo.startAnimation(animUp);
				
				updatePostButton(System.currentTimeMillis(), scheduledDateEpoch * 1000L);
				taskHasEdited = true;
			}
		}else if (id == R.id.activity_facebook_birthday_email_btn) {
			if (taskAction == 55) {
				taskAction = 56;				
				btnWall.setSelected(false);
				btnEmail.setSelected(true);
				anim1.start();
				animDown.setTargetView(btnTo);
				btnTo.startAnimation(animDown);
				
				updatePostButton(System.currentTimeMillis(), scheduledDateEpoch * 1000L);
				taskHasEdited = true;
			}
		}else if (id == R.id.activity_facebook_birthday_when_btn) {
			showDatePicker();
		}else if (id == R.id.activity_facebook_birthday_to_btn) {
				Intent intent = new Intent(this, ContactFastListActivity.class);
				// The picked address comes back under ACTION_ID_EMAIL_TO and replaces
				// receiverEmail.
				intent.putExtra("mode", 1);
				this.startActivityForResult(intent, ACTION_ID_EMAIL_TO);
		}else if (id == R.id.activity_facebook_birthday_schedule_post_btn) {
			// On a scheduled card the button reads Cancel, so a confirmation leads to
			// unscheduleTask; in editable states the button schedules. On delivered cards the
			// button is disabled.
			if (task.state == 5) {
				EdoDialogFragment edf = EdoDialogFragment.confirm(
						getString(R.string.are_you_sure_to_cancel_this_task),
						null,
						getString(R.string.yes_cancel_it),
						getString(R.string.no_keep_it),
						android.R.drawable.ic_dialog_info,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								unscheduleTask();
							}
						}, null);
				edf.show(getSupportFragmentManager(), "confirm");
			} else {
				tryScheduleTask();
			}
		} else if (id == R.id.fb_icon_sms_btn) {
			// An empty message is replaced by a default greeting; any other message gets the
			// signature line appended.
			String content = editMessage.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				content = "Happy birthday!\nSent via taskbird.example";
			} else {
				content += "\nSent via taskbird.example";
			}
			
			ActivityUtils.sendSMS(this, content, ACTION_ID_DO_SMS);
		} else if (id == R.id.fb_icon_phone_btn) {
			ActivityUtils.dial(this, ACTION_ID_DO_CALL);
		} else if (id == R.id.fb_icon_email_btn) {
			String content = String.format("Hi %s,<br/>%s<br/>Sent via <a href='http://link.taskbird.example/frm_emails'>Taskbird</a>", toName, editMessage.getText().toString());
			ActivityUtils.sendEmail(this, null, null, null, "Happy Birthday", content, ACTION_ID_DO_EMAIL, true);
		}else if (id == R.id.fb_icon_message_btn) {
			fbMsgButtonClicked();
		}else if (id == R.id.fb_icon_wall_post_btn) {
			fbPostButtonClicked();
		}else if(id == R.id.fb_icon_tweet_btn) {
			tweetButtonClicked();
		}else{
			// Selecting a tile only moves the check mark (clear=false); the new index is saved
			// later by updateTask.
			Object imgIndex = v.getTag();
			if(imgIndex != null){
				int imagePos = (Integer)imgIndex;
				if(imagePos > -1){
					this.attributionImageIdx = imagePos;
					// reset box to new position now
					bindGiftImages(false);
				}else{
					// to pick an image
					Intent intent= new Intent(this, PickImageActivity.class);
					startActivityForResult(intent, ACTION_ID_PICK_IMG);

				}
			}
		}
	}

	/**
	 * Saves edits and leaves. Before the task and service are ready it just finishes. An invalid
	 * card asks whether to leave without saving: OK finishes, Cancel stays so the user can fix it.
	 */
	private void wantToLeave() {
		if (task != null && dataService != null) {
			// true skips the required-email check, so a missing address does not block leaving.
			boolean updateValid = updateTask(true);
			if (!updateValid) {
				EdoDialogHelper.confirm(this, R.string.task_has_error,
						android.R.string.ok, android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finishMySelf();
							}
						}, null);
				return;
			}

			if (taskHasEdited){
				dataService.updateTask(task, false);
			}
		}

		finishMySelf();
	}

    private void finishMySelf() {
		if (backToSmartList) {
			Intent intent = new Intent(this, SmartTaskActivity.class);
			// CLEAR_TOP brings back an existing SmartTaskActivity and closes the activities above
			// it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
    }
    
	private void showDatePicker() {
		long now = System.currentTimeMillis();
		long date = scheduledDateEpoch * 1000;
		
		// The picker opens at the stored time or now, whichever is later, and uses now as its
		// other bound.
		if (date < now) {
			// never offer a time in the past as the initial date
			date = now;
		}
		
		EdoDateTimePickerFragment datePicker = EdoDateTimePickerFragment
				.getInstance(this, 2,
						now, date,
						"MM/dd/yyyy h:mm:ss a z",
						new EdoDateTimePickerFragment.OnDateTimePickerSelectedCallback() {
							@Override
							public void callback(int result, Date when) {
								if (result == 0) {
									// The picked time is kept in seconds. The label shows the
									// picked time even when it is under 3 minutes away, unlike
									// updatePostButton, which shows now in that case.
									scheduledDateEpoch = when.getTime() / 1000;
									String date = getWhenString(when);
									txtWhen.setText(date);

									long now = System.currentTimeMillis();
									if (when.getTime() - now < 3 * 60 * 1000) {
										btnScheduleOrPost.setText("SEND NOW");
									} else {
										if (taskAction == 55) {
											btnScheduleOrPost.setText(R.string.schedule_post);
										} else {
											btnScheduleOrPost.setText(R.string.schedule_email);
										}
									}
								}
							}
						});
		datePicker.show(getSupportFragmentManager());
	}
	
	/**
	 * Opens the mobile Facebook thread between the user and the receiver. Only a config value that
	 * equals the string "false" sends it to the external browser; otherwise it opens in
	 * EdoWebActivity. Both launches use request code 31, so returning raises the complete-card
	 * prompt.
	 */
	private void fbMsgButtonClicked() {
		String currId = task.payload.get("receiverId").toString();
		String selfId = UserManager.getInstance().getAccountId(2, null);
		String url = String.format("https://m.facebook.com/messages/thread/%s/?__user=%s", currId, selfId);
		Object o = EdoConfig.getInstance().getConfigObj("FBUseNativeView");
		if(o != null && "false".equals(o))
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivityForResult(browserIntent, 31);
		} else {
			Intent intent = new Intent(this, EdoWebActivity.class);
			intent.putExtra("url", url.toString());
			
			String title = "Birthday";

			String birth = null;
			Object obj = task.payload.get("birthday");
			if (obj != null) {
				try {
					long epoch = Long.parseLong(obj.toString());
					Date date = new Date(epoch * 1000);
					
					SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.US);
					birth = dateFormat.format(date);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			// An unparsable or missing birthday leaves the title as plain "Birthday"; otherwise
			// the month and day are appended after a middle dot.
			if (birth != null) {
				title = title + " \u00b7 " + birth;
			}
			intent.putExtra("title", title);

			startActivityForResult(intent, 31);
		}
	}
	
	/**
	 * Opens a Facebook feed dialog addressed to the receiver, using the active session.
	 */
	private void publishFeedDialog() {
	    Bundle params = new Bundle();
	    String id = task.payload.get("receiverId").toString();
	    params.putString("to", id);
	    final Context context = getApplicationContext();
	    
	    WebDialog.OnCompleteListener onCompleteListener = new WebDialog.OnCompleteListener() {
			
			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error == null) {
	                final String postId = values.getString("post_id");
	                // Only a returned post_id counts as a post; its absence is reported as a
	                // cancel.
	                if (postId != null) {
	                	showConfirmDialog = true;
	                } else {
	                	Toast.makeText(context,
		                        "Publish cancelled",
		                        Toast.LENGTH_SHORT).show();
	                }
	            } else if (error instanceof FacebookOperationCanceledException) {
	            	Toast.makeText(context,
	                        "Publish cancelled", 
	                        Toast.LENGTH_SHORT).show();
	            } else if (error instanceof FacebookServiceException) {
	            	String message = error.getMessage();
	            	Toast.makeText(context,
	            			message,
	                        Toast.LENGTH_SHORT).show();
	            } else {
	            	Toast.makeText(context,
	            			"Publish Failed.",
	                        Toast.LENGTH_SHORT).show();
	            }
			}
		};
		
		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(this,
	            Session.getActiveSession(),
	            params))
	            .setOnCompleteListener(onCompleteListener)
	            .build();
		feedDialog.show();
	}

	/**
	 * Ignores cancel and authorization errors. When the token is refreshed, the new token is
	 * stored on the account through dataService. Once the session is open and a post was
	 * requested, the feed dialog opens.
	 */
	private Session.StatusCallback sessionStatuscallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
				EdoLog.d(TAG, "StatusCallback : "
							+ FbAuthActivity.getSessionStateString(session));
				if (!(exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {
					if (state == SessionState.OPENED_TOKEN_UPDATED || session.getState() == SessionState.OPENED) {
					if (state == SessionState.OPENED_TOKEN_UPDATED) {
					String accessToken = session.getAccessToken();
				    HashMap<String, Object> properties = new HashMap<String, Object>();
				    properties.put("accessToken", accessToken);
				    dataService.updateAccount(2, properties);
				    }
				    if (needToPost) {
				        publishFeedDialog();
				    }
				}
	        }
        }
    };
    
	/**
	 * Only logs results from Facebook dialogs passed through uiHelper.onActivityResult.
	 */
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			Log.d(TAG, String.format("Error: %s", error.toString()));
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			Log.d(TAG, "Success!");
		}
	};
	/**
	 * Set by fbPostButtonClicked so that a login finishing later in sessionStatuscallback still
	 * opens the feed dialog.
	 */
	private boolean needToPost = false;

	private void fbPostButtonClicked() {
		needToPost = true;
	
		Session session = Session.getActiveSession();
		EdoLog.d(TAG, "fbPostButtonClicked : " + FbAuthActivity.getSessionStateString(session));
	    // A closed session cannot be reopened, so a new one is built with the app id and made
	    // active.
	    if (session.isClosed()) {
	    	String applicationId = EdoEnvironment.getFBAppId();
	        session = new Session.Builder(this)
	            .setApplicationId(applicationId)
	            .build();
	        Session.setActiveSession(session);
	    }
	    // If not yet open, a read login starts and sessionStatuscallback continues the flow; an
	    // open session posts straight away.
	    if (!session.isOpened()) {
            Session.OpenRequest req = new Session.OpenRequest(this).setCallback(sessionStatuscallback);
            List<String> perms = FbAuthActivity.getDefaultReadPerms();
            req.setPermissions(perms);
  	    	session.openForRead(req);
	    } else {
	    	publishFeedDialog();
	    }
	}
	
	/**
	 * A known Twitter connection goes straight to the share editor. Otherwise it connects first:
	 * result 0 continues, -2 stays silent, and any other result shows an alert.
	 */
	private void tweetButtonClicked() {
		PermissionManager inst = PermissionManager.getInstance();
		boolean connected = inst.isConnected("Twitter");
		if(connected){
			//User is connected to Twitter in the past, directly launch ShareInfoEditActivity
			startShareInfoEditActivity(5);
		}else{
			//connect to twitter first
			inst.connect("Twitter", this,new EdoPermissionCallback() {

				@Override
				public void callback(int result, HashMap<String, Object> extras) {
					if (result == 0) {
						startShareInfoEditActivity(5);
					} else if (result != -2) {
						EdoDialogHelper.alert(FacebookBirthdayActivity.this,"Failed to get persmissions");
					}
				}
			});
		}
	}
	
	
	/**
	 * Passes the trimmed message as var2 together with the share type; returning under
	 * ACTION_ID_TWEER raises the complete-card prompt.
	 */
	private void startShareInfoEditActivity(int type) {
		Intent intent= new Intent(this,ShareInfoEditActivity.class);
		String var2 = editMessage.getText().toString().trim();
		intent.putExtra("var2",var2);
		intent.putExtra("type", type);
		startActivityForResult(intent,ACTION_ID_TWEER);
	}
	
	private DialogInterface.OnCancelListener scheduleCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            scheduleCancelled = true;
        }
    };

	/**
	 * Mirrors scheduleTask but cancels the task remotely. On success it undoes the task locally
	 * and closes the screen; the same result codes and cancel flag apply.
	 */
	private void unscheduleTask() {
		EdoDoHelper doHelper = new EdoDoHelper(FacebookBirthdayActivity.this, task, new EdoOpHelperCallback() {
			@Override
			public void callback(int request, int result, String resultObject, HashMap<String, Object> extras) {
				if (!isFinishing()) {
					progressDialog.dismiss();
					if (scheduleCancelled) {
						EdoLog.w(TAG, "unschedule cancelled");
					} else {
						if (result == 0) {
							EdoDialogHelper.toast(R.string.done);
							dataService.taskUndoIt(task);
							finishMySelf();
						} else if (result == -4) {
						   EdoDialogHelper.toast(R.string.failed_since_network_issue);
						} else if (result != -2) {
							EdoDialogHelper.toast(R.string.fail);
						}
					}
				}
			}
		});
		scheduleCancelled = false;
        progressDialog.show(getSupportFragmentManager(), "loading");
        doHelper.cancelTask();
	}
	
	/**
	 * The first successful schedule shows a one-time alert and closes the screen when it is
	 * dismissed; later ones show a toast and close at once.
	 */
	private void checkFirstPostTutorial() {
		if (TextUtils.isEmpty(EdoUtilities.getPref("firstPostBirthday"))) {
			String message = getString(R.string.task_first_done_tip);
			EdoDialogHelper.alert(this, "Success", message, android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishMySelf();
				}
			});
			// Saved as soon as the alert is shown, before the user dismisses it, so the alert
			// appears only once.
			EdoUtilities.setPref("firstPostBirthday", "1");
		} else {
			EdoDialogHelper.toast(R.string.done);
			finishMySelf();
		}
	}
}
