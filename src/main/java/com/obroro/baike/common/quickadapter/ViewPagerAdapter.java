/*
 * Pages a ViewPager through a caller-supplied list of ready-made views; each view is also the key
 * object for its page.
 */
package com.obroro.baike.common.quickadapter;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 以View列表为页面的PagerAdapter
 */
public class ViewPagerAdapter extends PagerAdapter {

    private List<View> list = new ArrayList<>();

    public void setList(List<View> list) {
        // Stores the caller's list reference, not a copy; null is allowed and gives zero pages.
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = list.get(position);
        // A View can have only one parent, so a view still attached elsewhere is removed first;
        // adding it again would otherwise throw.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
