/*
 * Draws two resource images in the same box, cross-fades between them as a pager scrolls, and can
 * slowly pan the current image sideways. setCurrentImage loads bitmaps through a soft-reference
 * cache keyed by resource id and computes a source crop for each. onDraw paints the next image at
 * alpha and the current one at 255 minus alpha. onPageScrolled drives alpha, scrollPage starts a
 * pan run by a self-reposting Runnable, and size changes recompute the aspect ratio and re-run
 * setCurrentImage.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.androidquery.util.AQUtility;
import com.sytevia.R;
import com.sytevia.utils.EdoUtilities;

import java.lang.ref.SoftReference;

public class EdoAnimateImage extends View {
	static final String TAG = EdoAnimateImage.class.getSimpleName();
	int resIdCurrent;
	int resIdNext;
	Bitmap currentBitmap;
	Bitmap nextBitmap;
	Paint paint;
	/**
	 * Soft references let the system reclaim decoded bitmaps under memory pressure; a cleared
	 * entry is decoded again on its next use.
	 */
	SparseArray<SoftReference<Bitmap>> imageCache;
	int alpha;
	Rect srcCurRect;
	Rect srcNextRect;
	Rect dstRect;
	float ratio;
	int widthPage;
	int speed;
	int targetLeft;
	
	public EdoAnimateImage(Context context) {
		super(context);
		init();
	}
	
	public EdoAnimateImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init () {
		paint = new Paint();
		imageCache = new SparseArray<>();
		srcCurRect = new Rect();
		srcNextRect = new Rect();
		dstRect = new Rect();
		widthPage = EdoUtilities.getScreenWidth(getContext());
		speed = AQUtility.dip2pixel(getContext(), 10);
	}
	
	/**
	 * Each tick moves the crop window right by speed pixels, never past targetLeft, and reposts
	 * itself after 10 ms until it arrives. Example: with speed 30px and targetLeft 520, it takes
	 * 18 ticks, and the last one is clamped to 520.
	 */
	Runnable scallRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(targetLeft > srcCurRect.left) {
				srcCurRect.left = Math.min(srcCurRect.left + speed, targetLeft);
				srcCurRect.right = srcCurRect.left + widthPage;
				invalidate();
				postDelayed(this, 10);
			}
		}
	};
	
	public void setCurrentImage(int resIdCurrent, int resIdNext) {
		try {
			// Changing either image cancels any pan in progress, so the runnable stops moving the
			// crop of a bitmap that was replaced.
			if(this.resIdCurrent != resIdCurrent
					|| this.resIdNext != resIdNext) {
				removeCallbacks(scallRunnable);
			}
			
			if(this.resIdCurrent != resIdCurrent) 
			{
				this.resIdCurrent = resIdCurrent;
				if(resIdCurrent > 0) 
				{
					SoftReference<Bitmap> curCache = imageCache.get(resIdCurrent);
					if(null != curCache) 
						currentBitmap = curCache.get();
					else currentBitmap = null;
					if(null == currentBitmap) {
						try {
							currentBitmap = BitmapFactory.decodeResource(getResources(), resIdCurrent);
						} catch (OutOfMemoryError e) {
							// A decode that runs out of memory falls back to the splash image,
							// which is then cached under the requested id.
							currentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.splash);
						}
						imageCache.put(resIdCurrent, new SoftReference<>(currentBitmap));
					}
				} else {
					currentBitmap = null;
				}
			}
			// Crops the right-most page-width strip, with a height matching the view's aspect
			// ratio, centred vertically. Example: a 1600x1200 bitmap with widthPage 1080 and ratio
			// 1.0 gives left 520, right 1600, height 1080 and top 60.
			if(null != currentBitmap) {
				srcCurRect.left = Math.max(currentBitmap.getWidth() - widthPage, 0);
				srcCurRect.right = Math.min(srcCurRect.left + widthPage, currentBitmap.getWidth());
				int adjustedCurHight = (int) Math.min((srcCurRect.right - srcCurRect.left) * ratio, currentBitmap.getHeight());
				srcCurRect.top = (currentBitmap.getHeight() - adjustedCurHight) /2;
				srcCurRect.bottom = srcCurRect.top + adjustedCurHight; 
			}
			
			if(this.resIdNext != resIdNext) {
				this.resIdNext = resIdNext;
				if(resIdNext > 0) {
					SoftReference<Bitmap> nextCache = imageCache.get(resIdNext);
					if(null != nextCache) 
						nextBitmap = nextCache.get();
					else nextBitmap = null;
					
					if(null == nextBitmap) {
						try {
							nextBitmap = BitmapFactory.decodeResource(getResources(), resIdNext);
							imageCache.put(resIdNext, new SoftReference<>(nextBitmap));
						} catch (OutOfMemoryError e) {
							try {
								nextBitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.splash);
								imageCache.put(resIdNext, new SoftReference<>(nextBitmap));
							} catch (OutOfMemoryError e1) {
								e1.printStackTrace();
							}
						}
					}
				} else {
					nextBitmap = null;
				}
			}
			if(nextBitmap != null) {
				srcNextRect.left = 0;
				srcNextRect.right = nextBitmap.getWidth();
				int adjustedNextHight = (int) Math.min(srcNextRect.right * ratio, nextBitmap.getHeight());
				srcNextRect.top = (nextBitmap.getHeight() - adjustedNextHight) /2;
				srcNextRect.bottom = srcNextRect.top + adjustedNextHight; 
			}
			
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * persent is used as a 0..1 fraction: 0.5 gives alpha 127, so the next image draws at 127 and
	 * the current one at 128.
	 */
	public void onPageScrolled(int page, float persent) {
		alpha = (int) (255 * persent);
		invalidate();
	}
	
	public void scrollPage(int resId) {
		alpha = 0;
		// Passing 0 as the next id leaves nextBitmap null, so only the panning image is drawn.
		setCurrentImage(resId, 0);
		// The pan always restarts from the left edge. A bitmap narrower than the page gives a
		// negative target, so the runnable stops at once.
		srcCurRect.left = 0;
		if(null != currentBitmap) {
			targetLeft = currentBitmap.getWidth() - widthPage;
		} else {
			targetLeft = 0;
		}
		removeCallbacks(scallRunnable);
		post(scallRunnable);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		dstRect.right = width;
		dstRect.bottom = height;
		// Before the first layout the width can be 0; a 5:3 height-to-width ratio is used then
		// instead of dividing by zero.
		if(width > 0) {
			ratio = 1.f * height/width;
		} else {
			ratio = 1.0f * 5/3;
		}
		
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		dstRect.right = w;
		dstRect.bottom = h;
		if(w > 0) {
			ratio = 1.f * h/w;
		} else {
			ratio = 1.0f * 5/3;
		}
		
		// Calling with the unchanged ids keeps the loaded bitmaps and only recomputes both crops
		// for the new ratio.
		setCurrentImage(resIdCurrent, resIdNext);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		if(null != nextBitmap) {
			paint.setAlpha(alpha);
			canvas.drawBitmap(nextBitmap, srcNextRect, dstRect, paint);
		}
		if(null != currentBitmap) {
			paint.setAlpha(255 - alpha);
			canvas.drawBitmap(currentBitmap, srcCurRect, dstRect, paint);
		}
	}
}
