/*
 * Supplies the pager pages: index 0 builds a new GalleryFragment, index 1 a new
 * TopBackgroundsFragment, and any other index gives null. getCount() reports the pageCount passed to the
 * constructor.
 */
package com.km.gallerylibrary.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.km.gallerylibrary.gallery.fragment.GalleryFragment;
import com.km.gallerylibrary.topbackground.fragment.TopBackgroundsFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    int pageCount;
    public TabsPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    @Override
    public Fragment getItem(int index) {

        // A fresh fragment instance is created on each call, none is cached.
        switch (index) {
            case 0:
                return GalleryFragment.newInstance();
            case 1:
                return TopBackgroundsFragment.newInstance();

        }
        return null;
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
