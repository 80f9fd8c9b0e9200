/*
 * Binds the twelve annotated views of TestFragment: the constructor looks up each one by id in the
 * inflated layout, casts it to its field's type and stores it in the fragment. unbind releases the
 * fragment and sets those same fields back to null.
 */
package com.melrelix.mtmodulekit.fragment;

import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melrelix.uart.R;

public class TestFragment_ViewBinding implements Unbinder {
    private TestFragment target;

    /**
     * findRequiredViewAsType throws if a view is missing or has the wrong type; the quoted field
     * name appears in that error.
     */
    public TestFragment_ViewBinding(TestFragment target, View source) {
        this.target = target;

        target.mSelectimg = Utils.findRequiredViewAsType(source, R.id.selectall, "field 'mSelectimg'", ImageView.class);
        target.mTestselectll = Utils.findRequiredViewAsType(source, R.id.testselectll, "field 'mTestselectll'", LinearLayout.class);
        target.mScanRecycle = Utils.findRequiredViewAsType(source, R.id.scan_recycle, "field 'mScanRecycle'", RecyclerView.class);
        target.mLlBg = Utils.findRequiredViewAsType(source, R.id.ll_bg, "field 'mLlBg'", LinearLayout.class);
        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
        target.mTransbg = Utils.findRequiredViewAsType(source, R.id.transbg, "field 'mTransbg'", RelativeLayout.class);
        target.mTestrl = Utils.findRequiredViewAsType(source, R.id.testrl, "field 'mTestrl'", RelativeLayout.class);
        target.mSelectedll = Utils.findRequiredViewAsType(source, R.id.selectedll, "field 'mSelectedll'", LinearLayout.class);
        target.mTestbt = Utils.findRequiredViewAsType(source, R.id.testbt, "field 'mTestbt'", FloatingActionButton.class);
        target.mTesttx = Utils.findRequiredViewAsType(source, R.id.testtx, "field 'mTesttx'", TextView.class);
        target.mTesttips = Utils.findRequiredViewAsType(source, R.id.testtips, "field 'mTesttips'", TextView.class);
        target.mTesttipsrl = Utils.findRequiredViewAsType(source, R.id.testtipsrl, "field 'mTesttipsrl'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        TestFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before the fields are, so a second call fails with the exception
        // above instead of running again.
        this.target = null;

        target.mSelectimg = null;
        target.mTestselectll = null;
        target.mScanRecycle = null;
        target.mLlBg = null;
        target.swipeRefreshLayout = null;
        target.mTransbg = null;
        target.mTestrl = null;
        target.mSelectedll = null;
        target.mTestbt = null;
        target.mTesttx = null;
        target.mTesttips = null;
        target.mTesttipsrl = null;
    }
}
