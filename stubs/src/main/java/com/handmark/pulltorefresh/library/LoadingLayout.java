// Replacement for Android-PullToRefresh: the pull header of PullToRefreshBase.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A spinner, a state line ("Pull to refresh", "Release to refresh", "Refreshing...") and the last-updated line. */
final class LoadingLayout extends LinearLayout implements ILoadingLayout {
    private final ProgressBar mProgress;
    private final TextView mLabel;
    private final TextView mLastUpdated;

    LoadingLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgress.setVisibility(View.INVISIBLE);
        LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER_VERTICAL;
        progressParams.rightMargin = dp(context, 8);
        addView(mProgress, progressParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        mLabel = new TextView(context);
        mLastUpdated = new TextView(context);
        mLastUpdated.setTextSize(12);
        mLastUpdated.setVisibility(View.GONE);
        texts.addView(mLabel);
        texts.addView(mLastUpdated);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_VERTICAL;
        addView(texts, textParams);

        int padding = dp(context, 10);
        setPadding(padding, padding, padding, padding);
        pulling(false);
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        mLastUpdated.setText(label);
        mLastUpdated.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
    }

    /** Shows whether letting go now would refresh. */
    void pulling(boolean releaseToRefresh) {
        mProgress.setVisibility(View.INVISIBLE);
        mLabel.setText(releaseToRefresh ? "Release to refresh" : "Pull to refresh");
    }

    void refreshing() {
        mProgress.setVisibility(View.VISIBLE);
        mLabel.setText("Refreshing...");
    }

    static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
