/*
 * Receives the outcome of a handshake with a module as one flag.
 */
package com.melrelix.modulekit.interfaces;

public interface HandshakeCallback {
    void handshake(boolean isSuccess);
}
