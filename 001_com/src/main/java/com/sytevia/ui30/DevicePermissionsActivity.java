/*
 * Shows what a device permission enables. The int extra under TYPE picks calendar, contacts or
 * location, and that choice sets the title, the header icon and a list of tip rows built from the
 * matching string array.
 */
package com.sytevia.ui30;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytevia.R;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.utils.EdoLog;

public class DevicePermissionsActivity extends BaseActivity implements DialogInterface.OnClickListener {
	/**
	 * Extra key read in onCreate; its value is expected to be one of the TYPE_ constants below.
	 */
	public static final String TYPE = "type";
	public static final int TYPE_CALENDAR = 1;
	public static final int TYPE_CONTACTS = 2;
	public static final int TYPE_LOCATION = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_device_permissions);
	    CommonTitle commonTitle = (CommonTitle) findViewById(R.id.activity_device_permissions_common_title);
	    ImageView imgTitleIcon = (ImageView) findViewById(R.id.template_what_can_i_do_with_this_title_img);
	    Bundle bundle = getIntent().getExtras();
	    // With no extras or no TYPE key, none of the title, icon or tips is set, so only the
	    // layout's defaults show.
	    if(bundle!=null){
	    	if(bundle.containsKey(TYPE)){
	    		int type = bundle.getInt(TYPE);
	    		String[] tips = null;
	    		switch (type) {
				case TYPE_CALENDAR:
					commonTitle.setTitle("Calendar");
					tips = CALENDAR_TIP;
					imgTitleIcon.setImageResource(R.drawable.calendar_connection);
					
					break;
				case TYPE_CONTACTS:
					commonTitle.setTitle("Contacts");
					tips = CONTACTS_TIP;
					imgTitleIcon.setImageResource(R.drawable.contact_connection);
					
					break;
				case TYPE_LOCATION:
					commonTitle.setTitle("Location");
					tips = LOCATION_TIP;
					imgTitleIcon.setImageResource(R.drawable.locations_connection);
					
					break;

				// An unknown type gets a TYPE ERROR title and leaves tips null, so no rows are
				// added.
				default:
					commonTitle.setTitle("TYPE ERROR");
					EdoLog.e(TAG, "type error");
					break;
				}
	    		if(tips!=null){
	    			ViewGroup tipContainer = (ViewGroup) findViewById(R.id.template_what_can_i_do_with_this_container);
	    			// Each tip inflates one item_tip row, appended in array order; CALENDAR_TIP,
	    			// for instance, gives three rows.
	    			for(String tip: tips){
	    				View itemTip = getLayoutInflater().inflate(R.layout.item_tip, null);
	    				TextView txtTip = (TextView) itemTip.findViewById(R.id.item_tip_txt);
	    				txtTip.setText(tip);
	    				tipContainer.addView(itemTip);
	    			}
	    		}
	    	}
	    }
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
	
	/**
	 * Tip texts are shown one per row in the order listed.
	 */
	static final String[] CALENDAR_TIP = {
		"\"Time to leave\" alerts based on traffic",
		"Quickly send \"I’m running late\"",
		"One-tap dial-in with passcode", 
	};
	static final String[] CONTACTS_TIP = {
		"Merge duplicate contacts",
		"Save contacts from email", 
	};
	static final String[] LOCATION_TIP = {
		"Traffic",
		"Weather",
		"Auto text \"I’m leaving now\"", 
	};
	static final String[] REMINDERS_TIP = {
		"Auto add bill pay reminders", 
	};
}
