/*
 * Converts between advertisement bytes and hex text. parse pulls the manufacturer-specific record
 * out of a raw scan record into JSON. parseAdvertisingData turns hex digits back into bytes for
 * sending and display.
 */
package com.melrelix.modulekit.adutil;

import com.melrelix.modulekit.adRecord.AdRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class ManufacturerDataParser {

    /**
     * Gives {"manufacturerData": hex of the 0xFF record's data}, empty when the advertisement has
     * no such record.
     */
    public static JSONObject parse(byte[] scanRecord) {
        JSONObject json = new JSONObject();
        // The whole scan record is parsed again on each call; a missing 0xFF record makes the
        // lookup return null, and the value below becomes an empty string.
        AdRecord record = AdRecordParser.parse(scanRecord).get(0xFF);
        try {
            json.put("manufacturerData", record == null ? "" : HexConverter.bytesToHex(record.getData()));
        } catch (JSONException e) {
            DebugLog.debug(e.getMessage());
        }
        return json;
    }

    /**
     * The bytes that the hex string encodes, two digits a byte.
     */
    public static byte[] parseAdvertisingData(String hex) {
        // An odd final digit is dropped, so "abc" gives one byte, 0xab; a pair that is not hex
        // makes Integer.parseInt throw NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
