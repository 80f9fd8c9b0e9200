/*
 * Process-wide scanner built on the legacy BluetoothAdapter LE scan API. A caller sets a listener
 * and then starts and stops scanning. Each advertisement the adapter reports goes straight to that
 * listener with its RSSI and raw record, with no filters or settings applied.
 */
package com.melrelix.modulekit.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class JellyBeanScanner {

    private static JellyBeanScanner single;
    private Context mContext;
    private ScanResultListener mScanResultListener;

    /**
     * Keeps the application context so the singleton does not hold on to an Activity that was
     * passed in.
     */
    private JellyBeanScanner(Context context) {
        this.mContext = context.getApplicationContext();
    }

    /**
     * The context from the first call creates the instance, and contexts passed on later calls are
     * ignored.
     */
    public static JellyBeanScanner getInstance(Context context) {
        if (single == null) {
            synchronized (JellyBeanScanner.class) {
                if (single == null) {
                    single = new JellyBeanScanner(context);
                }
            }
        }
        return single;
    }

    public void setScanResultListener(ScanResultListener scanResultListener) {
        this.mScanResultListener = scanResultListener;
    }

    public void startScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mAdapter = bluetoothManager.getAdapter();
        // A null adapter means the device has no Bluetooth, so the call does nothing.
        if (mAdapter != null) {
            mAdapter.startLeScan(mLeScanCallback);
        }
    }

    public void stopScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mAdapter = bluetoothManager.getAdapter();
        if (mAdapter != null && mLeScanCallback != null) {
            mAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             final byte[] scanRecord) {
            // Results that arrive before a listener is set, or after it is set to null, are
            // dropped.
            if (mScanResultListener != null) {
                mScanResultListener.onScanResult(device, rssi, scanRecord);
            }
        }
    };
}
