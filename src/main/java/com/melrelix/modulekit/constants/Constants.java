/*
 * Shared UUID and label constants for BLE modules: three vendor-specific service/notify/write
 * triples grouped for lookup, standard Bluetooth SIG Device Information and Generic Access
 * identifiers, and display labels for device info fields. Everything is static and read directly
 * by callers.
 */
package com.melrelix.modulekit.constants;

import java.util.UUID;

public class Constants {

    /**
     * Standard Client Characteristic Configuration Descriptor (0x2902). A client writes it on a
     * notify characteristic to turn notifications on.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID NORDIC_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID NORDIC_WRITE = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID NORDIC_NOTIFY = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * Each triple is ordered service, notify, write, which is not the declaration order above.
     * Index 0 is the service, 1 the notify characteristic and 2 the write characteristic.
     */
    public static final UUID[] NORDIC_UUIDS = {NORDIC_SERVICE, NORDIC_NOTIFY, NORDIC_WRITE};

    public static final UUID TI_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID TI_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID TI_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID[] TI_UUIDS = {TI_SERVICE_UUID, TI_NOTIFY, TI_WRITE};

    public static final UUID TR_SERVICE = UUID.fromString("6E40FFF0-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TR_WRITE = UUID.fromString("6E40FFF1-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TR_NOTIFY = UUID.fromString("6E40FFF2-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID[] TR_UUIDS = {TR_SERVICE, TR_NOTIFY, TR_WRITE};

    /**
     * Holds the three triples in the order TI, NORDIC, TR, and each row keeps the service, notify,
     * write index layout.
     */
    public static final UUID[][] PRIVATE_UUIDS = {TI_UUIDS, NORDIC_UUIDS, TR_UUIDS};


    /**
     * Standard Device Information service (0x180A) and its characteristics: manufacturer name
     * 0x2A29, model number 0x2A24, serial number 0x2A25, hardware 0x2A27, firmware 0x2A26 and
     * software 0x2A28 revisions, and system ID 0x2A23.
     */
    public static final UUID SYSINFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID MANUFACTURER_CHARACTER_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID MODLENUMBER_CHARACTER_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIALNUMBER_CHARACTER_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_CHARACTER_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_CHARACTER_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_CHARACTER_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_SUPPORTDIS_CHARACTER_UUID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");

    /**
     * Generic Access service (0x1800) and its Peripheral Preferred Connection Parameters
     * characteristic (0x2A04).
     */
    public static final UUID readConnIntervalService = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID readConnIntervalCharact = UUID.fromString("00002a04-0000-1000-8000-00805f9b34fb");

    /**
     * Human-readable labels. The label for SERIALNUMBER reads Mac Address.
     */
    public static final String MANUFACTURER = "Manufacturer";
    public static final String MODLENUMBER = "Model";
    public static final String SERIALNUMBER = "Mac Address";
    public static final String HARDWARE_VERSION = "Hardware Version";
    public static final String FIRMWARE_VERSION = "Firmware Version";
    public static final String SOFTWARE_VERSION = "Software Version";

    public static String MINEWTECH = "Example Devices";
}
