/*
 * Binds the tab layout and pager fields of a SingleFragment by resource id, with both lookups
 * required, and sets them to null on unbind. A second unbind throws, since the first one clears
 * target.
 */
package com.melrelix.mtmodulekit.fragment;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melrelix.uart.R;

public class SingleFragment_ViewBinding implements Unbinder {
  private SingleFragment target;

  public SingleFragment_ViewBinding(SingleFragment target, View source) {
    this.target = target;

    target.mTablelayout = Utils.findRequiredViewAsType(source, R.id.tablelayout, "field 'mTablelayout'", TabLayout.class);
    target.mViewpager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewpager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    SingleFragment target = this.target;
    // Reached only on a repeated call, after target was cleared below.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.mTablelayout = null;
    target.mViewpager = null;
  }
}
