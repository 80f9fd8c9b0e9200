/*
 * Holds one parsed AD structure of a BLE advertisement and gives its type a display name.
 * ManufacturerDataParser looks records up by type and reads their data. getTitle maps the common
 * AD type numbers to names and falls back to the number in hex.
 */
package com.melrelix.modulekit.adRecord;

/**
 * One AD structure of an advertisement: its length byte, AD type and data.
 */
public class AdRecord {

    private final int length;
    private final int type;
    private final byte[] data;

    public AdRecord(int length, int type, byte[] data) {
        this.length = length;
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the stored array itself, so a caller that changes it also changes this record.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * The name of the AD type as the scan list shows it; a type without a name shows its number.
     */
    public String getTitle() {
        switch (type) {
            case 0x01:
                return "Flags";
            case 0x02:
                return "Incomplete List of 16-bit Service UUIDs";
            case 0x03:
                return "Complete List of 16-bit Service UUIDs";
            case 0x04:
                return "Incomplete List of 32-bit Service UUIDs";
            case 0x05:
                return "Complete List of 32-bit Service UUIDs";
            case 0x06:
                return "Incomplete List of 128-bit Service UUIDs";
            case 0x07:
                return "Complete List of 128-bit Service UUIDs";
            case 0x08:
                return "Shortened Local Name";
            case 0x09:
                return "Complete Local Name";
            case 0x0A:
                return "Tx Power Level";
            case 0x16:
                return "Service Data";
            case 0x19:
                return "Appearance";
            case 0xFF:
                return "Manufacturer Specific Data";
            default:
                // The format gives two upper-case hex digits after 0x, so type 0x20 gives "0x20"
                // and type 0x2A gives "0x2A".
                return String.format("0x%02X", type);
        }
    }
}
