package com.sytevia.ui30.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one Do-it row's views (item_recipe) and where the row sits in the sectioned list.
 */
class RecipeViewHolder {
	View titleLayout;
	View detailLayout;
	View preferenceView1;
	View preferenceView2;
	View statusView;
	View imgNewIndicator;
	CheckBox statusCheckBox;
	TextView txtTitle;
	TextView txtSubTitle;
	TextView txtPreference1;
	TextView txtPreference2;
	ImageView imgTaskType;
	int section;
	int position;
	int rawPosition;
}
