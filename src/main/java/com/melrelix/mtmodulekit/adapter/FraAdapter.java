/*
 * Supplies a ViewPager with pages from the adapter's own copy of a fragment list, and setFragments
 * replaces that copy before asking the pager to refresh. On refresh, getItemPosition reports
 * fragments gone from the list as POSITION_NONE. destroyItem then removes those fragments with a
 * direct transaction. When the base class hands back a different instance for a slot,
 * instantiateItem adds the listed fragment itself.
 */
package com.melrelix.mtmodulekit.adapter;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FraAdapter extends FragmentStatePagerAdapter {

    /**
     * The adapter keeps its own copy, so later changes to the list passed in do not reach the
     * pager until setFragments is called.
     */
    private List<Fragment> fragments = new ArrayList<>();

    private FragmentManager fragmentManager;

    public FraAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragmentManager = fm;
        if (fragments == null) {
            return;
        }
        this.fragments.addAll(fragments);

    }

    @Override
    public int getItemPosition(Object object) {
        Fragment page = (Fragment) object;
        // Fragments missing from the current list, or not added, report POSITION_NONE so the
        // pager drops them. Fragments still listed keep their current index.
        if (page.isAdded() && fragments.contains(object)) {
            return fragments.indexOf(object);
        } else {
            return POSITION_NONE;
        }

    }

    @Override
    public Parcelable saveState() {
        // Returning null means the pager saves no page state, so nothing is restored from it.
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = (Fragment) super.instantiateItem(container, position);

        final Fragment next = fragments.get(position);

        // If the base class returned a different fragment for this slot, the listed one is added
        // to the pager's container instead, allowing state loss.
        if (f == next) {
            return f;
        } else {
            final int id = container.getId();
            fragmentManager.beginTransaction().add(id, next).commitAllowingStateLoss();
            return next;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        // Only fragments still in the list go through the base class; the rest are removed
        // outright.
        if (fragments.contains(fragment)) {
            super.destroyItem(container, position, fragment);
        } else {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }

    }

    public void setFragments(List<Fragment> fragments) {
        if (fragments == null) {
            return;
        }
        this.fragments.clear();
        this.fragments.addAll(fragments);
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
