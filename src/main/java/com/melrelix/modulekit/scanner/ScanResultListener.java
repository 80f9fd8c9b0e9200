/*
 * Receives each scanned device with its RSSI and raw advertisement bytes.
 */
package com.melrelix.modulekit.scanner;

import android.bluetooth.BluetoothDevice;

public interface ScanResultListener {
    void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);
}
