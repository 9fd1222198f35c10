package com.sytevia.common;

import android.app.Activity;
import android.content.Context;

import com.androidquery.AQuery;

/**
 * The app's AQuery type. It behaves as AQuery; the chained calls (id, image, ajax) return this
 * instance, so their result can be cast back to EdoAQuery.
 */
public class EdoAQuery extends AQuery {

    public EdoAQuery(Activity act) {
        super(act);
    }

    public EdoAQuery(Context context) {
        super(context);
    }
}
