package com.melrelix.modulekit.base;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Receives GATT events for every device connected through BaseBleManager, because one listener is
 * kept; gatt.getDevice() tells devices apart. Read and write results are delivered before the next
 * queued request starts.
 */
public interface BluetoothListener {

	/**
	 * 连接状态回调
	 * @param gatt
	 * @param status
	 * @param newState
	 */
	void onConnectStateChange(BluetoothGatt gatt, int status, int newState);
	
	/**
	 * 搜索服务回调
	 * @param gatt
	 * @param status
	 */
	void onServiceDiscover(BluetoothGatt gatt, int status);

	/**
	 * 特征读回调
	 * @param gatt
	 * @param characteristic
	 * @param status
	 */
	void onCharacterRead(BluetoothGatt gatt,
						 BluetoothGattCharacteristic characteristic, int status);

	/**
	 * 特征写回调
	 * @param gatt
	 * @param characteristic
	 * @param status
	 */
	void onCharacterWrite(BluetoothGatt gatt,
						  BluetoothGattCharacteristic characteristic, int status);

	/**
	 * 特征回调
	 * @param gatt
	 * @param characteristic
	 */
	void onCharacterChanged(BluetoothGatt gatt,
							BluetoothGattCharacteristic characteristic);

	/**
	 * descripter回调
	 * @param gatt
	 * @param descriptor
	 * @param status
	 */
	void onDescripterRead(BluetoothGatt gatt,
						  BluetoothGattDescriptor descriptor, int status);

	/**
	 * descriptor写回调
	 * @param gatt
	 * @param descriptor
	 * @param status
	 */
	void onDescripterWrite(BluetoothGatt gatt,
						   BluetoothGattDescriptor descriptor, int status);

	/**
	 * rssi 回调
	 * @param gatt
	 * @param rssi
	 * @param status
	 */
	void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

	void onReliableWriteCompleted(BluetoothGatt gatt, int status);

	/**
	 * Like RSSI and reliable-write results, MTU changes do not advance the request queue.
	 */
	void onMtuChanged(BluetoothGatt gatt, int mtu, int status);

}
