/*
 * Scans for modules, lists the ones that pass a name and signal filter, and tests the user's
 * selection one module at a time. The test connects a module, writes one byte and marks it passed
 * or failed, then moves on to the next; at the end it shows a summary of tested, passed and failed
 * counts. A single Handler drives two loops: a one-second refresh that pushes the latest scan list
 * to the adapter, and connectNextRunnable, which steps through the selection. Results arrive
 * through connectionListener, which records each outcome in moduleStatusMap keyed by MAC address
 * and posts the next step. The static testing flag gates selection taps, the start/cancel button
 * and every advance of the sequence.
 */
package com.melrelix.mtmodulekit.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.melrelix.modulekit.MTModule;
import com.melrelix.modulekit.MTModuleManager;
import com.melrelix.modulekit.ModuleException;
import com.melrelix.modulekit.enums.ConnectionState;
import com.melrelix.modulekit.interfaces.ModuleChangeConnection;
import com.melrelix.modulekit.interfaces.ScanMTModuleCallback;
import com.melrelix.modulekit.interfaces.WriteCallback;
import com.melrelix.mtmodulekit.a.ItemClickListener;
import com.melrelix.mtmodulekit.adapter.TestAdapter;
import com.melrelix.mtmodulekit.utils.RecycleViewDivider;
import com.melrelix.mtmodulekit.views.FilterView;
import com.melrelix.uart.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TestFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, FilterView.FilterChangeListener {

    @BindView(R.id.selectall)
    ImageView mSelectimg;
    @BindView(R.id.testselectll)
    LinearLayout mTestselectll;
    @BindView(R.id.scan_recycle)
    RecyclerView mScanRecycle;
    @BindView(R.id.ll_bg)
    LinearLayout mLlBg;
    @BindView(R.id.refresh)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.transbg)
    RelativeLayout mTransbg;
    @BindView(R.id.testrl)
    RelativeLayout mTestrl;
    @BindView(R.id.selectedll)
    LinearLayout mSelectedll;
    @BindView(R.id.testbt)
    FloatingActionButton mTestbt;
    @BindView(R.id.testtx)
    TextView mTesttx;
    @BindView(R.id.testtips)
    TextView mTesttips;
    @BindView(R.id.testtipsrl)
    RelativeLayout mTesttipsrl;
    private MTModuleManager moduleManager;
    private TestAdapter adapter;
    /**
     * Static, so it is shared by every instance of this fragment; it is cleared by finishTest and
     * onDestroyView.
     */
    public static boolean testing = false;
    /**
     * Mirrors the select-all icon; startScan resets both because it clears the adapter's
     * selection.
     */
    public static boolean allSelected = false;
    Unbinder unbinder;

    /**
     * Taken from the adapter when a test starts; connectNextRunnable walks it by connectIndex.
     */
    private List<MTModule> selectedModules;

    private Handler handler = new Handler();

    /**
     * The module most recently passed to connect; the listener compares modules to it by identity.
     */
    private MTModule currentModule = null;
    /**
     * Index of the next module to connect; a cancel sets it to the list size so any later run goes
     * to the finishing branch.
     */
    private int connectIndex = 0;
    private int successCount = 0;
    /**
     * Status codes stored per MAC in moduleStatusMap and handed to the adapter through
     * setTestStates.
     */
    private int connectingStatus = 1;
    private int connectedStatus = 2;
    private int failedStatus = -2;
    /**
     * Pause between one module's result and the next connect.
     */
    private int retryDelayMs = 500;

    /**
     * Holds only modules the sequence has reached, so its size is the total shown in the summary.
     */
    private HashMap<String, Integer> moduleStatusMap = new HashMap<>();
    /**
     * Replaced on every scan callback rather than merged; the adapter only sees it on the next
     * refresh tick.
     */
    private List<MTModule> scannedModules = new LinkedList<>();

    @Override
    public void onFilterChanged(String deviceName, int rssi, boolean openFilter) {
        if (openFilter) {
            if (moduleManager != null) {
                moduleManager.setModuleChangeConnection(connectionListener);
            }
            applyFilter(deviceName, rssi);
        } else {
            if (moduleManager != null) {
                moduleManager.setModuleChangeConnection(null);
            }
            stopScan();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fra_test, null, false);
        // Binding must come first, and initRecyclerView must run before initListeners, because the
        // listeners are set on the bound views and on the adapter that initRecyclerView creates.
        unbinder = ButterKnife.bind(this, view);
        initModuleManager();
        initRecyclerView();
        initListeners();
        return view;
    }

    private void initModuleManager() {
        moduleManager = MTModuleManager.getInstance(getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A running test ends with the views: its module is dropped, its callbacks are removed
        // and the listener is let go. Selecting the tab again starts the scan and the listener.
        handler.removeCallbacksAndMessages(null);
        if (testing && currentModule != null) {
            moduleManager.disconnect(currentModule);
        }
        testing = false;
        // Clears the listener only if it is still this page's own, so a listener set by another
        // page is left in place.
        if (moduleManager.getModuleChangeConnection() == connectionListener) {
            moduleManager.setModuleChangeConnection(null);
        }
        unbinder.unbind();
    }

    /**
     * Only stores the list; the UI is updated by refreshScanRunnable.
     */
    private ScanMTModuleCallback scanCallback = new ScanMTModuleCallback() {
        @Override
        public void onScannedMTModule(LinkedList<MTModule> modules) {
            scannedModules = modules;
        }
    };

    // Connects the selected modules one after another; each attempt times out after 20 s.
    private Runnable connectNextRunnable = new Runnable() {
        @Override
        public void run() {

            // The previous module is dropped before the next one connects; on the first run
            // currentModule was reset to null at test start.
            if (currentModule != null) {
                moduleManager.disconnect(currentModule);
            }

            if (selectedModules != null && connectIndex < selectedModules.size()) {

                currentModule = selectedModules.get(connectIndex);
                moduleManager.connect(currentModule);
                // Marked as connecting before any result arrives; the listener only acts on
                // modules that are still in this state.
                moduleStatusMap.put(currentModule.getMacAddress(), connectingStatus);

                adapter.setTestStates(moduleStatusMap);
                adapter.updateItemsChanged();
                connectIndex++;
                // If no result cancels it, this runnable runs again after 20 s. It then drops the
                // silent module, which is still marked connecting, and goes on to the next one.
                handler.postDelayed(this, 20000);
            } else {

                // Modules still marked connecting here are the ones that timed out. For example,
                // with three modules where the second never answered, its 1 becomes -2 now.
                Set<String> keys = moduleStatusMap.keySet();
                for (String key : keys) {
                    if (moduleStatusMap.get(key) == connectingStatus) {
                        moduleStatusMap.put(key, failedStatus);
                    }
                }

                adapter.setTestStates(moduleStatusMap);
                adapter.updateItemsChanged();

                // After a cancel, testing is already false, so the summary is not produced twice.
                if (testing) {
                    finishTest(false);
                }
            }
        }
    };

    /**
     * isForces is true for a user cancel. Nothing happens until at least one module has been
     * connected.
     */
    private void finishTest(boolean isForces) {

        if (currentModule != null) {

            testing = false;
            swipeRefreshLayout.setEnabled(true);
            mTesttx.setText(getString(R.string.test));
            adapter.updateItemsChanged();
            handler.removeCallbacks(connectNextRunnable);
            if (isForces) {
                // A cancel drops the module under test and leaves no module to connect next.
                moduleManager.disconnect(currentModule);
                connectIndex = selectedModules.size();
            }

            // Subtracts the module left connecting by a cancel. For example, with 5 modules
            // reached, 3 passed and the fifth still connecting, it shows 4 tested, 3 passed and 1
            // failed. After a normal end every connecting mark is already failed, so connecting is
            // 0.
            int total = moduleStatusMap.size();
            int connecting = moduleStatusMap.get(currentModule.getMacAddress()) == connectingStatus ? 1 : 0;

            // The summary appears only if at least one module has a result.
            if (total - connecting > 0) {
                mTesttipsrl.setVisibility(View.VISIBLE);
                mTesttips.setText(String.format(getString(R.string.testtips), total - connecting, successCount, total - successCount - connecting));
            }

        }
    }

    private ModuleChangeConnection connectionListener = new ModuleChangeConnection() {

        @Override
        public void onDeviceChangeStatus(final MTModule module, ConnectionState status) {

            switch (status) {

                case DeviceLinkStatus_Connected:

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // A connection alone does not pass a module; the result of this
                            // one-byte write decides between passed and failed.
                            module.writeData(new byte[]{0x11}, new WriteCallback() {
                                @Override
                                public void write(final boolean isSuccess, ModuleException e) {

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isSuccess) {
                                                moduleStatusMap.put(module.getMacAddress(), connectedStatus);
                                                // Counts passed modules for the summary; it is reset
                                                // when a test starts.
                                                successCount++;
                                            } else {
                                                moduleStatusMap.put(module.getMacAddress(), failedStatus);
                                            }

                                            adapter.setTestStates(moduleStatusMap);
                                            adapter.updateItemsChanged();

                                            // Cancels the pending 20 s timeout so the sequence
                                            // advances exactly once, after the short delay; a
                                            // cancelled test does not go on.
                                            if (testing) {
                                                handler.removeCallbacks(connectNextRunnable);
                                                handler.postDelayed(connectNextRunnable, retryDelayMs);
                                            }
                                        }
                                    });

                                }
                            });
                        }
                    });

                    break;
                // The connecting mark was already set by connectNextRunnable.
                case DeviceLinkStatus_Connecting:
                    break;
                // Failing to connect and losing the link are handled alike.
                case DeviceLinkStatus_ConnectFailed:
                case DeviceLinkStatus_Disconnect:

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Reacts only to the module under test while it is still connecting and
                            // the test runs. This ignores the disconnect caused by
                            // connectNextRunnable for a module already marked passed or failed,
                            // which would otherwise advance twice, and a late callback of an
                            // earlier module, which would cut the current one short.
                            if (testing && module == currentModule && moduleStatusMap.containsKey(module.getMacAddress()) && moduleStatusMap.get(module.getMacAddress()) == connectingStatus) {

                                moduleStatusMap.put(module.getMacAddress(), failedStatus);
                                adapter.setTestStates(moduleStatusMap);
                                adapter.updateItemsChanged();

                                handler.removeCallbacks(connectNextRunnable);
                                handler.postDelayed(connectNextRunnable, retryDelayMs);
                            }
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Keeps rescheduling itself every 1000 ms until stopScan or startScan removes it.
     */
    private Runnable refreshScanRunnable = new Runnable() {
        @Override
        public void run() {
            adapter.updateModules(scannedModules);
            handler.postDelayed(this, 1000);

        }
    };

    /**
     * Hands the filter to the adapter, then restarts the scan so the list is rebuilt under the new
     * filter.
     */
    private void applyFilter(String name, int rssi) {

        adapter.setRssiThreshold(rssi);
        adapter.setFilterText(name);
        adapter.startTest();
        startScan();
    }

    private void startScan() {

        // Removing before posting keeps exactly one refresh loop running, so repeated calls do not
        // stack loops that run twice as often.
        handler.removeCallbacks(refreshScanRunnable);
        handler.post(refreshScanRunnable);

        // Both the manager's list and the adapter's list are emptied, so only modules found from
        // now on are shown.
        moduleManager.clear();
        adapter.clear();

        adapter.clearSelection();
        mSelectimg.setImageResource(R.drawable.icon_notselec);
        allSelected = false;

        moduleManager.startScan(scanCallback);
    }

    private void stopScan() {
        handler.removeCallbacks(refreshScanRunnable);

        if (moduleManager != null) {
            moduleManager.stopScan();
        }
    }

    private void initListeners() {

        swipeRefreshLayout.setOnRefreshListener(this);

        // Taps change the selection only while no test runs.
        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (!testing) {
                    adapter.toggleSelection(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }

            @Override
            public void onItemCheck(View view, int position) {

            }
        });

        mSelectedll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!testing) {
                    // Toggles between selecting all and clearing the selection, and keeps the icon
                    // in step with the flag.
                    if (!allSelected) {
                        allSelected = true;
                        mSelectimg.setImageResource(R.drawable.icon_select);
                        adapter.refreshSelectionIndex();
                    } else {
                        allSelected = false;
                        mSelectimg.setImageResource(R.drawable.icon_notselec);
                        adapter.clearSelection();
                    }
                }
            }
        });

        mTestbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same button starts a test and cancels a running one.
                if (testing) {
                    finishTest(true);

                } else {

                    selectedModules = adapter.getSelectedModules();

                    // A null or empty selection leaves the page unchanged.
                    if (selectedModules != null) {

                        if (selectedModules.size() <= 0) {
                            return;
                        }

                        // Scanning stops before connecting and stays off after the test; a refresh
                        // or filter change restarts it. The status callbacks come to this page.
                        stopScan();
                        moduleManager.setModuleChangeConnection(connectionListener);

                        successCount = 0;
                        currentModule = null;
                        moduleStatusMap.clear();

                        swipeRefreshLayout.setEnabled(false);
                        mTesttipsrl.setVisibility(View.GONE);
                        mTesttx.setText(getString(R.string.cancletest));

                        moduleStatusMap.clear();

                        adapter.setTestStates(moduleStatusMap);
                        adapter.updateItemsChanged();
                        // Set before the first step is posted, so the listener's testing guard
                        // accepts the first result.
                        testing = true;

                        connectIndex = 0;
                        // Posted rather than run directly, so the first connect happens on a later
                        // turn of the handler.
                        handler.post(connectNextRunnable);
                    }
                }

            }
        });

        mTesttipsrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTesttipsrl.setVisibility(View.GONE);
            }
        });

        onListenersInitialized();
    }

    private void onListenersInitialized() {

    }

    private void initRecyclerView() {

        // Creates the adapter that initListeners needs, so it must run before that method.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mScanRecycle.setLayoutManager(layoutManager);

        RecycleViewDivider recycleViewDivider = new RecycleViewDivider(getContext(), LinearLayoutManager.HORIZONTAL, 1,
                ContextCompat.getColor(getContext(), R.color.colorLine));
        mScanRecycle.addItemDecoration(recycleViewDivider);

        adapter = new TestAdapter();
        mScanRecycle.setAdapter(adapter);
        mTransbg.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        mScanRecycle.setVisibility(View.GONE);
        getActivity().findViewById(R.id.ll_bg).setVisibility(View.VISIBLE);
        startScan();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
                getActivity().findViewById(R.id.ll_bg).setVisibility(View.GONE);
                mScanRecycle.setVisibility(View.VISIBLE);
            }

        }, 200);
    }

}
