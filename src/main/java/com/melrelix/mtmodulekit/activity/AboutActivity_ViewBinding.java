/*
 * Binds the about screen's toolbar, image, version text, website text and root layout into fields
 * of an AboutActivity, and clears them again on unbind.
 */
package com.melrelix.mtmodulekit.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melrelix.uart.R;

public class AboutActivity_ViewBinding implements Unbinder {
  private AboutActivity target;

  /**
   * Each lookup throws if the id is absent or the view has another type, and the message names the
   * field.
   */
  public AboutActivity_ViewBinding(AboutActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'mImageView'", ImageView.class);
    target.mVerson = Utils.findRequiredViewAsType(source, R.id.verson, "field 'mVerson'", TextView.class);
    target.mWebsite = Utils.findRequiredViewAsType(source, R.id.website, "field 'mWebsite'", TextView.class);
    target.mActivityAbout = Utils.findRequiredViewAsType(source, R.id.activity_about, "field 'mActivityAbout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    AboutActivity target = this.target;
    // Clearing target before the fields makes a second unbind throw rather than repeat.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mImageView = null;
    target.mVerson = null;
    target.mWebsite = null;
    target.mActivityAbout = null;
  }
}
