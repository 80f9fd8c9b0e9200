/*
 * Pairs each transport mode with the text that identifies it; getTransmit gives "legacy" or
 * "subpackage".
 */
package com.melrelix.modulekit.enums;

/**
 * Transport modes as a module reports them in its 0x2A23 characteristic.
 */
public enum TRANSMIT {
    TRANSMIT_LEAGCY("legacy"),
    TRANSMIT_SUBPACKAGE("subpackage");

    private final String transmit;

    TRANSMIT(String transmit) {
        this.transmit = transmit;
    }

    public String getTransmit() {
        return transmit;
    }
}
