/*
 * Collects app, device, locale, time and user values from EdoUtilities into one text block and
 * shows it in a single TextView when the screen opens.
 */
package com.sytevia.ui30;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sytevia.R;
import com.sytevia.utils.EdoUtilities;

public class DebugActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = DebugActivity.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);
		// init looks up activity_debug_info, so it has to run after setContentView.
		init();
	}

	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * Each value is written as a Label:value line in a fixed order, and the whole text is set on
	 * the view once at the end.
	 */
	void init() {
		TextView txtInfo = (TextView) findViewById(R.id.activity_debug_info);
		StringBuilder sb = new StringBuilder();
		sb.append("AppEdition:" ).append(EdoUtilities.getAppEdition(false)).append("\n");
		sb.append("AppVersion:" ).append(EdoUtilities.getAppVersion()).append("\n");
		sb.append("ChannelNo:" ).append(EdoUtilities.getChannelNo(this)).append("\n");
		sb.append("DeviceId:" ).append(EdoUtilities.getDeviceId()).append("\n");
		sb.append("DeviceType:" ).append(EdoUtilities.getDeviceType()).append("\n");
		sb.append("Locale:" ).append(EdoUtilities.getLocale()).append("\n");
		sb.append("OSType:" ).append(EdoUtilities.getOSType()).append("\n");
		sb.append("OSVersion:" ).append(EdoUtilities.getOSVersion()).append("\n");
		sb.append("PushToken:" ).append(EdoUtilities.getPushToken()).append("\n");
		sb.append("ScreenDip:" ).append(EdoUtilities.getScreenDip(this)).append("\n");
		sb.append("ScreenHeight:" ).append(EdoUtilities.getScreenHeight(this)).append("\n");
		sb.append("ScreenWidth:" ).append(EdoUtilities.getScreenWidth(this)).append("\n");
		sb.append("Timezone:" ).append(EdoUtilities.getTimezone()).append("\n");
		sb.append("TimezoneName:" ).append(EdoUtilities.getTimezoneName()).append("\n");
		// The clock is read once, so the raw millisecond value and the formatted time below
		// describe the same instant.
		long currMillis = System.currentTimeMillis();
		sb.append("currentTimeMillis:" ).append(currMillis).append("\n");
		sb.append("currentTime:" ).append(EdoUtilities.dateLongToString(currMillis)).append("\n");
		sb.append("userName:" ).append(EdoUtilities.getUserName()).append("\n");
		sb.append("HTMLFolder:" ).append(EdoUtilities.getHTMLFolder()).append("\n");
		
		txtInfo.setText(sb.toString());
	}
}
