/*
 * State-list drawable that shows one bitmap in two tints: the highlight tint when pressed or
 * focused, the gray tint otherwise. Two IconDrawables are built from the same bitmap so that each
 * keeps its own colour.
 */
package com.sytevia.customcontrols;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;

import com.sytevia.R;

public class Icon2StateListDrawable extends StateListDrawable {
    static final String TAG = Icon2StateListDrawable.class.getSimpleName();
    IconDrawable dHightLite;
    IconDrawable dNormal;

    public Icon2StateListDrawable(Resources r, Bitmap bitmap) {
        dHightLite = new IconDrawable(r, bitmap);
        dNormal = new IconDrawable(r, bitmap);
        dHightLite.setColor(r.getColor(R.color.holo_blue));
        dNormal.setColor(r.getColor(R.color.edo_gray_light_text));
        addState(new int[] { android.R.attr.state_pressed}, dHightLite);
        addState(new int[] { android.R.attr.state_focused}, dHightLite);
        // The empty state set matches every state, so it must be added last; otherwise it would
        // shadow the pressed and focused entries.
        addState(new int[] { }, dNormal);
    }
    public void setNormal(int color) {
        dNormal.setColor(color);
    }
    public void setHightLight(int color) {
        dHightLite.setColor(color);
    }

}
