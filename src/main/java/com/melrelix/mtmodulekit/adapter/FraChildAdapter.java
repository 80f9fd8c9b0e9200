package com.melrelix.mtmodulekit.adapter;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter that reads a list owned by the caller.
 */
public class FraChildAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    public FraChildAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        // The list is kept by reference, not copied. Changes made by the caller show after a
        // notify.
        this.fragments = fragments;
    }

    @Override
    public int getItemPosition(Object object) {
        // The position is the fragment's current index in that shared list; a fragment no longer
        // in it is dropped.
        int position = fragments.indexOf(object);
        return position >= 0 ? position : POSITION_NONE;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
