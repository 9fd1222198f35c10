/*
 * Feeds a list of tasks to an Android list view, showing each task's HTML card in a web view. Web
 * views live in an LRU cache keyed by task id and are moved into whichever recycled row shows that
 * task, so a loaded card survives scrolling. Swipe rows get quick-action buttons built from the
 * task's recipe, and clicks on them go through onClick(View) to QuickActionsHelper by function
 * name. A refresh spins its button until callback() clears the task from refreshSet. Swiping back
 * or confirming on the shadow image rejects the task, removes it from the list and cache, and
 * rebinds. Each row's position is stored in view tags so listeners know which task they act on.
 */
package com.sytevia.ui30.adapter;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.utils.QuickActionsHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the click listener for row buttons, the swipe callback for swipe rows and the data
 * callback that ends a quick-action refresh.
 */
public class SmartTaskHTMLAdapter extends BaseAdapter implements View.OnClickListener, SwipeFrameLayout.OnSwipeCallback, IEdoDataCallback {
    static final String TAG = SmartTaskHTMLAdapter.class.getSimpleName();
    /**
     * The hosting activity, used for inflation, resources, the data service, onItemClick and
     * reloadData.
     */
    private SmartTaskActivity context;

    /**
     * Null until setData is called, and getCount then reports 0. The caller's list is kept by
     * reference, so deletions here remove items from that same list.
     */
    private List<Task> objects;

    /**
     * Holds up to 10 EdoSmartWebview instances keyed by taskId. Evicted entries are rebuilt and
     * reloaded on the next bind.
     */
    private MyLruCache<View> lruCache;

    /**
     * Screen density multiplier that turns task.cardHeight into pixels.
     */
    private float dpi;
    /**
     * 4dp in pixels, added to every computed row height.
     */
    private int offset;
    /**
     * Extra row height added only when the quick-action footer is visible.
     */
    private int offsetAction;

    private int marginS;
    private int marginM;

    /**
     * Maps a normalized icon key such as "cardaction_like" to the value IconDrawable draws.
     */
    private HashMap<String, Integer> actionIcons;

    /**
     * Task ids with a refresh in flight. It blocks repeat refresh taps and lets getView keep the
     * spinner running when a recycled row shows that task again.
     */
    private HashSet<String> refreshSet;

    public SmartTaskHTMLAdapter(SmartTaskActivity context) {
        this.context = context;
        this.dpi = EdoUtilities.getScreenDip(context);
        this.offset = AQUtility.dip2pixel(context, 4);
        this.offsetAction = (int) context.getResources().getDimension(R.dimen.smart_task_quick_action_size);

        marginS = (int) context.getResources().getDimension(R.dimen.margin_s);
        marginM = (int) context.getResources().getDimension(R.dimen.margin_m);

        lruCache = new MyLruCache<View>(10);
        actionIcons = QuickActionsHelper.getQuickActionIcons();

        refreshSet = new HashSet<String>();
    }

    /**
     * Clears refreshSet because the new list may not hold the refreshing tasks. A late callback()
     * only removes an id that is already gone, which does nothing.
     */
    public void setData(List<Task> data) {
        this.objects = data;
        refreshSet.clear();
        notifyDataSetChanged();
    }

    public List<Task> getData() {
        return this.objects;
    }


    /**
     * Returns the holder of the row that currently shows the task's cached web view. It is null if
     * the web view was evicted or detached, because getView clears the holder tag on a web view
     * before removing it from a row.
     */
    public SmartTaskHTMLAdapter.ViewHolder getViewHolder(String key) {
        View convertView = lruCache.get(key);
        SmartTaskHTMLAdapter.ViewHolder holder = null;
        if(convertView == null) {
            EdoLog.e(TAG, "key:" + key + " is null");
        } else {
            holder = (SmartTaskHTMLAdapter.ViewHolder) convertView.getTag(R.id.smart_card_view_holder);
        }

        return holder;
    }

    @Override
    public int getCount() {
        return objects == null ? 0 : objects.size();
    }

    @Override
    public Task getItem(int i) {
        // Neither objects nor i is checked, so callers must stay within getCount().
        return objects.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so ids shift whenever a task is removed.
        return i;
    }

    /**
     * Builds a swipe row (layoutType 1). The holder goes in the untagged slot, and getView adds
     * the position tag on each bind.
     */
    private SwipeFrameLayout initLayout() {
        SwipeFrameLayout convertView = (SwipeFrameLayout) context.getLayoutInflater().inflate(R.layout.item_smart_task_html, null, false);
        convertView.setCallback(this);
        convertView.setSwipeMode(3);
        convertView.setAutoScrollBack(false);

        ViewHolder holder = new SmartTaskHTMLAdapter.ViewHolder();
        holder.layoutType = 1;
        convertView.setTag(holder);
        holder.backView = convertView.findViewById(R.id.swipelist_backview);
        holder.frontView = convertView.findViewById(R.id.swipelist_frontview);

        holder.imgShadow = (EdoImageShadow) convertView.findViewById(R.id.item_smart_task_html_shadow_img);
        // Tapping the shadow image reaches onClick(View) with its id, which asks for confirmation
        // before deleting.
        holder.imgShadow.setOnSpenLongClickedListener(this);

        holder.webViewContainer = (ViewGroup) convertView.findViewById(R.id.item_smart_task_html_webview_c);
        holder.imgNewIndicator = convertView.findViewById(R.id.item_smart_task_html_new_indicator_img);
        holder.txtDel = convertView.findViewById(R.id.item_smart_task_html_del_txt);

        holder.actionContainer = convertView.findViewById(R.id.item_smart_task_html_operation_container);
        holder.actionDivision = convertView.findViewById(R.id.item_smart_task_html_division);
        holder.btnActions = new Button[2];
        holder.btnActions[0] = (Button) convertView.findViewById(R.id.item_smart_task_html_operation_action1);
        holder.btnActions[1] = (Button) convertView.findViewById(R.id.item_smart_task_html_operation_action2);
        holder.btnRefresh = (ImageButton) convertView.findViewById(R.id.item_smart_task_html_operation_action_refresh);
        holder.btnShare = (ImageButton) convertView.findViewById(R.id.item_smart_task_html_operation_action_share);

        // All four buttons route to onClick(View). getView puts the quick action map in their
        // untagged slot and the position under R.id.position.
        holder.btnActions[0].setOnClickListener(this);
        holder.btnActions[1].setOnClickListener(this);
        holder.btnRefresh.setOnClickListener(this);
        holder.btnShare.setOnClickListener(this);

        return convertView;
    }

    /**
     * Builds a full-width row (layoutType 0) with no swipe and no actions. The root is itself the
     * web view container, and a click on it falls through to onItemClick in onClick(View).
     */
    private View initLayoutFullWidth() {
        View convertView = (View) context.getLayoutInflater().inflate(R.layout.item_smart_task_html_fullwidth, null, false);
        convertView.setOnClickListener(this);


        ViewHolder holder = new ViewHolder();
        holder.layoutType = 0;
        convertView.setTag(holder);
        holder.webViewContainer = (ViewGroup) convertView;
        return convertView;
    }

    /**
     * The web view fills its container. Row height is set in getView from task.cardHeight.
     */
    private EdoSmartWebview initWebview() {
        EdoSmartWebview webview = new EdoSmartWebview(context);
        webview.setHideWhenLoading(false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webview.setLayoutParams(params);

        return webview;
    }

    @Override
    public void onClick(SwipeFrameLayout view) {
        if(view.getTag(R.id.position) != null) {
            int position = (Integer) view.getTag(R.id.position);
            context.onItemClick(position + 1);
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onClick(View view) {
        EdoLog.d(TAG, "onClick");
        // Views without a position tag are ignored. The size check skips stale positions left over
        // after deletions shrank the list.
        if(view.getTag(R.id.position) != null) {
            int position = (Integer) view.getTag(R.id.position);
            if (objects.size() > position) {
                final Task task = objects.get(position);
                int viewId = view.getId();
                if (viewId == R.id.item_smart_task_html_shadow_img) {
                    // The task is captured before the dialog opens, so the confirmation removes
                    // that object even if positions shift in the meantime.
                    EdoDialogHelper.confirm(context, R.string.are_you_sure_to_delete_this_task, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            context.getDataService().taskReject(task, false);
                            SmartTaskHTMLAdapter.this.objects.remove(task);
                            lruCache.remove(task.taskId);
                            notifyDataSetChanged();
                        }
                    }, null);
                } else if(viewId == R.id.item_smart_task_html_operation_action1
                        || viewId == R.id.item_smart_task_html_operation_action2
                        || viewId == R.id.item_smart_task_html_operation_action_refresh
                        || viewId == R.id.item_smart_task_html_operation_action_share) {
                    // Holds the quick action map set in getView. A button with no map falls back
                    // to share.
                    Map<String, Object> quickaction = (Map<String, Object>) view.getTag();

                    if(quickaction == null) {
                        QuickActionsHelper.share(context, task, null);
                        return;
                    }

                    // The function key comes from "function", else "name", lowercased with colons
                    // removed. For example, a name of "Refresh:" becomes "refresh".
                    Object fun = quickaction.get("function");
                    if(fun == null) {
                        fun = quickaction.get("name");
                    }
                    String function;
                    if(fun == null) {
                        function = "share";
                    } else {
                        function = fun.toString().toLowerCase(Locale.US).replace(":", "");
                    }

                    if("share".equals(function)) {
                        QuickActionsHelper.share(context, task, null);
                    } else if("refresh".equals(function)) {
                        //add refresh callback;
                        if(!refreshSet.contains(task.taskId)) {
                            // The id is marked before the request starts, so further taps are
                            // ignored until callback() removes it.
                            refreshSet.add(task.taskId);
                            // Assumes the refresh button's drawable is Animatable. It is stopped
                            // in callback() or on the next bind once the id leaves refreshSet.
                            Animatable animable = (Animatable) ((ImageButton) view).getDrawable();
                            animable.start();
                            QuickActionsHelper.refresh(task, quickaction, this);

                        }
                    } else if("navigate".equals(function)) {
                        QuickActionsHelper.navigate(context, task, quickaction);
                    } else if("premium".equals(function)) {
                        QuickActionsHelper.premium(context, task, quickaction);
                    } else if("like".equals(function)) {
                        QuickActionsHelper.like(context, task, quickaction);
                    } else if("call".equals(function)) {
                        QuickActionsHelper.call(context, task, quickaction);
                    } else {
                        EdoLog.w(TAG, "unsupport function:" + function);
                    }
                } else if(viewId == R.id.item_smart_task_html_group_footer_text) {
                    // Opens the grouped list for this task's type.
                    Intent intent = new Intent(context, GroupedTaskActivity.class);
                    intent.putExtra("task_type", task.taskType);
                    context.startActivity(intent);
                } else {
                    // Any other tagged view opens the item, offset by one as in
                    // onClick(SwipeFrameLayout).
                    context.onItemClick(position + 1);
                }
            }
        }
    }

    @Override
    public void onSwipe(SwipeFrameLayout view, boolean toRight) {
        // Only logs; deletion happens in onClickBack.
        EdoLog.d(TAG, "onSwipe: " + toRight);
    }

    /**
     * Turns the delete label gray below a full swipe and red at or past it; for example 0.6 gives
     * gray and 1.0 gives red. The drawable id is kept in the label's tag, so the background is
     * only reset when the threshold is crossed.
     */
    @Override
    public void onMove(SwipeFrameLayout view, boolean toRight, float percent) {
        ViewHolder holder = (ViewHolder) view.getTag();
        int color;
        if(percent < 1) {
            color = R.drawable.edo_button_gray_round;
        } else {
            color = R.drawable.edo_button_red_round;
        }

        Object tag = holder.txtDel.getTag();
        if(tag == null || color != ((Integer)tag).intValue()) {
            holder.txtDel.setTag(color);
            holder.txtDel.setBackgroundResource(color);
        }
        view.postInvalidate();
    }

    @Override
    public void onClickBack(SwipeFrameLayout view) {
        if(view.getTag(R.id.position) != null) {
            int position = (Integer) view.getTag(R.id.position);
            if (objects.size() > position) {
                Task taskToDel = objects.get(position);
                this.context.getDataService().taskReject(taskToDel, false);

                Task taskPre = null;
                Task taskNext = null;
                if(position > 0)
                    taskPre = objects.get(position - 1);
                if(position + 1 < objects.size())
                    taskNext = objects.get(position + 1);

                // Trace: with [A type 5, B type 7, X with empty taskId], deleting B sees a
                // previous task of another type, so reloadData runs and X is removed before B. If
                // A also had type 7, X would stay.
                if (taskNext != null && TextUtils.isEmpty(taskNext.taskId)) {
                    if ((taskPre != null && taskPre.taskType != taskToDel.taskType) || taskPre == null) {
                        context.reloadData();
                        objects.remove(taskNext);
                    }
                }

                // Removed by object, not index, because taskNext may already have been removed and
                // shifted the indices.
                objects.remove(taskToDel);
                lruCache.remove(taskToDel.taskId);
                EdoDialogHelper.toast(R.string.done);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Task task = objects.get(i);
        ViewHolder holder;
        if(view == null) {
            int type = getItemViewType(i);
            if(type ==  0) {
                view = initLayoutFullWidth();
            } else {
                view = initLayout();
            }
            holder = (ViewHolder) view.getTag();
        } else {
            holder = (ViewHolder) view.getTag();
            EdoLog.i(TAG, "hit cache. old webview:");
        }
        // Holders of layoutType 3 only update the footer; for example, a swipeableCount of 4 shows
        // "4 More".
        if(holder.layoutType == 3) {
            holder.txtFooter.setText(task.swipeableCount + " More");
            holder.txtFooter.setTag(R.id.position, i);
        } else {
            // The old web views' holder tags are cleared before detaching, so getViewHolder stops
            // linking them to a row that is about to show another task.
            if(holder.webViewContainer.getChildCount() > 0) {
                for (int c = 0; c < holder.webViewContainer.getChildCount(); c++) {
                    holder.webViewContainer.getChildAt(c).setTag(R.id.smart_card_view_holder, null);
                }
                holder.webViewContainer.removeAllViews();
            }
            // A cached web view may still sit in another row. It must be detached first, because
            // adding a view that already has a parent throws IllegalStateException.
            EdoSmartWebview webview = (EdoSmartWebview) lruCache.get(task.taskId);
            if(webview == null) {
                webview = initWebview();
                // Adding may evict the oldest cached web view once 10 are held.
                lruCache.put(task.taskId, webview);
            } else {
                if(webview.getParent() != null) {
                    ((ViewGroup) webview.getParent()).removeView(webview);
                }
            }
            holder.webViewContainer.addView(webview);
            // Links the web view back to this row so that callback() can find the refresh button
            // through getViewHolder.
            webview.setTag(R.id.smart_card_view_holder, holder);

            if(holder.layoutType == 1) {
                Integer tagPosition = i;

                boolean hasFooter = false;

                // The recipe is found by the task type as a string, and the code assumes one
                // exists.
                Recipe recipe = RecipeManager.getInstance().getRecipeByType(String.valueOf(task.taskType));
                if (recipe.hasQuickAction) {
                    EdoLog.i(TAG, "task: " + task.title + "  quickActions=" + recipe.quickActions);

                    // Every action control is hidden first, because a recycled row may still show
                    // another task's actions.
                    holder.btnActions[0].setVisibility(View.GONE);
                    holder.btnActions[1].setVisibility(View.GONE);
                    holder.btnRefresh.setVisibility(View.GONE);
                    holder.btnShare.setVisibility(View.GONE);

                    // so far, we only support up to TWO quick actions
                    int actionIndex = 0;
                    // Only actions whose condition passes are shown. Share and refresh use
                    // dedicated buttons, and the others fill btnActions in order. The break leaves
                    // the whole loop, so any action listed after a third generic one is not shown.
                    for (int qIndex = 0; qIndex < recipe.quickActions.size(); qIndex++) {
                        Map<String, Object> quickaction = recipe.quickActions.get(qIndex);
                        Object condition = quickaction.get("condition");
                        if (task.actionCondition(condition)) {
                            // String concatenation turns a missing name into "null".
                            String name = "" + quickaction.get("name");

                            if ("share".equalsIgnoreCase(name)) {
                                holder.btnShare.setTag(quickaction);
                                holder.btnShare.setVisibility(View.VISIBLE);
                                holder.btnShare.setTag(R.id.position, tagPosition);
                                hasFooter = true;
                            } else  if ("refresh".equalsIgnoreCase(name)) {
                                holder.btnRefresh.setTag(quickaction);
                                holder.btnRefresh.setVisibility(View.VISIBLE);
                                // Keeps the spinner in step with refreshSet, since the recycled
                                // button may still be spinning for another task.
                                if(refreshSet.contains(task.taskId)){
                                    Animatable animable = (Animatable) holder.btnRefresh.getDrawable();
                                    if(!animable.isRunning()) {
                                        animable.start();
                                    }
                                } else {
                                    Animatable animable = (Animatable) holder.btnRefresh.getDrawable();
                                    animable.stop();
                                }
                                holder.btnRefresh.setTag(R.id.position, tagPosition);
                                hasFooter = true;
                            } else {

                                if (actionIndex == holder.btnActions.length) {
                                    break;
                                }

                                //TODO need i18n
                                holder.btnActions[actionIndex].setText(name);

                                // Default text color, kept when "color" is missing or
                                // Color.parseColor rejects the string.
                                int color = 0xff2e3192;

                                if (quickaction.get("color") != null) {
                                    try {
                                        String c = "" + quickaction.get("color");
                                        color = Color.parseColor(c);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                holder.btnActions[actionIndex].setTextColor(color);

                                //set icon
                                String icon;
                                if (quickaction.get("icon") != null) {
                                    icon = "" + quickaction.get("icon");
                                    // Normalizes the icon key. "CardAction Like" becomes
                                    // "cardaction_like", and "cardactionlike" also becomes
                                    // "cardaction_like" through the lookahead.
                                    icon = icon.toLowerCase(Locale.US).replaceAll("[\\s-]", "_").replaceAll("^cardaction(?!_)", "cardaction_");
                                } else {
                                    // Without an icon the key is derived from the name; for
                                    // example, "Add to list" becomes "cardaction_add_to_list".
                                    icon = "cardaction_" + name.toLowerCase(Locale.US).replaceAll("[\\s-]", "_");
                                }

                                if (actionIcons.containsKey(icon)) {
                                    holder.btnActions[actionIndex].setCompoundDrawablesWithIntrinsicBounds(new IconDrawable(context.getResources(), actionIcons.get(icon), color), null, null, null);
                                } else {
                                    EdoLog.e(TAG, "can't find icon for " + name);
                                    // Clears any icon left on the recycled button.
                                    holder.btnActions[actionIndex].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                }

                                holder.btnActions[actionIndex].setTag(quickaction);
                                holder.btnActions[actionIndex].setVisibility(View.VISIBLE);
                                holder.btnActions[actionIndex].setTag(R.id.position, tagPosition);
                                hasFooter = true;

                                actionIndex++;
                            }
                        }
                    }
                }

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.webViewContainer.getLayoutParams();

                int height = 0;
                // The footer removes the container's bottom margin and adds offsetAction to the
                // height; without it the margin is marginS.
                if (hasFooter) {
                    holder.actionContainer.setVisibility(View.VISIBLE);
                    holder.actionDivision.setVisibility(View.VISIBLE);
                    layoutParams.bottomMargin = 0;
                    holder.webViewContainer.setLayoutParams(layoutParams);
                    height += offsetAction;
                } else {

                    holder.actionContainer.setVisibility(View.GONE);
                    holder.actionDivision.setVisibility(View.GONE);
                    layoutParams.bottomMargin = marginS;
                    holder.webViewContainer.setLayoutParams(layoutParams);
                }

                // Example: cardHeight 200 at dpi 2, top margin 8, bottom margin 0, offset 8 and
                // offsetAction 96 give 96 + 400 + 8 + 0 + 8 = 512 pixels.
                height += (int)(task.cardHeight * dpi) + layoutParams.topMargin + layoutParams.bottomMargin + offset;
                // Back and front views get the same height, so the revealed delete area matches
                // the card.
                holder.backView.getLayoutParams().height = height;
                holder.frontView.getLayoutParams().height = height;

                view.requestLayout();

                // The new marker shows for tasks in state 1, except the listed task types.
                if(task.state == 1 && task.taskType != 2011
                        && task.taskType != 2002 && task.taskType != 2003 && task.taskType != 2012) {
                    holder.imgNewIndicator.setVisibility(View.VISIBLE);
                } else {
                    holder.imgNewIndicator.setVisibility(View.GONE);
                }

                holder.imgShadow.setTag(R.id.position, tagPosition);
                // Positions are re-tagged on every bind so that click handlers index the current
                // list.
                view.setTag(R.id.position, tagPosition);
                // Clears any swipe offset left from the row's previous task.
                if(view instanceof SwipeFrameLayout) {
                    ((SwipeFrameLayout) view).reset();
                }
            } else if(holder.layoutType == 2) {
                // Same sizing and marker logic as the swipe row, with no actions. The position is
                // tagged only on the row itself.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.webViewContainer.getLayoutParams();

                int height = 0;
                height += (int)(task.cardHeight * dpi) + layoutParams.topMargin + layoutParams.bottomMargin + offset;
                holder.backView.getLayoutParams().height = height;
                holder.frontView.getLayoutParams().height = height;

                view.requestLayout();

                if(task.state == 1 && task.taskType != 2011
                        && task.taskType != 2002 && task.taskType != 2003 && task.taskType != 2012) {
                    holder.imgNewIndicator.setVisibility(View.VISIBLE);
                } else {
                    holder.imgNewIndicator.setVisibility(View.GONE);
                }

                view.setTag(R.id.position, i);
                if(view instanceof SwipeFrameLayout) {
                    ((SwipeFrameLayout) view).reset();
                }

                // A top padding of marginM starts each run of equal task types. For types [5, 5,
                // 7], rows 0 and 2 get padding and row 1 does not.
                boolean needToMargin = false;
                if(i > 0) {
                    Task preTask = objects.get(i - 1);
                    if (preTask.taskType != task.taskType) {
                        needToMargin = true;
                    }
                } else {
                    needToMargin = true;
                }

                if(needToMargin) {
                    view.setPadding(0, marginM, 0, 0);
                } else {
                    view.setPadding(0, 0, 0,0);
                }
            } else {
                // Full-width rows size the web view itself, without footer or marker.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webview.getLayoutParams();
                int height = (int)(task.cardHeight * dpi) + layoutParams.topMargin + layoutParams.bottomMargin + offset;

                layoutParams.height = height;
                view.requestLayout();

                view.setTag(R.id.position, i);
            }

            // The page is reloaded only when the web view's stored HTML differs from the task's,
            // so rebinding a cached web view does not reload it. Any load already running for
            // older HTML is stopped first.
            String baseUrl = EdoUtilities.getCardsBasePath() + task.taskId;
            Object html = webview.getTag(R.id.smart_card_html);
            if(html == null || !html.equals(task.cardHtml)) {
                if(html != null) {
                    webview.stopLoading();
                }
                webview.setTag(R.id.smart_card_url, baseUrl);
                webview.setTag(R.id.smart_card_title, task.title);
                webview.setTag(R.id.smart_card_html, task.cardHtml);
                webview.loadDataWithBaseURL(baseUrl, task.cardHtml, "text/html", "UTF-8", null);
            }

        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns: 0 for full-width rows and 1 for swipe
        // rows.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Task task = objects.get(position);

        // Task type 2082 gets the full-width layout, and every other type gets the swipe layout.
        return task.taskType == 2082 ? 0 : 1;
    }

    /**
     * Trimming drops cached web views; their tasks get new web views and reload their HTML on the
     * next bind.
     */
    public void clearCache(int size) {
        lruCache.trimToSize(size);
    }

    @Override
    public void callback(int result, Object data) {
        if (data instanceof Task) {
            Task t = (Task) data;
            refreshSet.remove(t.taskId);
            SmartTaskHTMLAdapter.ViewHolder holder = getViewHolder(t.taskId);
            if (holder != null) {
                Animatable animable = (Animatable) holder.btnRefresh.getDrawable();
                animable.stop();
            }
        }
    }


    /**
     * Which fields are set depends on layoutType. Type 0 holders only have webViewContainer, and
     * type 1 holders have every field except txtFooter.
     */
    public static class ViewHolder {
        public View backView;
        public View frontView;
        public EdoImageShadow imgShadow;
        public View txtDel;
        public ViewGroup webViewContainer;
        public View imgNewIndicator;
        public View actionContainer;
        public Button[] btnActions;
        public ImageButton btnRefresh;
        public ImageButton btnShare;
        public TextView txtFooter;
        public View actionDivision;

        public int layoutType;
    }
}
