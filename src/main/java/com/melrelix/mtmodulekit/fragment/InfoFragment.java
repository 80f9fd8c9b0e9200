/*
 * Shows the service, write and notify UUIDs of an MTModule. When the fragment becomes visible to
 * the user, it also shows the module's system information and transport mode. The UUIDs are filled
 * in only during onCreateView, so setModule must be called before the view is created for them to
 * appear. System information is read again on every visible hint, but only while a module is set
 * and the views are bound. View fields are bound in onCreateView and released in onDestroyView
 * through the stored Unbinder.
 */
package com.melrelix.mtmodulekit.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.melrelix.modulekit.MTModule;
import com.melrelix.modulekit.constants.Constants;
import com.melrelix.modulekit.constants.UuidEntity;
import com.melrelix.uart.R;

import java.util.HashMap;

public class InfoFragment extends Fragment {

    /**
     * Stays null until setModule is called; both methods that read it check for null first.
     */
    private MTModule module;

    @BindView(R.id.serviceu)
    TextView mServiceu;
    @BindView(R.id.receivceu)
    TextView mReceivceu;
    @BindView(R.id.sendu)
    TextView mSendu;
    @BindView(R.id.info_manufacturer)
    TextView mManufacturer;
    @BindView(R.id.info_model)
    TextView mModel;
    @BindView(R.id.info_software_version)
    TextView mSoftwareVersion;
    @BindView(R.id.info_hardware_version)
    TextView mHardwareVersion;
    @BindView(R.id.info_firmware_version)
    TextView mFirmwareVersion;
    @BindView(R.id.info_macaddress)
    TextView mMacAddress;
    @BindView(R.id.info_sys_layout)
    LinearLayout sysInfoLayout;
    @BindView(R.id.info_transmit_ll)
    LinearLayout mTransmitLL;
    @BindView(R.id.info_transmit)
    TextView mTransmitType;
    @BindView(R.id.rl_service_1800)
    RelativeLayout rlService1800;
    @BindView(R.id.tv_characteristic_2a04_value)
    TextView tvService2a04;
    /**
     * Kept from onCreateView so that onDestroyView can clear the bound view fields.
     */
    Unbinder unbinder;

    private boolean loaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the returned view is attached by the fragment machinery, not
        // here.
        View view = inflater.inflate(R.layout.fra_info, null, false);
        unbinder = ButterKnife.bind(this, view);
        showUuids();
        return view;
    }

    private void showUuids() {

        // Without a module, the three UUID fields keep whatever text the layout gives them.
        if (module == null) {
            return;
        }
        UuidEntity uuidEntity = module.getUuidEntity();
        if (uuidEntity != null) {
            // Each UUID is checked on its own, so a module with a service UUID but no notify UUID
            // still fills the service field and leaves the receive field as laid out.
            if (uuidEntity.getServiceUUID() != null) {
                mServiceu.setText(uuidEntity.getServiceUUID().toString());
            }
            if (uuidEntity.getWriteUUID() != null) {
                // The write UUID goes to the send field, and the notify UUID goes to the receive
                // field below.
                mSendu.setText(uuidEntity.getWriteUUID().toString());
            }
            if (uuidEntity.getNotifyUUID() != null) {
                mReceivceu.setText(uuidEntity.getNotifyUUID().toString());
            }
        }
    }

    /**
     * Must be called before onCreateView for the UUIDs to show; a later call only affects the
     * system information read on the next visible hint.
     */
    public void setModule(MTModule module) {
        this.module = module;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Needs a module and a bound view; a hint before or after them is ignored.
        if (isVisibleToUser && module != null && sysInfoLayout != null) {
            // Read afresh on each visible hint, so changes in the module's info appear the next
            // time this page is shown.
            HashMap<String, String> systemInfos = module.getSystemInfos();
            // A null or empty map hides the whole system block instead of showing blank rows.
            if (systemInfos == null || systemInfos.size() == 0) {
                sysInfoLayout.setVisibility(View.GONE);
            } else {
                sysInfoLayout.setVisibility(View.VISIBLE);
                // A missing key gives null, which setText shows as empty text.
                mManufacturer.setText(systemInfos.get(Constants.MANUFACTURER));
                mModel.setText(systemInfos.get(Constants.MODLENUMBER));
                mSoftwareVersion.setText(systemInfos.get(Constants.SOFTWARE_VERSION));
                mHardwareVersion.setText(systemInfos.get(Constants.HARDWARE_VERSION));
                mFirmwareVersion.setText(systemInfos.get(Constants.FIRMWARE_VERSION));
                // The MAC address field is filled from the SERIALNUMBER entry, not from a MAC key.
                mMacAddress.setText(systemInfos.get(Constants.SERIALNUMBER));
                // TextUtils.isEmpty is true for both null and zero-length text, and either one
                // hides the transport row.
                if (TextUtils.isEmpty(module.getTransportMode())) {
                    mTransmitLL.setVisibility(View.GONE);
                } else {
                    mTransmitLL.setVisibility(View.VISIBLE);
                    mTransmitType.setText(module.getTransportMode());
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbinder is null if onCreateView never ran, so this check keeps onDestroyView from
        // calling unbind on null.
        if (unbinder != null) {
            unbinder.unbind();
        }
    }
}
