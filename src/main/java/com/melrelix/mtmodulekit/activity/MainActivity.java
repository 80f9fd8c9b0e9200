/*
 * Hosts a tabbed pager whose first two pages are a device list and a test page, followed by one
 * page per module the user opens. Three sequences are kept in step: modules, fragments and tabs,
 * where module i sits at fragment and tab i + 2. toggleModule and removeModule edit the two lists,
 * push the fragment list to the adapter and then rebuild the module tabs. Startup checks
 * Bluetooth, requests location and storage permissions if any are missing, and shows a blocking
 * agreement dialog while the stored flag is false. Bluetooth broadcasts and permission grants
 * start list scanning, and filter changes reach the selected page only while the filter view
 * reports itself hidden.
 */
package com.melrelix.mtmodulekit.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bigkoo.svprogresshud.SVProgressHUD;
import com.githang.statusbar.StatusBarCompat;
import com.melrelix.modulekit.MTModule;
import com.melrelix.modulekit.MTModuleManager;
import com.melrelix.modulekit.enums.BluetoothState;
import com.melrelix.mtmodulekit.adapter.FraAdapter;
import com.melrelix.mtmodulekit.fragment.ListFragments;
import com.melrelix.mtmodulekit.fragment.SingleFragment;
import com.melrelix.mtmodulekit.fragment.TestFragment;
import com.melrelix.mtmodulekit.model.ModuleEntity;
import com.melrelix.mtmodulekit.utils.PermissionHelper;
import com.melrelix.mtmodulekit.views.FilterView;
import com.melrelix.mtmodulekit.views.NoScrollViewPager;
import com.melrelix.uart.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the FilterView listener and routes each filter change to the page under the selected
 * tab; its View.OnClickListener method has an empty body.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, FilterView.FilterChangeListener {

    @BindView(R.id.mtitle) TextView mMtitle;
    @BindView(R.id.about) TextView mAbout;
    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.tablelayout) TabLayout mTablelayout;
    @BindView(R.id.viewpager) NoScrollViewPager mViewpager;
    /**
     * Its visibility is set only in onPageSelected; hideFilterView and showFilterView resend its
     * current values and do not change visibility.
     */
    @BindView(R.id.main_filter) FilterView mFilterView;


    /**
     * Assigned in registerBluetoothReceiver at the end of onCreate; removeModule and finish use it
     * to disconnect modules.
     */
    private MTModuleManager moduleManager;

    /**
     * Created on the main thread in onCreate; it runs the delayed scan after a permission grant.
     */
    private Handler handler;

    private PermissionHelper permissionHelper;

    /**
     * Modules currently open as pages, in tab order: entry i owns the fragment at fragments index
     * i + 2 and the tab at position i + 2.
     */
    private List<ModuleEntity> modules = new ArrayList<>();

    /**
     * Index of the page last selected, set from onPageSelected.
     */
    private int currentPosition = 0;

    private ListFragments listFragment;
    private TestFragment testFragment;

    /**
     * Pager contents handed to FraAdapter: the list page, the test page, then one SingleFragment
     * per modules entry in the same order.
     */
    private List<Fragment> fragments;
    private FraAdapter pagerAdapter;
    /**
     * Mirrors the agreement checkbox; the OK button stores the agreement only while this is true.
     */
    private boolean agreementChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setStatusBarColor();
        // Binding needs the content view set just above, and every later step reads the bound
        // fields.
        ButterKnife.bind(this);
        initViews();
        // checkBluetoothState may call finish() before registerBluetoothReceiver assigns
        // moduleManager. This is harmless because `modules` is still empty, so finish() does not
        // touch moduleManager.
        MTModuleManager.getInstance(this).checkBluetoothState();
        setupViewPagerListeners();
        // Runs after initViews because, when all permissions are already granted, it starts
        // scanning on listFragment at once.
        requestPermissions();
        // The handler is read only inside the grant callback, which arrives through
        // onRequestPermissionsResult after onCreate returns, so assigning it after
        // requestPermissions is enough.
        handler = new Handler();
        checkBluetoothState();
        // The enable request from checkBluetoothState is answered later by the user, so a receiver
        // registered here still catches the resulting STATE_ON broadcast.
        registerBluetoothReceiver();
    }

    private void registerBluetoothReceiver() {
        moduleManager = MTModuleManager.getInstance(this);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver,filter);
    }

    /**
     * Turning Bluetooth off forwards the filter as shown; turning it on restarts list scanning and
     * forwards the filter as hidden. A missing EXTRA_STATE reads as 0, which matches none of the
     * cases, and the two transitional states are ignored.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()){
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int blueState = intent.getIntExtra
                            (BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_OFF:
                            showFilterView();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            listFragment.startScanOnly();
                            hideFilterView();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            break;
                    }
            }
        }
    };

    private void initViews() {
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        mTablelayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        mTablelayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        fragments = new ArrayList<>();
        listFragment = new ListFragments();
        testFragment = new TestFragment();
        fragments.add(listFragment);
        fragments.add(testFragment);
        pagerAdapter = new FraAdapter(getSupportFragmentManager(), fragments);
        mViewpager.setAdapter(pagerAdapter);
        // ViewPager keeps up to five pages on each side of the current one alive, so list, test
        // and module pages keep their views while switching tabs.
        mViewpager.setOffscreenPageLimit(5);
        mViewpager.setNoScroll(false);
        // setupWithViewPager creates the tabs from the adapter, so the tab count follows the
        // fragment list; the fixed titles are set right after.
        mTablelayout.setupWithViewPager(mViewpager);
        mTablelayout.getTabAt(0).setText(getString(R.string.list));
        mTablelayout.getTabAt(1).setText(getString(R.string.test));
        mAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });
        mFilterView.setOnFilterViewListener(this);

        refreshTabTitles();

        // The flag sits in default shared preferences under "agreement" and is written only by the
        // dialog's OK button, so the dialog shows on every launch until then.
        boolean agreed = PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean("agreement", false);
        if (!agreed){
            showAgreementDialog();
        }
    }

    private void setStatusBarColor() {
        StatusBarCompat.setStatusBarColor(this,  ContextCompat.getColor(this, R.color.maincolor), true);
    }


    /**
     * Re-applies the titles of the two fixed tabs; refreshModuleTabs calls it before decorating
     * the module tabs.
     */
    private void refreshTabTitles() {
        mTablelayout.getTabAt(0).setText(getString(R.string.list));
        mTablelayout.getTabAt(1).setText(getString(R.string.test));
    }

    /**
     * Gives each module tab a custom view with the module name, MAC address and a close icon, then
     * selects the last tab when modules exist, otherwise the list tab. Example: with two modules
     * the tab count is 4, so tab 3, the second module, is selected. It expects tab i + 2 to exist
     * for every module, so the tab layout must already reflect the updated adapter.
     */
    private void refreshModuleTabs() {
        refreshTabTitles();
        for (int i = 0; i < modules.size(); i++) {
            MTModule module = modules.get(i).getMTModule();
            /** Change to a customised view for the tab */
            View tabView = View.inflate(this, R.layout.test, null);
            TextView deviceName = tabView.findViewById(R.id.device_name);
            TextView deviceMac = tabView.findViewById(R.id.device_mac);
            ImageView closetab = tabView.findViewById(R.id.closetab);
            // The tag carries the MAC so the click handler finds the module through removeModule,
            // whatever the tab's index is by then.
            closetab.setTag(module.getMacAddress());
            closetab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String) v.getTag();
                    // true makes removeModule show the disconnected notice.
                    removeModule(tag,true);
                }
            });
            deviceName.setText(module.getName());
            deviceMac.setText(module.getMacAddress());

            TabLayout.Tab tab = mTablelayout.getTabAt(i + 2);
            tab.setCustomView(tabView);
        }
        TabLayout.Tab tab =
                modules.size() > 0 ? mTablelayout.getTabAt(mTablelayout.getTabCount() - 1) : mTablelayout.getTabAt(0);

        tab.select();
    }


    /**
     * Only two states act: a powered-off adapter triggers the system enable request, and missing
     * BLE support shows a toast and closes the activity; any other state does nothing here.
     */
    private void checkBluetoothState(){
        BluetoothState state = MTModuleManager.getInstance(this).checkBluetoothState();
        switch (state){
            case BluetoothStatePowerOff:
                requestBluetoothEnable();
                break;
            case BluetoothStateNotSupported:
                Toast.makeText(MainActivity.this, "Not Support BLE", Toast.LENGTH_SHORT).show();
                finish();
                break;

        }
    }


    private void requestBluetoothEnable() {
        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 1 tags the request; when the user turns Bluetooth on, bluetoothReceiver
        // sees STATE_ON and starts scanning.
        startActivityForResult(enableBtIntent, 1);
    }

    private void setupViewPagerListeners() {
        // Tabs and pager are linked both ways: tab clicks move the pager here, and the page
        // listener below moves the tab indicator.
        mTablelayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewpager));
        mViewpager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTablelayout) {

            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            // Module pages, position 2 and up, hide the filter bar; the list and test pages
            // forward the filter as hidden and then make the bar visible.
            @Override public void onPageSelected(int position) {
                super.onPageSelected(position);
                currentPosition = position;
                if (position >= 2) {
                    mFilterView.setVisibility(View.GONE);
                } else {
                    hideFilterView();
                    mFilterView.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * If coarse location, fine location and storage read are all granted, scanning starts at once;
     * otherwise all three are requested with code 110 and the callback decides what follows.
     */
    private void requestPermissions() {

        permissionHelper = new PermissionHelper();
        if (permissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            && permissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            && permissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            listFragment.startScanOnly();
        } else {
            permissionHelper.requestPermissions(this,
                    new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                                   Manifest.permission.READ_EXTERNAL_STORAGE }, 110, R.string.require_permission_text);
            // Setting the callback after the request still works because results arrive later,
            // when onRequestPermissionsResult forwards them to the helper.
            permissionHelper.setPermissionCallback(new PermissionHelper.PermissionCallback() {
                @Override
                public void onPermissionsGranted(int requestCode, String[] perms) {
                    // Scanning starts one second after the grant rather than at once.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideFilterView();
                            listFragment.startScanOnly();
                        }
                    }, 1000);
                }

                @Override
                public void onPermissionsDenied(int requestCode, String[] perms, String[] deniedPermissions) {
                    // Denial keeps the activity open: OK repeats the request through requestAgain,
                    // while Cancel only closes the dialog.
                    new MaterialDialog.Builder(MainActivity.this)
                            .content(R.string.permission_location_refuse)
                            .positiveText(R.string.ok).negativeText(R.string.cancel)
                            .cancelable(false).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            permissionHelper.requestAgain();
                        }
                    }).show();

                }

                @Override
                public void onPermissionsPermanentlyDenied(int requestCode, String[] perms, String[] permanentlyDeniedPerms,
                                                                   String[] notGrantedPermissions) {
                    // Once the system will no longer ask, OK opens the app settings with request
                    // code 401 and Cancel closes the activity.
                    new MaterialDialog.Builder(MainActivity.this)
                            .content(R.string.permission_manual_open).cancelable(false).positiveText(R.string.ok)
                            .negativeText(R.string.cancel).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            permissionHelper.openAppSettings(401);
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            finish();
                        }
                    }).show();
                }
            });
        }
    }


    /**
     * Shows a non-cancelable dialog that is left only by OK with the box ticked, which stores the
     * agreement, or by Cancel, which finishes the activity; the statement link opens
     * WebViewActivity with request code 300.
     */
    private void showAgreementDialog() {
        View view = View.inflate(this, R.layout.dialog_agreement, null);
        View cancel = view.findViewById(R.id.tv_cancle);
        View OK = view.findViewById(R.id.tv_ok);
        View statement = view.findViewById(R.id.tv_statement);
        CheckBox checkBox = view.findViewById(R.id.cb_agree);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        // The layout is put on the window after show(), since AlertDialog installs its own content
        // when first shown and would replace a view set before.
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The width is a fixed pixel count, not scaled by screen density.
        lp.width = 1060;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        window.setContentView(view);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                agreementChecked = isChecked;
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                MainActivity.this.finish();
            }
        });

        OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (agreementChecked){
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(MainActivity.this)
                            .edit();
                    editor.putBoolean("agreement", true).apply();
                    dialog.dismiss();
                }else{
                    Toast.makeText(getBaseContext(),getString(R.string.agreement),Toast.LENGTH_SHORT).show();

                }

            }
        });
        statement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this,WebViewActivity.class);
                startActivityForResult(intent,300);
            }
        });

    }


    @Override
    public void onClick(View view) {
    }


    /**
     * Opens a module as a new page, or closes its page if it is already open; matching uses object
     * identity, not the MAC address. Closing here drops only the page and entry and does not
     * disconnect, unlike removeModule. A null module does nothing.
     */
    public void toggleModule(MTModule module) {
        if (module != null) {
            boolean wasShown = false;
            for (ModuleEntity moduleEntity : modules) {
                if (moduleEntity.getMTModule() == module) {
                    /** The module is already shown, so it is removed, with its page */
                    modules.remove(moduleEntity);
                    fragments.remove(moduleEntity.getFragment());
                    pagerAdapter.setFragments(fragments);
                    wasShown = true;
                    // Breaking right after the removal stops the for-each iterator before it can
                    // notice the changed list and throw ConcurrentModificationException.
                    break;
                }
            }

            if (!wasShown) {
                /** This is to display a new module */
                modules.add(new ModuleEntity(module));
            }
            // Each entry still without a fragment gets a SingleFragment appended, so a new module
            // at index i lands at fragment index i + 2, matching its tab. Example: a third module
            // has i = 2 and becomes fragment 4.
            for (int i = 0; i < modules.size(); i++) {
                MTModule m = modules.get(i).getMTModule();
                if (modules.get(i).getFragment()==null){
                    SingleFragment singleFragment = new SingleFragment();
                    singleFragment.setModule(m);
                    modules.get(i).setFragment(singleFragment);
                    fragments.add(singleFragment);
                    pagerAdapter.setFragments(fragments);
                }
            }
            refreshModuleTabs();

        }
    }

    /**
     * @param text, filterText
     * @param progress, signalvalue
     * @param isHide, Is filterlayout hidden */
    @Override
    public void onFilterChanged(String text, int progress, boolean isHide) {
        // Tabs and fragments share positions, so the selected tab index picks the page. Nothing is
        // forwarded when that page is not a FilterChangeListener or when the filter view does not
        // report itself hidden.
        int tabPosition = mTablelayout.getSelectedTabPosition();
        Fragment fragment = fragments.get(tabPosition);
        if (fragment instanceof FilterView.FilterChangeListener) {
            /**When the filterView is shown, it is not allowed to change the signalValue and filterText */
            boolean isGone = mFilterView.isHidden();
            if (isGone) {
                Log.i("main_tag","position="+mTablelayout.getSelectedTabPosition()+"---filterText="+text+"---progress="+progress+"---isHide"+isHide);
                ((FilterView.FilterChangeListener) fragment).onFilterChanged(text, progress, isHide);
            }
        }
    }

    /**
     * Closes the open module whose MAC equals disconnectData: its page at i + 2 is dropped and
     * refreshed, the module disconnected, the entry removed, the adapter updated and list scanning
     * restarted. Example: with modules A and B, B matches at i = 1, so fragment 3 is removed.
     * disconnectData must be non-null; with no match only the tabs are rebuilt.
     */
    public void removeModule(String disconnectData,boolean isShowToast) {
        for (int i = 0; i < modules.size(); i++) {
            String macAddress = modules.get(i).getMTModule().getMacAddress();
            if (disconnectData.equals(macAddress)){
                // The fragment index is taken from i while modules still holds the entry, and the
                // module is disconnected before that entry is removed.
                Fragment f = fragments.remove(i + 2);
                if (f instanceof SingleFragment){
                    ((SingleFragment) f).refreshData();
                }
                moduleManager.disconnect(modules.get(i).getMTModule());
                modules.remove(i);
                pagerAdapter.setFragments(fragments);
                hideFilterView();
                listFragment.restartScan();
                if (isShowToast){
                    new SVProgressHUD(this).showInfoWithStatus(getResources().getString(R.string.disconnected));
                }
                break;
            }
        }
        refreshModuleTabs();
    }

    /**
     * Lets other pages set the scanning flag of the list page.
     */
    public void setListScanning(boolean isScanning) {
        listFragment.setScanning(isScanning);
    }

    @Override
    public void finish() {
        // The activity finishes first; then the module at index 0, if any, is disconnected and the
        // filter is forwarded as shown.
        super.finish();
        if (modules.size() > 0) {
            moduleManager.disconnect(modules.get(0).getMTModule());
        }
        showFilterView();
    }

    /**
     * Both helpers resend the filter's current text and progress with a hide flag; onFilterChanged
     * passes them on only under its own conditions.
     */
    public void hideFilterView() {
        onFilterChanged(mFilterView.getCurTextfilter(), mFilterView.getCurProgress(), true);
    }

    public void showFilterView() {
        onFilterChanged(mFilterView.getCurTextfilter(), mFilterView.getCurProgress(), false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothReceiver!=null){
            // Releases the receiver registered in onCreate.
            unregisterReceiver(bluetoothReceiver);
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves the activity, so the delayed scan after a permission grant is dropped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handler.removeCallbacksAndMessages(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper turns these results into the grant, denial or permanent-denial callback set
        // in requestPermissions.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
