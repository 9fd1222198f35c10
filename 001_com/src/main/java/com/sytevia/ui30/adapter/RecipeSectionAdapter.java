/*
 * Binds a two-level list of recipe groups and their recipes into a pinned-header sectioned list,
 * and handles taps on each row. getSectionHeaderView draws one header per ManagedRecipe.
 * getItemView fills one row per Recipe, loads a tinted task-type icon through an LRU cache and
 * AQuery, and stores the recipe or view holder in view tags. onClick reads those tags back: a
 * title tap expands or collapses the row's detail panel through setSelection, while status and
 * preference taps go through enableRecipe, which may connect permissions before gotoRecipeDetails
 * saves the setting or opens a screen. selectedSection, selectedPosition and lastExpandedView are
 * shared state that tracks the one expanded row across view recycling.
 */
package com.sytevia.ui30.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.sytevia.R;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.common.MyLruCache;
import com.sytevia.customcontrols.IconDrawable;
import com.sytevia.customcontrols.ViewExpandAnimation;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.ui30.ContactAddedActivity;
import com.sytevia.ui30.DuplicateContactExcludedActivity;
import com.sytevia.ui30.DuplicateContactRestoreActivity;
import com.sytevia.ui30.RecipeActivity;
import com.sytevia.ui30.RecipeSettingsActivity;
import com.sytevia.ui30.RecipeSettingsMultiActivity;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.pinnedheaderlistview.SectionedBaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class RecipeSectionAdapter extends SectionedBaseAdapter implements
		View.OnClickListener {

	/**
	 * Used to tag the icon download failure log line.
	 */
	static final String TAG = RecipeSectionAdapter.class.getSimpleName();
	/**
	 * One ManagedRecipe per section, whose items list supplies that section's rows; the caller's
	 * list reference is kept as is, and a null list gives zero sections.
	 */
	List<RecipeManager.ManagedRecipe> recipeList;
	RecipeActivity activity;

	/**
	 * Tint for the icon and title of recipes that are not active.
	 */
	int colorGray;

	/**
	 * Section and position of the expanded row, or -1 for none; getItemView compares against them
	 * on every bind so a recycled view shows its detail panel only if it now holds the selected
	 * row.
	 */
	int selectedSection = -1;
	int selectedPosition = -1;

	/**
	 * Detail panel most recently expanded, kept so setSelection can animate it closed when another
	 * row is chosen.
	 */
	View lastExpandedView;

	MyLruCache<IconDrawable> lruCache;
	
	AQuery aquery;

	public RecipeSectionAdapter(RecipeActivity activity,
			List<RecipeManager.ManagedRecipe> recipeList) {
		this.recipeList = recipeList;
		this.activity = activity;

		colorGray = activity.getResources().getColor(R.color.edo_gray_light_text);
		// Task-type icons are keyed by their full URL and tint, and capped at 30 entries.
		lruCache = new MyLruCache<IconDrawable>(30);
		aquery = new AQuery(activity);
	}

	/**
	 * Rows are not looked up through getItem or getItemId; onClick finds the recipe through view
	 * tags and the row through its holder instead.
	 */
	@Override
	public Object getItem(int section, int position) {
		return null;
	}

	@Override
	public long getItemId(int section, int position) {
		return 0;
	}

	@Override
	public int getSectionCount() {
		return (recipeList == null) ? 0 : recipeList.size();
	}

	@Override
	public int getCountForSection(int section) {
		// Expects section to be within recipeList; a null items list counts as zero rows.
		LinkedList<Recipe> items = recipeList.get(section).items;
		return (items == null) ? 0 : items.size();
	}

	@Override
	public View getItemView(int section, int position, int rawPosition,
			View convertView, ViewGroup parent) {

		// The holder is built only when a row is inflated; recycled rows reuse the holder in their
		// tag. All four click targets share this adapter as listener, and onClick tells them apart
		// by view id.
		if (convertView == null) {
			LinearLayout view = (LinearLayout) activity.getLayoutInflater()
					.inflate(R.layout.item_recipe, null);
			convertView = view;

			RecipeViewHolder holder = new RecipeViewHolder();
			holder.titleLayout = view.findViewById(R.id.item_recipe_title_layout);
			holder.detailLayout = view
					.findViewById(R.id.item_recipe_detail_layout);
			holder.preferenceView1 = view
					.findViewById(R.id.item_recipe_preferences1);
			holder.preferenceView2 = view
					.findViewById(R.id.item_recipe_preferences2);
			holder.statusCheckBox = (CheckBox) view
					.findViewById(R.id.item_recipe_status_checkbox);
			holder.statusView = view.findViewById(R.id.item_recipe_status);
			holder.txtTitle = (TextView) view
					.findViewById(R.id.item_recipe_title);
			holder.txtSubTitle = (TextView) view
					.findViewById(R.id.item_recipe_subtitle);
			holder.imgTaskType = (ImageView) view
					.findViewById(R.id.item_recipe_task_type_img);
			holder.imgNewIndicator = view.findViewById(R.id.item_recipe_new_indicator);
			holder.txtPreference1 = (TextView) view
					.findViewById(R.id.item_recipe_preferences_txt);
			holder.txtPreference2 = (TextView) view
					.findViewById(R.id.item_recipe_preferences2_txt);

			holder.statusView.setOnClickListener(this);
			holder.preferenceView1.setOnClickListener(this);
			holder.preferenceView2.setOnClickListener(this);
			holder.titleLayout.setOnClickListener(this);
			view.setTag(holder);
		}

		final RecipeManager.ManagedRecipe managedRecipe = recipeList.get(section);
		Recipe recipe = managedRecipe.items.get(position);
		RecipeViewHolder holder = (RecipeViewHolder) convertView.getTag();

		// Rewritten on every bind because a recycled view may now show a different row;
		// setSelection reads these values.
		holder.section = section;
		holder.position = position;
		holder.rawPosition = rawPosition;

		// These recipes show two buttons; onClick passes tag 1 for the first and tag 2 for the
		// second, which gotoRecipeDetails routes to DuplicateContactRestoreActivity and
		// DuplicateContactExcludedActivity.
		if (recipe.doId == 7 || recipe.doId == 2077) {
			holder.txtPreference1.setText("Restore Contacts");
			holder.txtPreference2.setText("Excluded Contacts");

			holder.preferenceView1.setVisibility(View.VISIBLE);
			holder.preferenceView2.setVisibility(View.VISIBLE);
		} else if (recipe.doId == 10) {
			holder.txtPreference1.setText(R.string.preferences);
			holder.txtPreference2.setText("Contacts added by SyteVia");

			holder.preferenceView1.setVisibility(View.VISIBLE);
			holder.preferenceView2.setVisibility(View.VISIBLE);
		} else if (recipe.doId == 2069) {
			holder.txtPreference1.setText("More Info");
			holder.preferenceView1.setVisibility(View.VISIBLE);
			holder.preferenceView2.setVisibility(View.GONE);
		} else if (recipe.needsPreferences) {
			if (recipe.doId == 2069) {
				holder.txtPreference1.setText("More Info");
			} else {
				holder.txtPreference1.setText(R.string.preference);
			}
			holder.preferenceView1.setVisibility(View.VISIBLE);
			holder.preferenceView2.setVisibility(View.GONE);
		} else {
			holder.preferenceView1.setVisibility(View.GONE);
			holder.preferenceView2.setVisibility(View.GONE);
		}

		// The expanded state is restored from the selection fields rather than from the view, and
		// the shown panel is remembered so a later selection can collapse it.
		if (selectedSection == section && selectedPosition == position) {
			holder.detailLayout.setVisibility(View.VISIBLE);
			lastExpandedView = holder.detailLayout;
		} else {
			holder.detailLayout.setVisibility(View.GONE);
		}

		// onClick reads the Recipe back from these tags; the subtitle instead carries the whole
		// holder.
		holder.statusView.setTag(recipe);
		holder.preferenceView1.setTag(recipe);
		holder.preferenceView2.setTag(recipe);
		holder.txtSubTitle.setTag(holder);

		holder.txtTitle.setText(recipe.displayName);
		holder.txtSubTitle.setText(recipe.description);

		final boolean recipeEnable = recipe.isActive();
		holder.statusCheckBox.setChecked(recipeEnable);

		if(recipe.isNew()) {
			holder.imgNewIndicator.setVisibility(View.VISIBLE);
		} else {
			holder.imgNewIndicator.setVisibility(View.GONE);
		}
		
		// Icon URL is the base URL plus "doit_", the task type and ".png"; the cache key appends
		// "#" and the tint, so the same icon in an enabled row and a gray row are cached as two
		// separate drawables.
		StringBuilder sb = new StringBuilder(EdoEnvironment.getTaskTypeIconUrl());
		sb.append("doit_").append(recipe.taskType()).append(".png");
		final String cacheKey = sb.toString() + "#" + (recipeEnable ? managedRecipe.color : colorGray);
		IconDrawable drawable = lruCache.get(cacheKey);
		// The cached drawable is shared only by rows with the same URL and tint; its color is
		// still reapplied on each bind to match this row's enabled state.
		if (drawable != null) {
			drawable.setColor(recipeEnable ? managedRecipe.color : colorGray);
			holder.imgTaskType.setImageDrawable(drawable);
		} else {			
			// On a cache miss the default icon is shown in the same tint while the real image
			// downloads.
			IconDrawable defaultDrawable = new IconDrawable(activity.getResources(),R.drawable.doit_default,recipeEnable ? managedRecipe.color
					: colorGray);
			holder.imgTaskType.setImageDrawable(defaultDrawable);
				
			// The callback captures recipeEnable and managedRecipe as they were at bind time. It
			// caches under the same key used for the lookup above.
			BitmapAjaxCallback callback = new BitmapAjaxCallback() {
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm,
						AjaxStatus status) {
					if (bm != null) {
						IconDrawable d = new IconDrawable(activity.getResources(), bm);
						d.setColor(recipeEnable ? managedRecipe.color : colorGray);
						iv.setImageDrawable(d);
						lruCache.put(cacheKey, d);
					} else {
						EdoLog.e(TAG, "Download failed:" + url);
					}
				}
			};
			// AQuery keeps its own file and memory caches for the raw image by URL; lruCache
			// separately holds the tinted drawables.
			callback.url(sb.toString()).fileCache(true).memCache(true);
			aquery.id(holder.imgTaskType).image(callback);
		}
		
		// Both branches set the title color so a recycled row does not keep the previous recipe's
		// color.
		if(recipeEnable) {
			holder.txtTitle.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
		} 
		else {
			holder.txtTitle.setTextColor(parent.getContext().getResources().getColor(R.color.edo_gray_light_text));
		}
			
		return convertView;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		RecipeGroupViewHolder viewHolder;

		// The holder and fonts are set up only when a header is inflated; recycled headers reuse
		// the holder from their tag.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.item_recipe_header, null);

			viewHolder = new RecipeGroupViewHolder();
			viewHolder.titleTxtView = (TextView) convertView
					.findViewById(R.id.item_recipe_group_title);
			viewHolder.subtitleTxtView = (TextView) convertView
					.findViewById(R.id.item_recipe_group_subtitle);
			EdoUtilities.setFont(parent.getContext(), viewHolder.titleTxtView,
					"DINPro-Bold");
			EdoUtilities.setFont(parent.getContext(),
					viewHolder.subtitleTxtView, "DINPro-Bold");

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (RecipeGroupViewHolder) convertView.getTag();
		}

		RecipeManager.ManagedRecipe group = recipeList.get(section);
		viewHolder.titleTxtView.setText(group.name);

		// Subtitle comes from the item_enabled format with the group's enabled count and its total
		// items, for example 2 and 5.
		viewHolder.subtitleTxtView.setText(String.format(parent.getResources()
				.getString(R.string.item_enabled), group.enabledItems,
				group.items.size()));

		// Header background uses the group color, the same color that tints enabled icons in its
		// rows.
		convertView.setBackgroundColor(group.color);

		return convertView;
	}

	/**
	 * Toggles the expanded row: tapping the selected row clears the selection and animates its
	 * panel shut, while tapping another row first collapses the previous panel if it is still
	 * visible and then expands this one. Either way the activity is told the tapped row's section,
	 * position and raw position.
	 */
	private void setSelection(RecipeViewHolder viewHolder) {
		int section = viewHolder.section;
		int position = viewHolder.position;
		int rawPosition = viewHolder.rawPosition;

		if (selectedSection == section && selectedPosition == position) {
			selectedSection = -1;
			selectedPosition = -1;

			// The collapse animation runs only when the panel is shown, since a recycled view may
			// already have hidden it.
			if (viewHolder.detailLayout.getVisibility() == View.VISIBLE) {
				ViewExpandAnimation animationUp = new ViewExpandAnimation(false);
				animationUp.setTargetView(viewHolder.detailLayout);
				viewHolder.detailLayout.startAnimation(animationUp);
			}
			lastExpandedView = null;
		}
		
		else {
			selectedSection = section;
			selectedPosition = position;

			// lastExpandedView can be a panel that has been rebound or hidden, so its visibility
			// is checked before animating it.
			if (lastExpandedView != null  && lastExpandedView.getVisibility() == View.VISIBLE) {
				ViewExpandAnimation animationUp = new ViewExpandAnimation(false);
				animationUp.setTargetView(lastExpandedView);
				lastExpandedView.startAnimation(animationUp);
				lastExpandedView = null;
			}

			ViewExpandAnimation animationDown = new ViewExpandAnimation(true);
			animationDown.setTargetView(viewHolder.detailLayout);
			viewHolder.detailLayout.startAnimation(animationDown);
			lastExpandedView = viewHolder.detailLayout;
		}

		activity.setItemSection(section, position, rawPosition);
	}

	/**
	 * An active recipe is switched off whatever the tag. An inactive one goes to gotoRecipeDetails
	 * once its discovery permissions are connected, either at once or after PermissionManager
	 * connects them; the callbacks ignore the result code and re-check the permissions, so a
	 * cancelled or failed connection does nothing further.
	 */
	private void enableRecipe(final Context ctx, final Recipe recipe, final int tag) {
		if (recipe.isActive()) {
			activity.getDataService().saveUserSettings(recipe.doId, false, null);
		}
		else {
			if (recipe.arePermissionsConnectedForDiscovery()) {
				gotoRecipeDetails(ctx, recipe, tag);
			} 
			else {
				ArrayList<String> permissions = recipe.permissionsForDiscovery();
				// A single permission is connected by its name; several are connected by passing
				// the whole recipe.
				if (permissions.size() == 1) { 
					PermissionManager.getInstance().connect(permissions.get(0),
							activity , new EdoPermissionCallback() {
						@Override
						public void callback(int result,
								HashMap<String, Object> extras) {
							if (recipe.arePermissionsConnectedForDiscovery()) {
								gotoRecipeDetails(ctx, recipe, tag);    						
							}
						}
					});      			
				} 
				else {
					PermissionManager.getInstance().connect(recipe,
							activity , new EdoPermissionCallback() {
						@Override
						public void callback(int result,
								HashMap<String, Object> extras) {
							if (recipe.arePermissionsConnectedForDiscovery()) {
								gotoRecipeDetails(ctx, recipe, tag);    						
							}
						}
					});  
				}        			
			}
		}

	}

	/**
	 * The tag tells which control was tapped: 0 for the status checkbox, 1 and 2 for the first and
	 * second preference buttons. For recipes with buttons, tag 0 only saves the recipe as active,
	 * while tags 1 and 2 open screens.
	 */
	private void gotoRecipeDetails(final Context ctx, final Recipe recipe,
			final int tag) {
		if (recipe.doId == 7 || recipe.doId == 2077) {
			if (tag == 0) {
				if (!recipe.isActive()) {
					activity.getDataService().saveUserSettings(recipe.doId, true, null);
				}
			} else if (tag == 1) {
				Intent intent = new Intent(ctx, DuplicateContactRestoreActivity.class);
				ctx.startActivity(intent);
			} else if (tag == 2) {
				Intent intent = new Intent(ctx, DuplicateContactExcludedActivity.class);
				ctx.startActivity(intent);
			}
		} else if (recipe.doId == 10) {
			if (tag == 0) {
				if (!recipe.isActive()) {
					activity.getDataService().saveUserSettings(recipe.doId, true, null);
				}
			} else if (tag == 1) {
				Intent intent = new Intent(ctx, RecipeSettingsActivity.class);
				intent.putExtra("TASK_TYPE", recipe.doId);
				ctx.startActivity(intent);
			} else if (tag == 2) {
				Intent intent = new Intent(ctx, ContactAddedActivity.class);
				ctx.startActivity(intent);
			}
		}
		else if (recipe.doId == 2045 || recipe.doId == 2062) {
			Intent intent = new Intent(ctx, RecipeSettingsMultiActivity.class);
			intent.putExtra("TASK_TYPE", recipe.doId);
			ctx.startActivity(intent);
		} 
		else if (recipe.doId == 2069) {
			if (tag == 0) {
				if (!recipe.isActive()) {
					activity.getDataService().saveUserSettings(recipe.doId, true, null);
				}
			} else if (tag == 1) {
				Intent intent = new Intent(ctx, RecipeSettingsActivity.class);
				intent.putExtra("TASK_TYPE", recipe.doId);
				ctx.startActivity(intent);
			}
		} 
		else if (recipe.needsPreferences) {
			Intent intent = new Intent(ctx, RecipeSettingsActivity.class);
			intent.putExtra("TASK_TYPE", recipe.doId);
			ctx.startActivity(intent);
		} 
		else {
			if (!recipe.isActive()) {
				activity.getDataService().saveUserSettings(recipe.doId, true, null);
			}
		}
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		// The title layout's parent must be the inflated row, since that row's tag holds the
		// RecipeViewHolder.
		if (viewId == R.id.item_recipe_title_layout) {
			RecipeViewHolder viewHolder = (RecipeViewHolder) ((View) view
					.getParent()).getTag();
			setSelection(viewHolder);
		} 
		else if (viewId == R.id.item_recipe_preferences1) {
			Context ctx = view.getContext();
			Recipe recipe = (Recipe) view.getTag();
			if (recipe.isActive()) {
				gotoRecipeDetails(ctx, recipe, 1);
			} else {
				enableRecipe(ctx, recipe, 1);
			}
		} 
		else if (viewId == R.id.item_recipe_preferences2) {
			Context ctx = view.getContext();
			Recipe recipe = (Recipe) view.getTag();
			if (recipe.isActive()) {
				gotoRecipeDetails(ctx, recipe, 2);
			} else {
				enableRecipe(ctx, recipe, 2);
			}
		} 
		else if (viewId == R.id.item_recipe_status) {
			Context ctx = view.getContext();
			Recipe recipe = (Recipe) view.getTag();
			enableRecipe(ctx, recipe, 0);
		}
	}

	/**
	 * Drawables evicted here are rebuilt on the next bind through AQuery, which serves them from
	 * its own caches or downloads them again.
	 */
	public void clearCache(int size) {
		lruCache.trimToSize(size);
	}
}
