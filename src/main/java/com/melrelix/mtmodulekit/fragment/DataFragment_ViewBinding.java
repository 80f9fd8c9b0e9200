/*
 * Looks up seventeen views in a DataFragment's layout by resource id and stores each one in the
 * matching field of the fragment. unbind later sets those same fields back to null. The
 * constructor does every lookup at once from the given source view. An instance can be unbound
 * only once, because unbind drops its reference to the fragment. Each lookup is required:
 * Utils.findRequiredViewAsType fails when a view is missing or has another type, and the quoted
 * field text names the field in that failure.
 */
package com.melrelix.mtmodulekit.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melrelix.uart.R;

public class DataFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; a null here means the binding has already been
   * undone.
   */
  private DataFragment target;

  public DataFragment_ViewBinding(DataFragment target, View source) {
    this.target = target;

    target.mHexshow = Utils.findRequiredViewAsType(source, R.id.hexshow, "field 'mHexshow'", Switch.class);
    target.mSendtx = Utils.findRequiredViewAsType(source, R.id.sendtx, "field 'mSendtx'", TextView.class);
    target.receiveRate = Utils.findRequiredViewAsType(source, R.id.receive_rate, "field 'receiveRate'", TextView.class);
    target.receiveLength = Utils.findRequiredViewAsType(source, R.id.receive_length, "field 'receiveLength'", TextView.class);
    target.receiveSingle = Utils.findRequiredViewAsType(source, R.id.receive_single, "field 'receiveSingle'", TextView.class);
    target.mCleardata = Utils.findRequiredViewAsType(source, R.id.cleardata, "field 'mCleardata'", TextView.class);
    target.mHexsend = Utils.findRequiredViewAsType(source, R.id.hexsend, "field 'mHexsend'", Switch.class);
    target.mSendt = Utils.findRequiredViewAsType(source, R.id.sendt, "field 'mSendt'", Button.class);
    target.mWriteed = Utils.findRequiredViewAsType(source, R.id.writeed, "field 'mWriteed'", EditText.class);
    target.mRecycle = Utils.findRequiredViewAsType(source, R.id.recycle, "field 'mRecycle'", RecyclerView.class);
    target.mReceivcetx = Utils.findRequiredViewAsType(source, R.id.receivcetx, "field 'mReceivcetx'", TextView.class);
    target.mTimes = Utils.findRequiredViewAsType(source, R.id.times, "field 'mTimes'", TextView.class);
    target.tvSetLength = Utils.findRequiredViewAsType(source, R.id.tv_set_length, "field 'tvSetLength'", TextView.class);
    target.ivSetLength = Utils.findRequiredViewAsType(source, R.id.iv_set_length, "field 'ivSetLength'", ImageView.class);
    // Here the field ivTime is bound to R.id.time, so the id and field names differ, unlike the
    // other lookups.
    target.ivTime = Utils.findRequiredViewAsType(source, R.id.time, "field 'ivTime'", ImageView.class);
    target.tvSendFile = Utils.findRequiredViewAsType(source, R.id.tv_send_file, "field 'tvSendFile'", TextView.class);
    target.tvFileInfo = Utils.findRequiredViewAsType(source, R.id.tv_file_info, "field 'tvFileInfo'", TextView.class);
  }

  @Override
  public void unbind() {
    DataFragment target = this.target;
    // A second unbind call ends here with an exception rather than clearing nothing.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // The reference is dropped before the fields are cleared, so any later call takes the branch
    // above.
    this.target = null;

    // Nulling every view field lets the views be collected once the fragment's view is destroyed,
    // even while the fragment object itself lives on.
    target.mHexshow = null;
    target.mSendtx = null;
    target.receiveRate = null;
    target.receiveLength = null;
    target.receiveSingle = null;
    target.mCleardata = null;
    target.mHexsend = null;
    target.mSendt = null;
    target.mWriteed = null;
    target.mRecycle = null;
    target.mReceivcetx = null;
    target.mTimes = null;
    target.tvSetLength = null;
    target.ivSetLength = null;
    target.ivTime = null;
    target.tvSendFile = null;
    target.tvFileInfo = null;
  }
}
