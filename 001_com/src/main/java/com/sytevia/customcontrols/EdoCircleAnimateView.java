package com.sytevia.customcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that keeps turning its picture about its centre. The speed is in degrees per frame;
 * a negative speed turns it the other way.
 */
public class EdoCircleAnimateView extends ImageView {
    static final String TAG = EdoCircleAnimateView.class.getSimpleName();
    float speed = 0.5f;
    float angle;

    public EdoCircleAnimateView(Context context) {
        super(context);
    }

    public EdoCircleAnimateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpped() {
        return speed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(angle, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
        angle = (angle + speed) % 360;
        postInvalidate();
    }
}
