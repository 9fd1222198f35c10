package com.sytevia.customcontrols;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * List row that slides its front view sideways over its back view. The first child is the back
 * view and the last child the front view.
 * <p>
 * Swipe modes: 0 no swipe, 1 both directions, 2 right only, 3 left only. A swipe counts once the
 * front has moved a third of the row's width; onMove reports the distance as a share of that, so
 * 1 or more means a release will count. A counted swipe calls onSwipe. With auto scroll back (the
 * default) the front then slides out and returns to rest; without it the front stays open by that
 * third, and a tap on the uncovered back calls onClickBack. A tap on the front calls onClick, or
 * closes an open row.
 */
public class SwipeFrameLayout extends FrameLayout {
	static final String TAG = SwipeFrameLayout.class.getSimpleName();
	static final int ANIMATION_DURATION = 200;

	public interface OnSwipeCallback {
		void onClick(SwipeFrameLayout v);
		void onSwipe(SwipeFrameLayout v, boolean isRight);
		void onMove(SwipeFrameLayout v, boolean isRight, float percent);
		void onClickBack(SwipeFrameLayout v);
	}

	OnSwipeCallback callback;
	int swipeMode = 1;
	boolean autoScrollBack = true;
	int touchSlop;
	float downX;
	float downY;
	float downOffset;
	boolean dragging;
	boolean opened;

	public SwipeFrameLayout(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public SwipeFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setCallback(OnSwipeCallback callback) {
		this.callback = callback;
	}

	public void setSwipeMode(int mode) {
		swipeMode = mode;
	}

	public void setAutoScrollBack(boolean autoScrollBack) {
		this.autoScrollBack = autoScrollBack;
	}

	/** Puts the front view back at rest at once, as a recycled row needs. */
	public void reset() {
		View front = getFront();
		front.animate().cancel();
		front.setTranslationX(0);
		opened = false;
		dragging = false;
	}

	View getFront() {
		return getChildAt(getChildCount() - 1);
	}

	float getThreshold() {
		return getWidth() / 3f;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			checkDragStart(ev);
			break;
		}
		return dragging;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchDown(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			checkDragStart(ev);
			if (dragging) {
				moveFront(ev.getX() - downX + downOffset);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				release();
			} else if (Math.abs(ev.getX() - downX) < touchSlop && Math.abs(ev.getY() - downY) < touchSlop) {
				tap(ev.getX());
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				release();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void touchDown(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		downOffset = getFront().getTranslationX();
		dragging = false;
	}

	/** Starts a drag once the finger has moved sideways more than up or down. */
	private void checkDragStart(MotionEvent ev) {
		if (dragging || swipeMode == 0) {
			return;
		}
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
			dragging = true;
			getFront().animate().cancel();
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	/** Moves the front within the directions the mode allows and reports the distance. */
	private void moveFront(float offset) {
		float min = (swipeMode == 2) ? 0 : -getWidth();
		float max = (swipeMode == 3) ? 0 : getWidth();
		offset = Math.max(min, Math.min(max, offset));
		getFront().setTranslationX(offset);
		if (callback != null && offset != 0) {
			callback.onMove(this, offset > 0, Math.abs(offset) / getThreshold());
		}
	}

	private void release() {
		final float offset = getFront().getTranslationX();
		final boolean isRight = offset > 0;
		if (Math.abs(offset) < getThreshold()) {
			opened = false;
			slideFront(0, new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onMove(SwipeFrameLayout.this, isRight, 0);
					}
				}
			});
		} else if (autoScrollBack) {
			opened = false;
			slideFront(isRight ? getWidth() : -getWidth(), new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onSwipe(SwipeFrameLayout.this, isRight);
					}
					reset();
				}
			});
		} else {
			opened = true;
			slideFront(isRight ? getThreshold() : -getThreshold(), null);
			if (callback != null) {
				callback.onSwipe(this, isRight);
			}
		}
	}

	private void tap(float x) {
		View front = getFront();
		float left = front.getLeft() + front.getTranslationX();
		boolean onFront = x >= left && x < left + front.getWidth();
		if (onFront && opened) {
			opened = false;
			slideFront(0, null);
		} else if (callback != null) {
			if (onFront) {
				callback.onClick(this);
			} else {
				callback.onClickBack(this);
			}
		}
	}

	private void slideFront(float target, final Runnable endAction) {
		getFront().animate().translationX(target).setDuration(ANIMATION_DURATION)
				.setListener(new AnimatorListenerAdapter() {
					boolean cancelled;

					@Override
					public void onAnimationCancel(Animator animation) {
						cancelled = true;
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						if (!cancelled && endAction != null) {
							endAction.run();
						}
					}
				});
	}
}
