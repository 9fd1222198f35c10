/*
 * Builds a task-detail title bar in code: a back button on the left, a right-aligned row of share,
 * info, archive and delete buttons, and a one-dip divider along the bottom. The back button's own
 * handler finishes the hosting Activity until setOnClickListener gives all five buttons a caller's
 * listener instead. processTopbar decides which right-hand buttons are visible for a task, using
 * the markup of the recipe for its type and then the task's state.
 */
package com.sytevia.customcontrols;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.androidquery.util.AQUtility;
import com.sytevia.R;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.task.Task;

import java.util.Map;

public class CommonTaskDetailTitle extends RelativeLayout implements OnClickListener {
	static final String TAG = CommonTaskDetailTitle.class.getSimpleName();
	ImageButton imgBack;
	ImageButton imgShare;
	ImageButton imgInfo;
	ImageButton imgArchieve;
	ImageButton imgDel;
	int padding;
	OnClickListener callback;
	
	public CommonTaskDetailTitle(Context context) {
		super(context);
		init(context);
	}
	
	public CommonTaskDetailTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		// All buttons share this width from resources. The back button uses RelativeLayout params;
		// the right-hand buttons use LinearLayout params because they sit inside linearRight.
		int width = (int) context.getResources().getDimension(R.dimen.title_button_width);
		LayoutParams pram = new LayoutParams(width, LayoutParams.MATCH_PARENT);
		
		imgBack = new ImageButton(context);
		imgBack.setId(R.id.common_task_detail_back_btn);
		imgBack.setPadding(padding, padding, padding, padding);
		imgBack.setLayoutParams(pram);
		imgBack.setScaleType(ScaleType.CENTER_INSIDE);
		imgBack.setBackgroundResource(R.drawable.edo_button);
		imgBack.setImageResource(R.drawable.backarrow);
		imgBack.setContentDescription(getContext().getString(R.string.back));
		
		// Until setOnClickListener is called, tapping back runs onClick below and closes the
		// Activity; the other four buttons have no listener yet.
		imgBack.setOnClickListener(this);
		
		LinearLayout linearRight = new LinearLayout(context);
		linearRight.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams pram2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		pram2.addRule(ALIGN_PARENT_RIGHT);
		pram2.addRule(CENTER_VERTICAL);
		linearRight.setLayoutParams(pram2);
		
		LinearLayout.LayoutParams pram4 = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
		
		imgShare = new ImageButton(context);
		imgShare.setId(R.id.common_task_detail_share_btn);
		imgShare.setPadding(padding, padding, padding, padding);
		imgShare.setLayoutParams(pram4);
		imgShare.setScaleType(ScaleType.CENTER_INSIDE);
		imgShare.setBackgroundResource(R.drawable.edo_button);
		imgShare.setImageResource(R.drawable.share_task);
		imgShare.setContentDescription("Share");
		
		imgInfo = new ImageButton(context);
		imgInfo.setId(R.id.common_task_detail_info_btn);
		imgInfo.setPadding(padding, padding, padding, padding);
		imgInfo.setLayoutParams(pram4);
		imgInfo.setScaleType(ScaleType.CENTER_INSIDE);
		imgInfo.setBackgroundResource(R.drawable.edo_button);
		imgInfo.setImageResource(R.drawable.info);
		imgInfo.setContentDescription("Task info");
		
		imgArchieve = new ImageButton(context);
		imgArchieve.setId(R.id.common_task_detail_archieve_btn);
		imgArchieve.setPadding(padding, padding, padding, padding);
		imgArchieve.setLayoutParams(pram4);
		imgArchieve.setScaleType(ScaleType.CENTER_INSIDE);
		imgArchieve.setBackgroundResource(R.drawable.edo_button);
		imgArchieve.setImageResource(R.drawable.archive);
		imgArchieve.setContentDescription("Achieve");
		
		imgDel = new ImageButton(context);
		imgDel.setId(R.id.common_task_detail_delete_btn);
		imgDel.setPadding(padding, padding, padding, padding);
		imgDel.setLayoutParams(pram4);
		imgDel.setScaleType(ScaleType.CENTER_INSIDE);
		imgDel.setBackgroundResource(R.drawable.edo_button);
		imgDel.setImageResource(R.drawable.trash);
		imgDel.setContentDescription("Delete");
		
		linearRight.addView(imgShare);
		linearRight.addView(imgInfo);
		linearRight.addView(imgArchieve);
		linearRight.addView(imgDel);
		
		// Divider height is 1dp converted to pixels and pinned to the parent's bottom edge.
		// Because it is added last, it is drawn over the lower edge of the full-height buttons
		// rather than below them.
		LayoutParams divisionPram = new LayoutParams(LayoutParams.MATCH_PARENT, AQUtility.dip2pixel(context, 1));
		divisionPram.addRule(ALIGN_PARENT_BOTTOM, TRUE);
		View division = new View(context);
		division.setLayoutParams(divisionPram);
		division.setBackgroundColor(getResources().getColor(R.color.edo_gray_division));
		
		addView(imgBack);
		addView(linearRight);
		// add divider line to common title control
		addView(division);
		
		setBackgroundColor(getResources().getColor(R.color.edo_bg_gray_light));
	}
	
	/**
	 * Replaces the listener on all five buttons, including the back button's finish-on-click
	 * handler, so the caller must tell buttons apart by the ids set in init. The layout itself
	 * gets no listener.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		imgBack.setOnClickListener(l);
		imgShare.setOnClickListener(l);
		imgInfo.setOnClickListener(l);
		imgArchieve.setOnClickListener(l);
		imgDel.setOnClickListener(l);
	}
	
	/**
	 * Each hide flag starts false and is set from the recipe's topbar map only when its key is
	 * present, so a missing key keeps the button visible. A null recipe, a non-map topbar, or a
	 * null or non-Boolean value throws inside the try; the exception is printed and flags read
	 * before it keep their values. The state rule is applied after the markup and can only hide
	 * more. Example: a task in state 5 hides archive and delete whatever the markup says, while
	 * share and info still follow the markup.
	 */
	@SuppressWarnings("unchecked")
	public void processTopbar(Task task) {
		boolean hideShare = false;
		boolean hideInfo = false;
		boolean hideArchive = false;
		boolean hideDelete = false;
		
		if(null != task) {
			try {
				Recipe recipe = RecipeManager.getInstance().getRecipeByType("" + task.taskType);
				Map<String, Object> markupMap = recipe.getMarkupMap();
				if(null != markupMap) {
					Map<String, Object> topbar = (Map<String, Object>) markupMap.get("topbar");
					if(null != topbar) {
						if(topbar.containsKey("hideShare")) {
							hideShare = (Boolean) topbar.get("hideShare");
						}
						if(topbar.containsKey("hideInfo")) {
							hideInfo = (Boolean) topbar.get("hideInfo");
						}
						if(topbar.containsKey("hideArchive")) {
							hideArchive = (Boolean) topbar.get("hideArchive");
						}
						if(topbar.containsKey("hideDelete")) {
							hideDelete = (Boolean) topbar.get("hideDelete");
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// archive is only offered in states 4 and 1; state 5 also hides delete
			if (task.state != 4 && task.state != 1) {
				hideArchive = true;
				if(task.state == 5) {
					hideDelete = true;
				}
			}
		} else {
			hideShare = true;
			hideInfo = true;
			hideArchive = true;
			hideDelete = true;
		}
		
		// Both branches set visibility, so when the bar is reused for another task, buttons hidden
		// earlier come back.
		if(hideShare) {
			imgShare.setVisibility(View.GONE);
		} else {
			imgShare.setVisibility(View.VISIBLE);
		}
		if(hideInfo) {
			imgInfo.setVisibility(View.GONE);
		} else {
			imgInfo.setVisibility(View.VISIBLE);
		}
		if(hideArchive) {
			imgArchieve.setVisibility(View.GONE);
		} else {
			imgArchieve.setVisibility(View.VISIBLE);
		}
		if(hideDelete) {
			imgDel.setVisibility(View.GONE);
		} else {
			imgDel.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * In init this is wired only to the back button. It closes the screen when the view's context
	 * is an Activity and does nothing otherwise.
	 */
	@Override
	public void onClick(View v) {
		Context ctx = getContext();
		if(ctx instanceof Activity) {
			((Activity) ctx).finish();
		}
	}
}
