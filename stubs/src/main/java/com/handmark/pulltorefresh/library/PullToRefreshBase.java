// Replacement for Android-PullToRefresh (com.handmark.pulltorefresh.library.PullToRefreshBase):
// a vertical layout holding a refreshable view under a pull header. Pulling the view down from its
// top past the header's height and letting go, or calling setRefreshing(), starts a refresh: the
// header stays open with a spinner and the OnRefreshListener is called. onRefreshComplete() closes it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/** Pull-to-refresh around a view of type T (see the note at the top of the file). */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which pulls start a refresh. */
    public enum Mode {
        /** No pull refreshes; setRefreshing() still does. */
        DISABLED,
        /** Pulling down from the top refreshes. */
        PULL_FROM_START
    }

    /** Called when a refresh starts. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Finger travel per pixel of header shown. */
    private static final float FRICTION = 2.0f;

    private final T mRefreshableView;
    private final LoadingLayout mHeader;
    private final int mTouchSlop;
    private final int mRefreshHeight;

    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mRefreshing;
    private boolean mDragging;
    private float mInitialY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshHeight = LoadingLayout.dp(context, 60);

        mHeader = new LoadingLayout(context);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Makes the view that is pulled; called once, from the constructor. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the refreshable view is scrolled to its top, so a downward pull belongs to the header. */
    protected abstract boolean isReadyForPullStart();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return mHeader;
    }

    public final boolean isRefreshing() {
        return mRefreshing;
    }

    /** Starts a refresh as a pull would: opens the header and calls the listener. */
    public final void setRefreshing() {
        if (!mRefreshing) {
            startRefreshing();
        }
    }

    /** Ends the refresh and closes the header. */
    public final void onRefreshComplete() {
        if (mRefreshing) {
            mRefreshing = false;
            mHeader.pulling(false);
            setHeaderHeight(0);
        }
    }

    private boolean canPull() {
        return mMode == Mode.PULL_FROM_START && !mRefreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!canPull()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = false;
                mInitialY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && event.getY() - mInitialY > mTouchSlop && isReadyForPullStart()) {
                    mDragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canPull()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch, e.g. over an empty list.
                if (!isReadyForPullStart()) {
                    return false;
                }
                mDragging = false;
                mInitialY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    if (event.getY() - mInitialY <= mTouchSlop) {
                        return true;
                    }
                    mDragging = true;
                }
                int shown = Math.max(0, Math.round((event.getY() - mInitialY) / FRICTION));
                setHeaderHeight(shown);
                mHeader.pulling(shown >= mRefreshHeight);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && mHeader.getLayoutParams().height >= mRefreshHeight) {
                        startRefreshing();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                return true;
        }
        return false;
    }

    private void startRefreshing() {
        mRefreshing = true;
        setHeaderHeight(mRefreshHeight);
        mHeader.refreshing();
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }

    private void setHeaderHeight(int height) {
        LayoutParams params = (LayoutParams) mHeader.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            mHeader.setLayoutParams(params);
        }
    }
}
