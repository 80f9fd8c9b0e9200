/*
 * Lists MTModules found by a scan, refreshes that list once a second, and connects to a module
 * when its list item is checked. scanCallback only swaps in the newest result list. refreshTask,
 * posted on the Handler, later hands that list to ScanListAdapter, so results reach the screen on
 * the next tick. Connection changes arrive through connectionListener, which moves to the UI
 * thread, reports the outcome in the SVProgressHUD and calls MainActivity. onCreateView must run
 * before restartScan, onRefresh or onFilterChanged, since they use the adapter and views it
 * creates.
 */
package com.melrelix.mtmodulekit.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.melrelix.modulekit.MTModule;
import com.melrelix.modulekit.MTModuleManager;
import com.melrelix.modulekit.enums.ConnectionState;
import com.melrelix.modulekit.interfaces.ModuleChangeConnection;
import com.melrelix.modulekit.interfaces.ScanMTModuleCallback;
import com.melrelix.mtmodulekit.activity.MainActivity;
import com.melrelix.mtmodulekit.adapter.ScanListAdapter;
import com.melrelix.mtmodulekit.a.ItemClickListener;
import com.melrelix.mtmodulekit.views.FilterView;
import com.melrelix.uart.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Shows a list of scanned MTModules.
 */
public class ListFragments extends Fragment implements SwipeRefreshLayout.OnRefreshListener, FilterView.FilterChangeListener {

    @BindView(R.id.scan_recycle)
    RecyclerView mScanRecycle;
    @BindView(R.id.ll_bg)
    LinearLayout mLlBg;
    @BindView(R.id.ll_filter)
    LinearLayout mLlFilter;
    @BindView(R.id.refresh)
    SwipeRefreshLayout swipeRefreshLayout;
    Unbinder unbinder;

    /**
     * Bound to the looper of the thread that creates the fragment; refreshTask and the delayed
     * step in onRefresh run there.
     */
    private Handler handler = new Handler();

    private ScanListAdapter scanAdapter;
    /**
     * Fetched lazily from MTModuleManager.getInstance by ensureManager, restartScan and
     * startScanOnly; methods that may run before that check it for null.
     */
    private MTModuleManager moduleManager;

    /**
     * Keeps the list reference it is given as is; nothing reaches the adapter until refreshTask's
     * next tick reads this field.
     */
    private ScanMTModuleCallback scanCallback = new ScanMTModuleCallback() {
        @Override
        public void onScannedMTModule(LinkedList<MTModule> scannedModules) {
            ListFragments.this.scannedModules = scannedModules;
        }
    };
    /**
     * Starts empty so refreshTask has a list to pass before the first scan result arrives.
     */
    private List<MTModule> scannedModules = new LinkedList<>();
    private SVProgressHUD progressHud;
    /**
     * Each handled case moves its work to the UI thread with runOnUiThread before it touches the
     * HUD or the activity.
     */
    private ModuleChangeConnection connectionListener = new ModuleChangeConnection() {
        @Override
        public void onDeviceChangeStatus(final MTModule module, ConnectionState status) {
            // Any state other than these three is ignored.
            switch (status) {
                case DeviceLinkStatus_Connected:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dismissing first replaces the connecting status shown by onItemCheck
                            // with the connected notice.
                            progressHud.dismiss();
                            final MainActivity activity = (MainActivity) getActivity();
                            activity.toggleModule(module);
                            progressHud.showInfoWithStatus(getResources().getString(R.string.connected));
                        }
                    });
                    break;
                case DeviceLinkStatus_Disconnect:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity activity = (MainActivity) getActivity();
                            // Removal goes by the module's MAC address rather than by the module
                            // object.
                            activity.removeModule(module.getMacAddress(), false);
                            progressHud.dismiss();
                            progressHud.showInfoWithStatus(getResources().getString(R.string.disconnected));
                            Log.e("connect_time", "disconnected");
                        }
                    });
                    break;
                case DeviceLinkStatus_ConnectFailed:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressHud.dismiss();
                            progressHud.showInfoWithStatus(getResources().getString(R.string.connect_failed));
                        }
                    });
                    break;
            }
        }
    };

    // Pushes the latest scan results to the adapter once a second.
    private Runnable refreshTask = new Runnable() {
        public void run() {
            scanAdapter.updateModules(scannedModules);
            // Reposting itself keeps the loop running until removeCallbacks or onDestroyView
            // clears it; restartScan removes it before posting, so one loop runs at a time.
            handler.postDelayed(refreshTask, 1000);
        }
    };

    /**
     * Threshold and text are stored on the adapter before the filter pass starts, so that pass can
     * use both.
     */
    private void applyFilter(String filterText, int rssiThreshold) {
        scanAdapter.setRssiThreshold(rssiThreshold);
        scanAdapter.setFilterText(filterText);
        scanAdapter.getFilter().filter(filterText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fra_list, null, false);

        unbinder = ButterKnife.bind(this, view);

        // Order matters: setupList creates the adapter that setupListeners attaches to, and
        // setupListeners needs the manager from ensureManager.
        ensureManager();
        setupList();
        setupListeners();
        return view;
    }

    /*
    Connects to the module of an item when it is checked.
     */
    private void setupListeners() {
        //刷新
        swipeRefreshLayout.setOnRefreshListener(this);
        // Only the check event acts; clicks and long clicks are ignored.
        scanAdapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
            }

            @Override
            public void onItemLongClick(View v, int pos) {
            }

            @Override
            public void onItemCheck(View v, int pos) {
                final MTModule module = scanAdapter.getModule(pos);
                // The HUD keeps showing the connecting status until connectionListener dismisses
                // it on connect, disconnect or failure.
                moduleManager.connect(module);
                progressHud.showWithStatus(getResources().getString(R.string.connecting));
            }
        });
        noop();
        // Registers this fragment for connection changes; onFilterChanged, setScanning and
        // onDestroyView may later replace or clear it.
        moduleManager.setModuleChangeConnection(connectionListener);
    }

    private void setupList() {
        mScanRecycle.setLayoutManager(new LinearLayoutManager(getContext()));
        scanAdapter = new ScanListAdapter(getActivity());
        mScanRecycle.setAdapter(scanAdapter);
        progressHud = new SVProgressHUD(getActivity());
        // Starts the once-a-second refresh loop, which runs whether or not a scan is active.
        handler.post(refreshTask);
    }

    private void ensureManager() {
        if (moduleManager == null) {
            moduleManager = MTModuleManager.getInstance(getContext());
        }
    }

    private void stopScanning() {
        // Ends the refresh loop as well as the scan, so the list stops updating until restartScan
        // posts the loop again.
        handler.removeCallbacks(refreshTask);
        if (moduleManager != null) {
            moduleManager.stopScan();
        }
    }

    /**
     * With the filter open, the listener is restored and the trimmed text filters the list, so "
     * ab " filters by "ab". With it closed, connection changes stop reaching this fragment and the
     * list keeps its last filter.
     */
    @Override
    public void onFilterChanged(String filterText, int rssi, boolean isOpen) {
        Log.e("ListFragment", "onFilter: " + filterText+" "+isOpen);
        if (isOpen) {
            if (moduleManager != null) {
                moduleManager.setModuleChangeConnection(connectionListener);
            }
            applyFilter(filterText.trim(), rssi);
        } else {
            if (moduleManager != null) {
                moduleManager.setModuleChangeConnection(null);
            }
        }
    }

    /**
     * Despite its name, it starts or stops no scan; it only sets or clears the connection
     * listener.
     */
    public void setScanning(boolean isScanning) {
        if (moduleManager != null) {
            // A null listener stops connection changes from reaching this fragment, as does a view
            // that is gone (onCreateView registers it again).
            moduleManager.setModuleChangeConnection(isScanning && getView() != null ? connectionListener : null);
        }
    }

    private void noop() {
    }

    @Override
    public void onRefresh() {
        // The list is hidden and the background shown while the scan restarts; after 300 ms the
        // spinner stops and the two swap back.
        mScanRecycle.setVisibility(View.GONE);
        getActivity().findViewById(R.id.ll_bg).setVisibility(View.VISIBLE);
        // stopScanning removes the refresh loop and restartScan posts it again, so one loop runs
        // afterwards.
        stopScanning();
        restartScan();
        scanAdapter.clear();
        // onDestroyView removes this step if the view goes away within the 300 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
                getActivity().findViewById(R.id.ll_bg).setVisibility(View.GONE);
                mScanRecycle.setVisibility(View.VISIBLE);
            }
        }, 300);
    }

    /**
     * Both the manager's and the adapter's lists are cleared before scanning so old results don't
     * reappear; removing refreshTask first keeps repeated calls from stacking loops.
     */
    public void restartScan() {
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
        if (moduleManager == null) {
            moduleManager = MTModuleManager.getInstance(getContext());
        }
        moduleManager.clear();
        scanAdapter.clear();
        moduleManager.startScan(scanCallback);
    }

    /**
     * Unlike restartScan, it leaves the refresh loop and the adapter alone, so the shown list
     * changes only if the loop is already running.
     */
    public void startScanOnly() {
        if (moduleManager == null) {
            moduleManager = MTModuleManager.getInstance(getContext());
        }
        moduleManager.clear();
        moduleManager.startScan(scanCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The refresh loop and a pending refresh end with the views; onCreateView starts the loop
        // and registers the listener again.
        handler.removeCallbacksAndMessages(null);
        // The listener is cleared only if it is still this fragment's, so a listener set elsewhere
        // stays in place.
        if (moduleManager != null && moduleManager.getModuleChangeConnection() == connectionListener) {
            moduleManager.setModuleChangeConnection(null);
        }
        unbinder.unbind();
        // progressHud is null if setupList never ran; otherwise the HUD is closed at once rather
        // than through dismiss.
        if (progressHud != null) {
            progressHud.dismissImmediately();
        }
    }
}
