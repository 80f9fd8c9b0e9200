/*
 * Receives either the raw bytes of a connection-interval read or a failure.
 */
package com.melrelix.modulekit.interfaces;

public interface OnReadConnectIntervalCallback {
    void readSuccess(byte[] value);

    void readFailure();
}
