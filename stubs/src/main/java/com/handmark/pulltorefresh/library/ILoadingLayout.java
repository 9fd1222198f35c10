// Replacement for Android-PullToRefresh (com.handmark.pulltorefresh.library.ILoadingLayout).
package com.handmark.pulltorefresh.library;

/** The header that shows while the list is pulled or refreshing. */
public interface ILoadingLayout {
    /** Second line of the header, e.g. when the list was last updated. */
    void setLastUpdatedLabel(CharSequence label);
}
