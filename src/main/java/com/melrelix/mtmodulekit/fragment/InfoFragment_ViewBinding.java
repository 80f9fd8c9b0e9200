/*
 * Binds the fourteen view fields of an InfoFragment to views in its layout by resource id, and
 * clears them again on unbind. Every lookup happens in the constructor from the given source view.
 * Each lookup is required, so a missing view or a view of the wrong type stops the binding. The
 * quoted field text only names the field when a lookup fails. After unbind the instance holds no
 * fragment, and a second call throws.
 */
package com.melrelix.mtmodulekit.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melrelix.uart.R;

public class InfoFragment_ViewBinding implements Unbinder {
  private InfoFragment target;

  public InfoFragment_ViewBinding(InfoFragment target, View source) {
    this.target = target;

    target.mServiceu = Utils.findRequiredViewAsType(source, R.id.serviceu, "field 'mServiceu'", TextView.class);
    target.mReceivceu = Utils.findRequiredViewAsType(source, R.id.receivceu, "field 'mReceivceu'", TextView.class);
    target.mSendu = Utils.findRequiredViewAsType(source, R.id.sendu, "field 'mSendu'", TextView.class);
    target.mManufacturer = Utils.findRequiredViewAsType(source, R.id.info_manufacturer, "field 'mManufacturer'", TextView.class);
    target.mModel = Utils.findRequiredViewAsType(source, R.id.info_model, "field 'mModel'", TextView.class);
    target.mSoftwareVersion = Utils.findRequiredViewAsType(source, R.id.info_software_version, "field 'mSoftwareVersion'", TextView.class);
    target.mHardwareVersion = Utils.findRequiredViewAsType(source, R.id.info_hardware_version, "field 'mHardwareVersion'", TextView.class);
    target.mFirmwareVersion = Utils.findRequiredViewAsType(source, R.id.info_firmware_version, "field 'mFirmwareVersion'", TextView.class);
    // The field mMacAddress is bound to R.id.info_macaddress; InfoFragment writes the SERIALNUMBER
    // entry into it.
    target.mMacAddress = Utils.findRequiredViewAsType(source, R.id.info_macaddress, "field 'mMacAddress'", TextView.class);
    target.sysInfoLayout = Utils.findRequiredViewAsType(source, R.id.info_sys_layout, "field 'sysInfoLayout'", LinearLayout.class);
    target.mTransmitLL = Utils.findRequiredViewAsType(source, R.id.info_transmit_ll, "field 'mTransmitLL'", LinearLayout.class);
    target.mTransmitType = Utils.findRequiredViewAsType(source, R.id.info_transmit, "field 'mTransmitType'", TextView.class);
    target.rlService1800 = Utils.findRequiredViewAsType(source, R.id.rl_service_1800, "field 'rlService1800'", RelativeLayout.class);
    target.tvService2a04 = Utils.findRequiredViewAsType(source, R.id.tv_characteristic_2a04_value, "field 'tvService2a04'", TextView.class);
  }

  @Override
  public void unbind() {
    InfoFragment target = this.target;
    // Throws on a repeated call, because the first call has already set target to null.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    // Clearing these lets the views be collected while the fragment may live on; InfoFragment
    // checks sysInfoLayout for null before it touches the others.
    target.mServiceu = null;
    target.mReceivceu = null;
    target.mSendu = null;
    target.mManufacturer = null;
    target.mModel = null;
    target.mSoftwareVersion = null;
    target.mHardwareVersion = null;
    target.mFirmwareVersion = null;
    target.mMacAddress = null;
    target.sysInfoLayout = null;
    target.mTransmitLL = null;
    target.mTransmitType = null;
    target.rlService1800 = null;
    target.tvService2a04 = null;
  }
}
