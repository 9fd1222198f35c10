package com.sytevia.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.androidquery.util.AQUtility;
import com.sytevia.R;

/**
 * ProgressBar styled with the progress_image drawable on a black background, with 10 dip of
 * padding on every side. The dip value is converted to pixels through AQUtility, so the spacing
 * scales with screen density.
 */
public class EdoProgressBar extends ProgressBar {

    public EdoProgressBar(Context context) {
        super(context);

        init();
    }

    public EdoProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        this.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_image));
        this.setIndeterminate(false);
        this.setBackgroundResource(R.drawable.edo_black_background);
        int padding = AQUtility.dip2pixel(getContext(), 10);
        setPadding(padding, padding, padding, padding);
    }
}
