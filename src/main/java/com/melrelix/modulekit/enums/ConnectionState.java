/*
 * Four link states of a module: connecting, connected, disconnected, or a failed attempt.
 */
package com.melrelix.modulekit.enums;

/**
 * Link state of a module, as told to ModuleChangeConnection.
 */
public enum ConnectionState {
    DeviceLinkStatus_Connecting,
    DeviceLinkStatus_Connected,
    DeviceLinkStatus_Disconnect,
    DeviceLinkStatus_ConnectFailed
}
