/*
 * Draws a horizontal bar chart with one ITEM_HEIGHT row per EdoCompletedSum: the title, a bar
 * whose length scales with timeSaved, and completedCount just past the bar. A vertical line runs
 * down the left edge. setData stores the list, raises the largest timeSaved and derives the
 * per-unit bar width. onMeasure sizes the height to the row count, and onDraw paints the rows one
 * after another by translating the canvas.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.EdoCompletedSum;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.List;

public class EdoTimeSaved extends View{
	
	static final String TAG = EdoTimeSaved.class.getSimpleName();
	
	int colorText;
	int colorLine;
	int colorBlue;
	int colorNum;
	int ITEM_HEIGHT;
	int TEXT_HEIGHT;
	int TEXT_MARGIN;
	float ITEM_UINT_WIDTH ;
	int BAR_HEIGHT ;
	int LINE_WIDTH;
	/**
	 * Scale floor: the unit width is divided by at least 4, and this value only grows across
	 * setData calls.
	 */
	int maxTimeSaved = 4;
	
	int width;
	int height;
	
	Paint paint;
	List<EdoCompletedSum> data;
	
	public EdoTimeSaved(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public EdoTimeSaved(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EdoTimeSaved(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context){
		Resources res = context.getResources();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(res.getDimension(R.dimen.font_size_small_x));
		colorLine = res.getColor(R.color.edo_gray_normal_text);
		colorText = res.getColor(R.color.edo_gray_normal_text);
		colorBlue = Color.rgb(142,204,51);
		colorNum = Color.rgb(188,212,35);
		ITEM_HEIGHT = (int)res.getDimension(R.dimen.item_height);
		TEXT_MARGIN = (int) res.getDimension(R.dimen.margin_s_x);
		// Placeholder unit width until setData computes one from the view width.
		ITEM_UINT_WIDTH = (int) res.getDimension(R.dimen.margin_m);
		TEXT_HEIGHT = (int) res.getDimension(R.dimen.margin_l);
		LINE_WIDTH = (int) res.getDimension(R.dimen.margin_s_x);
		BAR_HEIGHT = (int) res.getDimension(R.dimen.margin_m);
		
		// Two blank entries, so the view draws two rows before setData is called.
		data = new ArrayList<EdoCompletedSum>();
		data.add(new EdoCompletedSum());
		data.add(new EdoCompletedSum());
		
	}
	
	public void setData(List<EdoCompletedSum> data){
		this.data = data;
		for(EdoCompletedSum item:data){
			if(maxTimeSaved < item.timeSaved)
				maxTimeSaved = item.timeSaved;
		}
		// Width is 0 before the first measure, so the screen width is used instead, and 50 dp is
		// held back for the count text. Example: width 1080 px, 50 dp = 150 px at density 3 and
		// maxTimeSaved 10 give 93 px per unit, so timeSaved 4 draws a 372 px bar.
		if(width <10){
			int screenW = EdoUtilities.getScreenWidth(getContext());
			ITEM_UINT_WIDTH = (screenW-AQUtility.dip2pixel(getContext(),50))*1f/maxTimeSaved;
		}else{
			ITEM_UINT_WIDTH = (width-AQUtility.dip2pixel(getContext(),50))*1f/maxTimeSaved;
		}
		
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int modeH = MeasureSpec.getMode(heightMeasureSpec);
		width = MeasureSpec.getSize(widthMeasureSpec);
		// For AT_MOST or UNSPECIFIED (mode 0), height is ITEM_HEIGHT times the row count, or one
		// row for an empty list; an EXACTLY height is used as given.
		if(modeH == MeasureSpec.AT_MOST || modeH == 0){
			if(data == null || data.size() == 0){
				height = ITEM_HEIGHT;
			}else{
				height = ITEM_HEIGHT*data.size();
			}
			setMeasuredDimension(width, height);
		}else {
			Log.e(TAG, "error mode");
			height = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(width, height);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(data == null || data.size() == 0){
			paint.setColor(0xff000000);
			canvas.drawText("No tasks",0,TEXT_HEIGHT,paint);
			return ;
		}
		// Each row translates the canvas down by ITEM_HEIGHT, so every row draws at the same local
		// coordinates. restore undoes the total shift before the left line is drawn.
		canvas.save();
		for(EdoCompletedSum item:data){
			if(EdoApplication.DEBUG && TextUtils.isEmpty(item.title))
				EdoLog.e(TAG, "title is empty");
			paint.setColor(colorText);
			canvas.drawText(item.title==null?"ABC":item.title,TEXT_MARGIN+LINE_WIDTH,TEXT_HEIGHT,paint);
			
			int top = TEXT_MARGIN + TEXT_HEIGHT;
			paint.setColor(colorBlue);
			float w = ITEM_UINT_WIDTH*item.timeSaved;
			// The bar's right edge is at least BAR_HEIGHT, so a zero timeSaved still shows a short
			// bar.
			w = Math.max(w,BAR_HEIGHT);
			canvas.drawRect(LINE_WIDTH, top, w, top+BAR_HEIGHT, paint);
			
			paint.setColor(colorNum);
			// The count is drawn 10 px past the bar's end, with its baseline on the bar's bottom
			// edge.
			canvas.drawText(""+item.completedCount, w+10, top+BAR_HEIGHT, paint);
			canvas.translate(0, ITEM_HEIGHT);
		}
		canvas.restore();
		paint.setColor(colorLine);
		canvas.drawRect(0, 0,LINE_WIDTH, height, paint);
	}
	
	/**
	 * Sets the paint's text size as a side effect, then returns descent minus top, rounded up,
	 * plus 2 px.
	 */
	int getFontHeight(float fontSize) {
		paint.setTextSize(fontSize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		return (int) Math.ceil(fm.descent - fm.top) + 2;
	}

}
