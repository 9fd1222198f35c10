/*
 * Builds the app's dialogs inside a support DialogFragment. Static factories put display values
 * into an argument bundle and put listeners into fields. onCreate reads the values back,
 * preferring saved state over arguments. onCreateDialog switches on type to build a loading,
 * alert, action-sheet or waiting dialog, and it falls back to a progress dialog when nothing was
 * built. onSaveInstanceState writes the same keys back, and setMsg1 or setMsg2 can later change
 * the text of the live dialog from any thread.
 */
package com.sytevia.customcontrols;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.sytevia.gear.consumer.R;
import com.sytevia.utils.EdoLog;

public class EdoDialogFragment extends DialogFragment {
	public final static int DIALOG_TYPE_LOADING = 0;
	public final static int DIALOG_TYPE_ALERT = 1;
	public final static int DIALOG_TYPE_ALERT2 = 2;
	public final static int DIALOG_TYPE_ACTION_SHEET = 3;
	public final static int DIALOG_TYPE_INPUT = 4;
	public final static int DIALOG_TYPE_CUSTOME = 5;
	public final static int DIALOG_TYPE_WAITING = 6;
	public final static int DIALOG_TYPE_ACTION_SHEET2 = 7;
	/**
	 * Display values restored in onCreate and written back under the same keys in
	 * onSaveInstanceState.
	 */
	int type;
	int icon;
	String title;
	String msg;
	String defaultStr;
	String hint;
	int inputType;
	int defaultSelected;
	
	String positiveStr;
	String negativeStr;
	String[] options;
	/**
	 * Built in onCreateDialog, or supplied up front by createWithDialog; setMsg1 and setMsg2
	 * change it once it exists.
	 */
	private Dialog dialog;
	
	/**
	 * Listeners are held only in these fields, set by the factories and setCancelCallback, and are
	 * not put in any bundle.
	 */
	private DialogInterface.OnCancelListener cancelCallback;
	private DialogInterface.OnClickListener positiveCallback;
	private DialogInterface.OnClickListener negativeCallback;
	private DialogInterface.OnClickListener itemClickedCallback;
	/**
	 * Current choice in the second action-sheet type; it starts at defaultSelected and follows
	 * item taps so OK and Cancel can report it.
	 */
	private int selectedItem;
	
	static final String TAG = EdoDialogFragment.class.getSimpleName();
	
	/**
	 * Wraps an already built dialog; onCreateDialog builds nothing for the custom type, so this
	 * dialog is returned as is, and back presses or outside taps can't cancel it.
	 */
	public static EdoDialogFragment createWithDialog(Dialog d) {
		EdoDialogFragment ret = new EdoDialogFragment();
		ret.dialog = d;
		Bundle b = new Bundle();
		b.putInt("type", DIALOG_TYPE_CUSTOME);
		ret.setArguments(b);
		ret.setCancelable(false);
		return ret;
	}

	/**
	 * Cancelable only when a cancel listener is given, so a null listener blocks back-press
	 * dismissal.
	 */
	public static EdoDialogFragment loading(String msg, DialogInterface.OnCancelListener cancelCallback) {
		EdoDialogFragment ret = new EdoDialogFragment();
		Bundle b = new Bundle();
		b.putInt("type", DIALOG_TYPE_LOADING);
		b.putString("msg", msg);
		ret.setArguments(b);
		if (cancelCallback == null) {
			ret.setCancelable(false);
		} else {
			ret.setCancelable(true);
			ret.cancelCallback = cancelCallback;
		}
		return ret;
	}
	
	public static EdoDialogFragment waiting(String title, String msg) {
		EdoDialogFragment ret = new EdoDialogFragment();
		Bundle b = new Bundle();
		b.putInt("type", DIALOG_TYPE_WAITING);
		b.putString("title", title);
		b.putString("msg", msg);
		ret.setArguments(b);
		ret.setCancelable(false);
		return ret;
	}
    
    /**
     * Null labels make onCreateDialog fall back to the platform OK and Cancel strings.
     */
    public static EdoDialogFragment alert(String title, String msg, int icon, DialogInterface.OnClickListener positiveCallback, DialogInterface.OnClickListener negativeCallback) {
    	return alert(title, msg, null, null, icon, positiveCallback, negativeCallback);
    }

    public static EdoDialogFragment alert(String title, String msg, String positiveStr, String nagativeStr, int icon, DialogInterface.OnClickListener positiveCallback, DialogInterface.OnClickListener negativeCallback) {
    	EdoDialogFragment ret = new EdoDialogFragment();
		Bundle b = new Bundle();
		b.putInt("type", DIALOG_TYPE_ALERT);
		b.putString("title", title);
		b.putString("msg", msg);
		b.putInt("icon", icon);
		b.putString("positiveStr", positiveStr);
		b.putString("negativeStr", nagativeStr);
		ret.setCancelable(false);
		ret.setArguments(b);
		ret.positiveCallback = positiveCallback;
		ret.negativeCallback = negativeCallback;
		return ret;
    }

    public static EdoDialogFragment alert2(String title, String msg, int icon, DialogInterface.OnClickListener positiveCallback) {
    	EdoDialogFragment ret = new EdoDialogFragment();
		Bundle b = new Bundle();
		b.putInt("type", DIALOG_TYPE_ALERT2);
		b.putString("title", title);
		b.putString("msg", msg);
		b.putInt("icon", icon);
		ret.setCancelable(false);
		ret.setArguments(b);
		ret.positiveCallback = positiveCallback;
		return ret;
    }
    
    /**
     * The item listener is stored as positiveCallback, which the single-choice handler calls after
     * dismissing.
     */
    public static EdoDialogFragment actionSheet(String title, String[] options, int defaultSelected ,DialogInterface.OnClickListener nagativeButtonCallback, DialogInterface.OnClickListener itemClickedCallback) {
    	EdoDialogFragment ret = new EdoDialogFragment();
		Bundle b = new Bundle();
		b.putInt("type", DIALOG_TYPE_ACTION_SHEET);
		b.putString("title", title);
		b.putStringArray("options", options);
		b.putInt("defaultSelected", defaultSelected);
		ret.setCancelable(false);
		ret.setArguments(b);
		ret.positiveCallback = itemClickedCallback;
		ret.negativeCallback = nagativeButtonCallback;
		return ret;
    }
    
    public static EdoDialogFragment actionSheet2(String title, String[] options, int defaultSelected ,DialogInterface.OnClickListener nagativeButtonCallback, DialogInterface.OnClickListener positiveButtonCallback, DialogInterface.OnClickListener itemClickedCallback) {
    	EdoDialogFragment ret = new EdoDialogFragment();
		Bundle b = new Bundle();
		b.putInt("type", DIALOG_TYPE_ACTION_SHEET2);
		b.putString("title", title);
		b.putStringArray("options", options);
		b.putInt("defaultSelected", defaultSelected);
		ret.setCancelable(false);
		ret.setArguments(b);
		ret.positiveCallback = positiveButtonCallback;
		ret.negativeCallback = nagativeButtonCallback;
		ret.itemClickedCallback = itemClickedCallback;
		return ret;
    }
      
	/**
	 * hint is a string resource id that onCreate turns into text; 0 means no hint.
	 */
	public static EdoDialogFragment input(String title, String defaultStr, int hint, int inputType,DialogInterface.OnClickListener positiveBtnCallback) {
		EdoDialogFragment ret = new EdoDialogFragment();
		Bundle b = new Bundle();
		b.putInt("type", DIALOG_TYPE_INPUT);
		b.putString("title", title);
		b.putString("defaultStr", defaultStr);
		b.putInt("hint", hint);
		b.putInt("inputType", inputType);
		ret.setCancelable(false);
		ret.setArguments(b);
		ret.positiveCallback = positiveBtnCallback;
		return ret;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation saved state wins over arguments, and there hint is already text rather
		// than a resource id.
		if (savedInstanceState != null) {
			type = savedInstanceState.getInt("type");
			icon = savedInstanceState.getInt("icon");
			title = savedInstanceState.getString("title");
			msg = savedInstanceState.getString("msg");
			defaultSelected = savedInstanceState.getInt("defaultSelected");
			options = savedInstanceState.getStringArray("options");
			defaultStr = savedInstanceState.getString("defaultStr");
			hint = savedInstanceState.getString("hint");
			inputType = savedInstanceState.getInt("inputType");
			
			positiveStr = savedInstanceState.getString("positiveStr");
			negativeStr = savedInstanceState.getString("negativeStr");
		} else {
			Bundle b = getArguments();
			if (b != null) {
				type = b.getInt("type");
				icon = b.getInt("icon");
				title = b.getString("title");
				msg = b.getString("msg");
				defaultSelected = b.getInt("defaultSelected");
				options = b.getStringArray("options");
				defaultStr = b.getString("defaultStr");
				int hintRes = b.getInt("hint");
				hint = hintRes != 0 ? getString(hintRes) : null;
				inputType = b.getInt("inputType");
				
				positiveStr = b.getString("positiveStr");
				negativeStr = b.getString("negativeStr");
			}
		}
		// Set on every create, so the second action sheet opens on defaultSelected.
		selectedItem = defaultSelected;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		switch (type) {
			case DIALOG_TYPE_LOADING:
				dialog =  new EdoProgressDialog2(getActivity(),msg);
				break;
			case DIALOG_TYPE_ALERT: {		
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// A title longer than 60 characters moves into the message and the app name
				// becomes the title, while msg is only logged; for example, a 75-character title
				// shows as the body under the app name.
				if (title != null && title.length() > 60) {
					builder.setTitle(getActivity().getString(R.string.app_name));
					builder.setMessage(title);
					EdoLog.i(TAG, "Ignore msg:"+msg);
				} else {
					builder.setTitle(title);
					builder.setMessage(msg);
				}
				builder.setIcon(icon);
				// Empty or null labels fall back to the platform OK and Cancel strings.
				if(TextUtils.isEmpty(positiveStr)){
					builder.setPositiveButton(android.R.string.ok, positiveCallback);
				}else{
					builder.setPositiveButton(positiveStr, positiveCallback);
				}
				if(TextUtils.isEmpty(negativeStr)){
					builder.setNegativeButton(android.R.string.cancel, negativeCallback);
				}else{
					builder.setNegativeButton(negativeStr, negativeCallback);
				}
				builder.setCancelable(false);
				dialog = builder.create();
				}
				break;
			case DIALOG_TYPE_ALERT2: {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// With no title and a message under 50 characters, for example 30, msg becomes the
				// title and no body is shown; otherwise an empty title becomes Error for the
				// platform alert icon and Warning for any other icon.
				if (TextUtils.isEmpty(title) && msg != null && msg.length() < 50) {
					builder.setTitle(msg);
					EdoLog.i(TAG, "Ignore msg:"+msg);
				} else {
					if (TextUtils.isEmpty(title)) {
						if (icon == android.R.drawable.ic_dialog_alert)
							builder.setTitle("Error");
						else
							builder.setTitle("Warning");
					}
					else
						builder.setTitle(title);
					builder.setMessage(msg);
				}
				builder.setIcon(icon);
				builder.setPositiveButton(android.R.string.ok, positiveCallback);
				builder.setCancelable(false);
				dialog = builder.create();
				}
				break;
			case DIALOG_TYPE_ACTION_SHEET:
				dialog = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(options, defaultSelected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A tap picks the item at once: the sheet closes, then the listener
						// receives the item index as which.
						dismiss();
						if (positiveCallback != null) {
							positiveCallback.onClick(dialog, which);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, negativeCallback)
				.create();
				break;
				
			case DIALOG_TYPE_ACTION_SHEET2:
				dialog = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(options, defaultSelected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Taps only record the choice and notify the item listener; the sheet
						// stays open until OK or Cancel.
						selectedItem = which;
						if (itemClickedCallback != null) {
							itemClickedCallback.onClick(dialog, selectedItem);
						}
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
						if (positiveCallback != null) {
							// Passes the recorded item index rather than the button code.
							positiveCallback.onClick(dialog, selectedItem);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel also passes selectedItem, so the listener sees the last tapped
						// item.
						dismiss();
						if (negativeCallback != null) {
							negativeCallback.onClick(dialog, selectedItem);
						}
					}
				})
				.create();
				break;
			// Input and custom build nothing here; input then gets the fallback below, and custom
			// keeps the dialog given to createWithDialog.
			case DIALOG_TYPE_INPUT:
				break;
			case DIALOG_TYPE_CUSTOME:
				break;
			case DIALOG_TYPE_WAITING:
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(title);
				builder.setMessage(msg);
				dialog = builder.create();
				break;
		}
		
		// Any type that left dialog null gets a progress dialog showing msg, made cancelable, and
		// an error log entry.
		if (dialog == null) {
			dialog = new EdoProgressDialog2(getActivity(), msg);
			this.setCancelable(true);
			EdoLog.e(TAG, "dialog is null TYPE:" + type);
		}
		return dialog;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the keys onCreate reads on recreation; hint is stored as its resolved text.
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
		outState.putString("negativeStr", negativeStr);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		EdoLog.i(TAG, "onCancel");
		// Base cancel handling runs before the caller's listener.
		super.onCancel(dialog);
		if (this.cancelCallback != null) {
			this.cancelCallback.onCancel(dialog);
		}
	}
	
	/**
	 * Setting a listener also makes the fragment cancelable; null turns that off.
	 */
	public void setCancelCallback(DialogInterface.OnCancelListener cancelCallback) {
		if (cancelCallback == null) {
			this.setCancelable(false);
		} else {
			this.setCancelable(true);
		}
		this.cancelCallback = cancelCallback;
	}
		
	/**
	 * Shows msg as the dialog title; off the main thread it posts setTitleRunnable, which reads
	 * the msg field only when it runs, so of two quick calls the later text is shown.
	 */
	public void setMsg1(String msg) {
		this.msg = msg;
		if(dialog != null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				dialog.setTitle(msg);
			} else {
				AQUtility.post(setTitleRunnable);
			}
		}
	}
	
	public void setMsg2(String msg) {
		this.msg = msg;
		// Only an AlertDialog message is replaced; for other dialogs the new text just stays in
		// the field.
		if(dialog != null && dialog instanceof AlertDialog) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				((AlertDialog) dialog).setMessage(msg);
			} else {
				AQUtility.post(setMsgRunnable);
			}
		}
	}
	
	@Override
	public void show(FragmentManager manager, String tag) {
		// Skips showing when a fragment with this tag is already registered, so repeated calls
		// with one tag show one dialog; exceptions from the manager are printed, not thrown.
		try {
			Fragment d = manager.findFragmentByTag(tag);
			if (d == null) {
				super.show(manager, tag);
			} else {
				EdoLog.e(TAG, "fragment exist:" + tag);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void dismiss() {
		try {
			// Dismisses only while added or resumed, so a call after detach does nothing;
			// exceptions are printed, not thrown.
			if (this.isAdded() || this.isResumed())
				super.dismiss();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Posted by setMsg1 from other threads; it reads dialog and msg when it runs, not when posted.
	 */
	Runnable setTitleRunnable = new Runnable() {

		@Override
		public void run() {
			dialog.setTitle(msg);
		}
		
	};
	
	Runnable setMsgRunnable = new Runnable() {

		@Override
		public void run() {
			((AlertDialog)dialog).setMessage(msg);
		}
		
	};
}
