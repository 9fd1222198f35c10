package com.sytevia.customcontrols;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a view from nothing to its full height (expand) or shrinks it to nothing and hides it
 * (collapse). One instance may be reused: setTargetView measures the view again each time.
 */
public class ViewExpandAnimation extends Animation {
    static final String TAG = ViewExpandAnimation.class.getSimpleName();
    static final int DURATION = 300;

    final boolean expand;
    View target;
    int fullHeight;
    int originalHeight;

    public ViewExpandAnimation(boolean expand) {
        this.expand = expand;
        setDuration(DURATION);
    }

    public void setTargetView(View view) {
        reset();
        target = view;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        originalHeight = params.height;
        if (expand) {
            int width = ((View) view.getParent()).getWidth();
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            fullHeight = view.getMeasuredHeight();
            // One pixel rather than none, so the view is still drawn and the animation runs.
            params.height = 1;
            view.setVisibility(View.VISIBLE);
        } else {
            fullHeight = view.getHeight();
        }
        view.requestLayout();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (interpolatedTime >= 1) {
            params.height = originalHeight;
            if (!expand) {
                target.setVisibility(View.GONE);
            }
        } else if (expand) {
            params.height = Math.max(1, (int) (fullHeight * interpolatedTime));
        } else {
            params.height = (int) (fullHeight * (1 - interpolatedTime));
        }
        target.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
