/*
 * Lets the user name a reminder and pick its due time, then adds it through the data service.
 * onCreate proposes a default due time based on the current hour, and the date-time picker can
 * replace it. mWhen, held in seconds, is the value that addReminder receives. After a successful
 * add, either a one-time success dialog or an immediate finish closes the screen.
 */
package com.sytevia.ui30;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.customcontrols.EdoDateTimePickerFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoUtilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReminderAddActivity extends BaseActivity implements View.OnClickListener,Runnable {
	
	public static final String TAG = ReminderAddActivity.class.getSimpleName();
    String taskId = null;
    private TextView textWhen;
    /**
     * Due time in seconds since the epoch, not milliseconds.
     */
    private long mWhen;
    
    /**
     * Set on each accepted click and cleared by run one second later, so taps within that second
     * are ignored.
     */
    boolean cold;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reminder_add);
        
        View btn = findViewById(R.id.activity_reminder_when_btn);
        btn.setOnClickListener(this);
        btn = findViewById(R.id.activity_reminder_add_btn);
        btn.setOnClickListener(this);

        textWhen = (TextView)findViewById(R.id.activity_reminder_when_txt);
        mWhen = defaultSeconds();
        String when = getWhenString(mWhen);
        textWhen.setText(when);
        
	}

    @Override
    public void run() {
        cold = false;
    }

	@Override
	public void onClick(View v) {
        if(!cold){
            cold = true;
            AQUtility.postDelayed(this,1000);

            int id = v.getId();
            if(id == R.id.activity_reminder_when_btn){
                showDatePicker();
            } else if(id == R.id.activity_reminder_add_btn){
                EditText editTitle = (EditText)findViewById(R.id.activity_reminder_add_title_edit);
                String title = editTitle.getText().toString().trim();
                // A title made only of spaces counts as empty after the trim.
                if(TextUtils.isEmpty(title)){
                    EdoDialogHelper.toast("Oops!\nPlease enter a reminder name.");
                }else{
                    IEdoDataService dataService = EdoApplication.getDataService();
                    boolean result = dataService.addReminder(mWhen,title);
                    // A failed add keeps the screen open. incrementValue runs only after a
                    // successful add. The dialog appears only when it returns 0; otherwise the
                    // screen closes at once.
                    if(!result){
                        EdoDialogHelper.toast("Oops!\nThe reminder could not be saved.");
                    }else if(EdoUtilities.incrementValue("firstAddReminder")==0){
                        promptUserInfo();
                    }else{
                        finish();
                    }
                }
            }
        }
	}

	/**
	 * Picks the next slot among 9:00, 13:00, 17:00 and 20:00 after the current hour. At 11:30 it
	 * gives 17:00 today; at 17:00 or later it gives 9:00 the next day.
	 */
	private long defaultSeconds(){
		Calendar instance = Calendar.getInstance();
		int hour = instance.get(Calendar.HOUR_OF_DAY);
		if(hour < 6) {
            instance.set(Calendar.HOUR_OF_DAY,9);
		} else if(hour >= 6 && hour < 10){
            instance.set(Calendar.HOUR_OF_DAY,13);
		} else if(hour >= 10 && hour < 13){
            instance.set(Calendar.HOUR_OF_DAY,17);
		} else if(hour >= 13 && hour < 17){
            instance.set(Calendar.HOUR_OF_DAY,20);
		} else {
            instance.add(Calendar.DAY_OF_MONTH,1);
            instance.set(Calendar.HOUR_OF_DAY,9);
		}
        // Minutes and seconds are zeroed so the time lands on the hour; the integer division below
        // drops any leftover milliseconds.
        instance.clear(Calendar.MINUTE);
        instance.clear(Calendar.SECOND);
		
		long defaultTime = instance.getTimeInMillis() / 1000;
		Log.i(TAG, "defaultTime:" + defaultTime);
		return defaultTime;
	}
	
	private String getWhenString(long secs){
		Date date = new Date(secs * 1000);
		// Uses a fixed US locale with a 12-hour clock and a middle dot between date and time.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy \u00b7 hh:mm a", Locale.US);
		String when = sdf.format(date);
		return when;
	}
	
	private void showDatePicker(){
        // The picker's earliest allowed time is now, in milliseconds; a default that has already
        // passed is moved up to now.
        long min = System.currentTimeMillis();
        long dd = mWhen * 1000;
        if(dd < min){
            dd = min;
        }
		EdoDateTimePickerFragment dateTimePicker = EdoDateTimePickerFragment.getInstance(this,
				2, min, dd,
				"MM/dd/yyyy h:mm:ss a z", new EdoDateTimePickerFragment.OnDateTimePickerSelectedCallback() {
					@Override
					public void callback(int result, Date resultDate) {
						// Only result 0 updates the time; other results leave mWhen as it was.
						if (result == 0) {
							// Converted back to seconds to match mWhen.
							mWhen = resultDate.getTime() / 1000;
							String whenString = getWhenString(mWhen);
							textWhen.setText(whenString);
						}
					}
				});
		dateTimePicker.show(getSupportFragmentManager());		
	}
	
    private void promptUserInfo(){
        String title = "Success";
        String msg = "Success! You will be notified when this reminder is due. Check back here to view your reminders at any time.";
        // The dialog's button closes the screen, so the activity stays open until the user
        // confirms.
        EdoDialogHelper.alert(this, title, msg, android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

    }

}
