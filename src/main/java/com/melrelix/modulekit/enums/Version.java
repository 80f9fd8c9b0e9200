/*
 * Lists the firmware generations the library tells apart, starting with UNDEFIND.
 */
package com.melrelix.modulekit.enums;

/**
 * Firmware generations told apart by the firmware version string.
 */
public enum Version {
    UNDEFIND,
    VERSIONBASE,
    VERSION1_6_0,
    VERSION2_3_0,
    VERSION3_1_0
}
