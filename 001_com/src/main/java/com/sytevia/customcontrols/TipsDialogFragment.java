package com.sytevia.customcontrols;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.sytevia.R;

/**
 * Dialog showing a full title and caption, either of which may be missing. A tap anywhere closes
 * it, and closing it calls dismiss() on the callback given to setOnDismissCallback.
 */
public class TipsDialogFragment extends DialogFragment implements View.OnClickListener {
	static final String TAG = TipsDialogFragment.class.getSimpleName();
	DialogInterface onDismissCallback;

	public static TipsDialogFragment showTips(String title, String caption) {
		TipsDialogFragment fragment = new TipsDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("caption", caption);
		fragment.setArguments(bundle);
		return fragment;
	}

	public void setOnDismissCallback(DialogInterface callback) {
		onDismissCallback = callback;
	}

	public void show(FragmentManager manager) {
		show(manager, TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.loading_dialog);
		dialog.setContentView(R.layout.fragment_tips);
		dialog.setCanceledOnTouchOutside(true);
		dialog.findViewById(R.id.fragment_tips_root).setOnClickListener(this);

		Bundle bundle = getArguments();
		setText((TextView) dialog.findViewById(R.id.fragment_tips_title), bundle.getString("title"));
		setText((TextView) dialog.findViewById(R.id.fragment_tips_caption), bundle.getString("caption"));
		return dialog;
	}

	private void setText(TextView view, String text) {
		if (TextUtils.isEmpty(text)) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(text);
		}
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (onDismissCallback != null) {
			onDismissCallback.dismiss();
		}
	}
}
