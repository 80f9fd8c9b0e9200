/*
 * Connects MainActivity's annotated view fields to views under a given root and detaches them
 * again. The constructor fills all six fields by id; unbind clears them and works only once.
 */
package com.melrelix.mtmodulekit.activity;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melrelix.mtmodulekit.views.FilterView;
import com.melrelix.mtmodulekit.views.NoScrollViewPager;
import com.melrelix.uart.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Each lookup throws when the id is missing or the view has another type, naming the field in
   * the message.
   */
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.mMtitle = Utils.findRequiredViewAsType(source, R.id.mtitle, "field 'mMtitle'", TextView.class);
    target.mAbout = Utils.findRequiredViewAsType(source, R.id.about, "field 'mAbout'", TextView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mTablelayout = Utils.findRequiredViewAsType(source, R.id.tablelayout, "field 'mTablelayout'", TabLayout.class);
    target.mViewpager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewpager'", NoScrollViewPager.class);
    target.mFilterView = Utils.findRequiredViewAsType(source, R.id.main_filter, "field 'mFilterView'", FilterView.class);
  }

  /**
   * Clearing target before the fields makes a second call fail with IllegalStateException instead
   * of passing silently.
   */
  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMtitle = null;
    target.mAbout = null;
    target.mToolbar = null;
    target.mTablelayout = null;
    target.mViewpager = null;
    target.mFilterView = null;
  }
}
