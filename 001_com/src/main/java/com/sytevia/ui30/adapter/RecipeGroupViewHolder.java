package com.sytevia.ui30.adapter;

import android.widget.TextView;

/**
 * Holds the views of one Do-it section header (item_recipe_header).
 */
class RecipeGroupViewHolder {
	TextView titleTxtView;
	TextView subtitleTxtView;
}
