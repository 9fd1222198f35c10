package com.sytevia.ui30.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one reminder row's views (item_reminder), looked up once when the row is inflated.
 */
public class ReminderPlaceHolder {
	public int type;
	public TextView txtTitle;
	public TextView subTitle;
	public ImageView imgIcon;
	public View imgRightIcon;
	public View viewBack;
	public View viewFront;
	public View btnRemove;
	public View btnComplete;
	public View btnCancel;
}
