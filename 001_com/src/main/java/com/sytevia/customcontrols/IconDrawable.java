package com.sytevia.customcontrols;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;

/**
 * Icon bitmap painted in one colour: the colour replaces every pixel's colour and keeps its alpha,
 * so the icon's shape shows in that colour. setColor repaints it.
 */
public class IconDrawable extends BitmapDrawable {
    static final String TAG = IconDrawable.class.getSimpleName();

    public IconDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public IconDrawable(Resources res, int drawableRes, int color) {
        super(res, BitmapFactory.decodeResource(res, drawableRes));
        setColor(color);
    }

    public void setColor(int color) {
        setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }
}
