/*
 * Display helpers built on the library's hex code: bytes to upper-case hex, and hex back to UTF-8
 * text.
 */
package com.melrelix.mtmodulekit.utils;

import com.melrelix.modulekit.adutil.HexConverter;
import com.melrelix.modulekit.adutil.ManufacturerDataParser;

import java.nio.charset.Charset;

public class HexUtils {

    /**
     * Two upper-case hex digits a byte.
     */
    public static String toHex(byte[] data) {
        return HexConverter.bytesToHex(data).toUpperCase();
    }

    /**
     * The UTF-8 text that the hex digits encode.
     */
    public static String hexToText(String hex) {
        // Follows parseAdvertisingData's rules, so an odd final digit is dropped; malformed UTF-8
        // becomes replacement characters.
        return new String(ManufacturerDataParser.parseAdvertisingData(hex), Charset.forName("UTF-8"));
    }
}
