package com.sytevia.activities;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter over the smart list's ready-made card pages. It works on the caller's list itself,
 * so removeViewAtPosition also drops the page from that list. getItemPosition answers POSITION_NONE,
 * so after notifyDataSetChanged the pager rebuilds its pages and a removed card disappears.
 */
public class EdoSmartListVewPagerAdapter extends PagerAdapter {
    private final ArrayList<View> mViewList;

    public EdoSmartListVewPagerAdapter(ArrayList<View> viewList) {
        mViewList = viewList;
    }

    public void removeViewAtPosition(int position) {
        mViewList.remove(position);
    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViewList.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
