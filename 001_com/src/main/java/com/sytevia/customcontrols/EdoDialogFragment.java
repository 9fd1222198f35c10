/*
 * Builds one of several dialog kinds as a DialogFragment: a loading spinner, alerts with one, two
 * or three buttons, a single-choice list, a waiting message and a text input. Each static factory
 * stores the type and texts in the arguments Bundle and places the button listeners straight into
 * fields. onCreate reads the texts back, from saved state after recreation, and onCreateDialog
 * switches on type to build the Dialog and keep it in the dialog field. setMsg1 and setMsg2 later
 * change that dialog's text from any thread. show and dismiss are wrapped so that a duplicate tag
 * is skipped and exceptions are printed rather than thrown.
 */
package com.sytevia.customcontrols;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.androidquery.util.AQUtility;
import com.sytevia.R;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;

public class EdoDialogFragment extends DialogFragment
{
	/**
	 * Values of type, chosen by the factories and switched on in onCreateDialog; 0 is also what
	 * type stays at when onCreate finds no Bundle.
	 */
	public static final int DIALOG_TYPE_LOADING = 0;
	public static final int DIALOG_TYPE_ALERT = 1;
	public static final int DIALOG_TYPE_ALERT2 = 2;
	public static final int DIALOG_TYPE_ACTION_SHEET = 3;
	public static final int DIALOG_TYPE_INPUT = 4;
	public static final int DIALOG_TYPE_CUSTOME = 5;
	public static final int DIALOG_TYPE_WAITING = 6;
	public static final int DIALOG_TYPE_ALERT3 = 7;

	final static String TAG = EdoDialogFragment.class.getSimpleName();
	int type;
	int icon;
	String title;
	String msg;
	String[] options;
	int defaultSelected;
	
	String defaultStr;
	/**
	 * Holds the resolved text; the factories pass a string resource id, which onCreate turns into
	 * this string.
	 */
	String hint;
	int inputType;
	
	String positiveStr;
	String neutralStr;
	String negativeStr;
	
	private DialogInterface.OnCancelListener cancelCallback;
	private DialogInterface.OnClickListener positiveCallback;
	private DialogInterface.OnClickListener neutralCallback;
	private DialogInterface.OnClickListener negativeCallback;
	/**
	 * Assigned in onCreateDialog and read by setMsg1, setMsg2 and both Runnables; null until the
	 * dialog is built.
	 */
	private Dialog dialog;
	
	/**
	 * The dialog is cancelable only when a cancel listener is given, so with a null listener the
	 * caller must dismiss it.
	 */
	public static EdoDialogFragment loading(String msg, OnCancelListener cancelCallback)
	{
		EdoDialogFragment frangment = new EdoDialogFragment();
		Bundle args = new Bundle();
		args.putInt("type", DIALOG_TYPE_LOADING);
		args.putString("msg", msg);
		frangment.setArguments(args);
		if(cancelCallback == null)
			frangment.setCancelable(false); //should invoke cancel by initiator
		else
		{
			frangment.setCancelable(true); //should return after cancel
			frangment.cancelCallback = cancelCallback;
		}

		return frangment;
	}
	
	public static EdoDialogFragment waiting(String title, String msg)
	{
		EdoDialogFragment frangment = new EdoDialogFragment();
		Bundle args = new Bundle();
		args.putInt("type", DIALOG_TYPE_WAITING);
		args.putString("title", title);
		args.putString("msg", msg);
		frangment.setArguments(args);
		frangment.setCancelable(false); //should invoke cancel by initiator
		return frangment;
	}
	
	/**
	 * Passes null button texts, which onCreateDialog replaces with the platform OK and Cancel
	 * labels.
	 */
	public static EdoDialogFragment confirm(String title, String msg, int drawableResId, OnClickListener positiveCallback, OnClickListener negativeCallback)
	{
		return confirm(title, msg, null, null, drawableResId, positiveCallback, negativeCallback);
	}
	
	public static EdoDialogFragment confirm(String title, String msg, String positiveText, String negativeText, int drawableResId, OnClickListener positiveCallback, OnClickListener negativeCallback)
	{
		EdoDialogFragment frangment = new EdoDialogFragment();
		Bundle args = new Bundle();
		args.putInt("type", DIALOG_TYPE_ALERT);
		args.putString("title", title);
		args.putString("msg", msg);
		args.putInt("icon", drawableResId);
		args.putString("positiveStr", positiveText);
		args.putString("negativeStr", negativeText);
		frangment.setCancelable(false); //should invoke cancel by initiator
		frangment.setArguments(args);
		frangment.positiveCallback = positiveCallback;
		frangment.negativeCallback = negativeCallback;
		return frangment;
	}
	
	/**
	 * Stored as DIALOG_TYPE_ALERT3; an empty neutral text falls back to the platform Cancel label,
	 * the same label the negative button gets.
	 */
	public static EdoDialogFragment confirm(String title, String msg, String positiveText, String neutralText, String negativeText, int drawableResId, OnClickListener positiveCallback, OnClickListener neutralCallback, OnClickListener negativeCallback)
	{
		EdoDialogFragment frangment = new EdoDialogFragment();
		Bundle args = new Bundle();
		args.putInt("type", DIALOG_TYPE_ALERT3);
		args.putString("title", title);
		args.putString("msg", msg);
		args.putInt("icon", drawableResId);
		args.putString("positiveStr", positiveText);
		args.putString("neutralStr", neutralText);
		args.putString("negativeStr", negativeText);
		frangment.setCancelable(false); //should invoke cancel by initiator
		frangment.setArguments(args);
		frangment.positiveCallback = positiveCallback;
		frangment.negativeCallback = negativeCallback;
		frangment.neutralCallback = neutralCallback;
		return frangment;
	}

	/**
	 * Single OK button; onCreateDialog chooses what goes in the title and the body from the
	 * lengths of title and msg.
	 */
	public static EdoDialogFragment alert2(String title, String msg, int drawableResId, OnClickListener positiveCallback)
	{
		EdoDialogFragment frangment = new EdoDialogFragment();
		Bundle args = new Bundle();
		args.putInt("type", DIALOG_TYPE_ALERT2);
		args.putString("title", title);
		args.putString("msg", msg);
		args.putInt("icon", drawableResId);
		frangment.setCancelable(false); //should invoke cancel by initiator
		frangment.setArguments(args);
		frangment.positiveCallback = positiveCallback;
		return frangment;
	}

	/**
	 * The item listener is stored as positiveCallback and receives the clicked item's index as
	 * which; defaultSelected is the item shown checked.
	 */
	public static EdoDialogFragment actionSheet(String title, String[] options, int defaultSelected, OnClickListener nagativeButtonCallback, OnClickListener itemClickedCallback)
	{
		EdoDialogFragment frangment = new EdoDialogFragment();
		Bundle args = new Bundle();
		args.putInt("type", DIALOG_TYPE_ACTION_SHEET);
		args.putString("title", title);
		args.putStringArray("options", options);
		args.putInt("defaultSelected", defaultSelected);
		frangment.setCancelable(false); //should invoke dismiss by initiator by negative/positive callback
		frangment.setArguments(args);
		frangment.positiveCallback = itemClickedCallback;
		frangment.negativeCallback = nagativeButtonCallback;
		return frangment;
	}

	/**
	 * hint is a string resource id, and 0 or less gives no hint. No negative listener is taken, so
	 * Cancel only closes the dialog.
	 */
	public static EdoDialogFragment input(String title, String defaultStr, int hint, int inputType, OnClickListener positiveCallback)
	{
		EdoDialogFragment frangment = new EdoDialogFragment();
		Bundle args = new Bundle();
		args.putInt("type", DIALOG_TYPE_INPUT);
		args.putString("title", title);
		args.putString("defaultStr", defaultStr);
		args.putInt("hint", hint);
		args.putInt("inputType", inputType);

		frangment.setCancelable(false); //should invoke dismiss by initiator by negative callback

		frangment.setArguments(args);

		frangment.positiveCallback = positiveCallback;
		return frangment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle data;
		if (savedInstanceState != null)
			data = savedInstanceState;
		else
			data = getArguments();
		
		if (data != null)
		{
			type = data.getInt("type");
			icon = data.getInt("icon");
			title = data.getString("title");
			msg = data.getString("msg");
			defaultSelected = data.getInt("defaultSelected");
			options = data.getStringArray("options");
			defaultStr = data.getString("defaultStr");
			// The arguments carry the hint as an int resource id, while onSaveInstanceState stores
			// the resolved string, so the key is read with the type that matches its source.
			if (savedInstanceState != null)
				hint = data.getString("hint");
			else
			{
				int defaultHintResId = data.getInt("hint");
				if (defaultHintResId > 0)
					hint = getString(defaultHintResId);
			}
			inputType = data.getInt("inputType");

			positiveStr = data.getString("positiveStr");
			neutralStr = data.getString("neutralStr");
			negativeStr = data.getString("negativeStr");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Each case assigns dialog; a type with no case leaves it null for the fallback below.
		switch (type)
		{
			case DIALOG_TYPE_LOADING:
			{
				dialog = new EdoProgressDialog2(getActivity(), msg);
			}
			break;
			case DIALOG_TYPE_ALERT:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				//if title is too long, show it as message with the app name as title and ignore msg
				if (title != null && title.length() > 50)
				{
					// Example: a 60-character title becomes the body under the app name, and msg
					// is not shown.
					builder.setTitle(getActivity().getString(R.string.app_name));
					builder.setMessage(title);
					EdoLog.i(TAG, "Ignore msg:" + msg);
				}
				else
				{
					builder.setTitle(title);
					builder.setMessage(msg);
				}

				builder.setIcon(icon);

				if (TextUtils.isEmpty(positiveStr))
					builder.setPositiveButton(android.R.string.ok, positiveCallback);
				else
					builder.setPositiveButton(positiveStr, positiveCallback);

				if (TextUtils.isEmpty(negativeStr))
					builder.setNegativeButton(android.R.string.cancel, negativeCallback);
				else
					builder.setNegativeButton(negativeStr, negativeCallback);

				builder.setCancelable(false);
				dialog = builder.create();
			}
			break;
			case DIALOG_TYPE_ALERT2:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// With no title, a msg of up to 50 characters becomes the title alone. A longer or
				// null msg goes in the body under "Error" when the icon is the platform alert
				// icon, and under "Oops!" otherwise.
				if (TextUtils.isEmpty(title))
				{
					if(msg == null || msg.length() > 50)
					{
						//msg too long, add "error" as title
						if(icon == android.R.drawable.ic_dialog_alert)
							builder.setTitle("Error");
						else
							builder.setTitle("Oops!");
						
						builder.setMessage(msg);
					}
					else
					{
						//add msg as title
						builder.setTitle(msg);
					}
				}
				else
				{
					// A title over 50 characters moves into the body under the same Error or Oops!
					// title, and msg is not shown.
					if(title.length() > 50)
					{
						if(icon == android.R.drawable.ic_dialog_alert)
							builder.setTitle("Error");
						else
							builder.setTitle("Oops!");
						
						builder.setMessage(title);
						EdoLog.i(TAG, "Ignore msg:" + msg);
					}
					else
					{
						builder.setTitle(title);
						builder.setMessage(msg);
					}
				}
							
				builder.setIcon(icon);
				builder.setPositiveButton(android.R.string.ok, positiveCallback);
				builder.setCancelable(false);

				dialog = builder.create();
			}
			break;
			case DIALOG_TYPE_ACTION_SHEET:
			{
				dialog = new AlertDialog.Builder(getActivity()).setTitle(title).setIcon(android.R.drawable.ic_dialog_info)
						.setSingleChoiceItems(options, defaultSelected, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Dismisses first and then forwards, so the listener runs with the
								// dialog already closing and which set to the item index.
								dismiss();
								if(positiveCallback != null)
									positiveCallback.onClick(dialog, which);
							}
						}).setNegativeButton(android.R.string.cancel, negativeCallback).create();
			}
			break;
			case DIALOG_TYPE_WAITING:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setTitle(title);
				builder.setMessage(msg);

				// No buttons are added; because waiting() makes the fragment non-cancelable, the
				// caller must dismiss it.
				dialog = (AlertDialog)builder.create();
			}
			break;
			case DIALOG_TYPE_INPUT:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				LayoutInflater inflater = LayoutInflater.from(getActivity());
				View textEntryView = inflater.inflate(R.layout.dialog_settings, null);
				final EditText editInput = (EditText)textEntryView.findViewById(R.id.dialog_settings_input_edit);
				editInput.setTextColor(Color.WHITE);
				editInput.setBackgroundColor(0);

				editInput.setHint(hint);
				editInput.setInputType(inputType);
				if (!TextUtils.isEmpty(defaultStr))
					editInput.setText(defaultStr); //the cursor is moved to the end in onShow
				
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setTitle(title);
				builder.setView(textEntryView);

				builder.setNegativeButton(android.R.string.cancel, null);
				builder.setPositiveButton(android.R.string.ok, positiveCallback);

				dialog = (AlertDialog)builder.create();
				// Keeps the soft keyboard open as soon as the dialog appears.
				dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

				// Example: defaultStr "abc" sets the selection index to 3, just after the last
				// character.
				dialog.setOnShowListener(new DialogInterface.OnShowListener()
				{
					@Override
					public void onShow(DialogInterface dialog)
					{
						if (!TextUtils.isEmpty(defaultStr))
							editInput.setSelection(defaultStr.length());
					}
				});
			}
			break;
			case DIALOG_TYPE_ALERT3:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				//if title is too long, show it as message with the app name as title and ignore msg
				if (title != null && title.length() > 50)
				{
					builder.setTitle(getActivity().getString(R.string.app_name));
					builder.setMessage(title);
					EdoLog.i(TAG, "Ignore msg:" + msg);
				}
				else if(TextUtils.isEmpty(title))
					builder.setMessage(msg);
				else
				{
					builder.setTitle(title);
					builder.setMessage(msg);
				}

				builder.setIcon(icon);

				if (TextUtils.isEmpty(positiveStr))
					builder.setPositiveButton(android.R.string.ok, positiveCallback);
				else
					builder.setPositiveButton(positiveStr, positiveCallback);

				if (TextUtils.isEmpty(negativeStr))
					builder.setNegativeButton(android.R.string.cancel, negativeCallback);
				else
					builder.setNegativeButton(negativeStr, negativeCallback);
				
				// An empty neutral text also defaults to the platform Cancel label, so two buttons
				// can read Cancel.
				if (TextUtils.isEmpty(neutralStr))
					builder.setNeutralButton(android.R.string.cancel, neutralCallback);
				else
					builder.setNeutralButton(neutralStr, neutralCallback);

				dialog = (AlertDialog)builder.create();
			}
			break;
			default:
				break;
		}
		
		//if dialog is null, just display a progress dialog and return
		if(dialog == null)
		{
			dialog = new EdoProgressDialog2(getActivity(), msg);
			// Unlike the loading factory without a listener, this fallback is cancelable, and the
			// type that produced no dialog is reported.
			setCancelable(true); //should return after cancel
			EdoReporting.logError("E_DIALOG", "dialog is null TYPE:" + type);
			EdoLog.e(TAG, "dialog is null TYPE:" + type);
		}

		return dialog;
	}

	/**
	 * Saves the text fields under the keys onCreate reads; the hint is saved here as a string, not
	 * as the int id used in the arguments.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("type", type);
		outState.putInt("icon", icon);
		outState.putString("title", title);
		outState.putString("msg", msg);
		outState.putInt("defaultSelected", defaultSelected);
		outState.putStringArray("options", options);
		outState.putString("defaultStr", defaultStr);
		outState.putString("hint", hint);
		outState.putInt("inputType", inputType);
		outState.putString("positiveStr", positiveStr);
		outState.putString("neutralStr", neutralStr);
		outState.putString("negativeStr", negativeStr);
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		EdoLog.i(TAG, "onCancel");
		// Base handling runs first, then the optional listener receives the same DialogInterface.
		super.onCancel(dialog);

		if (cancelCallback != null)
			cancelCallback.onCancel(dialog);
	}
	
	/**
	 * Cancelability follows the listener: null makes the dialog non-cancelable, and any listener
	 * makes it cancelable.
	 */
	public void setCancelCallback(OnCancelListener cancelCallback)
	{
		if (cancelCallback == null)
			setCancelable(false);
		else
			setCancelable(true);
		
		this.cancelCallback = cancelCallback;
	}

	//allow short message, just set title
	public void setMsg1(String msg)
	{
		// The field is updated first, so a dialog built later, or the posted Runnable, uses the
		// new text.
		this.msg = msg;

		if (dialog != null)
		{
			// dialog can be created but not showed, so perform below sync can be safe
			if (Looper.myLooper() == Looper.getMainLooper())
				dialog.setTitle(msg);
			else
				AQUtility.post(setTitleRunnable);
		}
	}

	//allow long message, set it as the dialog message
	public void setMsg2(String msg)
	{
		// Unlike setMsg1, this changes the body text and acts only on AlertDialog instances; off
		// the main thread the change is posted through AQUtility.
		this.msg = msg;
		if (dialog != null && (dialog instanceof AlertDialog))
		{
			if (Looper.myLooper() == Looper.getMainLooper())
				((AlertDialog)dialog).setMessage(msg);
			else
				AQUtility.post(setMsgRunnable);
		}
	}

	/**
	 * Reads msg when it runs, not when it is posted, so two quick calls both end up showing the
	 * later text.
	 */
	Runnable setTitleRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			dialog.setTitle(msg);
		}
	};

	/**
	 * Same timing as setTitleRunnable, applied to the message body.
	 */
	Runnable setMsgRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			((AlertDialog)dialog).setMessage(msg);
		}
	};

	/**
	 * Adds the fragment only when none with this tag is in the manager; otherwise it logs and
	 * returns, and any exception from show is printed rather than thrown.
	 */
	@Override
	public void show(FragmentManager manager, String tag)
	{
		try
		{
			Fragment frag = manager.findFragmentByTag(tag);
			if (frag == null)
			{
				super.show(manager, tag);
			}
			else
				EdoLog.e(TAG, "fragment exist:" + tag);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Exceptions from the base dismiss are printed and not rethrown.
	 */
	@Override
	public void dismiss()
	{
		try
		{
			super.dismiss();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
