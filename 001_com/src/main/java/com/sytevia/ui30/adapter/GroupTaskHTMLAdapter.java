/*
 * Shows a list of tasks as swipeable cards, each rendering the task's HTML in a web view with up
 * to two labelled quick-action buttons and optional share and refresh icon buttons taken from the
 * task's recipe. Web views are kept per task id in a ten-entry LRU cache. Each one is moved into
 * whichever recycled row shows that task, so a card's page is reloaded only when its HTML changes.
 * Clicks, swipes and back-view clicks find their task through the position tag that getView writes
 * on each row and button. A refresh is tracked by task id in refreshSet until callback reports it
 * done, which stops the icon's animation.
 */
package com.sytevia.ui30.adapter;

import android.annotation.SuppressLint;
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
import com.sytevia.ui30.GroupedTaskActivity;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.utils.QuickActionsHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GroupTaskHTMLAdapter extends BaseAdapter implements View.OnClickListener, SwipeFrameLayout.OnSwipeCallback, IEdoDataCallback {
	static final String TAG = GroupTaskHTMLAdapter.class.getSimpleName();
	private List<Task> objects;
	private GroupedTaskActivity context;
	/**
	 * Multiplier applied to task.cardHeight to turn it into pixels for the row height.
	 */
	private float dpi;
	/**
	 * Extra 4dp in pixels added to every row height; offsetAction adds 40dp when the action footer
	 * is shown, and margin5 is the container's bottom margin when there is no footer.
	 */
	private int offset;
	private int offsetAction;
	private int margin5;
	/**
	 * Web views keyed by task id, at most 10; once a task's web view is evicted or removed, its
	 * next display creates a new web view and loads the HTML again.
	 */
	private MyLruCache<View> lruCache;
	/**
	 * Maps normalized icon keys such as cardaction_call to the integer id passed to IconDrawable;
	 * a key missing here leaves the button without an icon.
	 */
	private HashMap<String,Integer> actionIcons;
    /**
     * Task ids whose refresh is in progress; it keeps a second refresh click from firing again and
     * lets getView restart the animation on recycled rows.
     */
    private HashSet<String> refreshSet;
	/**
	 * Row views looked up once in initLayout; the holder is the row's plain tag and also the web
	 * view's smart_card_view_holder tag, which lets getViewHolder reach a row from a task id.
	 */
	public static class ViewHolder {
		public EdoImageShadow imgShadow;
		public View frontView;
		public View txtDel;
		public View backView;
		public ViewGroup webViewContainer;
		public View imgNewIndicator;
		public int layoutType;
		public View actionContainer;
		public View actionDivision;
		public Button[] btnActions;
        public ImageButton btnRefresh;
        public ImageButton btnShare;
	}

	public GroupTaskHTMLAdapter(GroupedTaskActivity context) {
		this.context = context;
		dpi = EdoUtilities.getScreenDip(context);
		offset=AQUtility.dip2pixel(context, 4);
		offsetAction=AQUtility.dip2pixel(context, 40);
		margin5=AQUtility.dip2pixel(context, 5);
		this.lruCache=new MyLruCache<View>(10);
		this.actionIcons=QuickActionsHelper.getQuickActionIcons();
        refreshSet=new HashSet<String>();
	}
	/**
	 * Clearing refreshSet means refresh animations from the previous list are not resumed, and
	 * later callbacks for those tasks find nothing to remove.
	 */
	public void setData(List<Task> data) {
		this.objects = data;
		refreshSet.clear();
		notifyDataSetChanged();
	}
	public List<Task> getData() {
		return objects;
	}
	/**
	 * Looks up the task's cached web view and returns the holder of the row it was last attached
	 * to, or null with an error log when no web view is cached; that row may since have been bound
	 * to another task.
	 */
	public ViewHolder getViewHolder(String key) {
		View convertView= lruCache.get(key);
		ViewHolder vh = null;
		if (convertView == null) {
			EdoLog.e(TAG, "key:" + key + " is null");
		} else
			vh = (ViewHolder) convertView.getTag(R.id.smart_card_view_holder);
		return vh;
	}

	@Override
	public int getCount() {
		return (objects == null) ? 0 : objects.size();
	}

	@Override
	public Task getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds a row once per new view: swipe mode 3 without auto scroll back, this adapter as swipe
	 * callback and shadow-image listener, and both text buttons plus the refresh and share buttons
	 * wired to onClick.
	 */
	private SwipeFrameLayout initLayout() {
		SwipeFrameLayout convertView = (SwipeFrameLayout) context.getLayoutInflater().inflate(R.layout.item_smart_task_html, null, false);
		convertView.setCallback(this);
		convertView.setSwipeMode(3);
		convertView.setAutoScrollBack(false);
		ViewHolder holder = new ViewHolder();
		holder.layoutType=1;
		convertView.setTag(holder);
		holder.backView = convertView.findViewById(R.id.swipelist_backview);
		holder.frontView = convertView.findViewById(R.id.swipelist_frontview);
		holder.imgShadow = (EdoImageShadow) convertView.findViewById(R.id.item_smart_task_html_shadow_img);
		holder.imgShadow.setOnSpenLongClickedListener(this);
		holder.webViewContainer = (ViewGroup) convertView.findViewById(R.id.item_smart_task_html_webview_c);
		holder.imgNewIndicator = convertView.findViewById(R.id.item_smart_task_html_new_indicator_img);
		holder.txtDel = convertView.findViewById(R.id.item_smart_task_html_del_txt);
		holder.actionContainer=convertView.findViewById(R.id.item_smart_task_html_operation_container);
		holder.actionDivision = convertView.findViewById(R.id.item_smart_task_html_division);
		holder.btnActions = new Button[2];
		holder.btnActions[0] = (Button) convertView.findViewById(R.id.item_smart_task_html_operation_action1);
		holder.btnActions[1] = (Button) convertView.findViewById(R.id.item_smart_task_html_operation_action2);
        holder.btnRefresh = (ImageButton) convertView.findViewById(R.id.item_smart_task_html_operation_action_refresh);
        holder.btnShare = (ImageButton) convertView.findViewById(R.id.item_smart_task_html_operation_action_share);
		holder.btnActions[0].setOnClickListener(this);
		holder.btnActions[1].setOnClickListener(this);
        holder.btnRefresh.setOnClickListener(this);
        holder.btnShare.setOnClickListener(this);
		return convertView;
	}

	/**
	 * Web views fill their container and stay visible while loading.
	 */
	private EdoSmartWebview initWebview() {
		EdoSmartWebview webview = new EdoSmartWebview(context);
		webview.setHideWhenLoading(false);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		webview.setLayoutParams(params);
		return webview;
	}
	/**
	 * Front-view click of a row; the activity receives the position plus one, the same shift used
	 * at the end of onClick(View).
	 */
	@Override
	public void onClick(SwipeFrameLayout view) {
		if (view.getTag(R.id.position) != null) {
			int position = (Integer) view.getTag(R.id.position);
			context.onItemClick(position+1);
		}
	}
	@SuppressLint("InlinedApi")
	@Override
	public void onClick(View view) {
		EdoLog.d(TAG, "onClick");
		// Buttons and the shadow image carry the position set in getView; views without it do
		// nothing, and so does a position beyond the current list size.
		if (view.getTag(R.id.position) != null) {
			int position = (Integer) view.getTag(R.id.position);
			if (objects.size() > position) {
				final Task task = objects.get(position);
				final int viewId=view.getId();
				// Deletion from the shadow image asks for confirmation; on confirm the task is
				// rejected, removed from the list and its web view dropped from the cache.
				if (viewId==R.id.item_smart_task_html_shadow_img) {
					EdoDialogHelper.confirm(context, R.string.are_you_sure_to_delete_this_task, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												context.getDataService().taskReject(task, false);
												objects.remove(task);
												lruCache.remove(task.taskId);
												notifyDataSetChanged();
											}
										}, null);
					return;
				}
				if (viewId==R.id.item_smart_task_html_operation_action1||viewId==R.id.item_smart_task_html_operation_action2||
                        viewId==R.id.item_smart_task_html_operation_action_refresh||
                        viewId==R.id.item_smart_task_html_operation_action_share) {
					// The tag is the recipe's quick-action map placed by getView; a button without
					// one falls back to sharing.
					Map<String, Object> func = (Map<String, Object>) view.getTag();
					if(func == null)
                    {
                        QuickActionsHelper.share(context,task,null);
                        return;
                    }
					// The function key wins over name, and share is the default; the value is
					// lower-cased and colons are stripped, so a name of Navigate: selects
					// navigate.
					Object fun = func.get("function");
                    if (fun==null)
                        fun=func.get("name");
                    if (fun==null)
                        fun="share";
					String function=fun.toString().toLowerCase(Locale.US).replace(":", "");
					if("share".equals(function)) {
                        QuickActionsHelper.share(context,task,null);
                    }else if("refresh".equals(function)) {
                        // A second click while the same task's refresh is pending does nothing;
                        // callback removes the id again and stops this animation.
                        if (!refreshSet.contains(task.taskId)) {
                            refreshSet.add(task.taskId);
                            Animatable animable= (Animatable) ((ImageButton)view).getDrawable();
                            animable.start();
                            QuickActionsHelper.refresh(task,func,this);
                        }
                    }else if("navigate".equals(function)) {
                        QuickActionsHelper.navigate(context,task,func);
                    }else if("premium".equals(function)) {
                        QuickActionsHelper.premium(context,task,func);
                    }else if("like".equals(function)) {
                        QuickActionsHelper.like(context,task,func);
                    }else if("call".equals(function)) {
                        QuickActionsHelper.call(context,task,func);
                    }
					else {
						EdoLog.w(TAG, "unsupport function:" + function);
                    }
					return;
				}
				// Any other tagged view opens the item, with the same plus-one position as
				// onClick(SwipeFrameLayout).
				context.onItemClick(position+1);
			}
		}
	}

	@Override
	public void onSwipe(SwipeFrameLayout view, boolean toRight) {
		EdoLog.d(TAG, "onSwipe: " + toRight);
	}

	@Override
	public void onMove(SwipeFrameLayout view, boolean toRight, float percent) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// The background turns red only once the swipe reaches 100 percent; the resource id is
		// kept in txtDel's tag so the background is set only when it changes.
		int color = (percent < 1) ? R.drawable.edo_button_gray_round : R.drawable.edo_button_red_round;
		Object curBg = holder.txtDel.getTag();
		if (curBg == null || color != (Integer) curBg) {
			holder.txtDel.setTag(color);
			holder.txtDel.setBackgroundResource(color);
		}
		view.postInvalidate();
	}

	/**
	 * Unlike the shadow-image path, deleting from the back view rejects the task at once, without
	 * a confirmation dialog.
	 */
	@Override
	public void onClickBack(SwipeFrameLayout view) {
		if (view.getTag(R.id.position) != null) {
			int position = (Integer) view.getTag(R.id.position);
			if (objects.size() > position) {
				Task taskToDel = objects.get(position);
				context.getDataService().taskReject(taskToDel, false);
				objects.remove(taskToDel);
				lruCache.remove(taskToDel.taskId);
				EdoDialogHelper.toast(R.string.done);
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Task task = objects.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = initLayout();
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = (ViewHolder) convertView.getTag();
			EdoLog.i(TAG, "hit cache. old webview:");
		}
		// A recycled row may still hold another task's web view, so the container is emptied
		// before this task's view is attached.
		if (holder.webViewContainer.getChildCount() > 0)
			holder.webViewContainer.removeAllViews();
		// Each task has its own cached web view; if it still sits in another row it is detached
		// first, since a view can have only one parent.
		EdoSmartWebview webview = (EdoSmartWebview) lruCache.get(task.taskId);
		if(webview==null) {
            webview=initWebview();
            lruCache.put(task.taskId,webview);
        }else{
			if(webview.getParent()!=null)
				((ViewGroup)webview.getParent()).removeView(webview);
        }
		holder.webViewContainer.addView(webview);
		// Lets getViewHolder and callback find this row from the task id.
		webview.setTag(R.id.smart_card_view_holder, holder);
		if (holder.layoutType == 1) {
			Integer positionTag=position;
			boolean hasFooter=false;
			// The recipe is looked up by the numeric task type as text, and the result is used
			// without a null check.
			Recipe recipe=RecipeManager.getInstance().getRecipeByType(String.valueOf(task.taskType));
			if(recipe.hasQuickAction) {
				EdoLog.i(TAG,"task: "+task.title+"  quickActions="+recipe.quickActions);
				// All four buttons start hidden so a recycled row keeps none of the previous
				// task's actions.
				holder.btnActions[0].setVisibility(View.GONE);
				holder.btnActions[1].setVisibility(View.GONE);
                holder.btnRefresh.setVisibility(View.GONE);
                holder.btnShare.setVisibility(View.GONE);
				// i walks the recipe actions and j counts filled text buttons; actions whose
				// condition fails are skipped. Share and refresh go to their icon buttons without
				// using a text slot, and once both text slots are filled the loop stops, so later
				// entries, share and refresh included, are not shown. Example: actions call,
				// share, like, navigate, all passing, fill call and like, show share and drop
				// navigate.
				for(int i=0,j=0;i<recipe.quickActions.size();i++){
			        Map<String, Object> action = recipe.quickActions.get(i);
			        Object condition=action.get("condition");
			        if(task.actionCondition(condition)) {
			        	String name = "" +action.get("name");
                        if ("share".equalsIgnoreCase(name)) {
                            holder.btnShare.setTag(action);
                            holder.btnShare.setVisibility(View.VISIBLE);
                            holder.btnShare.setTag(R.id.position, positionTag);
                            hasFooter = true;
                            continue;
                        }
                        else if ("refresh".equalsIgnoreCase(name)) {
                            holder.btnRefresh.setTag(action);
                            holder.btnRefresh.setVisibility(View.VISIBLE);
                            // Restarts the animation when this task's refresh is still pending and
                            // stops it otherwise, so a recycled row does not carry another task's
                            // animation.
                            if(refreshSet.contains(task.taskId)){
                                Animatable animable= (Animatable) holder.btnRefresh.getDrawable();
                                if (!animable.isRunning())
                                    animable.start();
                            }else{
                                Animatable animable= (Animatable) holder.btnRefresh.getDrawable();
                                animable.stop();
                            }
                            holder.btnRefresh.setTag(R.id.position, positionTag);
                            hasFooter = true;
                            continue;
                        }
			        	if(j==holder.btnActions.length)
			        		break;
		        		holder.btnActions[j].setText(name);
		        		// Default text and icon colour; an unparsable color string is logged and
		        		// the default kept.
		        		int color=0xFF2E3192;
		        		if(action.get("color")!=null) {
		        			try{
		        				String colorStr = "" +action.get("color");
		        				color = Color.parseColor(colorStr);
		        			}catch(Exception ex){
		        				ex.printStackTrace();
		        			}
		        		}
		        		holder.btnActions[j].setTextColor(color);
		        		String icon;
		        		// Icon key: the icon value lower-cased, spaces and hyphens turned into
		        		// underscores, and an underscore added after a leading cardaction, so
		        		// CardActionCall becomes cardaction_call. Without an icon the key is
		        		// cardaction_ plus the normalized name, so Call Now gives
		        		// cardaction_call_now.
		        		if(action.get("icon")!=null)
		        			icon=(""+action.get("icon")).toLowerCase(Locale.US).replaceAll("[\\s-]","_").replaceAll("^cardaction(?!_)","cardaction_");
			        	else
			        		icon="cardaction_"+name.toLowerCase(Locale.US).replaceAll("[\\s-]","_");
		        		if(actionIcons.containsKey(icon)) {
		        			holder.btnActions[j].setCompoundDrawablesWithIntrinsicBounds(new IconDrawable(context.getResources(),actionIcons.get(icon),color), null, null, null);
			        	}
			        	else{
			        		EdoLog.e(TAG,"can't find icon for "+name);
			        		holder.btnActions[j].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			        	}
				        // The action map in the plain tag is what onClick dispatches on.
				        holder.btnActions[j].setTag(action);
		        		holder.btnActions[j].setVisibility(View.VISIBLE);
		        		holder.btnActions[j].setTag(R.id.position, positionTag);
		        		hasFooter=true;
		        		j++;
			        }
		        }
			}
			RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams) holder.webViewContainer.getLayoutParams();
			int height=0;
			// With a footer the container loses its bottom margin and the row grows by
			// offsetAction; without one the footer and divider are hidden and margin5 is used.
			if(hasFooter) {
				holder.actionContainer.setVisibility(View.VISIBLE);
				holder.actionDivision.setVisibility(View.VISIBLE);
                layoutParams.bottomMargin = 0;
                holder.webViewContainer.setLayoutParams(layoutParams);
				height+=offsetAction;
			}else{
                holder.actionContainer.setVisibility(View.GONE);
                holder.actionDivision.setVisibility(View.GONE);
                layoutParams.bottomMargin = margin5;
                holder.webViewContainer.setLayoutParams(layoutParams);
            }
			// Example: cardHeight 100 and dpi 2 give 200, plus topMargin, a bottomMargin of 0 with
			// a footer, offset and offsetAction; the back and front views both get this height.
			height += (int) (task.cardHeight * dpi) + layoutParams.topMargin+layoutParams.bottomMargin + offset;
			holder.backView.getLayoutParams().height = (int)height;
			holder.frontView.getLayoutParams().height = (int)height;
			convertView.requestLayout();
			// The new indicator shows for tasks in state 1 except the four listed task types.
			if (task.state == 1 && task.taskType != 2011	&& task.taskType != 2002 && task.taskType != 2003 && task.taskType != 2012)
				holder.imgNewIndicator.setVisibility(View.VISIBLE);
			else
				holder.imgNewIndicator.setVisibility(View.GONE);
			// Positions are rewritten on every bind because rows and buttons are recycled across
			// positions.
			holder.imgShadow.setTag(R.id.position, positionTag);
			convertView.setTag(R.id.position, positionTag);
			if(convertView instanceof SwipeFrameLayout)
                ((SwipeFrameLayout)convertView).reset();
		}
		String baseUrl = EdoUtilities.getCardsBasePath() + task.taskId;
		// The HTML stored on the web view decides reloads: a cached web view already holding the
		// same HTML is left as is, while changed HTML stops any load in progress and loads the new
		// page with the cards path plus the task id as base URL.
		Object html = webview.getTag(R.id.smart_card_html);
		if (html == null || !html.equals(task.cardHtml)) {
			if (html != null)
				webview.stopLoading();
			webview.setTag(R.id.smart_card_url, baseUrl);
			webview.setTag(R.id.smart_card_title, task.title);
			webview.setTag(R.id.smart_card_html, task.cardHtml);
			webview.loadDataWithBaseURL(baseUrl, task.cardHtml, "text/html", "UTF-8", null);
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	/**
	 * Shrinks the web view cache to size entries; an evicted task gets a new web view and a reload
	 * when it is next shown.
	 */
	public void clearCache(int size) {
		lruCache.trimToSize(size);
	}
	/**
	 * Completion of QuickActionsHelper.refresh: the task id leaves refreshSet, and the animation
	 * stops only if the row last linked to the task still contains that task's web view, since the
	 * row may have been rebound to another task.
	 */
	@Override
	public void callback(int result, Object data) {
		if(data instanceof Task) {
			Task t = (Task) data;
            refreshSet.remove(t.taskId);
			ViewHolder holder=getViewHolder(t.taskId);
			if(holder!=null && holder.webViewContainer.indexOfChild(lruCache.get(t.taskId))>=0) {
                Animatable animable= (Animatable) holder.btnRefresh.getDrawable();
                animable.stop();
            }
		}
	}
}
