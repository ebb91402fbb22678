package com.km.gallerylibrary.topbackground.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.j;
import android.support.v4.app.n;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.km.gallerylibrary.topbackground.bean.TopBackground;
import com.km.gallerylibrary.topbackground.fragment.CategoryFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class BackgroundPagerAdapter extends n {
    SparseArray<Fragment> fragments;
    private HashMap<String, ArrayList<TopBackground>> categories;
    private int count;
    public BackgroundPagerAdapter(j fm, HashMap<String, ArrayList<TopBackground>> currentBackgrounds, int categoryCount) {
        super(fm);
        fragments = new SparseArray<>();
        this.categories = currentBackgrounds;
        this.count = categoryCount;

    }

    @Override
    public Fragment a(int position) {
        Fragment categoryFragment = CategoryFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("index", position);
        bundle.putSerializable("currentItem", this.categories);
        categoryFragment.b(bundle);

        return categoryFragment;

    }

    @Override
    public int b() {
        return this.count;
    }

    @Override
    public Object a(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.a(container, position);
        fragments.put(position, fragment);
        return fragment;
    }
    @Override
    public void a(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.a(container, position, object);
    }
}
