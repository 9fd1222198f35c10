package com.sytevia.customcontrols;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that can show its picture in shades of gray, as for a disconnected account.
 */
public class EdoImageView extends ImageView {
    static final String TAG = EdoImageView.class.getSimpleName();

    public EdoImageView(Context context) {
        super(context);
    }

    public EdoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlackWhite(boolean blackWhite) {
        if (blackWhite) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            clearColorFilter();
        }
    }
}
