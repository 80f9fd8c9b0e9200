/*
 * Binds the four view fields of ListFragments to its layout by resource id and clears them on
 * unbind. Every lookup is required, so the layout must hold all four views with matching types. A
 * binding can be undone once; a second unbind throws because target is already null.
 */
package com.melrelix.mtmodulekit.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melrelix.uart.R;

public class ListFragments_ViewBinding implements Unbinder {
  private ListFragments target;

  public ListFragments_ViewBinding(ListFragments target, View source) {
    this.target = target;

    target.mLlFilter = Utils.findRequiredViewAsType(source, R.id.ll_filter, "field 'mLlFilter'", LinearLayout.class);
    target.mScanRecycle = Utils.findRequiredViewAsType(source, R.id.scan_recycle, "field 'mScanRecycle'", RecyclerView.class);
    target.mLlBg = Utils.findRequiredViewAsType(source, R.id.ll_bg, "field 'mLlBg'", LinearLayout.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    ListFragments target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Dropping target first is what lets the check above catch a repeated call.
    this.target = null;

    target.mLlFilter = null;
    target.mScanRecycle = null;
    target.mLlBg = null;
    target.swipeRefreshLayout = null;
  }
}
