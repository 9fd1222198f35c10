/*
 * Shows a date picker, a time picker or both inside an AlertDialog, and reports the chosen moment
 * to an OnDateTimePickerSelectedCallback. A getInstance factory packs mode, minimum date, default
 * date and format into the arguments Bundle and sets the callback field directly. onCreate unpacks
 * these values, or the copy written by onSaveInstanceState, into fields and seeds the shared
 * Calendar. onCreateDialog fills the pickers from that Calendar, and onClick writes the picker
 * values back into the same Calendar and checks the result against the minimum before calling
 * back. show(FragmentManager) refuses to add a second instance under its fixed tag.
 */
package com.sytevia.customcontrols;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.sytevia.R;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class EdoDateTimePickerFragment extends DialogFragment implements DialogInterface.OnClickListener
{
	final static String TAG = EdoDateTimePickerFragment.class.getSimpleName();
	//DatePicker and TimePicker
	public final static int MODE_TIME = 0; //select time (hour) only
	public final static int MODE_DATE = 1; //select date only
	public final static int MODE_BOTH = 2; //select both date and time

	/**
	 * Epoch milliseconds; a value of zero or less applies no lower bound to the DatePicker, though
	 * onClick still compares the selection against it.
	 */
	long minimumDate = Long.MIN_VALUE;

	int mode;
	long defaultDate;
	String formatString;
	/**
	 * Shared by onCreate, onCreateDialog and onClick: it first holds the default date, then on OK
	 * it is overwritten field by field with the user's selection.
	 */
	Calendar calendar;
	DatePicker datePicker;
	TimePicker timePicker;
	/**
	 * Built from formatString in onCreate and used only to format the minimum date in the warning
	 * toast.
	 */
	SimpleDateFormat sdf;

	/**
	 * A key that is missing from the JSON leaves its value at zero or empty. optInt gives 0 for a
	 * missing "mode", which is MODE_TIME, while an empty or null json keeps MODE_BOTH. A zero
	 * default date is stored as is, so the calendar later stays at the current time.
	 */
	public final static EdoDateTimePickerFragment getInstance(FragmentActivity activity, String json, OnDateTimePickerSelectedCallback callback)
	{
		int mode = MODE_BOTH;
		long minimumDate = 0;
		long defaultDate = 0;
		String format = "";

		if(!TextUtils.isEmpty(json)) //{ "mode":"1", "default":"1438625542", "minimumDate":"1438626764" "format":"MM/dd/yyyy h:mm:ss a z"}
		{
			try
			{
				JSONObject obj = new JSONObject(json);
				mode = obj.optInt("mode");
				format = obj.optString("format");
				String defaultDateStr = obj.optString("default");
				String minimumDateStr = obj.optString("minimumDate");

				// One parser serves both date fields, so both must follow the given format unless
				// they are plain digit strings.
				SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);

				//"minimumDate" can be a date in the given format, or unix time stamp (seconds) like "default"
				if(!TextUtils.isEmpty(minimumDateStr))
				{
					try
					{
						// A digits-only value is taken as Unix seconds, e.g. "1438626764" becomes
						// 1438626764000 ms; anything else is parsed with the format.
						if(TextUtils.isDigitsOnly(minimumDateStr))
							minimumDate = Long.parseLong(minimumDateStr) * 1000;
						else
							minimumDate = sdf.parse(minimumDateStr).getTime();
					}
					catch (Exception e)
					{
						// Second attempt with every "UTC" replaced by "GMT"; if this also fails,
						// minimumDate stays 0 and no lower bound is set.
						try 
						{
							String tmpDateStr = minimumDateStr.replace("UTC", "GMT");
							minimumDate = sdf.parse(tmpDateStr).getTime();
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
						}
					}
					
					EdoLog.i(TAG, minimumDateStr + "=>" + minimumDate);
				}

				//"default" can be a date in the given format, or unix time stamp "1429693873"(seconds)
				if(!TextUtils.isEmpty(defaultDateStr))
				{
					try
					{
						// Same two-step parse as for minimumDate; if both attempts fail,
						// defaultDate stays 0 and the picker opens at the current time.
						if(TextUtils.isDigitsOnly(defaultDateStr))
							defaultDate = Long.parseLong(defaultDateStr) * 1000;
						else
							defaultDate = sdf.parse(defaultDateStr).getTime();
					}
					catch (Exception e)
					{
						try 
						{
							String tmpDateStr = defaultDateStr.replace("UTC", "GMT");
							defaultDate = sdf.parse(tmpDateStr).getTime();
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
						}
					}

					EdoLog.i(TAG, defaultDateStr + "=>" + defaultDate);
				}
			}
			catch (Exception e)
			{
				// Reached on bad JSON or an invalid pattern. The format is cleared so that
				// onCreate falls back to its default pattern, and values parsed before the failure
				// are kept.
				format = "";
				e.printStackTrace();
			}
		}

		EdoDateTimePickerFragment frangment = new EdoDateTimePickerFragment();
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		args.putLong("minimumDate", minimumDate);
		args.putLong("defaultDate", defaultDate);
		args.putString("format", format);
		frangment.setArguments(args);
		frangment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		frangment.callback = callback;
		return frangment;
	}
	
	/**
	 * Same as the JSON factory, but the values are supplied directly: dates in epoch milliseconds,
	 * and an empty format is replaced in onCreate.
	 */
	public static final EdoDateTimePickerFragment getInstance(FragmentActivity activity, int mode, long minimumDate, long defaultDate, String format, OnDateTimePickerSelectedCallback callback)
	{
		EdoDateTimePickerFragment frangment = new EdoDateTimePickerFragment();
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		args.putLong("minimumDate", minimumDate);
		args.putLong("defaultDate", defaultDate);
		args.putString("format", format);
		frangment.setArguments(args);
		frangment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		frangment.callback = callback;
		return frangment;
	}

	/**
	 * Writes the same keys the factories put in the arguments, so onCreate reads either Bundle the
	 * same way; the saved defaultDate is the original value, not the pickers' current state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("mode", mode);
		outState.putLong("minimumDate", minimumDate);
		outState.putLong("defaultDate", defaultDate);
		outState.putString("format", formatString);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle data;
		// After recreation the saved state takes precedence over the arguments.
		if (savedInstanceState != null)
			data = savedInstanceState;
		else
			data = getArguments();
		

		calendar = Calendar.getInstance();
		mode = data.getInt("mode", MODE_BOTH);
		minimumDate = data.getLong("minimumDate");
		// The fallback to now applies only when the key is absent. Both factories always store the
		// key, so 0 arrives often and is handled below.
		defaultDate = data.getLong("defaultDate", System.currentTimeMillis());
		formatString = data.getString("format", "MM/dd/yyyy h:mm:ss a z");
		if (TextUtils.isEmpty(formatString))
			formatString = "MM/dd/yyyy h:mm:ss a z";
		sdf = new SimpleDateFormat(formatString, Locale.US);

		// A non-positive defaultDate leaves calendar at the current time from
		// Calendar.getInstance().
		if (defaultDate > 0)
			calendar.setTime(new Date(defaultDate));
	}

	@Override
	@SuppressLint("NewApi")
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.fragment_date_time_picker, null);
		timePicker = (TimePicker)view.findViewById(R.id.timePicker1);
		datePicker = (DatePicker)view.findViewById(R.id.datePicker1);

		//before set calendarViewShown
		if (Build.VERSION.SDK_INT >= 11 && minimumDate > 0) //check before setMinDate to avoid an exception
		{
			datePicker.setMinDate(minimumDate);
			datePicker.setCalendarViewShown(false);
		}

		// Both pickers start hidden so that only those matching the mode appear; a mode outside 0
		// to 2 shows neither.
		timePicker.setVisibility(View.GONE);
		datePicker.setVisibility(View.GONE);
		
		if (mode == MODE_TIME || mode == MODE_BOTH)
		{
			//before set hour
			timePicker.setVisibility(View.VISIBLE);
			timePicker.setIs24HourView(false);
			// HOUR_OF_DAY yields 0 to 23, the range setCurrentHour takes even when the picker
			// displays 12-hour time.
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		}

		if (mode == MODE_DATE || mode == MODE_BOTH)
		{
			datePicker.setVisibility(View.VISIBLE);
			// Month is zero-based in both Calendar and DatePicker, so it passes through unchanged.
			datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		// Both buttons route to onClick below, with the button constant as which.
		builder.setPositiveButton(android.R.string.ok, this);
		builder.setNegativeButton(android.R.string.cancel, this);
		AlertDialog dialog = builder.create();
		return dialog;
	}
	
	/**
	 * The fixed tag means this class adds at most one picker to a manager at a time; a call while
	 * one exists is logged and ignored, and exceptions are reported.
	 */
	public void show(FragmentManager manager)
	{
		try
		{
			Fragment frag = manager.findFragmentByTag("dialog_timepicker");
			if (frag == null)
				super.show(manager, "dialog_timepicker");
			else
				EdoLog.e(TAG, "show error. has an older fragment named dialog_timepicker");
		}
		catch (Exception e)
		{
			EdoReporting.logError(TAG, e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Exceptions from the base dismiss handling are reported rather than thrown.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		try
		{
			super.onDismiss(dialog);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			EdoReporting.logError(TAG, e.getMessage());
		}
	}

	/**
	 * Set only by the getInstance factories; while it is null, onClick ignores every button.
	 */
	OnDateTimePickerSelectedCallback callback;
	public interface OnDateTimePickerSelectedCallback
	{
		/**
		 * 
		 * @param which
		 *            0 for a valid selection, Dialog.BUTTON_NEGATIVE for
		 *            cancel or a date earlier than the minimum date
		 */
		public void callback(int which, Date datetime);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if(callback != null)
		{
			if (which == Dialog.BUTTON_POSITIVE)
			{
				//PLS always clear picker focus, so that the value can be retrieved
				datePicker.clearFocus();
				// clearFocus commits any value still being typed into a picker field before it is
				// read.
				timePicker.clearFocus();

				// Only the pickers shown for the mode are read; the rest of calendar keeps its
				// earlier values, including seconds and milliseconds.
				if (mode == MODE_DATE || mode == MODE_BOTH)
					calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
				if (mode == MODE_TIME || mode == MODE_BOTH)
				{
					calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
					calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
				}

				// Accepts anything later than one minute before the minimum. With minimumDate
				// 1438626764000, a selection at 1438626720000 (44 s earlier) still passes.
				if(calendar.getTimeInMillis() > (minimumDate - 1000*60))
				{
					Date dateReturn = calendar.getTime();
					callback.callback(0, dateReturn);
				}
				else //invalid
				{
					// A selection that is too early is reported the same way as cancel, with a
					// null date.
					callback.callback(Dialog.BUTTON_NEGATIVE, null);
					if(sdf != null)
						EdoDialogHelper.toast("Please select a date later than " + sdf.format(new Date(minimumDate)));
				}
			}
			else if (which == Dialog.BUTTON_NEGATIVE)
			{
				callback.callback(Dialog.BUTTON_NEGATIVE, null);
			}
		}
	}
}
