package com.sytevia.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.sytevia.utils.EdoLog;

/**
 * ImageView that reacts to hover (stylus or pointer) events. When the pointer enters, it shows the
 * pressed state and schedules hoverRunnable after 2000 ms. If the pointer leaves first, the
 * pressed state is cleared and the runnable is removed. So the long-click listener set by
 * setOnSpenLongClickedListener fires only when hovering lasts two seconds. Both onHoverChanged and
 * onHover apply this enter and exit handling.
 */
public class EdoImageShadow extends ImageView implements View.OnHoverListener {

    static final String TAG = EdoImageShadow.class.getSimpleName();
    boolean isMultiWindowSupport;
    /**
     * Runs on the view's handler after the hover delay; with no long-click listener set, it only
     * logs.
     */
    Runnable hoverRunnable = new Runnable() {

        @Override
        public void run() {
            EdoLog.d(TAG, "long pressed");
            if (onSpenLongClickListener != null) {
                onSpenLongClickListener.onClick(EdoImageShadow.this);
            }
        }
    };
    View.OnClickListener onSpenClickListener;
    View.OnClickListener onSpenLongClickListener;

    public EdoImageShadow(final Context ctx) {
        super(ctx);
        init();
    }

    public EdoImageShadow(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
        init();
    }

    private void init() {
        isMultiWindowSupport = false;
        this.setOnHoverListener(this);
    }

    @Override
    public void onHoverChanged(boolean hovered) {
        super.onHoverChanged(hovered);
        // Entering schedules the delayed callback and exiting cancels it, so short hovers never
        // reach the listener.
        if (hovered) {
            EdoLog.d(TAG, "Buildin Enter item");
            this.setPressed(true);
            this.postDelayed(hoverRunnable, 2000l);
        } else {
            this.setPressed(false);
            EdoLog.d(TAG, "Buildin Exit item");
            this.removeCallbacks(hoverRunnable);
        }
    }

    @Override
    public boolean onHover(View view, MotionEvent event) {
        // The action is masked so pointer-index bits do not hide ENTER or EXIT. Returning true
        // marks every hover event as handled.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_HOVER_ENTER:
                EdoLog.d(TAG, "Enter item");
                view.setPressed(true);
                view.postDelayed(hoverRunnable, 2000l);
                break;

            case MotionEvent.ACTION_HOVER_EXIT:
                view.setPressed(false);
                EdoLog.d(TAG, "Exit item");
                view.removeCallbacks(hoverRunnable);
                break;

            default:
                break;
        }
        return true;
    }

    public void setOnSpenClickedListerner(final View.OnClickListener onSpenClickListener) {
        this.onSpenClickListener = onSpenClickListener;
    }

    public void setOnSpenLongClickedListener(final View.OnClickListener onSpenLongClickListener) {
        this.onSpenLongClickListener = onSpenLongClickListener;
    }
}
