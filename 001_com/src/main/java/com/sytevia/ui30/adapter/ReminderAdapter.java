/*
 * Shows a swipeable list of Task rows, each drawn in a SwipeFrameLayout that shares one swipe
 * callback given at construction. setData supplies the list, and getView styles each row by its
 * task type: guide rows move through swipe tutorial steps read from the task payload, an
 * add-reminder row shows an arrow, rows in state 6 get a green check, and other reminders turn
 * blue once due. Each branch sets the swipe mode and which back-side indicators show, and each
 * row's position is stored in a view tag.
 */
package com.sytevia.ui30.adapter;

import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytevia.R;
import com.sytevia.customcontrols.SwipeFrameLayout;
import com.sytevia.task.Task;

import java.util.List;

public class ReminderAdapter extends BaseAdapter {
	/**
	 * Set through setData; null gives an empty list, and the list is read in place rather than
	 * copied.
	 */
	List<Task> data;
	int colorGreen,colorBlue,colorTitle,colorSubtitle;
	FragmentActivity ctx;
	SwipeFrameLayout.OnSwipeCallback onSwipeCallback;
	View.OnClickListener onClickListener;
	/**
	 * Negative task types mark synthetic rows; getView styles guide and add-reminder rows, and any
	 * other type, including TASK_TYPE_COMPLETED_REMINDERS, takes the ordinary reminder branch.
	 */
	public static final int TASK_TYPE_GUIDE = -1;
	public static final int TASK_TYPE_ADD_REMINDER = -2;
	public static final int TASK_TYPE_COMPLETED_REMINDERS = -3;

	/** Swipe steps for TASK_TYPE_GUIDE */
	public static final int TASK_SWIPE_STEP0 = 0;
	/**
	 * Read from the task payload under "step"; getView styles steps 0 to 2.
	 */
	public static final int TASK_SWIPE_STEP1 = 1;
	public static final int TASK_SWIPE_STEP2 = 2;
	public static final int TASK_SWIPE_STEP_FINISHED = 3;


	public ReminderAdapter(FragmentActivity ctx,SwipeFrameLayout.OnSwipeCallback onSwipeCallback) {
		this.ctx = ctx;
		this.onSwipeCallback = onSwipeCallback;

		colorGreen = ctx.getResources().getColor(R.color.edo_green);
		colorBlue = ctx.getResources().getColor(R.color.edo_blue);
		colorTitle = ctx.getResources().getColor(R.color.edo_gray_dark_text);
		colorSubtitle = ctx.getResources().getColor(R.color.edo_gray_light_text);
	}

	public void setData(List<Task> data) {
		this.data = data;
	}

	public List<Task> getData() {
		return data;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * Ids are positions, so a row's id changes when rows before it are added or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates one row, attaches the shared swipe callback and caches its child views in a holder
	 * stored as the row's tag; getView calls it only when there is no view to recycle.
	 */
	private SwipeFrameLayout initLayout() {
		SwipeFrameLayout swipeLayout = (SwipeFrameLayout)ctx.getLayoutInflater().inflate(R.layout.item_reminder, null);	
		swipeLayout.setCallback(onSwipeCallback);
		ReminderPlaceHolder holder = new ReminderPlaceHolder();
		holder.type = 0;
		holder.txtTitle = (TextView) swipeLayout.findViewById(R.id.item_reminder_title);
		holder.subTitle = (TextView) swipeLayout.findViewById(R.id.item_reminder_subtitle);
		holder.imgIcon = (ImageView) swipeLayout.findViewById(R.id.item_reminder_icon);
		holder.imgRightIcon = swipeLayout.findViewById(R.id.item_reminder_right_arrow);
		holder.viewBack = swipeLayout.findViewById(R.id.item_reminder_back);
		holder.viewFront = swipeLayout.findViewById(R.id.item_reminder_front);
		holder.btnRemove = swipeLayout.findViewById(R.id.item_reminder_remove_btn);
		holder.btnComplete = swipeLayout.findViewById(R.id.item_reminder_complete_indicator);
		holder.btnCancel = swipeLayout.findViewById(R.id.item_reminder_cancel_indicator);
		swipeLayout.setTag(holder);
		return swipeLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getCount is 0 when data is null, so the list does not call getView in that case.
		Task task = data.get(position);
		final SwipeFrameLayout swipeLayout;
		if (convertView == null ) {
			convertView = initLayout();
			swipeLayout = (SwipeFrameLayout) convertView;
		} else  {
			swipeLayout =  (SwipeFrameLayout) convertView;
		}		
		final ReminderPlaceHolder holder = (ReminderPlaceHolder)convertView.getTag();

		holder.txtTitle.setText(task.title);

		holder.subTitle.setText(task.subTitle);

		// Every branch resets title, subtitle, icon and indicator state because a recycled row may
		// have shown a different kind of task.
		if (task.taskType == TASK_TYPE_GUIDE) {
			holder.txtTitle.setTypeface(Typeface.DEFAULT, 0);
			holder.subTitle.setVisibility(View.GONE);
			holder.imgIcon.setVisibility(View.VISIBLE);
			holder.imgRightIcon.setVisibility(View.GONE);

			final Object obj = task.payload.get("step");
			// A missing step counts as step 0; a stored step must be an Integer, or the cast
			// fails.
			int step = (obj != null) ? (Integer)obj : TASK_SWIPE_STEP0;

			// Step 0 shows the complete indicator with mode 2, step 1 turns the title green and
			// shows the cancel indicator, and step 2 flips the arrow left, shows the remove button
			// and uses mode 3.
			if (step == TASK_SWIPE_STEP0) {
				holder.txtTitle.setTextColor(colorTitle);
				holder.imgIcon.setImageResource(R.drawable.remindarrow_right);
				holder.btnCancel.setVisibility(View.GONE);
				holder.btnComplete.setVisibility(View.VISIBLE);
				holder.btnRemove.setVisibility(View.GONE);
				swipeLayout.setSwipeMode(2);
			} else if (step == TASK_SWIPE_STEP1) {
				holder.txtTitle.setTextColor(colorGreen);
				holder.imgIcon.setImageResource(R.drawable.remindarrow_right);
				holder.btnCancel.setVisibility(View.VISIBLE);
				holder.btnComplete.setVisibility(View.GONE);
				holder.btnRemove.setVisibility(View.GONE);
				swipeLayout.setSwipeMode(2);
			} else if (step == TASK_SWIPE_STEP2) {
				holder.txtTitle.setTextColor(colorTitle);
				holder.imgIcon.setImageResource(R.drawable.remindarrow_left);
				holder.btnCancel.setVisibility(View.GONE);
				holder.btnComplete.setVisibility(View.GONE);
				holder.btnRemove.setVisibility(View.VISIBLE);
				swipeLayout.setSwipeMode(3);
			} 
		}
		else if (task.taskType == TASK_TYPE_ADD_REMINDER) {
			holder.txtTitle.setTextColor(colorSubtitle);
			holder.txtTitle.setTypeface(Typeface.DEFAULT, 0);
			holder.subTitle.setVisibility(View.GONE);
			holder.imgIcon.setVisibility(View.GONE);
			holder.imgRightIcon.setVisibility(View.VISIBLE);
			swipeLayout.setSwipeMode(0);
		} 
		else {
			// Rows in state 6 show a green check with cancel and remove indicators and use swipe
			// mode 1.
			if (task.state == 6) {
				holder.txtTitle.setTextColor(colorGreen);
				holder.txtTitle.setTypeface(Typeface.DEFAULT, 0);
				holder.subTitle.setTextColor(colorGreen);
				holder.subTitle.setVisibility(View.VISIBLE);
				holder.imgIcon.setVisibility(View.VISIBLE);
				holder.imgRightIcon.setVisibility(View.GONE);

				holder.btnCancel.setVisibility(View.VISIBLE);
				holder.btnComplete.setVisibility(View.GONE);
				holder.btnRemove.setVisibility(View.VISIBLE);
				holder.imgIcon.setImageResource(R.drawable.check_green);	
				swipeLayout.setSwipeMode(1);
			} 
			else {  //reminder
				// dueDate is compared in seconds, so the clock is divided by 1000; for example
				// 5,000 ms becomes 5 s, and a due date equal to now already counts as due and
				// shows blue.
				if (task.dueDate <= (System.currentTimeMillis()/1000)) {
					holder.txtTitle.setTextColor(colorBlue);
					holder.subTitle.setTextColor(colorBlue);
				} else {
					holder.txtTitle.setTextColor(colorTitle);
					holder.subTitle.setTextColor(colorSubtitle);
				}
				holder.txtTitle.setTypeface(Typeface.DEFAULT, 0);
				holder.subTitle.setVisibility(View.VISIBLE);
				holder.imgIcon.setVisibility(View.GONE);
				holder.imgRightIcon.setVisibility(View.GONE);

				holder.btnCancel.setVisibility(View.GONE);
				holder.btnComplete.setVisibility(View.VISIBLE);
				holder.btnRemove.setVisibility(View.VISIBLE);				
				swipeLayout.setSwipeMode(1);
			}
		} 

		// Stored under R.id.position so code holding only the row view can find which position it
		// shows.
		convertView.setTag(R.id.position, position);

		return convertView;
	}
}
