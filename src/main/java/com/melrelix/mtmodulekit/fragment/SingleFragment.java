/*
 * Hosts a tab strip and a pager whose two pages show a DataFragment and an InfoFragment for one
 * MTModule. The root view is inflated and the tabs are built only once; later onCreateView calls
 * reuse that view after detaching it from its old parent. setModule must come before the first
 * onCreateView, since the pages get the module only when setupTabs creates them. The fragment's
 * visibility is forwarded to MainActivity through setListScanning.
 */
package com.melrelix.mtmodulekit.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.melrelix.modulekit.MTModule;
import com.melrelix.mtmodulekit.activity.MainActivity;
import com.melrelix.mtmodulekit.adapter.FraChildAdapter;
import com.melrelix.uart.R;

import java.util.ArrayList;
import java.util.List;

/**
 *
 *  Holds a TabLayout and a ViewPager; the ViewPager shows a {@link DataFragment} and an {@link InfoFragment}.
 *
 */
public class SingleFragment extends Fragment {
    private ViewGroup rootView;
    @BindView(R.id.tablelayout)
    TabLayout mTablelayout;
    @BindView(R.id.viewpager)
    ViewPager mViewpager;
    Unbinder unbinder;
    /**
     * Page order is fixed: index 0 is the DataFragment, which refreshData relies on, and index 1
     * is the InfoFragment.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private FraChildAdapter pagerAdapter;
    private MTModule module;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is created once and reused; it is detached from any previous parent.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.fra_single, container, false);
            ButterKnife.bind(this, rootView);
            setupTabs();
        } else {
            // A reused view may still sit in its old container, so it is removed there before
            // being returned again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    public void setModule(MTModule module) {
        this.module = module;
    }

    /**
     * Calls stopSending on the data page; before the first onCreateView the list is empty, and
     * get(0) throws IndexOutOfBoundsException.
     */
    public void refreshData() {
        DataFragment dataFragment = (DataFragment) fragments.get(0);
        dataFragment.stopSending();
    }

    /**
     *  Sets up two tabs: R.string.tr and R.string.info.
     */
    private void setupTabs() {
        mTablelayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        mTablelayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        fragments.clear();
        DataFragment dataFragment = new DataFragment();
        dataFragment.setModule(module);
        InfoFragment infoFragment = new InfoFragment();
        infoFragment.setModule(module);
        fragments.add(dataFragment);
        fragments.add(infoFragment);
        pagerAdapter = new FraChildAdapter(getChildFragmentManager(), fragments);
        mViewpager.setAdapter(pagerAdapter);
        // A limit of 2 keeps both pages alive once they are created, so switching tabs does not
        // destroy either page.
        mViewpager.setOffscreenPageLimit(2);
        mTablelayout.setupWithViewPager(mViewpager);
        // Titles are set after setupWithViewPager, which rebuilds the tabs from the adapter and
        // would replace titles set earlier.
        mTablelayout.getTabAt(0).setText(getString(R.string.tr));
        mTablelayout.getTabAt(1).setText(getString(R.string.info));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Skips calls made before the fragment is attached or while it is hosted by another
        // activity type.
        if (getActivity() != null && (getActivity() instanceof MainActivity)) {
            ((MainActivity) getActivity()).setListScanning(isVisibleToUser);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }
}
