package com.sytevia.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of SwipeFrameLayout rows. A row claims a sideways drag itself (it asks the list not to
 * intercept), so the list keeps its own vertical scrolling unchanged.
 */
public class EdoSwipeListView extends ListView {

    public EdoSwipeListView(Context context) {
        super(context);
    }

    public EdoSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
