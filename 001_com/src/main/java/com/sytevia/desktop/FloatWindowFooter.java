/*
 * Provides the footer overlay view and animates its height. The constructor inflates the layout,
 * publishes the inner view's size in static fields that DesktopWindowManager uses to build the
 * footer params, and wires two buttons. One button toggles the inner view's height instantly; the
 * other animates the whole window between the expanded height heightH and the collapsed height
 * heightL. The animation re-posts a runnable that calls updateLayout, which moves the window 20 px
 * per step and rewrites the shared footer params so the bottom edge stays on the screen bottom.
 * When it collapses fully it clears the footer bit and detaches the window, and it clears
 * DesktopWindowManager.animating at the end.
 */
package com.sytevia.desktop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.androidquery.util.AQUtility;
import com.sytevia.R;
import com.sytevia.utils.EdoLog;

@SuppressLint("ClickableViewAccessibility")
public class FloatWindowFooter extends LinearLayout {

    private View view;
    private static final String TAG = FloatWindowFooter.class.getSimpleName();
    /**
     * Set from the inflated layout in the constructor. They must be filled before
     * DesktopWindowManager builds the footer params, which is why getFooterWindow rebuilds those
     * params after creating this view.
     */
    public static int viewWidth;
    public static int viewHeight;
    private int currentHeight;
    int targetHeight;
    
    /**
     * Re-posts itself for as long as updateLayout reports that another step remains. That chain is
     * the animation loop.
     */
    Runnable runnable = new Runnable() {
        
        @Override
        public void run() {
            boolean result = updateLayout();
            if (result) {
                AQUtility.post(this);
            }
        }
    };
    /**
     * Expanded and collapsed heights in pixels, converted from 100 dp and 0 dp.
     */
    int heightH;
    int heightL;
    boolean isExpanded;
    
    @SuppressLint("ClickableViewAccessibility")
	public FloatWindowFooter(Context context) {
        super(context);
        heightH = AQUtility.dip2pixel(context, 100);
        heightL = AQUtility.dip2pixel(context, 00);
        LayoutInflater.from(context).inflate(R.layout.desktop_window_footer, this);
        view = findViewById(R.id.big_window_layout);
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;
        View btnCancel = findViewById(R.id.desktop_open);
        View btnOk = findViewById(R.id.desktop_go_to_sytevia);
        
        btnCancel.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Jumps the inner view between the two heights with no animation, then moves the
                // window so its bottom stays at the screen bottom.
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params.height == heightL) {
                    params.height = heightH;
                }else {
                    params.height = heightL;
                }
                DesktopWindowManager.getFooterWindowParams().y = DesktopWindowManager.screenHeight - params.height;
                DesktopWindowManager.getFooterWindowParams().height = params.height;
                WindowManager wm = DesktopWindowManager.getWindowManager(getContext());
                wm.updateViewLayout(DesktopWindowManager.getFooterWindow(getContext()),
                        DesktopWindowManager.getFooterWindowParams());
            }
        });
        
        btnOk.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Chooses the direction from the footer's current height: fully expanded collapses
                // it, and any other height expands it.
                ViewGroup.LayoutParams params = getLayoutParams();
                if (params.height == heightH) {
                    targetHeight = heightL;
                    animateDown();
                }else {
                    targetHeight = heightH;
                    animateUp();
                }
            }
        });
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only logs the action. Returning false leaves the touch unconsumed.
        EdoLog.i(TAG, ""+event.getAction());
        return false;
    }

    /**
     * Starts from the current layout height, so a partly open footer animates from where it is.
     * The first step runs after 10 ms.
     */
    public void animateUp(){
        currentHeight = getLayoutParams().height;
        targetHeight = heightH;
        DesktopWindowManager.animating = true;
        AQUtility.postDelayed(runnable,10);
    }

    public void animateDown(){
        currentHeight = getLayoutParams().height;
        targetHeight = heightL;
        DesktopWindowManager.animating = true;
        AQUtility.postDelayed(runnable,10);
    }

    // Steps the footer height 20px towards targetHeight; returns false once reached
    private boolean updateLayout()
    {
        // Step example: from 0 toward 300 the height goes 20, 40, ... 300 in 15 steps. The next
        // call finds the heights equal and ends the loop.
        if (currentHeight > targetHeight)
        {
           currentHeight = Math.max(currentHeight-20,targetHeight);
        }
        else if (currentHeight < targetHeight)
        {
            currentHeight = Math.min(currentHeight+20,targetHeight);
        }
        else
        {
            EdoLog.i(TAG, "finish!!!!!");
            // Reaching the collapsed height detaches the window and marks the footer hidden, also
            // when the footer's own button folded it. The parent check avoids removing a view that
            // is not attached.
            if (targetHeight == heightL) {
                DesktopWindowManager.STATUS &= ~DesktopWindowManager.STATUS_FOOTER;
                Context ctx = getContext();
                WindowManager windowManager = DesktopWindowManager.
                        getWindowManager(ctx.getApplicationContext());
                if (getParent() != null) {
                    windowManager.removeView(this);
                } else {
                    EdoLog.w(TAG, "parent is null");
                }
            }
            DesktopWindowManager.animating = false;
            return false;
        }

        // Keeps the window's bottom edge on the screen bottom while its height changes.
        DesktopWindowManager.getFooterWindowParams().y = DesktopWindowManager.screenHeight - currentHeight;
        DesktopWindowManager.getFooterWindowParams().height = currentHeight;
        WindowManager wm = DesktopWindowManager.getWindowManager(getContext());
        wm.updateViewLayout(DesktopWindowManager.getFooterWindow(getContext()),
                DesktopWindowManager.getFooterWindowParams());
        return true;
    }
}
