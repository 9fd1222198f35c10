/*
 * Plain holder for a task row's view references and list position, with no logic of its own;
 * callers fill and read its fields.
 */
package com.sytevia.ui30.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytevia.customcontrols.EdoImageView;

public class TaskViewHolder {
	public ImageView iconTaskType;
	public TextView txtDoneTime;
	public View newIndecator;
	public ImageView shadow;
	public TextView txtHeader;
	public TextView txtTitle;
	public TextView txtSubTitle;
    public EdoImageView imgTask;

	public int position;
}
