// Replacement for PinnedHeaderListView (com.pinnedheaderlistview.SectionedBaseAdapter), with the
// five-argument getItemView(section, position, rawPosition, convertView, parent) the app overrides.
package com.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * An adapter of sections, each a header row followed by its item rows. The flat list positions
 * ("raw" positions) run header 0, items of section 0, header 1, items of section 1, and so on.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    /** The view of item {@code position} of {@code section}, which sits at {@code rawPosition} in the list. */
    public abstract View getItemView(int section, int position, int rawPosition, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    /** Every section's header and items. */
    @Override
    public int getCount() {
        int count = 0;
        int sections = getSectionCount();
        for (int section = 0; section < sections; section++) {
            count += 1 + getCountForSection(section);
        }
        return count;
    }

    /** The item at the raw position, or null for a section header. */
    @Override
    public Object getItem(int rawPosition) {
        int[] place = locate(rawPosition);
        return place[1] < 0 ? null : getItem(place[0], place[1]);
    }

    /** The item's id, or -1 for a section header. */
    @Override
    public long getItemId(int rawPosition) {
        int[] place = locate(rawPosition);
        return place[1] < 0 ? -1 : getItemId(place[0], place[1]);
    }

    @Override
    public View getView(int rawPosition, View convertView, ViewGroup parent) {
        int[] place = locate(rawPosition);
        if (place[1] < 0) {
            return getSectionHeaderView(place[0], convertView, parent);
        }
        return getItemView(place[0], place[1], rawPosition, convertView, parent);
    }

    /** Headers and items are recycled apart. */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int rawPosition) {
        return isSectionHeader(rawPosition) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /** Section headers cannot be selected or clicked. */
    @Override
    public boolean isEnabled(int rawPosition) {
        return !isSectionHeader(rawPosition);
    }

    public boolean isSectionHeader(int rawPosition) {
        return locate(rawPosition)[1] < 0;
    }

    public int getSectionForPosition(int rawPosition) {
        return locate(rawPosition)[0];
    }

    /** The position within its section, or -1 for a section header. */
    public int getPositionInSectionForPosition(int rawPosition) {
        return locate(rawPosition)[1];
    }

    /** {section, position in section (-1 for the header)} of a raw position. */
    private int[] locate(int rawPosition) {
        int start = 0;
        int sections = getSectionCount();
        for (int section = 0; section < sections; section++) {
            int count = getCountForSection(section);
            if (rawPosition <= start + count) {
                return new int[] {section, rawPosition - start - 1};
            }
            start += count + 1;
        }
        throw new IndexOutOfBoundsException("position " + rawPosition + " of " + start);
    }
}
