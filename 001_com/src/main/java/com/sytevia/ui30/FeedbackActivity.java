/*
 * Shows a free-text feedback screen, reached from the rating dialog's negative button in
 * EmptyActivity. Tapping the title's right text logs the trimmed text as an "R_HateIt_Feedback"
 * event and closes the screen.
 */
package com.sytevia.ui30;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.sytevia.R;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.utils.EdoReporting;

import java.util.HashMap;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener
{
	static final String TAG = FeedbackActivity.class.getSimpleName();
	static final int SEND_ID = 100;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EdoReporting.logEvent("S_Feedback_View");
		setContentView(R.layout.activity_feedback);
		
		CommonTitle title = (CommonTitle)findViewById(R.id.activity_feedback_title);
		title.setRightTextCallback(this);
	}

	@Override
	public void onClick(View v) {
		// Only the title's right text view is handled. Empty text is still logged before
		// finishing.
		if(v.getId()==R.id.common_title_right_txt)
		{
			EditText edit = (EditText)findViewById(R.id.activity_feedback_edit);
			
			String feedback = edit.getText().toString().trim();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("feedback", feedback);
			EdoReporting.logEventWithParams("R_HateIt_Feedback", params);
			
			finish();
		}
	}

}
