/*
 * Draws a filled triangle whose base lies on the view's bottom edge, centred horizontally, and can
 * grow or shrink it one pixel per step. onMeasure sizes the triangle to the full view width. up()
 * and down() set a start size and a target size, then post the view as a Runnable. run() rebuilds
 * the shared Path with cal(), steps toward the target and re-posts itself until the two sizes
 * match.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.androidquery.util.AQUtility;
import com.sytevia.R;

public class EdoTriangle extends View implements Runnable{

    Paint paint;
    Path path;
    float[] pts;
    int width;
    int height;
    int color;
    int currentSize;
    int targetSize;
    /**
     * sin(π/6) is 0.5, so the triangle is half as tall as its base: a 200 px base gives a triangle
     * 100 px tall.
     */
    final float MUTIL = (float) Math.sin(Math.PI/6);


    public EdoTriangle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public EdoTriangle(Context context){
        super(context);
        init(null,null);
    }
    void init(Context context, AttributeSet attrs) {
        if(context!=null && attrs!=null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.EdoTriangle);
            // Index 0 is the first attribute of the EdoTriangle styleable; the colour falls back
            // to black when that attribute is not set.
            color = a.getColor(0, Color.BLACK);
            a.recycle();
        } else {
            color = Color.BLACK;
        }
        paint = new Paint();
        path = new Path();
        paint.setStyle(Style.FILL);
        paint.setColor(color);
    }
    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        invalidate();
    }

    public void up(){
        currentSize = 0;
        // width comes from onMeasure, so before the view is measured the target is 0 and the
        // animation draws nothing.
        targetSize = width;
        AQUtility.post(this);
    }

    public void down(){
        currentSize = width;
        targetSize = 0;
        AQUtility.post(this);
    }
    @Override
    public void run() {
        // cal runs before the step, so the last frame drawn is the target size: growing from 0 to
        // 200 runs 201 times, and the final run draws cal(200) without re-posting.
        cal(currentSize);
        if(currentSize<targetSize) {
            currentSize ++;
            AQUtility.post(this);
        }
        else if(currentSize>targetSize) {
            currentSize --;
            AQUtility.post(this);
        }
        invalidate();
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width,height);
        cal(width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
    }
    private void cal(int width){
        path.reset();
        // The parameter shadows the field: this.width is the view width and width is the base
        // length. In a 200 px view a base of 100 spans x 50 to 150, and the apex sits at x 100, 50
        // px above the bottom.
        path.moveTo((this.width-width)/2f,height);
        path.lineTo((this.width+width)/2f,height);
        path.lineTo(this.width/2,height - width*MUTIL);
        path.close();
    }
}
