/*
 * Process-wide scanner built on BluetoothLeScanner. setScanConfig merges version-dependent default
 * filters with the caller's filters and picks scan settings. startScan then starts the current LE
 * scanner with that state, and stopScan stops the same scanner. Single and batched results are
 * both flattened into one listener callback.
 */
package com.melrelix.modulekit.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LolipopScanner {

    private static LolipopScanner single;
    private Context mContext;
    private ScanCallback mScanCallback;
    private ScanResultListener mScanResultListener;
    /**
     * Read once in the constructor. setScanConfig uses it to decide whether batched reporting with
     * a delay is allowed.
     */
    private final boolean offloadedScanBatchingSupported;

    /**
     * Starts empty, so a scan started before setScanConfig applies no filtering.
     */
    private List<ScanFilter> scanFilter = new ArrayList<>();
    private ScanSettings scanSettings;
    private BluetoothLeScanner scanner;

    private LolipopScanner(Context context) {
        // Used until setScanConfig runs: low latency with zero report delay, so results arrive one
        // at a time through onScanResult.
        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();
        this.mContext = context.getApplicationContext();
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        offloadedScanBatchingSupported = bluetoothAdapter.isOffloadedScanBatchingSupported();
        createScanCallback();
    }

    /**
     * Android accepts a result when any one filter in the list matches. From API 28 the list has
     * five service-UUID filters and one manufacturer-data filter. On API 27 it is a single empty
     * filter that matches every device, and below that it is an empty list.
     */
    private List<ScanFilter> getDefaultScanFilter() {
        List<ScanFilter> filters = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb")).build());//Eddystone
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")).build());
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fe6f-0000-1000-8000-00805f9b34fb")).build());
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000ffaa-0000-1000-8000-00805f9b34fb")).build());
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fff1-0000-1000-8000-00805f9b34fb")).build());
            // The empty data array leaves no bytes to compare, so the filter matches on the
            // manufacturer id alone.
            filters.add(new ScanFilter.Builder().setManufacturerData(1593, new byte[0]).build());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return Collections.singletonList(new ScanFilter.Builder().build());
        }
        return filters;
    }

    public static LolipopScanner getInstance(Context context) {
        if (single == null) {
            synchronized (LolipopScanner.class) {
                if (single == null) {
                    single = new LolipopScanner(context);
                }
            }
        }
        return single;
    }

    /**
     * Defaults come first and the caller's filters are appended, so two caller filters on API 28
     * give eight in total. Changes apply on the next startScan.
     */
    public void setScanConfig(List<ScanFilter> filters, ScanSettings settings) {
        List<ScanFilter> defaultFilters = getDefaultScanFilter();
        if (filters != null && filters.size() > 0)
            defaultFilters.addAll(filters);
        scanFilter = defaultFilters;

        if (settings != null) scanSettings = settings;
        else {
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            // With no caller settings, the report delay is 600 ms only on API 29 and above with
            // hardware batching. Otherwise it is 0.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && offloadedScanBatchingSupported)
                scanSettingsBuilder.setReportDelay(600L);
            else scanSettingsBuilder.setReportDelay(0L);
            scanSettings = scanSettingsBuilder.build();
        }
    }

    public void setScanResultListener(ScanResultListener scanResultListener) {
        this.mScanResultListener = scanResultListener;
    }

    public void startScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mAdapter = bluetoothManager.getAdapter();
        // Stored so stopScan stops the scanner that was started. getBluetoothLeScanner returns
        // null while Bluetooth is off, and then nothing starts.
        scanner = mAdapter.getBluetoothLeScanner();
        if (scanner != null) scanner.startScan(scanFilter, scanSettings, mScanCallback);
    }

    public void stopScan() {
        // Before any startScan the field is null, so this call does nothing.
        if (scanner != null && mScanCallback != null) scanner.stopScan(mScanCallback);
    }

    private void createScanCallback() {
        mScanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                // Each batched result is forwarded on its own, so listeners receive the same calls
                // as with immediate reporting.
                for (int i = 0; i < results.size(); i++) {
                    ScanResult scanResult = results.get(i);
                    if (mScanResultListener != null)
                        mScanResultListener.onScanResult(scanResult.getDevice(), scanResult.getRssi(), scanResult.getScanRecord().getBytes());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Failures go only to the base class and never reach the listener.
                super.onScanFailed(errorCode);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult scanResult) {
                if (mScanResultListener != null)
                    mScanResultListener.onScanResult(scanResult.getDevice(), scanResult.getRssi(), scanResult.getScanRecord().getBytes());
            }
        };
    }
}
