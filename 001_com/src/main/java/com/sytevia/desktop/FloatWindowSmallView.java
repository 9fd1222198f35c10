package com.sytevia.desktop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytevia.R;

/**
 * Floating badge showing the memory in use. Dragging moves it about the screen; a tap shows the
 * footer window, or hides it when it is showing.
 */
public class FloatWindowSmallView extends LinearLayout {

    private static final String TAG = FloatWindowSmallView.class.getSimpleName();
    public static int viewWidth;
    public static int viewHeight;
    private WindowManager.LayoutParams params;
    private int touchSlop;
    private float downRawX;
    private float downRawY;
    private int downParamX;
    private int downParamY;
    private boolean moved;

    public FloatWindowSmallView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        LayoutInflater.from(context).inflate(R.layout.desktop_window_small, this);
        View view = findViewById(R.id.desktop_window_small_layout);
        // Read here because getSmallWindowParams sizes the window from them.
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;
        TextView percentView = (TextView) findViewById(R.id.desktop_window_small_percent);
        percentView.setText(DesktopWindowManager.getUsedPercentValue(context));
    }

    public void setParams(WindowManager.LayoutParams params) {
        this.params = params;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downRawX = event.getRawX();
            downRawY = event.getRawY();
            downParamX = params.x;
            downParamY = params.y;
            moved = false;
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = event.getRawX() - downRawX;
            float dy = event.getRawY() - downRawY;
            if (moved || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                moved = true;
                params.x = downParamX + (int) dx;
                params.y = downParamY + (int) dy;
                DesktopWindowManager.getWindowManager(getContext()).updateViewLayout(this, params);
            }
            break;
        case MotionEvent.ACTION_UP:
            if (!moved) {
                if (DesktopWindowManager.isFooterWindowShowing()) {
                    DesktopWindowManager.hideFooterWindowAnimation(getContext());
                } else {
                    DesktopWindowManager.showFooterWindowAnimation(getContext());
                }
            }
            break;
        }
        return true;
    }
}
