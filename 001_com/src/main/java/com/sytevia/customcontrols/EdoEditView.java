/*
 * EditText that defaults to an italic sans-serif face with a fixed gap between the text and any
 * compound drawables; setFontStyle changes only the style and keeps sans-serif.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.sytevia.R;

public class EdoEditView extends EditText {

    Typeface typeface = Typeface.SANS_SERIF;

    public EdoEditView(Context context) {
        super(context);

        init();
    }

    public EdoEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    void init() {
        // Applied in both constructors, so the view starts italic whether it is built in code or
        // inflated.
        setTypeface(typeface, Typeface.ITALIC);
        setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.margin_m));
    }

    public void setFontStyle(int type) {
        setTypeface(typeface, type);
    }
}
