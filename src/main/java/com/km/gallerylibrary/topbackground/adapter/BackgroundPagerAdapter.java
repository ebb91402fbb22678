/*
 * Supplies the pages of a ViewPager, each one a new CategoryFragment that gets its page index and
 * the shared category map as arguments. The page count is fixed by the constructor.
 * instantiateItem and destroyItem keep a SparseArray of the pages currently attached, keyed by
 * position.
 */
package com.km.gallerylibrary.topbackground.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.km.gallerylibrary.topbackground.bean.TopBackground;
import com.km.gallerylibrary.topbackground.fragment.CategoryFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class BackgroundPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Holds the attached page fragments by position; entries are added when a page is created or
     * restored and removed when it is destroyed.
     */
    SparseArray<Fragment> fragments;
    private HashMap<String, ArrayList<TopBackground>> categories;
    private int count;
    public BackgroundPagerAdapter(FragmentManager fm, HashMap<String, ArrayList<TopBackground>> currentBackgrounds, int categoryCount) {
        super(fm);
        fragments = new SparseArray<>();
        this.categories = currentBackgrounds;
        this.count = categoryCount;

    }

    @Override
    public Fragment getItem(int position) {
        // Every page gets the same map object; the page tells which category to show only through
        // the "index" value, which CategoryFragment turns into a category key.
        Fragment categoryFragment = CategoryFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("index", position);
        bundle.putSerializable("currentItem", this.categories);
        categoryFragment.setArguments(bundle);

        return categoryFragment;

    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a restored fragment rather than one from getItem, so recording
        // its result here tracks whichever instance is actually shown.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }
}
