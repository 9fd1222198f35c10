/*
 * Shows a dialog listing the device calendars with a checkbox each, preceded by a synthetic first
 * row that selects or clears all of them. onCreate loads the calendars, unchecks those whose
 * account key is in the excluded list, and asks the application for the data service, which
 * arrives later through callback. Checkbox state lives in each row's ContentValues under
 * "checked". Pressing OK sends the keys of unchecked calendars to the data service and reports
 * back through the callback given to setCallback.
 */
package com.sytevia.customcontrols;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.calendar.EdoCalendarHelper;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class EdoCalendarAccountFragment extends DialogFragment implements
		IEdoDataCallback {
	static final String TAG = EdoCalendarAccountFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cvs = EdoCalendarHelper.listCalendars(false);

		// The empty row at index 0 stands for the select-all entry; saveData and the select-all
		// update in onClick skip it by starting at index 1.
		ContentValues cv = new ContentValues();
		cvs.add(0, cv);

		String[] hides = EdoCalendarHelper.getExcludedAccount();
		for (int i = 0; i < hides.length; i++) {
			for (ContentValues item : cvs) {
				// An account's key is owner account, account name and account type joined
				// together, the same form saveData builds, so calendars excluded earlier start
				// unchecked.
				if (hides[i].equals(item.getAsString(EdoCalendarHelper.KEY_OWNERACCOUNT)
						+ item.getAsString(EdoCalendarHelper.KEY_ACCOUNT_NAME)
						+ item.getAsString(EdoCalendarHelper.KEY_ACCOUNT_TYPE))) {
					item.put("checked", false);
					hasExcluded = true;
				}
			}
		}

		adapter = new CalendarAccountAdapter();
		EdoApplication.getDataService(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle("Select Calendars")
				.setAdapter(adapter, null)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								saveData();
							}
						}).create();
		return dialog;
	}

	boolean hasExcluded;
	CalendarAccountAdapter adapter;

	/**
	 * Set only when the application delivers the service through callback; saveData calls it
	 * directly, so pressing OK relies on that delivery having happened.
	 */
	private IEdoDataService dataService = null;
	
	private IEdoDataCallback changeLinkedCalCb;
	
	private IEdoDataCallback activityCallback;
	
	public void setCallback(IEdoDataCallback callback) {
		activityCallback = callback;
	}
	
	/**
	 * Rows without a checked value count as enabled, so only rows set to false are sent. Two
	 * calendars with the same owner, name and type give the same key twice: the list keeps both,
	 * while the count reported later counts that key once.
	 */
	void saveData() {
		final ArrayList<String> disabledCal = new ArrayList<>();
		for (int i = 1; i < cvs.size(); i++) {
			ContentValues item = cvs.get(i);
			Boolean checked = item.getAsBoolean("checked");
			if (null != checked && !checked) {
				StringBuilder strBuilder = new StringBuilder();
				strBuilder.append(item.getAsString(EdoCalendarHelper.KEY_OWNERACCOUNT)).append(item.getAsString(EdoCalendarHelper.KEY_ACCOUNT_NAME))
						.append(item.getAsString(EdoCalendarHelper.KEY_ACCOUNT_TYPE));
				disabledCal.add(strBuilder.toString());
			}
		}

		changeLinkedCalCb = new IEdoDataCallback() {
			
			@Override
			public void callback(int result, Object data) {
				// A result of -2 shows a try-later toast; the result is passed on to the activity
				// either way.
				if(result == -2) {
					EdoDialogHelper.toast(R.string.calendar_syncing_try_later);
				}
				
				if(null != activityCallback) {
					// Reports the number of accounts now disabled, not their names.
					activityCallback.callback(result, new HashSet<String>(disabledCal).size());
				}
			}
		};
		dataService.discardTaskForCalendar(disabledCal, changeLinkedCalCb);
		
	}

	class CalendarAccountAdapter extends BaseAdapter implements View.OnClickListener {

		@Override
		public int getCount() {
			return cvs.size();
		}

		@Override
		public Object getItem(int position) {
			return cvs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ContentValues item = cvs.get(position);
			if (null == convertView) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.item_calendar_account, null);
			}
			convertView.setOnClickListener(this);
			convertView.setTag(position);
			TextView txtDisplayName = (TextView) convertView
					.findViewById(R.id.item_calendar_display_name);
			TextView txtAccountName = (TextView) convertView
					.findViewById(R.id.item_calendar_account_name);
			CheckBox cb = (CheckBox) convertView
					.findViewById(R.id.item_calendar_checked);
			
			// Rows get their default when first shown: real calendars start checked, and the
			// select-all row starts checked only if onCreate excluded nothing.
			if(item.containsKey("checked")) {
				cb.setChecked(item.getAsBoolean("checked"));
			} else if (position > 0) {
				cb.setChecked(true);
				item.put("checked", true);
			} else {
				cb.setChecked(!hasExcluded);
				item.put("checked", !hasExcluded);
			}
			
			if(position == 0) {
				txtDisplayName.setText("Select/Unselect All Calendars");
				txtAccountName.setVisibility(View.GONE);
			} else {
				txtDisplayName.setText(item.getAsString(EdoCalendarHelper.KEY_DISPLAY_NAME));
				txtAccountName.setText(item.getAsString(EdoCalendarHelper.KEY_ACCOUNT_NAME));
				txtAccountName.setVisibility(View.VISIBLE);
			}

			return convertView;
		}
		
		@Override
		public void onClick(View v) {
			// The tag set in getView identifies the row. The new value is true only when the
			// stored value is false; null or true becomes false.
			int position = (Integer) v.getTag();
			ContentValues cv = cvs.get(position);
			Boolean checked = cv.getAsBoolean("checked");
			boolean isChecked = null != checked && !checked;
			
			// Toggling select-all writes the same value into every row, including itself.
			if(position == 0) {
				for(ContentValues item : cvs) {
					item.put("checked", isChecked);
				}
			} else {
				cv.put("checked", isChecked);
				
				// Recomputes select-all from the real rows, treating a missing value as checked.
				// Example: with three calendars, unchecking one sets select-all to false; checking
				// it again sets it back to true.
				boolean hasChecked = false;
				boolean hasUnChecked = false;
				for(int i = 1 ; i < cvs.size() ;i++ ) {
					Boolean tmp = cvs.get(i).getAsBoolean("checked");
					if( null != tmp && !tmp) {
						hasUnChecked = true;
					} else {
						hasChecked = true;
					}
				}
				
				if(hasChecked && !hasUnChecked) {
					cvs.get(0).put("checked", true);
				} else if(hasUnChecked) {
					cvs.get(0).put("checked", false);
				}
			}
			
			adapter.notifyDataSetChanged();
		}
	}

	List<ContentValues> cvs;
	

	@Override
	public void callback(int result, Object data) {
		dataService  = (IEdoDataService) data;
	}
}
