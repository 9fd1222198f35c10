/*
 * Shows a non-cancelable dialog that lists the calendars returned by
 * EdoCalendarHelper.listCalendars(true) and reports the user's choice through an IEdoDataCallback.
 * getInstance stores the callback, onCreate loads the calendar rows and builds the adapter, and
 * onCreateDialog reads the preselected calendar id and an optional title from the arguments. A
 * tapped row reaches onClick with its position, which indexes the same list the adapter shows.
 * Code 0 carries that row's ContentValues, and code -2 signals cancel.
 */
package com.sytevia.customcontrols;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sytevia.R;
import com.sytevia.calendar.EdoCalendarHelper;
import com.sytevia.services.IEdoDataCallback;

import java.util.List;

public class EdoCalendarAccountListFragment extends DialogFragment implements
		OnClickListener {
	static final String TAG = EdoCalendarAccountListFragment.class.getSimpleName();
	CalendarAccountAdapter adapter;
	List<ContentValues> accountsList;
	IEdoDataCallback callback;
	String id;
	String title;

	/**
	 * The callback is kept only in this field and not in the arguments, so a fragment the
	 * framework recreates through its no-argument constructor has a null callback and reports
	 * nothing.
	 */
	public static final EdoCalendarAccountListFragment getInstance(
			IEdoDataCallback callback) {
		EdoCalendarAccountListFragment f = new EdoCalendarAccountListFragment();
		f.setCancelable(false);
		f.callback = callback;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accountsList = EdoCalendarHelper.listCalendars(true);
		adapter = new CalendarAccountAdapter();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		if (bundle != null) {
			// getView compares this id with each row's _ID to decide which radio button starts
			// checked.
			id = bundle.getString("default_calendar");
			title = bundle.getString("title");
		}
		AlertDialog.Builder builder = new Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_info)
				.setNegativeButton(android.R.string.cancel, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null)
							callback.callback(-2,
									null);
					}
				}).setAdapter(adapter, this);
		if (TextUtils.isEmpty(title))
			builder.setTitle(R.string.select_default_calendar);
		else
			builder.setTitle(title);
		return builder.create();
	}

	/**
	 * A list position is 0 or more and indexes accountsList directly, so tapping the third row
	 * sends code 0 with accountsList.get(2). A negative which is reported as -2, the same as the
	 * cancel button.
	 */
	public void onClick(DialogInterface dialog, int which) {
		if (callback != null) {
			if (which >= 0) {
				ContentValues cv = accountsList.get(which);
				callback.callback(0, cv);
			} else {
				callback.callback(-2, null);
			}
		}
		dismiss();
	}

	class CalendarAccountAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return accountsList != null ? accountsList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return accountsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContentValues cv = accountsList.get(position);
			if (convertView == null) {
				LayoutInflater super_mInflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = super_mInflater.inflate(R.layout.item_calendar_account_single, null);
			}
			RadioButton cb = (RadioButton) convertView.findViewById(R.id.item_calendar_checked);
			TextView name = (TextView) convertView.findViewById(R.id.item_calendar_display_name);
			TextView accoutName = (TextView) convertView.findViewById(R.id.item_calendar_account_name);
			name.setText(cv.getAsString(EdoCalendarHelper.KEY_DISPLAY_NAME));
			accoutName.setText(cv.getAsString(EdoCalendarHelper.KEY_ACCOUNT_NAME));
			// Both branches are needed because rows are recycled through convertView. Without the
			// else branch, a reused view would keep the checked state of the row it showed before.
			if (!TextUtils.isEmpty(id) && id.equals(cv.getAsString(BaseColumns._ID)))
				cb.setChecked(true);
			else
				cb.setChecked(false);

			return convertView;
		}

	}

}
