// Replacement for PinnedHeaderListView (com.pinnedheaderlistview.PinnedHeaderListView): a ListView
// that keeps the header of the section at its top pinned while the section's items scroll under it.
package com.pinnedheaderlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * With a {@link SectionedBaseAdapter}, draws the header of the topmost visible section over the
 * list; the next section's header pushes it up as it arrives.
 */
public class PinnedHeaderListView extends ListView {
    private View mPinnedHeader;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        SectionedBaseAdapter adapter = getSectionedAdapter();
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        if (adapter == null || getChildCount() == 0 || first < 0 || first >= adapter.getCount()) {
            return;
        }
        mPinnedHeader = adapter.getSectionHeaderView(adapter.getSectionForPosition(first), mPinnedHeader, this);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        ViewGroup.LayoutParams params = mPinnedHeader.getLayoutParams();
        int heightSpec = params != null && params.height > 0
                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        int headerHeight = mPinnedHeader.getMeasuredHeight();
        mPinnedHeader.layout(0, 0, width, headerHeight);

        // The next section's header, once it reaches the pinned one, pushes it up.
        int offset = 0;
        for (int i = 1; i < getChildCount() && first + i < adapter.getCount(); i++) {
            if (adapter.isSectionHeader(first + i)) {
                int top = getChildAt(i).getTop();
                if (top < getPaddingTop() + headerHeight) {
                    offset = top - getPaddingTop() - headerHeight;
                }
                break;
            }
        }

        int saved = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        mPinnedHeader.draw(canvas);
        canvas.restoreToCount(saved);
    }

    private SectionedBaseAdapter getSectionedAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof SectionedBaseAdapter ? (SectionedBaseAdapter) adapter : null;
    }
}
