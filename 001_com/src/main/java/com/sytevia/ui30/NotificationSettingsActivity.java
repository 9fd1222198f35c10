/*
 * Lets the user choose the notification ringtone and edit per-recipe notification settings shown
 * in a list. The choice is stored in the "ring" preference as a URI string. An empty value there
 * means the system default notification sound, and the text "null" means silent. Once the data
 * service arrives through callback, it is asked for the recipe notifications, which dataCallback
 * hands to the adapter. Leaving through back or the title's left image saves the list to the
 * service only if dataChanged was called.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.common.MyLruCache;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.IconDrawable;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.adapter.RecipeNoticicationAdapter;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.List;
import java.util.Map;

public class NotificationSettingsActivity extends BaseActivity implements  View.OnClickListener, IEdoDataCallback {
	boolean dataChanged;
	List<Map<String, Object>> list;
	RecipeNoticicationAdapter adapter;
	IEdoDataService dataService;
	TextView txtNotification;
	ListView listView;
	/**
	 * Request code matched in onActivityResult to recognise the ringtone picker's result.
	 */
	final int RING_SELECT = 0x65;
	MyLruCache<IconDrawable> lruCache;
	AQuery aquery;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EdoReporting.logEvent("S_NotificationSettings_View");
		setContentView(R.layout.activity_notification_settings);
		
		aquery = new AQuery(this);
		lruCache = new MyLruCache<IconDrawable>(30);
		
		findViewById(R.id.activity_notifications_ring_btn).setOnClickListener(this);
		
		CommonTitle commonTitle = (CommonTitle) findViewById(R.id.activity_notification_title);
		commonTitle.setLeftImgCallback(this);
		
		txtNotification = (TextView) findViewById(R.id.activity_notifications_ring_values_txt);
		// Any failure while reading the preference or resolving the title is printed and leaves
		// the label as laid out.
		try {
			String str = EdoUtilities.getPref("ring");
			Uri uri = null;
			if (TextUtils.isEmpty(str)) {
				uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			} else if (!"null".equals(str)) {
				uri = Uri.parse(str);
			}
			txtNotification.setText(getRingtone(uri));
		}catch (Exception e) {
			e.printStackTrace();
		}
		adapter = new RecipeNoticicationAdapter(this);
		listView = (ListView) findViewById(R.id.activity_notifications_list);
		listView.setAdapter(adapter);
		
		EdoApplication.getDataService(this);
	}
	
	@Override
	public void callback(int result, Object data) {
		dataService = (IEdoDataService) data;
		
		dataService.getRecipeNotifications(dataCallback);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Passes the number of visible rows plus two to the adapter's cache trimming; rows 4 to 11
		// visible gives 11 - 4 + 2 = 9.
		adapter.clearCache(listView.getLastVisiblePosition()-listView.getFirstVisiblePosition()+2);
	}

	@Override
	public void onBackPressed() {
		finishMySelf();
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.common_title_left_img) {
			// Back
			finishMySelf();
		} else if (id == R.id.activity_notifications_ring_btn) {
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);   
		    // Sets the system picker to notification sounds with default and silent entries. The
		    // existing URI preselects the current choice, using the same preference decoding as
		    // onCreate.
		    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
		    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM,true);   
		    
		    Uri uri = null;
		    String str = EdoUtilities.getPref("ring");
		    if (TextUtils.isEmpty(str)) {
		    	uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    } else if (!"null".equals(str)) {
		    	uri = Uri.parse(str);
		    }
		    
		    // the currently selected ringtone
		    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
		    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
		    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select A Ringtone");
		   
		    startActivityForResult(intent, RING_SELECT);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == RING_SELECT && resultCode == RESULT_OK) {
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);   
				// A null pick, which the picker returns for silent, is stored as the text "null"
				// so it stays distinct from an unset, empty preference.
				EdoUtilities.setPref("ring", uri == null ? "null" : uri.toString());
				txtNotification.setText(getRingtone(uri));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns "Silent" for a null URI, otherwise the ringtone's title. When the ringtone cannot be
	 * loaded, the default notification sound URI gets its own label and any other URI reads as
	 * "Silent".
	 */
	private final String getRingtone(Uri uri) {
		String str;
		
	    if (uri == null) {
	    	str = "Silent";
	    } else {

	    	Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
		    if (ringtone != null) {
	 	    	str = ringtone.getTitle(this);
	 	    } else if("content://settings/system/notification_sound".equals(uri.toString())){
	 	    	str = "Default ringtone(Silent)";
	 	    } else {
	 	    	str = "Silent";
	 	    }
	    }
	    
	    return str;
	}
	
	IEdoDataCallback dataCallback = new IEdoDataCallback() {
		@SuppressWarnings("unchecked")
		@Override
		public void callback(int result, Object data) {
			list = (List<Map<String, Object>>) data;
			// An empty or null result is only logged and the adapter gets no data. list keeps the
			// result either way, and finishMySelf saves it.
			if (list == null || list.size() == 0) {
				EdoLog.e(TAG, "recipelist is empty");
			} else {
				adapter.setData(list);
			}
		}
	};
	
	/**
	 * Saving is skipped while the service is still missing or nothing was marked changed; the
	 * activity finishes either way.
	 */
	private final void finishMySelf() {
		if (dataService != null && dataChanged) {
			dataService.saveRecipeNotifications(list);
		}
		finish();
	}
	
	/**
	 * Public so other code can mark edits that must be saved on exit; nothing here ever resets the
	 * flag.
	 */
	public void dataChanged() {
		dataChanged = true;
	}
}
