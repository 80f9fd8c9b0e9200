/*
 * Tells whether the phone has Bluetooth at all and, if it does, whether it is on.
 */
package com.melrelix.modulekit.enums;

public enum BluetoothState {
    BluetoothStateNotSupported,
    BluetoothStatePowerOn,
    BluetoothStatePowerOff
}
