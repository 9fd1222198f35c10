/*
 * Backs a list of scheduled tasks in which each row is a swipeable layout that shows a task's HTML
 * card in a web view. Web views are kept per task id in an LRU cache of ten, moved into whichever
 * row currently shows that task, and reloaded only when the task's HTML differs from what the view
 * last loaded. Quick-action buttons are built from the task's recipe and filtered by each action's
 * condition, and clicks are dispatched by the action's "function" or "name" entry. A refresh marks
 * the task id in refreshSet until callback clears it and stops the spinner. Deleting, by
 * confirmation dialog or by clicking the swiped-back row, rejects the task through the activity's
 * data service, then removes it from both the list and the cache.
 */
package com.sytevia.ui30.adapter;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.androidquery.util.AQUtility;
import com.sytevia.R;
import com.sytevia.common.MyLruCache;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.customcontrols.EdoImageShadow;
import com.sytevia.customcontrols.EdoSmartWebview;
import com.sytevia.customcontrols.IconDrawable;
import com.sytevia.customcontrols.SwipeFrameLayout;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.task.Task;
import com.sytevia.ui30.HistoryAndScheduledActivity;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.utils.QuickActionsHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ScheduledTaskHTMLAdapter extends BaseAdapter implements
		View.OnClickListener, SwipeFrameLayout.OnSwipeCallback, IEdoDataCallback {

	static final String TAG = ScheduledTaskHTMLAdapter.class.getSimpleName();

	private HistoryAndScheduledActivity context;

	/**
	 * Pixel sizes from dp: offset (4dp) is always added to the row height, offsetAction (40dp) is
	 * added only when the action bar is shown, and margin5 is the web view's bottom margin when
	 * there is no action bar.
	 */
	private int offset;
	private int offsetAction;
	private int margin5;

	/**
	 * Holds the caller's list itself, not a copy, so the removals done on delete also change the
	 * list passed to setData.
	 */
	private List<Task> objects;

	/**
	 * Keyed by task id and holding the EdoSmartWebview put there in getView, not the row, which is
	 * why getViewHolder reads the holder from the web view's tag.
	 */
	private MyLruCache<View> lruCache;

	private HashMap<String, Integer> actionIcons;

	/**
	 * Passed to setSwipeMode only in initLayout, so setMode affects rows inflated afterwards, not
	 * recycled ones.
	 */
	int mode = 3;

	/**
	 * Multiplied by task.cardHeight to get the card's height in pixels.
	 */
	private float dpi;

	/**
	 * Ids of tasks whose refresh is in flight; getView uses it to keep a recycled row's spinner in
	 * step, and callback removes the id.
	 */
	private HashSet<String> refreshSet;

	public ScheduledTaskHTMLAdapter(HistoryAndScheduledActivity context) {
		this.context = context;
		dpi = EdoUtilities.getScreenDip(context);
		offset = AQUtility.dip2pixel(context, 4);
		offsetAction = AQUtility.dip2pixel(context, 40);
		margin5 = AQUtility.dip2pixel(context, 5);
		lruCache = new MyLruCache<View>(10);
		actionIcons = QuickActionsHelper.getQuickActionIcons();
		refreshSet = new HashSet<String>();
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setData(List<Task> data) {
		objects = data;
		notifyDataSetChanged();
	}

	/**
	 * Returns the holder of the row the task's cached web view was last added to, or null when the
	 * view was evicted or never shown. That row may since show another task, so callers must check
	 * the web view is still inside it.
	 */
	public ViewHolder getViewHolder(String key) {
		ViewHolder ret = null;
		View view = lruCache.get(key);
		if (view == null) {
			EdoLog.e(TAG, "key:" + key + " is null");
		} else {
			ret = (ViewHolder) view.getTag(R.id.smart_card_view_holder);
		}
		return ret;
	}

	@Override
	public int getCount() {
		// A null list, before setData is called, counts as empty.
		return objects == null ? 0 : objects.size();
	}

	@Override
	public Task getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift after a task is removed.
		return position;
	}

	public static class ViewHolder {
		public View backView;
		public View frontView;
		public View txtDel;

		public View imgNewIndicator;

		public EdoImageShadow imgShadow;

		public View actionContainer;
		public View actionDivision;
		/**
		 * Only two generic action slots; share and refresh have their own buttons.
		 */
		public Button[] btnActions;

		// special actions
		public ImageButton btnRefresh;
		public ImageButton btnShare;

		public ViewGroup webViewContainer;
	}

	/**
	 * The holder is stored as the row's plain tag, which getView and onMove read back; the web
	 * view carries it under a keyed tag instead.
	 */
	private SwipeFrameLayout initLayout() {
		SwipeFrameLayout view = (SwipeFrameLayout) context.getLayoutInflater()
				.inflate(R.layout.item_smart_task_html, null, false);

		view.setCallback(this);
		view.setSwipeMode(mode);
		view.setAutoScrollBack(false);

		ViewHolder viewHolder = new ViewHolder();
		view.setTag(viewHolder);

		viewHolder.backView = view.findViewById(R.id.swipelist_backview);
		viewHolder.frontView = view.findViewById(R.id.swipelist_frontview);
		viewHolder.imgShadow = (EdoImageShadow) view
				.findViewById(R.id.item_smart_task_html_shadow_img);
		viewHolder.imgShadow.setOnSpenLongClickedListener(this);
		viewHolder.webViewContainer = (ViewGroup) view
				.findViewById(R.id.item_smart_task_html_webview_c);
		viewHolder.imgNewIndicator = view
				.findViewById(R.id.item_smart_task_html_new_indicator_img);
		viewHolder.txtDel = view.findViewById(R.id.item_smart_task_html_del_txt);

		viewHolder.actionContainer = view
				.findViewById(R.id.item_smart_task_html_operation_container);
		viewHolder.actionDivision = view
				.findViewById(R.id.item_smart_task_html_division);

		viewHolder.btnActions = new Button[2];
		viewHolder.btnActions[0] = (Button) view
				.findViewById(R.id.item_smart_task_html_operation_action1);
		viewHolder.btnActions[1] = (Button) view
				.findViewById(R.id.item_smart_task_html_operation_action2);
		viewHolder.btnRefresh = (ImageButton) view
				.findViewById(R.id.item_smart_task_html_operation_action_refresh);
		viewHolder.btnShare = (ImageButton) view
				.findViewById(R.id.item_smart_task_html_operation_action_share);

		viewHolder.btnActions[0].setOnClickListener(this);
		viewHolder.btnActions[1].setOnClickListener(this);
		viewHolder.btnRefresh.setOnClickListener(this);
		viewHolder.btnShare.setOnClickListener(this);

		return view;
	}

	private EdoSmartWebview initWebview() {
		EdoSmartWebview webView = new EdoSmartWebview(context);
		webView.setHideWhenLoading(false);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(params);
		return webView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Task task = objects.get(position);
		ViewHolder viewHolder = null;

		if (convertView == null) {
			convertView = initLayout();
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// remove the webview from its parent, otherwise there will be an
		// exception
		if (viewHolder.webViewContainer.getChildCount() > 0) {
			viewHolder.webViewContainer.removeAllViews();
		}

		// reuse the cached webview of this task
		EdoSmartWebview webView = (EdoSmartWebview) lruCache.get(task.taskId);
		if (webView == null) {
			webView = initWebview();
			lruCache.put(task.taskId, webView);
		} else {
			// The same task's view may still sit in another row's container; addView throws if the
			// child already has a parent.
			if (webView.getParent() != null) {
				((ViewGroup) webView.getParent()).removeView(webView);
			}
		}

		viewHolder.webViewContainer.addView(webView);
		// Lets callback find the row hosting this task's web view.
		webView.setTag(R.id.smart_card_view_holder, viewHolder);

		// prepare Quick Actions
		Integer positionValue = position;
		boolean hasQuickAction = false;

		Recipe recipe = RecipeManager.getInstance().getRecipeByType(
				String.valueOf(task.taskType));
		if (recipe.doId > 0 && recipe.hasQuickAction) {
			EdoLog.i(TAG, "task: " + task.title + "  quickActions="
					+ recipe.quickActions);

			// Hide all four first so a recycled row keeps none of the previous task's actions.
			viewHolder.btnActions[0].setVisibility(View.GONE);
			viewHolder.btnActions[1].setVisibility(View.GONE);
			viewHolder.btnRefresh.setVisibility(View.GONE);
			viewHolder.btnShare.setVisibility(View.GONE);

			// Counts generic slots filled so far.
			int index = 0;

			for (int i = 0; i < recipe.quickActions.size(); i++) {
				Map<String, Object> quickaction = recipe.quickActions.get(i);

				boolean satisfyCondition = false;

				Object oCondition = quickaction.get("condition");

				satisfyCondition = task.actionCondition(oCondition);

				if (!satisfyCondition) {
					continue;
				}

				// A missing name becomes the string "null" and so lands in the generic branch.
				String name = "" + quickaction.get("name");

				if ("share".equalsIgnoreCase(name)) {
					viewHolder.btnShare.setTag(quickaction);
					viewHolder.btnShare.setVisibility(View.VISIBLE);
					viewHolder.btnShare.setTag(R.id.position, positionValue);
					hasQuickAction = true;
				} else if ("refresh".equalsIgnoreCase(name)) {
					viewHolder.btnRefresh.setTag(quickaction);
					viewHolder.btnRefresh.setVisibility(View.VISIBLE);

					// Recycled rows start or stop the spinner from refreshSet, so scrolling a
					// refreshing card back into view keeps it spinning.
					if (refreshSet.contains(task.taskId)) {
						Animatable anim = (Animatable) viewHolder.btnRefresh
								.getDrawable();
						if (!anim.isRunning()) {
							anim.start();
						}
					} else {
						Animatable anim = (Animatable) viewHolder.btnRefresh
								.getDrawable();
						anim.stop();
					}

					viewHolder.btnRefresh.setTag(R.id.position, positionValue);
					hasQuickAction = true;
				} else {
					// A third generic action ends the whole loop, so any share or refresh entries
					// listed after it are skipped too.
					if (index == viewHolder.btnActions.length) {
						break;
					}

					viewHolder.btnActions[index].setText(name);

					// Color
					int color = 0xFF2E3192;
					if (quickaction.get("color") != null) {
						try {
							String s_color = ""
									+ quickaction.get("color");

							color = Color.parseColor(s_color);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					viewHolder.btnActions[index].setTextColor(color);

					// Icon
					String icon = null;
					if (quickaction.get("icon") != null) {
						icon = "" + quickaction.get("icon");

						// Space or - => _
						// Space Key-Item => space_key_item
						icon = icon.toLowerCase(Locale.US).replaceAll(
								"[\\s-]", "_");
						// Add Prefix cardaction_
						icon = icon.replaceAll("^cardaction(?!_)",
								"cardaction_");
					} else {
						// Share => cardaction_share
						icon = "cardaction_"
								+ name.toLowerCase(Locale.US).replaceAll(
										"[\\s-]", "_");
					}

					// With no matching icon the drawables are cleared so a recycled button doesn't
					// keep the previous icon.
					if (actionIcons.containsKey(icon)) {
						viewHolder.btnActions[index]
								.setCompoundDrawablesWithIntrinsicBounds(
										new IconDrawable(context.getResources(),
												actionIcons.get(icon), color),
										null, null, null);
					} else {
						EdoLog.e(TAG, "can't find icon for " + name);
						viewHolder.btnActions[index]
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										0, 0);
					}

					// Click
					viewHolder.btnActions[index].setTag(quickaction);
					viewHolder.btnActions[index].setVisibility(View.VISIBLE);
					viewHolder.btnActions[index].setTag(R.id.position,
							positionValue);

					hasQuickAction = true;

					index++;
				}
			}
		}

		// Row height example: cardHeight 100 at dpi 2 gives 200; with actions, bottomMargin 0 and
		// a topMargin of 0, and say offsetAction 80 and offset 8 px, height is 80 + 200 + 0 + 0 +
		// 8 = 288. The float product is truncated toward zero.
		RelativeLayout.LayoutParams webLp = (RelativeLayout.LayoutParams) viewHolder.webViewContainer
				.getLayoutParams();
		int height = 0;
		if (hasQuickAction) {
			viewHolder.actionContainer.setVisibility(View.VISIBLE);
			viewHolder.actionDivision.setVisibility(View.VISIBLE);
			webLp.bottomMargin = 0;
			viewHolder.webViewContainer.setLayoutParams(webLp);
			height += offsetAction;
		} else {
			viewHolder.actionContainer.setVisibility(View.GONE);
			viewHolder.actionDivision.setVisibility(View.GONE);
			webLp.bottomMargin = margin5;
			viewHolder.webViewContainer.setLayoutParams(webLp);
		}

		height += (int) (task.cardHeight * dpi) + webLp.topMargin + webLp.bottomMargin
				+ offset;

		// Back and front get the same height so the revealed back matches the card when swiped.
		viewHolder.backView.getLayoutParams().height = height;
		viewHolder.frontView.getLayoutParams().height = height;

		// The params were changed in place without setLayoutParams, so a layout pass must be
		// requested.
		convertView.requestLayout();

		// show the new indicator for unread tasks, except some card types
		if (task.state == 1 && task.taskType != 2011
				&& task.taskType != 2002 && task.taskType != 2003
				&& task.taskType != 2012) {
			viewHolder.imgNewIndicator.setVisibility(View.VISIBLE);
		} else {
			viewHolder.imgNewIndicator.setVisibility(View.GONE);
		}

		// Position tags read by onClick and by the swipe callbacks onClick and onClickBack.
		viewHolder.imgShadow.setTag(R.id.position, positionValue);
		convertView.setTag(R.id.position, positionValue);

		// Returns a recycled row to its unswiped state.
		if (convertView instanceof SwipeFrameLayout) {
			((SwipeFrameLayout) convertView).reset();
		}

		// The task id on the cards base path is the base URL, against which relative links in the
		// card resolve.
		String url = EdoUtilities.getCardsBasePath() + task.taskId;
		EdoLog.d(TAG, "card base url:" + url);
		
		// Compared with equals, so scrolling back to a card with unchanged HTML doesn't reload it;
		// a pending earlier load is stopped before the new one starts.
		Object html = webView.getTag(R.id.smart_card_html);
		if (html == null || !html.equals(task.cardHtml)){
			if(html != null){
				webView.stopLoading();
			}
			webView.setTag(R.id.smart_card_url, url);
			webView.setTag(R.id.smart_card_title, task.title);
			webView.setTag(R.id.smart_card_html, task.cardHtml);
			webView.loadDataWithBaseURL(url, task.cardHtml, "text/html",
					"UTF-8", null);			
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
		EdoLog.d(TAG, "onClick");
		// Views without a position tag, and positions past the list's end after a removal, are
		// ignored.
		if (v.getTag(R.id.position) == null)
			return;
		final int position = (Integer) v.getTag(R.id.position);

		if (objects.size() <= position)
			return;

		final Task task = objects.get(position);

		int id = v.getId();
		switch (id) {
		case R.id.item_smart_task_html_shadow_img:
			EdoDialogHelper
					.confirm(context,
							R.string.are_you_sure_to_delete_this_task,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									context.getDataService().taskReject(task,
											false);
									objects.remove(task);
									lruCache.remove(task.taskId);
									notifyDataSetChanged();

								}
							}, null);

			break;

		case R.id.item_smart_task_html_operation_action1:
		case R.id.item_smart_task_html_operation_action2:
		case R.id.item_smart_task_html_operation_action_refresh:
		case R.id.item_smart_task_html_operation_action_share:
			// service action
			@SuppressWarnings("unchecked")
			Map<String, Object> quickaction = (Map<String, Object>) v.getTag();
			// A button with no action map shares.
			if (quickaction == null) {
				QuickActionsHelper.share(context, task, null);
			} else {

				// "function" wins over "name"; the value is lowercased and colons dropped, so
				// "Navigate:" gives "navigate", and a map with neither gives "share".
				Object fun = quickaction.get("function");
				if (fun == null) {
					fun = quickaction.get("name");
				}

				String function = fun == null ? "share" : fun.toString()
						.toLowerCase(Locale.US).replace(":", "");

				if ("share".equals(function)) {
					QuickActionsHelper.share(context, task, null);
				} else if ("refresh".equals(function)) {
					// Repeated taps are ignored while this task's refresh is in flight.
					if (!refreshSet.contains(task.taskId)) {
						refreshSet.add(task.taskId);

						Animatable anim = (Animatable) ((ImageButton) v)
								.getDrawable();
						anim.start();

						// the animation is stopped in callback()
						QuickActionsHelper.refresh(task, quickaction, this);
					}
				} else if ("navigate".equals(function)) {
					QuickActionsHelper.navigate(context, task, quickaction);
				} else if ("premium".equals(function)) {
					QuickActionsHelper.premium(context, task, quickaction);
				} else if ("like".equals(function)) {
					QuickActionsHelper.like(context, task, quickaction);
				} else if ("call".equals(function)) {
					QuickActionsHelper.call(context, task, quickaction);
				} else {
					EdoLog.w(TAG, "unsupport function:" + function);
				}
			}

			break;

		default:
			context.onItemClick(position + 1);
			break;
		}

	}

	@Override
	public void onSwipe(SwipeFrameLayout view, boolean toLeft) {
	}

	/**
	 * Chooses gray below a distance of 1.0 and red from 1.0 up, e.g. 0.5 stays gray. The applied
	 * id is kept in txtDel's tag so the background is only reset when it changes.
	 */
	@Override
	public void onMove(SwipeFrameLayout view, boolean onPortOrLand,
			float distance) {
		ViewHolder holder = (ViewHolder) view.getTag();
		int id = R.drawable.edo_button_gray_round;
		if (distance < 1.0f) {
			id = R.drawable.edo_button_gray_round;
		} else {
			id = R.drawable.edo_button_red_round;
		}

		Object obj = holder.txtDel.getTag();

		if (obj == null || id != ((Integer) obj).intValue()) {
			holder.txtDel.setTag(id);
			holder.txtDel.setBackgroundResource(id);
		}
		view.postInvalidate();
	}

	/**
	 * A click on the front view passes the position unchanged to the activity.
	 */
	@Override
	public void onClick(SwipeFrameLayout view) {
		if (view.getTag(R.id.position) == null)
			return;

		int pos = (Integer) view.getTag(R.id.position);
		context.onItemClick(pos);
	}

	/**
	 * Deletes at once, without the confirmation the shadow-image path asks for, using the same
	 * reject, list and cache removal steps.
	 */
	@Override
	public void onClickBack(SwipeFrameLayout view) {
		if (view.getTag(R.id.position) == null)
			return;
		int pos = (Integer) view.getTag(R.id.position);

		EdoLog.d(TAG, "onClickBack: " + pos);
		if (objects.size() <= pos)
			return;

		Task task = objects.get(pos);
		context.getDataService().taskReject(task, false);
		objects.remove(task);
		// Dropping the cache entry keeps this web view from being reattached to any later row.
		lruCache.remove(task.taskId);

		EdoDialogHelper.toast(R.string.done);
		notifyDataSetChanged();

	}

	/**
	 * Evicts least recently used web views until at most size remain; 0 drops them all.
	 */
	public void clearCache(int size) {
		lruCache.trimToSize(size);
	}

	// refresh data callback
	@Override
	public void callback(int id, Object data) {
		// Runs when a refresh finishes; the id is always cleared from refreshSet, but the spinner
		// is stopped only when the task's cached web view still sits in the holder's container,
		// since recycled rows would otherwise lose another task's spinner.
		if (data instanceof Task) {
			Task t = (Task) data;
			refreshSet.remove(t.taskId);

			ViewHolder viewHolder = getViewHolder(t.taskId);
			// the row may now host another task's webview
			if (viewHolder != null && lruCache.get(t.taskId).getParent() == viewHolder.webViewContainer) {
				Animatable anim = (Animatable) viewHolder.btnRefresh
						.getDrawable();
				anim.stop();
			}
		}
	}
}
